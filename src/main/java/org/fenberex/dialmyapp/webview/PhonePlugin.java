/*
 * Connects JavaScript calls from a Cordova web view to phone features. The handle method
 * dispatches each action string to one operation: telephony info, SMS, calling, location, number
 * interception, sound playback, permissions or auth tokens. It returns a ResType that tells the
 * base class whether the answer was sent, will come later, or needs the UI pass. The nested
 * listener keeps a snapshot of call and data state and pushes changes through sendAsyncResult once
 * a subscriber exists. Later results (location events from EventBus, permission outcomes) go
 * through the shared asyncCallbackContext, so the most recent requester of those actions receives
 * them.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.Interceptor;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.auth.AuthToken;
import org.fenberex.dialmyapp.auth.ITokenVerification;
import org.fenberex.dialmyapp.encryption.DMATokenEncryptor;
import org.fenberex.dialmyapp.phone.AccountData;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.services.DMALocation;
import org.fenberex.dialmyapp.userdata.DeviceIdUtil;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.MobileNetworkUtils;
import org.fenberex.dialmyapp.util.NetworkManager;
import org.fenberex.dialmyapp.util.PrefetchManager;

/**
 * The deprecation suppression covers the PhoneStateListener and telephony calls used below, and
 * the HardwareIds suppression covers the device identifier reads in preparePhoneInfo.
 */
@SuppressWarnings("deprecation")
@SuppressLint("HardwareIds")
public class PhonePlugin extends SubscribePlugin{
    /**
     * Performs calls, SMS, call answering and ending, and supplies account data and the own number
     * for preparePhoneInfo.
     */
    private PhoneManager phoneManager;
    private NetworkManager networkManager;
    private TelephonyManager telephonyManager;

    /**
     * A single listener instance is registered in initialize and unregistered in onDestroy, and
     * its lastState map is read directly by the subscribe action.
     */
    private final MyPhoneStateListener listener = new MyPhoneStateListener();
    /**
     * Shared by getLocation, getPermissions and restored activity state, so a newer request
     * overwrites the callback of an older one still pending.
     */
    private CallbackContext asyncCallbackContext;
    /**
     * Supplies the audio stream for playSound, delivering it asynchronously through a typed
     * callback.
     */
    private PrefetchManager prefetchManager;
    /**
     * Action names matched in handle; most use case-sensitive equals, while stopSound and
     * getMultipleSIMActive are matched ignoring case.
     */
    public static final String ACTION_GET_PHONE_INFO = "getPhoneInfo";
    public static final String ACTION_CALL_NUMBER = "callNumber";
    public static final String ACTION_SEND_SMS = "sendSms";
    public static final String ACTION_GET_LOCATION = "getLocation";
    public static final String ACTION_UPDATE_INTERCEPTORS = "setCustomInterceptors";
    public static final String ACTION_UPDATE_EMERGENCY_PHONES = "updateEmergencyPhones";
    public static final String ACTION_SUBSCRIBE = "subscribe";
    public static final String ACTION_END_CALL = "endCall";
    public static final String ACTION_IS_IN_ROAMING = "isInRoaming";
    public static final String ACTION_HAS_PERMISSION = "hasPermission";
    public static final String ACTION_GET_PERMISSIONS = "getPermissions";
    public static final String ACTION_ANSWER_CALL = "answerCall";
    public static final String ACTION_PLAY_SOUND = "playSound";
	public static final String ACTION_STOP_SOUND = "stopSound";
    public static final String ACTION_ASK_NOTIFICATION_PERMISSION = "askNotificationPermission";
    public static final String ACTION_GET_AUTH_TOKEN = "getAuthToken";
    public static final String ACTION_GET_AUTH_TOKEN_EXPIRATION = "getAuthTokenExpiration";
    public static final String ACTION_REFRESH_AUTH_TOKEN = "refreshAuthToken";
    public static final String ACTION_IS_AUTH_TOKEN_EXPIRED = "isAuthTokenExpired";
    public static final String ACTION_EXTERNAL_ENCRYPT_PHONE_NUMBER = "externalEncryptPhoneNumber";
	public static final String ACTION_GET_MULTIPLE_SIM_ACTIVE = "getMultipleSIMActive";

