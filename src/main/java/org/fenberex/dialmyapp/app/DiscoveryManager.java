/*
 * Subsystem that loads the app's package info and the auto-version from assets/native/config.json
 * just after construction. It listens for discovery, package-replaced, package-removed and re-init
 * broadcasts and relays capability bundles to every DiscoverableSubsystem. When a discovery
 * broadcast comes from another package, it passes that package's bundle to the discoverable
 * subsystems. It then adds its own bundle to the ordered broadcast's result extras under its
 * package name. Until the delayed load runs, the version getters return placeholders, and a
 * re-init broadcast reruns configure.
 */
package org.fenberex.dialmyapp.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.util.StreamUtils;

public class DiscoveryManager extends ReceivingSubsystem implements Receiver{

    private static final String VERSION_FILE_NAME = ".version.ver";
    /**
     * Preference key that receives autoVersion once an introduction's ordered broadcast has
     * completed.
     */
    public static final String LAST_INTRODUCTION = "last-introduction";
    public static final String AUTO_VERSION = "auto-version";
    /**
     * Bundle key for a package name, and also the intent extra key that holds the whole capability
     * bundle.
     */
    public static final String PACKAGE = "package";
    public static final String ORG_MBTE_DIALMYAPP_DISCOVERY = "org.fenberex.dialmyapp.DISCOVERY";
    public static final String ORG_MBTE_DIALMYAPP_VERSION_RE_INIT = "org.fenberex.dialmyapp.VERSION_RE_INIT";
    public static final String ORG_MBTE_DIALMYAPP_VERSION_RE_INIT_TEST_HANDLED = "ORG_MBTE_DIALMYAPP_VERSION_RE_INIT_TEST_HANDLED";
    public static final String PACKAGE_REMOVED_TEST_HANDLED = "PACKAGE_REMOVED_TEST_HANDLED";

    private static final int VERSION_CODE_LUCY_ME_NO_VERSIONING = 1195;
    private static final String LUCY_ME_PACKAGE_NAME = "lucy.me";

    /**
     * Zero until the delayed config read sets it; it stays zero when the file is missing or
     * unreadable or lacks the key, since optInt defaults to 0.
     */
    private int autoVersion;

    protected final String myPackage;

    private PackageManager packageManager = null;
    /**
     * Written by the delayed task and read by the getters, so until that task runs, or when the
     * package is not found, it is null and the getters fall back.
     */
    private PackageInfo packageInfo = null;


    public DiscoveryManager(Context app) {
        super(app, DiscoveryManager.class.getName());
        this.packageManager = app.getPackageManager();
        this.myPackage = application.getPackageName();

        // Loading runs on the executor after 1 ms, so the constructor itself does no
        // package-manager or asset I/O.
        executeDelayed(new Runnable() {
            public void run() {
                PackageInfo tmpPackageInfo = null;
                try {
                    tmpPackageInfo = packageManager.getPackageInfo(myPackage, 0);
                }
                catch (PackageManager.NameNotFoundException e) {
                    tmpPackageInfo = null;
                }
                packageInfo = tmpPackageInfo;

                try {
                    InputStream configStream = application.getAssets().open("native/config.json");
                    String config = StreamUtils.getStreamContents(configStream);
                    try {
                        JSONObject jsonObject = new JSONObject(config);
                        // A JSONException leaves autoVersion at 0, and an IOException skips the
                        // whole read.
                        autoVersion = jsonObject.optInt(AUTO_VERSION);
                    } catch (JSONException e) {
                    }
                    configStream.close();
                } catch (IOException e) {
                }
            }
        }, 1, TimeUnit.MILLISECONDS);

    }


    @Override
    protected void configure() {
        super.configure();
    }

    public boolean isVersionLatest(){
        application.d("@DiscoveryManager isVersionLatest");
        return true;
    }
    public String getAppPackage() {
        return application.getPackageName();
    }

    public String getAppVersion() {
        // Returns "unknown" before the delayed load or when the package was not found.
        return packageInfo != null ? packageInfo.versionName : "unknown";
    }

