package cl.movistar.android;

import android.app.Application;

import org.fenberex.dialmyapp.app.DialMyAppComponent;
import org.fenberex.dialmyapp.app.InjectingRef;

/**
 * The host app's process start: hands the SDK its application class.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate, so the application is fully created before it is handed to
        // the SDK.
        InjectingRef.defineApplication(this, DialMyAppComponent.class, getPackageName());
    }
}