    private static final int CONTACT_PICKER_RESULT = 1000;
    /**
     * Static and volatile so every plugin instance and callback thread sees it. It is true from
     * the moment playSound creates a player until that stream has started or failed, and it is
     * combined with isPlaying to reject overlapping playSound requests.
     */
    public static volatile Boolean loadingSound = false;

	/**
	 * Holds the most recently created player; each accepted playSound replaces it, and stopSound
	 * stops whichever one it currently references.
	 */
	public MediaPlayer mediaPlayer = null;

    public PhonePlugin() {

    }

    /**
     * Starts listening for service, call, data connection and data activity changes, then seeds
     * the listener's state. Any exception is logged and swallowed so plugin setup still completes,
     * leaving the state map unseeded.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        try {
            telephonyManager.listen(listener,
                    PhoneStateListener.LISTEN_SERVICE_STATE |
                            PhoneStateListener.LISTEN_CALL_STATE |
                            PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                            PhoneStateListener.LISTEN_DATA_ACTIVITY);
            // Runs after listen so the snapshot reflects current values; it fills myState only and
            // posts nothing.
            listener.init(telephonyManager);
        } catch(Exception e) {
            BaseApplication.i("Exception in TelephonyManager listener: "+e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // LISTEN_NONE detaches the listener before the base class tears down, so no state
            // callbacks arrive after destruction.
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        } catch(Exception e) {
            BaseApplication.i("Exception in TelephonyManager listener: "+e);
        }

        super.onDestroy();
	}

    public static final int UNKNOWN_ERROR = 0;
    /**
     * Sent as the numeric error for a missing location and also for encryption when no token
     * verifier exists.
     */
    private static final int CANNOT_GET_LOCATION = -1;
    public static final int OPERATION_CANCELLED_ERROR = 6;
	