    /**
     * Returns 0 in the same cases in which getAppVersion returns "unknown".
     */
    public int getAppVersionNumber() {
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    public int getTargetSdkVersion() {
        int targetSdkVersion = 0;
        try {
            // Any exception while reading the target SDK level, such as from a null
            // applicationInfo, yields 0.
            targetSdkVersion = packageInfo != null ? packageInfo.applicationInfo.targetSdkVersion : 0;
        } catch (Exception e) {}
        return targetSdkVersion;
    }


    public String getMyPackage() {
        return myPackage;
    }

    @Override
    protected void configureReceivers() {
        super.configureReceivers();
        // Subscribes this instance to four actions and then tries the introduction, so each
        // reconfiguration tries it again.
        registerReceiver(Arrays.asList(ORG_MBTE_DIALMYAPP_DISCOVERY, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_REMOVED, DiscoveryManager.ORG_MBTE_DIALMYAPP_VERSION_RE_INIT), this);

        introduceYourself();
    }

    private void introduceYourself() {
            // never true, so the discovery broadcast is not sent
            if (Integer.MAX_VALUE < autoVersion) {
                Intent discoveryIntent = new Intent(ORG_MBTE_DIALMYAPP_DISCOVERY);
                discoveryIntent.putExtra(PACKAGE, fillCapabilities());
                application.sendOrderedBroadcast(discoveryIntent, null,
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                            // With false, null comes back when no receiver added extras; each key
                            // is a responding package and each value its capability bundle.
                            Bundle capabilities = getResultExtras(false);
                            if (capabilities != null) {
                                for (String aPackage : capabilities.keySet()) {
                                    onReceivedOtherData(capabilities.getBundle(aPackage));
                                }
                            }
                            // Records the autoVersion that was announced once every receiver has
                            // answered.
                            preferences.putInt(LAST_INTRODUCTION, autoVersion);
                        }
                    }
                    , null, 0, null, null);
            }
    }

    protected void onReceivedOtherData(Bundle app) {
        // Passes the same bundle to every DiscoverableSubsystem in the order of
        // application.subsystems.
        i("Other: " + app.getString(PACKAGE) + ":" + app.getInt(AUTO_VERSION));
        for (Subsystem subsystem : application.subsystems) {
            if (subsystem instanceof DiscoverableSubsystem) {
                ((DiscoverableSubsystem)subsystem).onReceivedOtherData(app);
            }
        }
    }

    /**
     * Puts in package and autoVersion first, then lets each discoverable subsystem add keys; a
     * subsystem writing PACKAGE or AUTO_VERSION would overwrite those values.
     */
    protected Bundle fillCapabilities() {
        Bundle bundle = new Bundle();
        bundle.putString(PACKAGE, myPackage);
        bundle.putInt(AUTO_VERSION, autoVersion);
        for (Subsystem subsystem : application.subsystems) {
            if (subsystem instanceof DiscoverableSubsystem) {
                ((DiscoverableSubsystem)subsystem).fillCapabilities(bundle);
            }
        }
        return bundle;
    }

    protected boolean isYoungerThan(Bundle bundle) {
        // True only with a higher autoVersion and a lexicographically smaller package name: ours 5
        // and "a.app" against 3 and "b.app" gives true, and a bundle without AUTO_VERSION counts
        // as -1.
        return autoVersion > bundle.getInt(AUTO_VERSION, -1) && myPackage.compareTo(bundle.getString(PACKAGE)) < 0;
    }

    @Override
    public void onReceive(final ReceivingManager receivingManager, final AppReceiver appReceiver, final Intent intent) {
        final String action = intent.getAction();
        if (ORG_MBTE_DIALMYAPP_DISCOVERY.equals(action)) {
            final Bundle other = intent.getBundleExtra(PACKAGE);
            final String app = other.getString(PACKAGE);
            // Skips the discovery intent this app sent itself, so it never answers its own
            // introduction.
            if (!myPackage.equals(app)) {
                onReceivedOtherData(other);
                // With true the result bundle is created if absent, so answers from several
                // packages build up for the sender, each under its package name.
                appReceiver.getResultExtras(true).putBundle(myPackage, fillCapabilities());
            }
        }else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Tells every discoverable subsystem that this app was updated.
            for (Subsystem subsystem : application.subsystems) {
                if (subsystem instanceof DiscoverableSubsystem) {
                    ((DiscoverableSubsystem)subsystem).onPackageReplaced();
                }
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            // EXTRA_REPLACING marks an update, which MY_PACKAGE_REPLACED covers, so only real
            // removals get here.
            application.debugBroadcast(PACKAGE_REMOVED_TEST_HANDLED);
            // Package broadcasts carry a package: URI, so the scheme-specific part is the removed
            // package name.
            String packageNameRemoved = intent.getData().getSchemeSpecificPart();
            application.d("@DiscoveryManager packageNameRemoved: " + packageNameRemoved);
        } else if (ORG_MBTE_DIALMYAPP_VERSION_RE_INIT.equals(action)) {
            application.d("@DiscoveryManager ORG_MBTE_DIALMYAPP_VERSION_RE_INIT");
            application.debugBroadcast(ORG_MBTE_DIALMYAPP_VERSION_RE_INIT_TEST_HANDLED);
            // Reruns this subsystem's configuration after announcing through debugBroadcast that
            // the re-init was handled.
            configure();
        }
    }
}
