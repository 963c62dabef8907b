/*
 * Base class for the Cordova plugins here. initialize binds the plugin to the application and
 * injects it, and execute calls the subclass's handle. The returned ResType then decides whether
 * to complete the callback now, rerun handle with secondary true on the application's executor or
 * on the UI thread, or leave the callback open. Anything thrown by handle becomes an error result.
 */
package org.fenberex.dialmyapp.webview;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;

public abstract class PlatformPlugin extends CordovaPlugin {
    public enum ResType {
        ASYNC,
        SYNC,
        ASYNC_POOL_SYNC,
        ASYNC_POOL,
        UI_SYNC,
        UI,
        WRONG
    }

    protected BaseApplication application;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The application must be resolved before inject and before any execute call, since every
        // handler path uses it.
        application = InjectingRef.getApplicationInstance(webView.getContext());
        application.inject(this);
    }

    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        ResType rc = doHandle(action, args, callbackContext, false);
        switch (rc) {
            // ASYNC_POOL_SYNC has no break: it completes the callback now, then falls into
            // ASYNC_POOL and runs handle again on the pool with secondary true. The complete call
            // there does nothing, because the callback is already finished.
            case ASYNC_POOL_SYNC:
                complete(callbackContext);
            case ASYNC_POOL:
                application.execute(new Runnable() {
                    @Override
                    public void run() {
                        doHandle(action, args, callbackContext, true);
                        complete(callbackContext);
                    }
                });
                return true;
            // UI_SYNC likewise completes first, then falls into UI and reruns handle on the UI
            // thread.
            case UI_SYNC:
                complete(callbackContext);
            case UI:
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doHandle(action, args, callbackContext, true);
                        complete(callbackContext);
                    }
                });
                return true;
            // ASYNC leaves the callback open; handle must finish it later.
            case ASYNC:
                return true;
            case SYNC:
                complete(callbackContext);
                return true;
            // WRONG reports whether handle finished the callback, so a branch that already sent a
            // result still counts as handled.
            default:
                return callbackContext.isFinished();
        }
    }

    /**
     * Any Throwable, including JSONException, is logged, sent through callbackContext.error and
     * mapped to SYNC. complete then leaves the already finished callback alone.
     */
    private ResType doHandle(String action, CordovaArgs args, CallbackContext callbackContext, boolean secondary) {
        try {

            return handle(action, args, callbackContext, secondary);
        } catch (Throwable e) {
            application.e(e);
            callbackContext.error(e.getMessage());
            return ResType.SYNC;
        }
    }

    /**
     * Sends a bare success only if nothing has finished the callback yet, which avoids a second
     * result after handle has replied.
     */
    private void complete(CallbackContext callbackContext) {
        if (!callbackContext.isFinished()) {
            callbackContext.success();
        }
    }

    protected abstract ResType handle(String action, CordovaArgs args, CallbackContext callbackContext, boolean secondary) throws JSONException;
}
