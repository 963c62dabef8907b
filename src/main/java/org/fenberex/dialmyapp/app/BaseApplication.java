/*
 * Serves as a context wrapper that builds and wires the program's subsystems, fills injectable
 * fields, schedules background work and wakeups, and routes all logging. A static map ties class
 * names either to Android system-service names or to small factories, and both inject and
 * lazyCreateSystemService resolve types through it, falling back to the injection manager for
 * subsystems. Subsystems are added to a copy-on-write list, configured, then frozen by
 * postConfigure, after which startup runs each one's onStartup at most once. The i, e and w log
 * calls write to an optional file logger, an optional callback and, in debug builds, Logcat, all
 * sharing the static TAG. When DMAController reports the stopped state, the constructor skips the
 * manager and executor, and onStartup does nothing.
 */
package org.fenberex.dialmyapp.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKey;

import com.belletec.logutils.FileLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CallbackContext;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.configuration.ConfigurationDefault;
import org.fenberex.dialmyapp.messages.GCMManager;
import org.fenberex.dialmyapp.messages.MessageManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.services.WakeupService;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.userdata.DeviceIdUtil;
import org.fenberex.dialmyapp.userdata.SIM;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.AppUtils;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.Injectable;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.PositionManager;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.Utils;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;
import org.fenberex.dialmyapp.webview.BuildConfig;

/**
 * Installed as the process-wide uncaught-exception handler by enableFileLogging, so crashes reach
 * the file log before onUncaughtException decides whether the process exits.
 */
public abstract class BaseApplication extends ContextWrapperEx implements Thread.UncaughtExceptionHandler, Injectable {

    /**
     * Key size in bytes for the AES key built in calculateSecretKeySpec, giving a 128-bit key.
     */
    private static final int AES_KEY_LENGTH = 16;
    /**
     * Intent action used by debugBroadcast, which sends it only when IS_TEST is set.
     */
    public static final String LUCY_ME_DEBUG = "lucy.me.debug.events";
    public static boolean IS_TEST = false;
    /**
     * Size limit in bytes that preConfigure passes to the file logger when debug logging was left
     * on.
     */
    private static final long DEFAULT_MAX_LOG_FILE_SIZE = 1_000_000;
    /**
     * Guards startup so onStartup runs once even if several threads call startup together.
     */
    private final AtomicBoolean startupFlag = new AtomicBoolean();
    /**
     * Rebuilt from deviceId each time getDmaDeviceId sees the id change.
     */
    private SecretKeySpec secretKeySpec;
    private String deviceId = null;
    /**
     * Keys are fully qualified class names; each value is either a String service name for
     * getSystemService or a Creator that builds the object from this app. A type listed here also
     * counts as injectable in findInjectableFields.
     */
    private static final Map<String, Object> services = new HashMap<>();

    /**
     * Static and shared by every instance; the constructor overwrites it with the app name, so the
     * last app built outside the stopped state decides the prefix of every log line.
     */
    public static String TAG = "DMA:";

