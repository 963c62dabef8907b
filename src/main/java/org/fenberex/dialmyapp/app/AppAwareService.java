/*
 * Base service that lazily binds to the shared BaseApplication and routes dispatch and logging
 * through it without throwing when it is missing. attachBaseContext tries once to look the
 * application up, inject the service and start it, and any failure is only logged. Afterwards
 * getDMAApplication returns the cached instance or retries the lookup, turning a failure into
 * IllegalStateAppNull. Every wrapper catches that exception and reports it through the static
 * logger or a printed stack trace. onCreate and onDestroy announce the service's simple class name
 * through debugBroadcast.
 */
package org.fenberex.dialmyapp.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.TimeUnit;

public class AppAwareService extends Service {
    public final String name;

    /**
     * Event names passed to debugBroadcast together with the key "service" and the class's simple
     * name.
     */
    public static final String ON_SERVICE_CREATE = "OnServiceCreate";
    public static final String ON_SERVICE_DESTROY = "OnServiceDestroy";
    private BaseApplication application = null;

    public AppAwareService(String name) {
        this.name = name;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getDMAApplication().debugBroadcast(ON_SERVICE_DESTROY, "service", getClass().getSimpleName());
        } catch (IllegalStateAppNull illegalState) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalState.toString());
        }
    }

    @Override
    public void onCreate() {
        try {
            getDMAApplication().debugBroadcast(ON_SERVICE_CREATE, "service", getClass().getSimpleName());
        } catch (IllegalStateAppNull illegalState) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalState.toString());
        }
        super.onCreate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            // If the lookup throws, application stays null and getDMAApplication retries later. If
            // inject or startup throws, application is already set and stays cached even though
            // setup did not finish.
            application =  InjectingRef.getApplicationInstance(base);
            application.inject(this);
            application.startup();
        } catch (Throwable t) {
            // Catching Throwable keeps service creation going when the application cannot be set
            // up.
            BaseApplication.e("cannot init app:"+t);
        }

    }


    public void execute(Runnable run) {
        try {
            getDMAApplication().execute(run);
        } catch (IllegalStateAppNull illegalState) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalState.toString());
        }
    }

    /**
     * Resolves the application twice: once to schedule, and again when the delay fires, where a
     * failure is logged instead of running run.
     */
    public final void executeDelayed(final Runnable run, long delay, TimeUnit unit) {
        try {
            getDMAApplication().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        getDMAApplication().execute(run);
                    } catch (IllegalStateAppNull illegalState) {
                        BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalState.toString());
                    }
                }
            }, delay, unit);
        } catch (IllegalStateAppNull illegalState) {
            // When scheduling fails, only the stack trace is printed and run is never executed.
            illegalState.printStackTrace();
        }
    }

    /**
     * Without an application, the runnable is dropped after the stack trace is printed.
     */
    public void runOnUiThread(final Runnable run) {
        try {
            getDMAApplication().runOnUiThread(run);
        } catch (IllegalStateAppNull illegalState) {
            illegalState.printStackTrace();
        }
    }

    public void runOnUiThreadDelayed(final Runnable run, long delay, TimeUnit unit) {
        try {
            getDMAApplication().runOnUiThreadDelayed(run, delay, unit);
        } catch (IllegalStateAppNull illegalState) {
            illegalState.printStackTrace();
        }
    }


    /**
     * i and w use the static BaseApplication logger and never need the application; e, d and v
     * resolve it first.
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
        try {
            getDMAApplication().e(String.format("@%s %s", name, t.getMessage()), t);
        } catch (IllegalStateAppNull illegalState) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalState.toString());
        }
    }

    /**
     * getDMAApplication is called only as an availability check, and the message itself goes to
     * the static logger. When the check fails, only the stack trace is printed, without the
     * message.
     */
    public void e(String message) {
        try {
            getDMAApplication();
            BaseApplication.e(String.format("@%s %s", name, message));
        } catch (IllegalStateAppNull illegalState) {
            illegalState.printStackTrace();
        }
    }

    public void e(String message, Throwable t) {
        try {
            getDMAApplication().e(String.format("@%s %s", name, message), t);
        } catch (IllegalStateAppNull illegalState) {
            illegalState.printStackTrace();
        }
    }

    public void d(Throwable t) {
        try {
            getDMAApplication().d(String.format("@%s %s", name, t.getMessage()), t);
        } catch (IllegalStateAppNull illegalState) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalState.toString());
        }
    }

    public void d(String message) {
        try {
            getDMAApplication().d(String.format("@%s %s", name, message));
        } catch (IllegalStateAppNull illegalState) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalState.toString());
        }
    }

    public void d(String message, Throwable t) {
        try {
            getDMAApplication().d(String.format("@%s %s", name, message), t);
        } catch (IllegalStateAppNull illegalState) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalState.toString());
        }
    }

    public void v(Throwable t) {
        try {
            getDMAApplication().v(String.format("@%s %s", name, t.getMessage()), t);
        } catch (IllegalStateAppNull illegalState) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalState.toString());
        }
    }

    public void v(String message) {
        try {
            getDMAApplication().v(String.format("@%s %s", name, message));
        } catch (IllegalStateAppNull illegalState) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalState.toString());
        }
    }

    public void v(String message, Throwable t) {
        try {
            getDMAApplication().v(String.format("@%s %s", name, message), t);
        } catch (IllegalStateAppNull illegalState) {
            BaseApplication.e("App is null in service:" + getClass() + " trace: " + illegalState.toString());
        }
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

    /**
     * Returns the cached instance when set; otherwise retries the lookup with the base context and
     * caches the result. A thrown lookup and a null result both become IllegalStateAppNull, so
     * callers see one failure type. A null result is not cached, so the next call tries again.
     */
    protected BaseApplication getDMAApplication() throws IllegalStateAppNull {
        if(application != null) return application;
        try {
            application = InjectingRef.getApplicationInstance(this.getBaseContext()) ;
        }catch(Throwable e) {
            throw new IllegalStateAppNull();
        }
        if(application == null){
            throw new IllegalStateAppNull();
        }
        return application;
    }
}
