/*
 * Base activity that joins the shared BaseApplication and keeps a process-wide list of live
 * instances. Each instance registers itself in onCreate and leaves in onDestroy. closeAll finishes
 * every registered activity and sets a flag, so when the last one is destroyed the process kills
 * itself. Before onCreate, attachBaseContext injects the application fields unless DMAController
 * reports the stopped state. The class also offers dispatch helpers, an about dialog built from
 * DiscoveryManager version data, and logging that prefixes messages with the class's simple name.
 */
package org.fenberex.dialmyapp.app;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.IconManager;
import org.fenberex.dialmyapp.webview.BuildConfig;
import org.fenberex.dialmyapp.webview.R;

public class AppAwareActivity extends AppCompatActivity {

    public final static int ACTION_BAR_BACKGROUND_COLOR = 0xff000000;

    public final String name = getClass().getSimpleName();
    /**
     * Live activities in creation order; the last entry is the one onBackPressedTopProfile
     * targets.
     */
    private static final List<AppAwareActivity> running = Collections.synchronizedList(new LinkedList<AppAwareActivity>());
    /**
     * Set by closeAll and never cleared in this class. After a closeAll, any later moment when the
     * list empties kills the process.
     */
    private static volatile boolean closing = false;

    protected BaseApplication application;
    protected OnAirManager onAirManager;
    protected IconManager iconManager;

    protected static final String EXTRA_TITLE = "title";
    protected static final String EXTRA_ICON = "icon";

    public static void closeAll(BaseApplication application) {
        closeAll(application, false);
    }
    /**
     * Finishing is posted to the UI thread through the application, and clear additionally hides
     * the first app task from the recents screen. The activities leave running later, each in its
     * own onDestroy.
     */
    public static void closeAll(BaseApplication application, boolean clear) {
        closing = true;
        application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for(AppAwareActivity activity : running) {
                    activity.finish();
                }

                if (clear) {
                    ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
                    if (manager != null) {
                        List<ActivityManager.AppTask> tasks = manager.getAppTasks();
                        if (tasks != null && tasks.size()>0) {
                            tasks.get(0).setExcludeFromRecents(true);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Injection happens here, before onCreate, so subclasses can use the injected fields from
        // their own onCreate.
        injectDMA(base);
    }

    /**
     * Skipped entirely when DMA is stopped. Then application, onAirManager and iconManager stay
     * null: the helpers below that use them would throw, but the logging ones log nothing.
     */
    protected void injectDMA(Context base) {
        if (DMAController.getStoppedState(base)) return;
        application = InjectingRef.getApplicationInstance(this);
        if(application != null) {
            application.inject(this);
            // Relies on inject having set onAirManager, otherwise this throws
            // NullPointerException; the on-air mark is set before startup runs.
            onAirManager.setOnAir(true);
            application.startup();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so the activity is already in running while creation
        // proceeds.
        running.add(this);
        super.onCreate(savedInstanceState);
        // SDK_INT must be strictly above LOLLIPOP, so API 21 itself keeps the default task label
        // and icon. On later versions, when the flag is set, the recents entry shows the app name
        // and launcher bitmap.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && BuildConfig.SHOULD_REPLACE_ICON) {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.dma_dialmyapp_ic_launcher);
            String title = getString(R.string.dialmyapp_name);
            setTaskDescription(new ActivityManager.TaskDescription(title, bm));
        }
    }

    @Override
    protected void onDestroy() {
        running.remove(this);
        // Only the last activity destroyed after closeAll ends the process, and the process is
        // killed before super.onDestroy runs.
        if(running.isEmpty() && closing) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onDestroy();
    }

    public void execute(Runnable run) {
        application.execute(run);
    }

    public final void executeDelayed(final Runnable run, long delay, TimeUnit unit) {
        application.executeDelayed(new Runnable() {
            @Override
            public void run() {
                application.execute(run);
            }
        }, delay, unit);
    }

    /**
     * Shows an about dialog with the app version
     */
    public void showAppInfo(String title, String icon) {
        // Shows nothing while DMAController reports the stopped state.
        if (DMAController.getStoppedState(getApplicationContext())) return;

        AlertDialog.Builder builder = getAlertInfoBuilder(title, icon);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private AlertDialog.Builder getAlertInfoBuilder(String title, String icon) {
        BaseApplication.i("app aware activity getAlertInfoBuider");
        // Needs injection to have happened, since application supplies the DiscoveryManager whose
        // version fills the layout. For example, version 2.1 and build 57 become "2.1 (build: 57)"
        // inside the about_version format.
        DiscoveryManager manager = application.get(DiscoveryManager.class);
        View dialogContent = LayoutInflater.from(this).inflate(R.layout.dma_about, null);
        ((TextView) dialogContent.findViewById(R.id.version)).setText(String.format(
                getString(R.string.about_version),
                manager.getAppVersion() + " (build: " + manager.getAppVersionNumber()+")"
        ));
        AlertDialog.Builder builder = new AlertDialog.Builder(AppAwareActivity.this);

        // A null title or icon falls back to the app name and the launcher icon.
        if (title == null) {
            builder.setTitle(R.string.dialmyapp_name);
        } else {
            builder.setTitle(title);
        }

        if (icon == null) {
            builder.setIcon(R.drawable.dma_dialmyapp_ic_launcher);
        } else {
            // Waits through Await for iconManager to deliver the bitmap, so the builder is
            // returned only after the lookup completes. A null bitmap also falls back to the
            // launcher icon.
            ITypedCallback.Await<Bitmap> await = new ITypedCallback.Await<>();
            iconManager.getData(icon, await);
            Bitmap img = await.await(null);
            if (img != null) {
                Drawable drawable = new BitmapDrawable(img);
                builder.setIcon(drawable);
            } else {
                builder.setIcon(R.drawable.dma_dialmyapp_ic_launcher);
            }
        }

        // Cancelable, with a single Cancel button that only dismisses the dialog.
        return builder
                .setCancelable(true)
                .setView(dialogContent)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
    }

    /**
     * i, w and e(String) use static BaseApplication methods and log even without an application;
     * the other forms need it.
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
        if (application != null) application.e(String.format("@%s %s", name, t.getMessage()), t);
    }

    public void e(String message) {
        BaseApplication.e(String.format("@%s %s", name, message));
    }

    public void e(String message, Throwable t) {
        if (application != null) application.e(String.format("@%s %s", name, message), t);
    }

    public void d(Throwable t) {
        if (application != null) application.d(String.format("@%s %s", name, t.getMessage()), t);
    }

    public void d(String message) {
        if (application != null) application.d(String.format("@%s %s", name, message));
    }

    public void d(String message, Throwable t) {
        if (application != null) application.d(String.format("@%s %s", name, message), t);
    }

    public void v(Throwable t) {
        if (application != null) application.v(String.format("@%s %s", name, t.getMessage()), t);
    }

    public void v(String message) {
        if (application != null) application.v(String.format("@%s %s", name, message));
    }

    public void v(String message, Throwable t) {
        if (application != null) application.v(String.format("@%s %s", name, message), t);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Posts to the UI thread and presses back on the most recently created activity that is still
     * alive. An empty list does nothing, and any exception is only logged at info level.
     */
    public static void onBackPressedTopProfile(BaseApplication application) {
        application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!running.isEmpty()) {
                        AppAwareActivity appAwareActivity = running.get(running.size()-1);
                        appAwareActivity.onBackPressed();
                    }
                } catch (Exception e) {
                    BaseApplication.i("onBackPressed err: " + e.getLocalizedMessage());
                }

            }
        });
    }
}