    static {
        // These values are Context service names, resolved through getSystemService at lookup
        // time.
        services.put(WindowManager.class.getName(), "window");
        services.put(LayoutInflater.class.getName(), "layout_inflater");
        services.put(ActivityManager.class.getName(), "activity");
        services.put(PowerManager.class.getName(), "power");
        services.put(AlarmManager.class.getName(), "alarm");
        services.put(NotificationManager.class.getName(), "notification");
        services.put(KeyguardManager.class.getName(), "keyguard");
        services.put(LocationManager.class.getName(), "location");
        services.put(SearchManager.class.getName(), "search");
        services.put(SensorManager.class.getName(), "sensor");
        services.put(StorageManager.class.getName(), "storage");
        services.put(Vibrator.class.getName(), "vibrator");
        services.put(ConnectivityManager.class.getName(), "connectivity");
        services.put(WifiManager.class.getName(), "wifi");
        services.put(AudioManager.class.getName(), "audio");
        services.put(TelephonyManager.class.getName(), "phone");
        services.put(InputMethodManager.class.getName(), "input_method");
        services.put(UiModeManager.class.getName(), "uimode");

        // Factory entries run on each lookup, so every injected Geocoder field gets a new
        // Geocoder, while this entry hands out the application itself.
        services.put(BaseApplication.class.getName(), new Creator() {
            @Override
            Object create(BaseApplication app) {
                return app;
            }
        });
        services.put(ContentResolver.class.getName(), new Creator() {
            @Override
            Object create(BaseApplication app) {
                return app.getContentResolver();
            }
        });
        services.put(PackageManager.class.getName(), new Creator() {
            @Override
            Object create(BaseApplication app) {
                return app.getPackageManager();
            }
        });
        services.put(LocalBroadcastManager.class.getName(), new Creator(){
            @Override
            Object create(BaseApplication app) {
                return LocalBroadcastManager.getInstance(app);
            }
        });
        services.put(PreferencesHolder.class.getName(), new Creator() {
            @Override
            Object create(BaseApplication app) {
                return app.getPreferences();
            }
        });
        services.put(Geocoder.class.getName(), new Creator() {
            @Override
            Object create(BaseApplication app) {
                return new Geocoder(app);
            }
        });
    }

    /**
     * Reads the id from DeviceIdUtil on every call and rebuilds the AES key only when the cached
     * id is empty or differs, so deviceId and secretKeySpec stay in step when the device id
     * changes.
     */
    public String getDmaDeviceId() {
        final String newDeviceId = DeviceIdUtil.getDeviceId(this);
        if (TextUtils.isEmpty(deviceId) || !deviceId.equals(newDeviceId)) {
            deviceId = newDeviceId;
            calculateSecretKeySpec();
        }
        return deviceId;
    }

    /**
     * Deferred factory stored in the services map for objects that getSystemService cannot supply.
     */
    private static abstract class Creator {
        abstract Object create(BaseApplication app);
    }

    private final String name;
    public final SharedExecutor sharedExecutor;
    protected PreferencesHolder preferences;
    private IConfiguration configuration = new ConfigurationDefault();
    private final InjectingRef.Manager manager;
    /**
     * A copy-on-write list so the loops in configure and onStartup can iterate while other threads
     * add; postConfigure later swaps it for an unmodifiable view.
     */
    public List<Subsystem> subsystems = new CopyOnWriteArrayList<Subsystem>();
    /**
     * Name index filled alongside the list by addSubsystem; a later subsystem with the same name
     * replaces the earlier entry here, while both stay in the list.
     */
    public Map<String, Subsystem> subsystemsByName = Collections.synchronizedMap(new HashMap<String,Subsystem>());

    /**
     * In the stopped state manager and sharedExecutor stay null, so get, subsystem injection,
     * execute and the UI-thread helpers need an instance built outside that state.
     */
    public BaseApplication(Context base, String name) {
        super(base);
        if (DMAController.getStoppedState(base)) {
            this.manager = null;
            this.name = name;
            this.sharedExecutor = null;
            this.deviceId = null;
            return;
        }
        this.manager = InjectingRef.getManager(base);
        this.manager.checkApplicationInstance(this);
        // deviceId is still null here, so getDmaDeviceId always computes the key now unless
        // DeviceIdUtil itself returns null.
        this.deviceId = getDmaDeviceId();
        this.name = name;
        TAG = "DMA:" + this.name;
        this.sharedExecutor = this.manager.get(SharedExecutor.class);
    }

    private Context testContext;

    public Context getTestContext() {
        return testContext;
    }

    public void setTestContext(Context testContext) {
        this.testContext = testContext;
    }

    /**
     * Static sinks shared by all the log methods; null means that sink is off.
     */
    private static FileLogger logger = null;
    private static ITypedCallback<String> logsCallback = null;

