/*
 * Gives a non-Android object, identified by name, access to the shared BaseApplication. The
 * constructor looks the application up from a Context and injects the object into it. The other
 * methods forward thread dispatch, activity starts and logging to that application. Every log
 * method prefixes the text as "@name message". The Throwable-only forms use the exception's
 * message, so a name of "Sync" with a message-less exception logs "@Sync null".
 */
package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.fenberex.dialmyapp.util.Injectable;

public class AppAware<T extends BaseApplication> implements Injectable  {
    public final String name;
    public final T application;
    /**
     * Requires InjectingRef to return an application for context; a null result fails with
     * NullPointerException at inject. name is assigned first, so it is already set while
     * inject(this) runs.
     */
    public AppAware(Context context, String name) {
        this.name = name;
        application = (T) InjectingRef.getApplicationInstance(context);
        application.inject(this);
    }

    @Override
    public String getName() {
        return name;
    }

    public void execute(Runnable run) {
        application.execute(run);
    }

    /**
     * The timer callback only resubmits run through execute, so run itself is dispatched the same
     * way as an immediate execute call once the delay has passed.
     */
    public void executeDelayed(final Runnable run, long delay, TimeUnit unit) {
        application.executeDelayed(new Runnable() {
            @Override
            public void run() {
                application.execute(run);
            }
        }, delay, unit);
    }

    public void runOnUiThread(final Runnable run) {
        application.runOnUiThread(run);
    }

    public void runOnUiThreadDelayed(final Runnable run, long delay, TimeUnit unit) {
        application.runOnUiThreadDelayed(run, delay, unit);
    }

    public void startActivity(Intent intent) {
        application.startActivity(intent);
    }

    /**
     * i, w and e(String) call static BaseApplication methods; d, v and the e forms taking a
     * Throwable go through the application instance.
     */
    public void i(Throwable t) {
        BaseApplication.i(String.format("@%s %s", name, t.getMessage()), t);
    }

    public void i(String message) {
        BaseApplication.i(String.format("@%s %s", name, message));
    }

    public void i(String message, Throwable t) {
        BaseApplication.i(String.format("@%s %s", name, message), t);
    }

    public void e(Throwable t) {
        application.e(String.format("@%s %s", name, t.getMessage()), t);
    }

    public void e(String message) {
        BaseApplication.e(String.format("@%s %s", name, message));
    }

    public void e(String message, Throwable t) {
        application.e(String.format("@%s %s", name, message), t);
    }

    public void d(Throwable t) {
        application.d(String.format("@%s %s", name, t.getMessage()), t);
    }

    public void d(String message) {
        application.d(String.format("@%s %s", name, message));
    }

    public void d(String message, Throwable t) {
        application.d(String.format("@%s %s", name, message), t);
    }

    public void v(Throwable t) {
        application.v(String.format("@%s %s", name, t.getMessage()), t);
    }

    public void v(String message) {
        application.v(String.format("@%s %s", name, message));
    }

    public void v(String message, Throwable t) {
        application.v(String.format("@%s %s", name, message), t);
    }

    public void w(Throwable t) {
        BaseApplication.w(String.format("@%s %s", name, t.getMessage()), t);
    }

    public void w(String message) {
        BaseApplication.w(String.format("@%s %s", name, message));
    }

    public void w(String message, Throwable t) {
        BaseApplication.w(String.format("@%s %s", name, message), t);
    }

    public void startActivity(JSONObject app) {
        application.startActivity(app);
    }
    @Override
    public void destroy() {
    }
}