	/**
	 * EventBus delivery of the location produced by the service started in getLocation. A fix at
	 * latitude 52.1, longitude 4.3 yields {"lat":52.1,"lon":4.3} to the stored callback, and a
	 * null location yields error -1.
	 */
	@Subscribe
	public void processLocation(DMALocation msg){
		JSONObject locationInfo = new JSONObject();
		Location location = msg.getLocation();
		if(location != null) {
            try {
                locationInfo.put("lat", location.getLatitude());
                locationInfo.put("lon", location.getLongitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            asyncCallbackContext.success(locationInfo);
        }else{
            asyncCallbackContext.error(CANNOT_GET_LOCATION);
        }
	}

	@Override
    public void onStart() {
        super.onStart();
	}
	
	/**
	 * Unregistering stops location events reaching a stopped plugin; getLocation registers again
	 * on its next call.
	 */
	@Override
    public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
    }

    /**
     * Dispatches on the action string. SYNC means the answer was handled in this call, ASYNC means
     * it will arrive later, UI_SYNC asks for the secondary pass, and WRONG marks an unmatched
     * action.
     */
    @Override
    protected ResType handle(String action, final CordovaArgs args, final CallbackContext callbackContext, boolean secondary) throws JSONException {
        // Keeps the callback for future state pushes and answers at once with {"state": lastState,
        // "info": phone info}. Later pushes from the listener carry the bare state map without
        // this wrapper. A JSONException leaves the object partly filled but it is still sent.
        if (ACTION_SUBSCRIBE.equals(action)) {
            subscribeCallback = callbackContext;
            final JSONObject data = new JSONObject();

            try {
                data.put("state", new JSONObject(listener.lastState));
                data.put("info", preparePhoneInfo());
            } catch(JSONException e) {}

            sendAsyncResult(data);
            return ResType.ASYNC;
        } else if (ACTION_GET_PHONE_INFO.equals(action)) {
            final JSONObject phoneInfo = preparePhoneInfo();

            callbackContext.success(phoneInfo);

            return ResType.SYNC;
        } else if (ACTION_SEND_SMS.equals(action)) {
            smsArgs = args;
            if (cordova.hasPermission(Manifest.permission.SEND_SMS)) {
                sendSms(smsArgs);
            }else {
                cordova.requestPermissions(this, REQUEST_PERMISSION_SEND_SMS, new String[]{Manifest.permission.SEND_SMS});
            }

            return ResType.SYNC;
        } else if(action.equals(ACTION_GET_LOCATION)){
            asyncCallbackContext = callbackContext;
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            Intent service = new Intent();
            service.setClassName(application, "org.fenberex.dialmyapp.services.LocationService");
            service.putExtra("COORD_ONLY", true);
			if(BuildConfig.SEND_MESSAGES_ON_SILENT_MODE) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					application.startForegroundService(service);
				} else {
					application.startService(service);
				}
			}

            return ResType.ASYNC;
        } else if (action.equals(ACTION_UPDATE_INTERCEPTORS)) {
            Map<String, Interceptor> map = new HashMap<>();
            JSONArray interceptors = args.optJSONArray(0);
            if (interceptors != null && interceptors.length() > 0) {
                for (int i = 0; i < interceptors.length(); i++) {
                    JSONObject intercObj = interceptors.getJSONObject(i);
                    String number = intercObj.optString("phoneNumber", "");
                    String intent = intercObj.optString("intent", "");
                    map.put(number, Interceptor.fromString(intent));
                }
                DMAController.setCustomInterceptionNumbers(cordova.getActivity(), map);
            }
            return ResType.SYNC;
        } else if (action.equals(ACTION_UPDATE_EMERGENCY_PHONES)){
            Intent service = new Intent();
            service.setClassName(application, "org.fenberex.dialmyapp.services.LocationService");
            Interceptor interceptor = new Interceptor(service, args.optString(1));

            JSONArray interceptors = args.optJSONArray(0);
            Map<String, Interceptor> map = new HashMap<>();
            if (interceptors != null && interceptors.length() > 0) {
                for (int i = 0; i < interceptors.length(); i++) {
                    map.put(interceptors.getString(i), interceptor);
                }
            }
            DMAController.setCustomInterceptionNumbers(cordova.getActivity(), map);
            return ResType.SYNC;
        } else if (ACTION_END_CALL.equals(action)) {
            phoneManager.endCall();
            return ResType.SYNC;
        } else if (ACTION_ANSWER_CALL.equals(action)) {
            phoneManager.answerCall();
            return ResType.SYNC;
        } else if (ACTION_CALL_NUMBER.equals(action)) {
            if (!secondary)
                return ResType.UI_SYNC;

            callNumber(args);
        } else if (ACTION_IS_IN_ROAMING.equals(action)) {
			// The roaming flag is returned as the text "true" or "false", not as a JSON boolean.
			callbackContext.success(String.valueOf(networkManager.ifInRoaming()));
			return ResType.SYNC;
		} else if (ACTION_HAS_PERMISSION.equals(action)) {
            String permission = args.optString(0);
			callbackContext.success(String.valueOf(cordova.hasPermission(permission)));
            return ResType.SYNC;
        } else if (ACTION_GET_PERMISSIONS.equals(action)) {
            asyncCallbackContext = callbackContext;
            String[] permissions = PhonePlugin.toStringArray(args.optJSONArray(0));
			cordova.requestPermissions(this, REQUEST_PERMISSIONS_CODE, permissions);
            return ResType.ASYNC;
        } else if (ACTION_PLAY_SOUND.equals(action)) {
            synchronized (lock) {
                BaseApplication.i("playSound called, action=" + action);

                // With a player playing and force false, the request returns SYNC with no effect;
                // with force true a new player replaces the old one regardless.
                if ((mediaPlayer != null) && (mediaPlayer.isPlaying() || loadingSound) && !args.optBoolean(2)) {
                    BaseApplication.i("playSound called reject, as either mediaPlayer isPlaying or loadingSound, action=" + action);
                    return ResType.SYNC;
                }

                final String url = args.optString(0);
                final boolean useProximity = args.optBoolean(1);
                // Every path through the callbacks below resets this to false, whether playback
                // started, failed or received no stream.
                loadingSound = true;
				mediaPlayer = new MediaPlayer();
				prefetchManager.getData(url, new ITypedCallback<InputStream>(){

					@Override
					public void onError(int code, String message) {
						loadingSound = false;
					}

					@Override
					public void onSucceed(final InputStream result) {
						if (result == null){
							loadingSound = false;
							return;
						}

						OnCompletionListener restore = null;
						try {
							// The prefetched stream must be file-backed because its descriptor is
							// passed to the player. Any other stream type throws
							// ClassCastException, which the catch below handles by clearing
							// loadingSound.
							mediaPlayer.setDataSource(((FileInputStream) result).getFD());

							// The original speakerphone state and audio mode are captured here so
							// the completion listener can restore them after playback.
							if (useProximity) {
								final AudioManager audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
								final boolean isSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
								final int mode = audioManager.getMode();

								// From Lollipop the stream type is set through AudioAttributes,
								// and the older stream-type call is used below that level.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									mediaPlayer.setAudioAttributes(
											new AudioAttributes.Builder()
													.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
													.build());
								} else {
									mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
								}

								// In-call mode with the speaker off makes the sound start on the
								// earpiece, like a phone call.
								audioManager.setMode(AudioManager.MODE_IN_CALL);
								audioManager.setSpeakerphoneOn(false);

								SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
								final Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
								// lastState is -1 unknown, 0 near and 1 far, and only transitions
								// act. With a maximum range of 5.0, a reading of 0.0 selects near
								// and routes to the earpiece, while 5.0 selects far and switches
								// to the speaker unless a headset is connected. In that case
								// lastState stays unchanged, so each later far reading checks the
								// headset again.
								SensorEventListener sensorEventListener = new SensorEventListener() {
									private int lastState = -1;

									@Override
									public void onSensorChanged(SensorEvent event) {
										BaseApplication.i("SensorEvent received accuracy=" + event.accuracy + " values=" + event.values[0]);
										if (event.values[0] < proximitySensor.getMaximumRange() && lastState != 0) {
											lastState = 0;
											BaseApplication.i("SensorEvent range change to near");
											audioManager.setSpeakerphoneOn(false);
											// On Android 12 and later the route is also set
											// through setCommunicationDevice, using the type of
											// the first output device, or the earpiece when the
											// device list is empty.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
												AudioDeviceInfo[] audioDevicesArray = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
												BaseApplication.i("got AudioDeviceInfo[]=" + audioDevicesArray.length);
												if (audioDevicesArray.length > 0) {
													setCommunicationDevice(application, audioDevicesArray[0].getType());
												} else {
													setCommunicationDevice(application, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
												}
											}
										} else if (event.values[0] >= proximitySensor.getMaximumRange() && lastState != 1) {
											BaseApplication.i("SensorEvent Range changed to far");
											if (!isWiredOrBluetoothDeviceOn(audioManager)) {
												BaseApplication.i("changing to speaker");
												lastState = 1;
												audioManager.setSpeakerphoneOn(true);
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
													setCommunicationDevice(application, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
												}
											}
										}
									}

									@Override
									public void onAccuracyChanged(Sensor sensor, int accuracy) {
									}
								};
								if (sensorManager != null) {
									sensorManager.registerListener(sensorEventListener, proximitySensor, SensorManager.SENSOR_DELAY_FASTEST);
								}

								// Saved in restore so the catch block can undo the sensor
								// registration, audio mode and speaker change when setup fails
								// after this point. On completion it also closes the prefetched
								// stream.
								mediaPlayer.setOnCompletionListener(restore = new OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										if (sensorManager != null) {
											sensorManager.unregisterListener(sensorEventListener);
										}
										audioManager.setMode(mode);
										audioManager.setSpeakerphoneOn(isSpeakerPhoneOn);
										if (result != null) {
											try {
												result.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
								});
							} else {
								// Full volume on both the left and right channels.
								mediaPlayer.setVolume(1, 1);
							}

							// prepare blocks until the data source is ready; looping is then
							// disabled so the sound plays once.
							mediaPlayer.prepare();

							mediaPlayer.setLooping(false);
							mediaPlayer.start();
							loadingSound = false;
						} catch (Exception e) {
							e.printStackTrace();
							loadingSound = false;
							if (restore != null) {
								restore.onCompletion(mediaPlayer);
							}
						}
					}
				});
            }

