/*
 * Serves and routes the requests of a Cordova web view. Resource requests are answered from local
 * stores (well-known content, a zip cache, or prefetched data), with a MIME type taken from the
 * file extension; anything else goes to the default Cordova handling. Navigations to special
 * schemes or to the app's own host are turned into Android intents: phone calls, store links,
 * external links, mail on some devices, or profile loading. For standard profile pages, a delayed
 * progress spinner is shown, and the page may be reloaded, while a shared static flag stays set.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.fenberex.dialmyapp.activities.LoadProfileActivity;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.company.WellknownManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.PrefetchManager;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.util.ZipCacheManager;
import org.fenberex.dialmyapp.util.preferences.PreferencesHolder;

/**
 * Builds its own engine and web view in the constructor and then registers itself on that view, so
 * one instance owns one view.
 */
public class PlatformWebViewClient extends SystemWebViewClient {
	/**
	 * The inherited engine field is filled by the super constructor, and field initializers run
	 * after that call returns, so this copy refers to the engine created in the constructor.
	 */
	private SystemWebViewEngine viewEngine = parentEngine;
    private final Context context;
    private ZipCacheManager zipCacheManager;
    private PrefetchManager prefetchManager;
    private PhoneManager phoneManager;
    private WellknownManager wellknownManager;
    /**
     * Maps an extension, with its leading dot, to a MIME type; filled once by the static block
     * below.
     */
    private static final Map<String,String> assetMime = new HashMap<String,String>();
    private static final int DEFAULT_DELAY_BEFORE_PROGRESS_BAR = 3000;
    /**
     * Static, so one page start or a stop call affects the pending spinner of every instance.
     */
    private static boolean showProgress;

    public static class MyWebView extends SystemWebView {
    	public MyWebView(Context context) {
    		super(context);
    	}
    	
		public MyWebView(Context context, AttributeSet attrs) {
    		super(context, attrs);
    	}
    	
    	/**
    	 * Forwards the network state only while the hosting WebViewActivity reports its view as
    	 * not destroyed; any Throwable from the call is swallowed.
    	 */
    	@Override
    	public void setNetworkAvailable(boolean networkUp) {
    		try {
    			if ( getContext() instanceof WebViewActivity ) {
    				if ( !((WebViewActivity)getContext()).isWebViewDestroyed() )
    					super.setNetworkAvailable(networkUp);
    			}
    			else
    				super.setNetworkAvailable(networkUp);
	    	}
		    catch(Throwable e) {
	    	}
    	}
    }
    
    public PlatformWebViewClient(Context context, CordovaPreferences preferences) {
		// The view is a MyWebView, so the destroyed-activity guard on network changes applies to
		// it.
		super(new SystemWebViewEngine(new MyWebView(context), preferences));
		this.context = context;
	    // Must run before any request is handled, because the manager fields are read by the
	    // intercept and navigation paths and are not assigned anywhere else in this class.
	    InjectingRef.getApplicationInstance(this.context).inject(this);
	    ((SystemWebView)viewEngine.getView()).setWebViewClient(this);
	}

	@Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Strips the 7-character prefix and handles the rest exactly like a plain URL.
        if ( url.startsWith("unsafe:") )
            return shouldInterceptRequest(view, url.substring(7));

        int qloc = url.indexOf('?');
        String clearUrl = qloc != -1 ? url.substring(0, qloc) : url;
        int hloc = clearUrl.indexOf('#');
        if ( hloc != -1 ) clearUrl = clearUrl.substring(0, hloc);
        String mime = guessMime(clearUrl);
        String enc = mime != null && mime.startsWith("text/") ? "UTF-8" : null;

        BaseApplication.i("web: " + url);

        // A well-known URL with no data falls straight through to super; it is not tried against
        // the zip cache or the prefetch cache.
        if ( WellknownManager.isWellknownZipUrl(clearUrl) || WellknownManager.isWellknownHttpUrl(clearUrl) ) {
            byte[] data = wellknownManager.getStream(clearUrl);
            if ( data != null )
                return prepareWebResourceResponse(mime, enc, new ByteArrayInputStream(data));
        }
		else
		if ( clearUrl.startsWith("zip://") ) {
			InputStream stream = zipCacheManager.openResource(clearUrl);
			return prepareWebResourceResponse(mime, enc, stream);
		}
		else {
			InputStream stream = prefetchManager.getIfCached(clearUrl);
			if ( stream != null )
				return prepareWebResourceResponse(mime, enc, stream);
		}