    /**
     * Keeps an existing log file only when debug_log_activated was already true, as it is when
     * preConfigure re-enables logging after a restart; a first activation clears it. The flag is
     * then stored so the next preConfigure turns logging back on, and this app becomes the default
     * uncaught-exception handler. An IOException from the logger is only printed, and the flag and
     * handler are then left untouched.
     */
    public static void enableFileLogging(BaseApplication context, long maxFileSizeInBytes) {
        try {
            logger = new FileLogger(context.getFilesDir());
            logger.setMaxFileSize(maxFileSizeInBytes);
            final boolean debugLogActivated = context.getPreferences().getBoolean("debug_log_activated", false);
            if (!debugLogActivated) {
                logger.clear();
            }
            context.getPreferences().putBoolean("debug_log_activated", true);
            Thread.setDefaultUncaughtExceptionHandler(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The default handler is always cleared, but the flag is reset and the logger dropped only
     * when file logging was on; once logger is null the log methods skip the file sink.
     */
    public static void disableFileLogging(BaseApplication context) {
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (logger != null) {
            context.getPreferences().putBoolean("debug_log_activated", false);
            logger = null;
        }
    }

    /**
     * Hands the current logger, which is null when file logging is off, to LogsSender.
     */
    public static void sendLogsThroughHttp(BaseApplication context) {
        LogsSender.sendLogsThroughHttp(context, logger);
    }

    /**
     * Delegates to the injection manager, so it needs an instance built outside the stopped state.
     */
    public <C> C get(Class<C> cls) {
        return manager.get(cls);
    }

    /**
     * Reverses the UTF-8 bytes of deviceId, then fits them to 16 bytes: Arrays.copyOf cuts longer
     * input and pads shorter input. For a 20-character ASCII id the key is its last 16 characters
     * in reverse order.
     */
    private void calculateSecretKeySpec() {
        if (deviceId != null) {
            try {
                byte[] bytes = deviceId.getBytes("UTF-8");
                // Swaps pairs from both ends toward the middle; with an odd length the middle byte
                // stays in place.
                for (int start = 0, end = bytes.length - 1; start < end; start++, end--) {
                    byte c = bytes[start];
                    bytes[start] = bytes[end];
                    bytes[end] = c;
                }
                // UTF-8 is always supported on Java, so the catch below is not reached in
                // practice.
                secretKeySpec = new SecretKeySpec(Arrays.copyOf(bytes, AES_KEY_LENGTH), "AES");
            } catch (UnsupportedEncodingException e) {
                // ignore
            }
        }
    }

    /**
     * createSubsystems passes its whole class list through here; nothing is returned to the
     * caller.
     */
    public void get(Class... classes) {
        manager.get(classes);
    }

    /**
     * Null until preConfigure assigns it, so callers must run after preConfigure.
     */
    public PreferencesHolder getPreferences() {
        return preferences;
    }

    /**
     * Logs the crash, then ends the process with status 2 unless onUncaughtException reports it as
     * handled.
     */
    @Override public void uncaughtException(Thread t, Throwable ex) {
        e("uncaughtException: " + ex.getMessage(), ex);
        if (!onUncaughtException(t, ex)) {
            System.exit(2);
        }
    }

    /**
     * Only ActivityNotFoundException counts as handled and keeps the process alive; every other
     * throwable leads to exit. The message is also sent through debugBroadcast.
     */
    protected boolean onUncaughtException(Thread t, Throwable ex) {
        debugBroadcast(
            "onUncaughtException",
            "message", ex.getMessage()
        );
        return (ex instanceof ActivityNotFoundException);
    }

    public IConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * compareAndSet flips the flag from false to true atomically, so only the first call reaches
     * onStartup and later calls return at once.
     */
    public void startup() {
        if (startupFlag.compareAndSet(false,true)) {
            onStartup();
        }
    }

    /**
     * Returns without starting any subsystem in the stopped state; the flag in startup stays set,
     * so a later startup call does not retry.
     */
    protected void onStartup() {
        if (DMAController.getStoppedState(getApplicationContext()))
            return;

        for (Subsystem subsystem : subsystems) {
            subsystem.onStartup();
        }
    }

    /**
     * After postConfigure has swapped the list for an unmodifiable view, add throws
     * UnsupportedOperationException, which is only logged, and the name map then also lacks that
     * subsystem.
     */
    protected void addSubsystem(Subsystem subsystem) {
        try {
            subsystems.add(subsystem);
            subsystemsByName.put(subsystem.name, subsystem);
        } catch (UnsupportedOperationException e) {
            e(subsystem.name +  " created after startup()", e);
        }
    }

    public void localBroadcast(Intent intent) {
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * The first argument is the event name and the rest are key/value pairs, so the count must be
     * odd: an even count reads past the end at event[i + 1] and throws. For
     * ("onUncaughtException", "message", "boom") it logs "ev: onUncaughtException, message: boom"
     * and builds an intent with extras event and message, broadcast only when IS_TEST is set.
     */
    public void debugBroadcast(String ... event) {
        StringBuilder b = new StringBuilder("ev: ");
        b.append(event[0]);

        Intent intent = new Intent(LUCY_ME_DEBUG).putExtra("event", event[0]);
        for(int i = 1; i < event.length; i += 2) {
            intent.putExtra(event[i], event[i + 1]);

            b.append(", ");
            b.append(event[i]);
            b.append(": ");
            b.append(event[i + 1]);
        }

        i(b.toString());

        if (IS_TEST)
            localBroadcast(intent);
    }

    /**
     * Preferences are created before the debug_log_activated check because enableFileLogging reads
     * and writes them; logging restored this way uses the 1,000,000-byte limit.
     */
    protected void preConfigure() {
        i("preConfigure: app " + this.getClass().getSimpleName());

        preferences = createPreferences();

        final boolean debugLogsMode = getPreferences().getBoolean("debug_log_activated", false);
        if (debugLogsMode) {
            enableFileLogging(this, DEFAULT_MAX_LOG_FILE_SIZE);
        }
    }

    /**
     * Freezes the subsystem list before calling each postConfigure, so any addSubsystem from now
     * on, including from inside these callbacks, fails and is only logged.
     */
    protected void postConfigure() {
        subsystems = Collections.unmodifiableList(subsystems);

        for (Subsystem system : subsystems) {
            system.postConfigure();
        }
    }

    /**
     * Calls configure on each subsystem in the order they were added.
     */
    protected void configure() {
        i("configure: app " + this.getClass().getSimpleName());

        for (Subsystem system : subsystems) {
            system.configure();
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Hook that subclasses can override; preConfigure stores its result in preferences.
     */
    protected PreferencesHolder createPreferences() {
        return new PreferencesHolder(this);
    }

    /**
     * Requests each listed class from the injection manager; Empty overrides this to create none.
     */
    protected void createSubsystems() {
        get(
            MessageManager.class, GCMManager.class, SIM.class, UserDataManager.class,
            PhoneManager.class, PositionManager.class, GAManager.class, ConfigurationDataManager.class,
            StartProfileIfCallInProgress.class, IntercommunicationWorkHelper.class
        );
    }

    /**
     * Needs sharedExecutor, which is null in the stopped state.
     */
    public final void execute(Runnable runnable) {
        sharedExecutor.doExecute(runnable);
    }

    /**
     * The delayed task only passes the runnable to doExecute when the delay ends, so the work
     * itself goes through the same path as execute.
     */
    public final void executeDelayed(final Runnable runnable, long delay, TimeUnit timeUnit) {
        sharedExecutor.doExecuteDelayed(new Runnable() {
            @Override
            public void run() {
                sharedExecutor.doExecute(runnable);
            }
        }, delay, timeUnit);
    }

    public void runOnUiThread(final Runnable runnable) {
        sharedExecutor.runOnUiThread(runnable);
    }

    public void runOnUiThreadDelayed(final Runnable runnable, long delay, TimeUnit timeUnit) {
        sharedExecutor.runOnUiThreadDelayed(runnable, delay, timeUnit);
    }

    public SharedExecutor getSharedExecutor() {
        return sharedExecutor;
    }

    /**
     * Returns silently when INSTALL_SHORTCUT is not granted; otherwise posts to the UI thread a
     * launcher broadcast carrying the target intent, the title and the icon as a resource
     * reference, with duplicate set to false.
     */
    public void createShortcut(final String title, final int icon, final Intent shortcutIntent) {
        if(!PermissionUtils.checkPermissionGranted(getApplicationContext(), "com.android.launcher.permission.INSTALL_SHORTCUT")) {
            return;
        }
        checkIfCreateShortcutSupported();
        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent();

                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(BaseApplication.this, icon));
                intent.putExtra("duplicate", false);

                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

                sendBroadcast(intent);
            }
        });
    }

    /**
     * Same as the resource-icon version but sends the bitmap itself as EXTRA_SHORTCUT_ICON.
     */
    public void createShortcut(final String title, final Bitmap logo, final Intent shortcutIntent) {
        if(!PermissionUtils.checkPermissionGranted(getApplicationContext(), "com.android.launcher.permission.INSTALL_SHORTCUT")) {
            return;
        }
        checkIfCreateShortcutSupported();
        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent();

                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, logo);
                intent.putExtra("duplicate", false);

                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

                sendBroadcast(intent);
            }
        });
    }

    /**
     * Checks UNINSTALL_SHORTCUT instead and sends only the target intent and title, with no icon.
     */
    public void removeShortcut(final String title, final Intent shortcutIntent) {
        if(!PermissionUtils.checkPermissionGranted(getApplicationContext(), "com.android.launcher.permission.UNINSTALL_SHORTCUT")) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent();

                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

                intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");

                sendBroadcast(intent);
            }
        });
    }

    /**
     * Builds an explicit intent for the activity with NEW_TASK and CLEAR_TOP and then goes through
     * the resource-icon overload, so the permission check happens on the UI thread and the
     * broadcast takes a second UI-thread post.
     */
    public void createShortcut(final String title, final int icon, final Class<? extends Activity> activityClass) {
        checkIfCreateShortcutSupported();

        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent();
                intent.setClassName(BaseApplication.this, activityClass.getName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                createShortcut(title, icon, intent);
            }
        });
    }

    private void checkIfCreateShortcutSupported() {
        if (getConfiguration().shouldCreateShortcut()) {
        }
    }

    /**
     * For each field from findInjectableFields, a services entry wins first, then Subsystem types
     * come from the injection manager, and anything else is built through its declared constructor
     * taking one Context. Checked exceptions, such as a missing Context constructor, are rethrown
     * wrapped in RuntimeException; fields filled before the failure keep their new values.
     */
    public void inject(Object obj) {
        for(Field f : findInjectableFields(obj.getClass())) {
            // Needed for private fields, which set would otherwise reject with
            // IllegalAccessException.
            f.setAccessible(true);

            try {
                Class<?> cls = f.getType();
                Object service = services.get(cls.getName());
                if (service != null) {
                    if (service instanceof String)
                        f.set(obj, getSystemService((String) service));
                    else
                        f.set(obj, ((Creator)service).create(this));
                } else if (Subsystem.class.isAssignableFrom(cls)) {
                            f.set(obj, get(cls));
                } else {
                            f.set(obj, cls.getDeclaredConstructor(Context.class).newInstance(this));
                }
            } catch (Exception e) {
                throw (e instanceof RuntimeException) ? (RuntimeException)e : new RuntimeException(e);
            }
        }
    }

    /**
     * Resolves only types in the services map and returns null for any other, without asking the
     * injection manager; factory entries build a new object per call.
     */
    public Object lazyCreateSystemService(Class<?> cls) {
        Object service = services.get(cls.getName());
        if(service != null) {
            if(service instanceof String)
                return getSystemService((String)service);
            else
                return ((Creator)service).create(this);
        } else {
            return null;
        }
    }

    /**
     * Recurses to the top of the hierarchy first, so superclass fields come before subclass
     * fields; the recursion ends at Object, whose superclass is null. A field qualifies when it is
     * non-primitive, neither static nor final, and its type implements Injectable or is a key in
     * services.
     */
    private List<Field> findInjectableFields(Class<?> cls) {
        Class<?> sup = cls.getSuperclass();

        List<Field> fields = (sup != null) ? findInjectableFields(sup) : new ArrayList<Field>(2);
        for(Field f : cls.getDeclaredFields()) {
            Class<?> fc = f.getType();
            if (!fc.isPrimitive()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                    if (Injectable.class.isAssignableFrom(fc) ||
                        services.get(fc.getName()) != null) {
                        fields.add(f);
                    }
                }
            }
        }

        return fields;
    }

    public void scheduleRepeatingWakeup(String id, long firstTimeStart, long restartTime, Bundle args) {
        WakeUpServiceJob.scheduleRepeatingJobWorkManager(id, restartTime, args, getApplicationContext());
    }

    /**
     * Gives the one-off job a window ending five minutes after start: for start = 1,000 ms the end
     * is 301,000 ms.
     */
    public void scheduleWakeupOnce(String id, long start, Bundle args) {
        long end = 5L*1000*60 + start;
        WakeUpServiceJob.scheduleJobOnceWorkManager(id, start, end, args, getApplicationContext());
    }

    /**
     * Sets a single RTC alarm at wall-clock time restartTime that starts WakeupService with id as
     * the intent action; RTC alarms do not wake a sleeping device. PendingIntent matching ignores
     * extras, so a new call with the same id replaces the pending alarm and cancelWakeup can find
     * it from the id alone.
     */
    public void scheduleWakeup(String id, long restartTime, Bundle args) {
        AlarmManager alarmManager = getAlarmManager();
        Intent wakeup = new Intent(this, WakeupService.class);
        wakeup.setAction(id);
        if(args != null) wakeup.putExtras(args);

        PendingIntent pid = PendingIntent.getService(this, 0, wakeup, Utils.getPendingIntentFlag());
        alarmManager.set(AlarmManager.RTC, restartTime, pid);
    }

    /**
     * Rebuilds the same component, action and request code 0 so the PendingIntent matches the one
     * from scheduleWakeup, removes the alarm, then cancels the PendingIntent itself.
     */
    public static void cancelWakeup(String id, Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        Intent wakeup = new Intent(context, WakeupService.class);
        wakeup.setAction(id);

        PendingIntent pid = PendingIntent.getService(context, 0, wakeup, Utils.getPendingIntentFlag());
        alarmManager.cancel(pid);
        pid.cancel();
    }

    /**
     * Application with a fixed name and no subsystems that still goes through the normal
     * constructor.
     */
    public static class Empty extends BaseApplication {
        public Empty(Context base) {
            super(base, "Empty");
        }

        @Override
        protected void createSubsystems() {
            // do not create subsystems
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Each i, e and w method writes to up to three sinks in turn: the file logger, the logs
     * callback and, when BuildConfig.DMA_DEBUG is set, Logcat. A NullPointerException from the
     * first two is swallowed so one failing sink does not stop the next; callback text is TAG
     * joined to the message with no separator.
     */
    public static void i(Throwable e) {
        if (null != logger) {
            try {
                logger.i("", TAG, e);
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (null != logsCallback) {
            try {
                logsCallback.onSucceed(TAG + formatException(e));
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (BuildConfig.DMA_DEBUG) Log.i(TAG, e.getMessage(), e);
    }

    public static void i(String s) {
        if (null != logger) {
            try {
                logger.i(s, TAG);
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (null != logsCallback) {
            try {
                logsCallback.onSucceed(TAG + s);
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (BuildConfig.DMA_DEBUG) Log.i(TAG, s);
    }

    public static void i(String s, Throwable e) {
        if (null != logger) {
            try {
                logger.i(s, TAG, e);
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (null != logsCallback) {
            try {
                logsCallback.onSucceed(TAG + s + formatException(e));
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (BuildConfig.DMA_DEBUG) Log.i(TAG, s, e);
    }

    /**
     * Instance method, unlike the static e(String), so callers need an app reference; output
     * matches the other levels.
     */
    public void e(Throwable e) {
        if (null != logger) {
            try {
                logger.e("", TAG, e);
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (null != logsCallback) {
            try {
                logsCallback.onSucceed(TAG + formatException(e));
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (BuildConfig.DMA_DEBUG) Log.e(TAG, e.getMessage(), e);
    }

    public static void e(String s) {
        if (null != logger) {
            try {
                logger.e(s, TAG);
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (null != logsCallback) {
            try {
                logsCallback.onSucceed(TAG + s);
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (BuildConfig.DMA_DEBUG) Log.e(TAG, s);
    }

    public void e(String s, Throwable e) {
        if (null != logger) {
            try {
                logger.e(s, TAG, e);
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (null != logsCallback) {
            try {
                logsCallback.onSucceed(TAG + s + formatException(e));
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (BuildConfig.DMA_DEBUG) Log.e(TAG, s, e);
    }

    /**
     * The d and v levels reach only Logcat and only in debug builds; they never go to the file
     * logger or the callback.
     */
    public void d(Throwable e) {
        if (BuildConfig.DMA_DEBUG) Log.d(TAG, e.getMessage(), e);
    }

    public void d(String s) {
        if (BuildConfig.DMA_DEBUG) Log.d(TAG, s);
    }

    public void d(String s, Throwable e) {
        if (BuildConfig.DMA_DEBUG) Log.d(TAG, s, e);
    }

    public void v(Throwable e) {
        if (BuildConfig.DMA_DEBUG) Log.v(TAG, e.getMessage(), e);
    }

    public void v(String s) {
        if (BuildConfig.DMA_DEBUG) Log.v(TAG, s);
    }

    public void v(String s, Throwable e) {
        if (BuildConfig.DMA_DEBUG) Log.v(TAG, s, e);
    }

    /**
     * Same three sinks as i, at warning level.
     */
    public static void w(Throwable e) {
        if (null != logger) {
            try {
                logger.w("", TAG, e);
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (null != logsCallback) {
            try {
                logsCallback.onSucceed(TAG + formatException(e));
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (BuildConfig.DMA_DEBUG) Log.w(TAG, e.getMessage(), e);
    }

    public static void w(String s) {
        if (null != logger) {
            try {
                logger.w(s, TAG);
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (null != logsCallback) {
            try {
                logsCallback.onSucceed(TAG + s);
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (BuildConfig.DMA_DEBUG) Log.w(TAG, s);
    }

    public static void w(String s, Throwable e) {
        if (null != logger) {
            try {
                logger.w(s, TAG, e);
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (null != logsCallback) {
            try {
                logsCallback.onSucceed(TAG + s + formatException(e));
            } catch (NullPointerException err) {
                // ignore
            }
        }
        if (BuildConfig.DMA_DEBUG) Log.w(TAG, s, e);
    }

    /**
     * While set, the callback receives every i, e and w line; only one callback is kept, so a new
     * one replaces the previous.
     */
    public static void setLogsCallback(ITypedCallback<String> callback) {
        logsCallback = callback;
    }

    public static void removeLogsCallback() {
        logsCallback = null;
    }

    /**
     * Renders a throwable as its class, message and one line per stack frame, for example "class
     * java.lang.IllegalStateException: bad" followed by " at a.B.run(B.java:12)"; causes are not
     * included. A null throwable yields an empty string, so i(s, null) sends only TAG and s to the
     * callback.
     */
    private static String formatException(Throwable e) {
        if (e == null) return "";
        StringBuilder b = new StringBuilder(256);
        b.append(e.getClass()).append(": ").append(e.getMessage()).append("\n");
        for (StackTraceElement ste: e.getStackTrace()) {
            b.append(" at ")
                .append(ste.getClassName())
                .append('.')
                .append(ste.getMethodName())
                .append('(')
                .append(ste.getFileName())
                .append(':')
                .append(ste.getLineNumber())
                .append(')')
                .append('\n');
        }
        return b.toString();
    }

    /**
     * Base64.DEFAULT wraps output at 76 characters and ends with a newline, so the result can
     * contain line breaks.
     */
    public static String encode(String plain) throws UnsupportedEncodingException {
        return Base64.encodeToString(plain.getBytes("UTF-8"),Base64.DEFAULT);
    }

    /**
     * Decodes with the same DEFAULT flag, which accepts the line breaks encode inserts, and reads
     * the bytes as UTF-8.
     */
    public static String decode(String base64) throws UnsupportedEncodingException {
        return new String(Base64.decode(base64,Base64.DEFAULT),"UTF-8");
    }

    /**
     * Wraps the input as {imei: device id, signature: Base64 of the JSON text, version: 2}. If any
     * step throws, the original object comes back unchanged, so the returned type does not show
     * which form the caller got.
     */
    public JSONObject encriptJson(JSONObject json) {
        try {
            JSONObject encrypted = new JSONObject();
            encrypted.put("imei",getDmaDeviceId());
            encrypted.put("signature",encode(json.toString()));
            encrypted.put("version",2);
            return encrypted;
        } catch (Exception e) {
            return json;
        }
    }

    /**
     * Uses the default master-key alias and the AES256_GCM_HKDF_4KB scheme, matching
     * writeEncryptedFile, and turns the whole decrypted stream into one string.
     */
    public static String readEncryptedFile(Context context, File pathToFile, String fileName) throws GeneralSecurityException, IOException {
        MasterKey mainKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        File file = new File(pathToFile, fileName);
        EncryptedFile encryptedFile = new EncryptedFile.Builder(context, file, mainKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build();
        InputStream inputStream = encryptedFile.openFileInput();
        return StreamUtils.getStreamContents(inputStream);
    }

    public static void writeEncryptedFile(Context context, File pathToFile, String fileName, String content) throws GeneralSecurityException, IOException {
        MasterKey mainKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
        File file = new File(pathToFile, fileName);
        // Delete the file if it exists
        if(file.exists()) {
            file.delete();
        }

        EncryptedFile encryptedFile = new EncryptedFile.Builder(context, file,
                mainKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build();
        FileOutputStream fos = encryptedFile.openFileOutput();
        // Encodes the string with the platform default charset.
        IOUtils.copy(new StringReader(content), fos, Charset.defaultCharset());
        fos.close();
    }

    /**
     * Passes a null callback context, leaving the outcome to AppUtils.
     */
    public void startActivity(JSONObject options) {
        AppUtils.startActivity(this, options, null);
    }

    public void startActivity(JSONObject options, CallbackContext callbackContext) {
        AppUtils.startActivity(this, options, callbackContext);
    }

    /**
     * A stored DMA_appPackage value overrides the own package name; a missing or empty value falls
     * back to context.getPackageName().
     */
    public static String getPackageForNetwork(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String value = pref.getString("DMA_appPackage", null);
        return TextUtils.isEmpty(value) ? context.getPackageName() : value;
    }
}