            return ResType.SYNC;
		} else if (ACTION_STOP_SOUND.equalsIgnoreCase(action)) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
            return ResType.SYNC;
        } else if (ACTION_ASK_NOTIFICATION_PERMISSION.equals(action)) {
		    // Arguments are the camera flag, dialog title, message and positive button text, in
		    // that order.
		    boolean withCamera = args.optBoolean(0);
		    String title = args.optString(1);
		    String message = args.optString(2);
		    String positiveButton = args.optString(3);
		    PhoneUtils.checkIfNotificationPermissionNotGrantedAndShowDialog(phoneManager, cordova.getActivity(), withCamera, title, message, positiveButton);
		    return ResType.SYNC;
        } else if (ACTION_GET_AUTH_TOKEN.equals(action)) {
			callbackContext.success(AuthToken.getToken(application));
			return ResType.SYNC;
        } else if (ACTION_GET_AUTH_TOKEN_EXPIRATION.equals(action)) {
			// The validity value is returned as text through string concatenation.
			callbackContext.success("" + AuthToken.getTokenValidity(application));
			return ResType.SYNC;
        } else if (ACTION_IS_AUTH_TOKEN_EXPIRED.equals(action)) {
			// Passes 0 as the second argument and returns the result as "true" or "false" text.
			callbackContext.success("" + AuthToken.isTokenExpiresSoon(application, 0));
			return ResType.SYNC;
        } else if (ACTION_REFRESH_AUTH_TOKEN.equals(action)) {
		    ITokenVerification tokenVerification = InjectingRef.getManager(application).getTokenVerification();
		    if (tokenVerification != null) {
		        AuthToken.setCallback(new ITypedCallback<Boolean>() {
					@Override
					public void onSucceed(Boolean result) {
						callbackContext.success();
					}
				});
                tokenVerification.refreshToken(application, AuthToken.getToken(application));
            }
			callbackContext.success("" + AuthToken.getTokenValidity(application));
			return ResType.ASYNC;
        } else if (ACTION_EXTERNAL_ENCRYPT_PHONE_NUMBER.equals(action)) {
		    ITokenVerification tokenVerification = InjectingRef.getManager(application).getTokenVerification();
		    if (tokenVerification != null) {
				callbackContext.success(tokenVerification.encryptPhoneNumber(args.optString(0)));
            } else {
				callbackContext.error(CANNOT_GET_LOCATION);
            }
			return ResType.SYNC;
		} else if ("isMultipleSIMActive".equalsIgnoreCase(action)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				TelecomManager telecomManager = (TelecomManager)application.getSystemService(Context.TELECOM_SERVICE);
				List<PhoneAccountHandle> pAccountHandleList = telecomManager.getCallCapablePhoneAccounts();
				if (pAccountHandleList != null && pAccountHandleList.size() > 1) {
					callbackContext.success("true");
				} else {
					callbackContext.success("false");
				}
			} else {
				callbackContext.success("false");
			}
			return ResType.SYNC;
		} else if (ACTION_GET_MULTIPLE_SIM_ACTIVE.equalsIgnoreCase(action)) {
			JSONObject result = new JSONObject();
			JSONArray simInfoArray = new JSONArray();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				TelecomManager telecomManager = (TelecomManager)application.getSystemService(Context.TELECOM_SERVICE);
				List<PhoneAccountHandle> pAccountHandleList = telecomManager.getCallCapablePhoneAccounts();
				if (pAccountHandleList != null && pAccountHandleList.size() > 1) {
					try {
						SubscriptionManager subscriptionManager = (SubscriptionManager)application.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
						List<SubscriptionInfo> sInfo = subscriptionManager.getActiveSubscriptionInfoList();
						for (SubscriptionInfo simInfo : sInfo) {
							JSONObject object = new JSONObject();
							object.put("displayName", simInfo.getDisplayName());
							object.put("simSlotIndex", simInfo.getSimSlotIndex()+1);
							simInfoArray.put(object);
						}
						result.put("SIMs", simInfoArray);
					} catch (Exception e) {
						BaseApplication.i("exception during retrieving the SIM card information: " + e);
					}
				}
			}
			callbackContext.success(result);
			return ResType.SYNC;
		}

        return ResType.WRONG;
    }

	/**
	 * Selects every available communication device whose type matches, so if several match, the
	 * last selection stands. deviceType is unboxed for comparison, so it must not be null. The API
	 * used needs Android 12, and the callers check for it.
	 */
	public static void setCommunicationDevice(Context context, Integer deviceType) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
			if (device.getType() == deviceType) {
				boolean result = audioManager.setCommunicationDevice(device);
				BaseApplication.i("result change to device type " + deviceType + " = " + result);
			}
		}
	}

    /**
     * A null array gives null. Each entry goes through optString, so non-string values become
     * their text form: ["a", 5] becomes {"a", "5"}.
     */
    public static String[] toStringArray(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        final String[] stringArray = new String[jsonArray.length()];
        for (int i = 0; i < stringArray.length; i++) {
            stringArray[i] = jsonArray.optString(i);
        }
        return stringArray;
    }

    /**
     * Static, so the playSound busy check is serialized across all plugin instances.
     */
    private static final Object lock = new Object();
    /**
     * The request codes let onRequestPermissionResult tell an SMS grant apart from a
     * getPermissions request.
     */
    private static final int REQUEST_PERMISSION_SEND_SMS = 127;
    /**
     * Holds the arguments of the latest sendSms action until its permission result arrives; a
     * newer sendSms overwrites it.
     */
    private CordovaArgs smsArgs = null;

    /**
     * Argument 0 is the recipient and 1 the message text; missing values become empty strings.
     */
    private void sendSms(CordovaArgs args) {
		String to = args.optString(0);
		String message = args.optString(1);

		phoneManager.sendSms(to, message);
	}

	/**
	 * Argument order is number, toggleSound, toggleAirplane, silentMode and delay; a missing delay
	 * becomes 0.
	 */
	public void callNumber(CordovaArgs args) {
		String number = args.optString(0);
		boolean toggleSound = args.optBoolean(1);
		boolean toggleAirplane = args.optBoolean(2);
		boolean silentMode = args.optBoolean(3);
		int delay = args.optInt(4);

		phoneManager.callNumber(number, toggleSound, toggleAirplane, silentMode, delay);
	}

    /**
     * Builds {"device", "network", "sim", "me"}. A JSONException abandons the remaining sections,
     * but the partly filled object is still returned.
     */
    private JSONObject preparePhoneInfo() {
		JSONObject info = new JSONObject();

        try {
                AccountData data = phoneManager.getAccountData(false);

                final JSONObject deviceInfo = new JSONObject();

                // Both reads share this try block, so a SecurityException on the identifier also
                // skips the software version.
                try{
                    deviceInfo.put("id", DeviceIdUtil.getIMEIDevice(application));
                    deviceInfo.put("softwareVersion", telephonyManager.getDeviceSoftwareVersion());
                } catch( SecurityException e ){
                    BaseApplication.i("getDeviceId not possible to call, as READ_PHONE_STATE is not granted, continue without it");
                }

                deviceInfo.put("number", phoneManager.getOwnNumber());
				// The extra token is added only when the configuration enables web-page number
				// discovery.
				if (application.getConfiguration().shouldDiscoverTelcelPhoneNumberOverWebPage()) {
					deviceInfo.put("telcelToken", DMATokenEncryptor.getToken(application));
				}
                final Set<String> guessedNumbers = data.getGuessedNumbers();
                // Takes the first guessed number, or null for an empty set; org.json removes a key
                // put with null, so "guessNumber" is then absent.
                deviceInfo.put("guessNumber", guessedNumbers.isEmpty() ? null : guessedNumbers.iterator().next());
                    info.put("device", deviceInfo);

            JSONObject networkInfo = new JSONObject();
            networkInfo.put("countryISO", telephonyManager.getNetworkCountryIso());
            networkInfo.put("operator", telephonyManager.getNetworkOperator());
            networkInfo.put("operatorName", telephonyManager.getNetworkOperatorName());

            try {
                networkInfo.put("type", getNetworkType(telephonyManager));
            } catch(SecurityException e) {
                BaseApplication.i("getNetworkType(preparePhoneInfo) not possible to call, as READ_PHONE_STATE is not granted, continue without it");
            }

            networkInfo.put("cellId", MobileNetworkUtils.getCellId(application));

            info.put("network", networkInfo);

            JSONObject simInfo = new JSONObject();
            simInfo.put("countryISO", telephonyManager.getSimCountryIso());
            simInfo.put("operator", telephonyManager.getSimOperator());
            simInfo.put("operatorName", telephonyManager.getSimOperatorName());

            info.put("sim", simInfo);
            info.put("me", data.toJson(true, application));
        } catch (JSONException e) {
        }

        return info;
    }

    private static final int REQUEST_PERMISSIONS_CODE = 1121;

	/**
	 * For SMS, any denial silently drops the stored message; otherwise it is sent. For
	 * getPermissions, any denial answers "NOK" and all grants answer "OK". An empty grantResults
	 * array passes either loop and counts as granted.
	 */
	@Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        if (requestCode == REQUEST_PERMISSION_SEND_SMS) {
            for (int r : grantResults) {
                if (r == PackageManager.PERMISSION_DENIED) {
                    return;
                }
            }
            sendSms(smsArgs);
        }

        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            for (int r : grantResults) {
                if (r == PackageManager.PERMISSION_DENIED) {
                    asyncCallbackContext.error("NOK");
                    return;
                }
            }
            asyncCallbackContext.success("OK");
        }
    }

    @Deprecated
    public PhoneManager getPhoneManager(){
        return phoneManager;
    }

    /**
     * When the activity is recreated, Cordova hands back a callback, and it is reattached so
     * pending asynchronous results still reach JavaScript.
     */
    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        asyncCallbackContext = callbackContext;
    }

    /**
     * myState holds the latest values and lastState the last values posted, so unchanged updates
     * produce no message.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        private final Map<String, Object> myState = new HashMap<>();
        private final Map<String, Object> lastState = new HashMap<>();

        /**
         * Posts only on a real difference. For example, callState changing from 0 to 1 copies the
         * map and sends it, while a repeat of 0 sends nothing. lastState updates even without a
         * subscriber, so a later subscribe reads current values.
         */
        private synchronized void postIfNeeded() {
            if(!myState.equals(lastState)) {
                lastState.clear();
                lastState.putAll(myState);

                if(subscribeCallback != null) {
                    sendAsyncResult(new JSONObject(lastState));
                }
            }
        }

        public synchronized void onCallStateChanged(int state, String incomingNumber) {
            myState.put("callState", state);
            myState.put("incomingNumber", incomingNumber);
            postIfNeeded();
        }

        public synchronized void onDataConnectionStateChanged(int state) {
            myState.put("dataConnectionState", state);
            postIfNeeded();
        }

        /**
         * This overload additionally records the network type reported with the connection state.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public synchronized void onDataConnectionStateChanged(int state, int networkType) {
            myState.put("dataConnectionState", state);
            myState.put("networkType", networkType);

            postIfNeeded();
        }

        public synchronized void onDataActivity(int direction) {
            myState.put("dataActivity", direction);
            postIfNeeded();
        }

        /**
         * Seeds myState without posting, so lastState stays empty until the first callback reports
         * a change; a subscribe before that receives an empty state map.
         */
        public synchronized void init(TelephonyManager telephonyManager) {
            myState.put("callState", telephonyManager.getCallState());
            myState.put("dataConnectionState", telephonyManager.getDataState());
            try {
                myState.put("networkType", getNetworkType(telephonyManager));
            } catch(SecurityException e) {
                BaseApplication.i("getNetworkType(init) not possible to call, as READ_PHONE_STATE is not granted, continue without it");
            }

            myState.put("dataActivity", telephonyManager.getDataActivity());
        }
    }

    /**
     * Below Android M only a wired headset is checked. From M, outputs are scanned for wired
     * headsets, headphones and Bluetooth SCO or A2DP devices, and the loop continues after a match
     * only to log the remaining devices.
     */
    private static boolean isWiredOrBluetoothDeviceOn(AudioManager audioManager) {
        boolean isWiredOrBtOn = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            BaseApplication.i("BuildVersion<M");
            isWiredOrBtOn = audioManager.isWiredHeadsetOn();
        }else{
            AudioDeviceInfo[] audioDevicesArray = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            BaseApplication.i("got AudioDeviceInfo[]");
            for(int i=0;i<audioDevicesArray.length;i++){
                if (audioDevicesArray[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || audioDevicesArray[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || audioDevicesArray[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || audioDevicesArray[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || audioDevicesArray[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                ){
                    BaseApplication.i("find wiredHeadset!!!");
                    isWiredOrBtOn = true;
                }else{
                    BaseApplication.i("find device type: "+audioDevicesArray[i].getType()+", id: "+audioDevicesArray[i].getProductName());
                }
            }
        }
        return isWiredOrBtOn;
    }

    /**
     * From Android N the data network type is read, and the older call is used below that. A null
     * manager gives NETWORK_TYPE_UNKNOWN. Either call may throw SecurityException, which both
     * callers catch.
     */
    @SuppressLint("MissingPermission")
    private int getNetworkType(TelephonyManager telephonyManager) {
		if (telephonyManager == null) return TelephonyManager.NETWORK_TYPE_UNKNOWN;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return telephonyManager.getDataNetworkType();
        } else {
			return telephonyManager.getNetworkType();
		}
	}
}