		return super.shouldInterceptRequest(view, url);
	}

	private WebResourceResponse prepareWebResourceResponse(String mime, String enc, InputStream data) {
		// The header lets any origin read the response; it is attached only on Lollipop and later,
		// where setResponseHeaders exists.
		WebResourceResponse response = new WebResourceResponse(mime, enc, data);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("access-control-allow-origin", "*");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			response.setResponseHeaders(headers);
		}
		return response;
	}

	private String guessMime(String clearUrl) {
        int lind = clearUrl.lastIndexOf('.');
        return lind != -1 ? assetMime.get(clearUrl.substring(lind)) : null;
    }
    
    private void updatePhoneNumberFromUrl(String url) {
		Uri uri = Uri.parse(url);
		String qsph = uri.getQueryParameter("to");
	    String ph = uri.getQueryParameter("ph");
	    
        BaseApplication.i("phone number from query string:" + qsph);
        if (!TextUtils.isEmpty(qsph))
            qsph = qsph.trim();
        // The "to" value, trimmed when non-empty, and the raw "ph" value are both handed to the
        // phone manager, which is looked up here rather than taken from the field.
        InjectingRef.getManager(context).get(PhoneManager.class).setPhoneNumberFromUrl(qsph, ph);
	}

	private String getProfileFromUrl(String url) {
		Uri uri = Uri.parse(url);
		return uri.getQueryParameter("profile");
	}
	
	/**
	 * Returns true only when both values are non-empty and were stored; the result becomes the
	 * sendEndCall flag for the profile activity.
	 */
	private boolean storeCallIdAndCallServiceNameFromUrl(String url) {
	    try {
	        Uri uri = Uri.parse(url);
	        String name = uri.getQueryParameter("callServiceName");
	        String callId = uri.getQueryParameter("callId");
	        
	        BaseApplication.i("storeCallIdAndCallServiceNameFromUrl: " + name + " " + callId);
	        
	        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(callId)) {
	            BaseApplication.i("storeCallIdAndCallServiceNameFromUrl: callId or name is empty; break");
	            return false;
	        }
	        
	        PreferencesHolder prefs = new PreferencesHolder(context);
            prefs.putString("callservice.callId", callId);
            prefs.putString("callservice.name", name);
            return true;
	    }
	    catch (Exception e) {
	        BaseApplication.i("storeCallIdAndCallServiceNameFromUrl: " + e.getLocalizedMessage());
	    }
	    return false;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if ( url.startsWith("unsafe:") )
            return shouldOverrideUrlLoading(view, url.substring(7));

        // The phone data and call data are stored for every URL on this host, but only a non-empty
        // profile parameter opens LoadProfileActivity and stops the load; otherwise the later
        // checks still run.
        if (url.startsWith("https://apps.dialmyapp.com")) {
            updatePhoneNumberFromUrl(url);
            boolean sendEndCall = storeCallIdAndCallServiceNameFromUrl(url);
        
            String profileName = getProfileFromUrl(url);
            if(!TextUtils.isEmpty(profileName)) {
                Intent intent = new Intent();
                intent.setClass(context, LoadProfileActivity.class);
                intent.putExtra("profile", profileName);
                intent.putExtra("sendEndCall", sendEndCall);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

                return true;
            }
        }
        
		if(url.startsWith("tel:")) {
            String phone = Uri.decode(url.substring(4)); //tel: prefix; the web view hands the number percent-encoded
            try {
                // The full decoded value is recorded before any prefix is stripped.
                phoneManager.ignoreIntercept.set(phone);
                int idx = phone.indexOf(':'); //strip anything up to the first ':'
                if (idx != -1)
                    phone = phone.substring(idx+1);
                // Without the CALL_PHONE permission, the dialer only opens prefilled instead of
                // placing the call.
                String action = !PermissionUtils.checkPermissionGranted(context, Manifest.permission.CALL_PHONE) ? Intent.ACTION_DIAL : Intent.ACTION_CALL;
                // URLEncoder turns a space into '+' and a '+' into "%2B", and the replace turns
                // those spaces into "%20", so "+1 555" becomes "%2B1%20555".
                Intent callIntent = new Intent(action, Uri.parse("tel:" + URLEncoder.encode(phone, "UTF-8").replace("+", "%20")));
                context.startActivity(callIntent);
            } catch (UnsupportedEncodingException ignore) {}

			// The tel: URL is consumed even if encoding fails, so the web view never navigates to
			// it.
			return true;
		}
		
		// This check comes before the market, outapp and mailto branches, so a URL that is an
		// asset candidate is always loaded by the web view itself.
		if (StreamUtils.isAssetCandidate(context, url))
			return false;
		
		if(url.startsWith("market:")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(intent);
			return true;
		}

		if(url.startsWith("outapp:")) {
			// Drops the 7-character "outapp:" prefix and opens the remaining URL in another app.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(7)));
			context.startActivity(intent);
			return true;
		}

		// On Huawei devices mailto links are sent through an explicit SEND_MULTIPLE intent
        if (url.startsWith("mailto:") && "HUAWEI".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
			MailTo mailTo = MailTo.parse(url);
			BaseApplication.i("mailto="+mailTo);
			BaseApplication.i("url="+ url);
			// Only one recipient, the "to" part, is passed; mailto links on other devices go to
			// super.
			Intent target = new Intent("android.intent.action.SEND_MULTIPLE");
			target.setType("text/html");
			if (!TextUtils.isEmpty(mailTo.getSubject()))
				target.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());

			if ( !TextUtils.isEmpty(mailTo.getBody()))
				target.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());

			if ( !TextUtils.isEmpty(mailTo.getTo()))
				target.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});

			target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The intent is started only from an Activity context, with request code 22; either
            // way, the link is consumed.
            if (view.getContext() instanceof Activity) {
                ((Activity)view.getContext()).startActivityForResult(target, 22);
            } else {
                BaseApplication.e("mContext should be an instanceof Activity.");
            }

			return true;
		}

		return super.shouldOverrideUrlLoading(view, url);
	}
	
	@Override
	public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Only standard profile pages arm the spinner; the flag must be cleared through
		// stopShowProgress within 3000 ms to keep the spinner hidden.
		if(url.contains("standard.html?profile=") || url.contains("standard-modern.html?profile=")) {
			showProgress = true;
			BaseApplication.i("showProgress set to true");
			// The Handler binds to the looper of the calling thread, so both delayed runnables run
			// on that thread.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
				    try {
						BaseApplication.i("check showProgress in handler");
						if ( showProgress ) {
							BaseApplication.i("check showProgress, result - still true");
							// Expects the web view's grandparent to be a RelativeLayout holding
							// progress1; any other layout throws, and the exception is only logged
							// below.
							ProgressBar pbCircular = ((RelativeLayout)view.getParent().getParent()).findViewById(R.id.progress1);
							pbCircular.setVisibility(View.VISIBLE);
							if(BuildConfig.RELOAD_PAGE_IF_NOT_LOADED) {
								// The reload happens 500 ms after the spinner appears, and only if
								// the flag is still set by then.
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if ( view != null && showProgress )
											try {
                                                BaseApplication.i("reloading webview");
												view.loadUrl(view.getUrl());
											}
											catch(Throwable e) {
											}
									}
								}, 500L);
							}
						}
					}
				    catch(Exception e) {
				        BaseApplication.i("exception in progressBar:" + e.getMessage());
					}
				}
			}, DEFAULT_DELAY_BEFORE_PROGRESS_BAR);
		}
	}

	static {
		assetMime.put(".js", "text/javascript");
        assetMime.put(".css", "text/css");
        assetMime.put(".html", "text/html");
        assetMime.put(".png", "image/png");
        assetMime.put(".jpg", "image/jpg");
        assetMime.put(".json", "application/json");
	}

	/**
	 * Clearing the flag cancels the pending spinner and reload, but it does not hide a spinner
	 * that is already visible.
	 */
	public static void stopShowProgress() {
		PlatformWebViewClient.showProgress = false;
	}

	public SystemWebViewEngine getViewEngine() {
		return viewEngine;
	}

	/**
	 * Replaces only this field; the view registered in the constructor keeps this client.
	 */
	public void setViewEngine(SystemWebViewEngine viewEngine) {
		this.viewEngine = viewEngine;
	}
}
