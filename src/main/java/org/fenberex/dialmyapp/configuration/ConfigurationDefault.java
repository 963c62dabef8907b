/*
 * Supplies a fixed default answer to each IConfiguration query. Storage goes in a subdirectory of
 * the app's internal files directory that is created on demand. The predefined JSON is read from a
 * bundled asset. The user agent prefix comes from BaseApplication and phone-number filtering from
 * BuildConfig. The link handler is the only mutable state; it is written by its setter and read by
 * its getter, and the remaining flags and objects are constants.
 */
package org.fenberex.dialmyapp.configuration;

import android.content.Context;

import java.io.File;

import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.api.IGCMManager;
import org.fenberex.dialmyapp.api.ILinkHandler;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.StreamUtils;
import org.fenberex.dialmyapp.webview.BuildConfig;
import org.fenberex.dialmyapp.webview.R;

@SuppressWarnings("SameReturnValue")
public class ConfigurationDefault implements IConfiguration {

    private static final String FILES_DIR_SUBDIR = "DialMyApp";
    private static final String PREDIFINED_JSON_PATH = "asset:///lib/predefined.json";

    /**
     * Stays null until setLinkHandler is called, so getLinkHandler returns null before that.
     */
    private ILinkHandler linkHandler = null;

    @Override
    public String getFilesDir(final Context context) {
        // Each call checks for the subdirectory and creates it, with any missing parents, only
        // when it is absent; later calls just return the same absolute path.
        final File filesDir = new File(context.getFilesDir(), FILES_DIR_SUBDIR);
        if (!filesDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            filesDir.mkdirs();
        }
        return filesDir.getAbsolutePath();
    }

    @Override
    public String getPredefinedJsonContent(final Context context) {
        // Reads the whole asset again on every call; nothing is cached, so a caller that needs the
        // content repeatedly should keep the returned string.
        return StreamUtils.getStreamContents(StreamUtils.openAsset(context, PREDIFINED_JSON_PATH));
    }

    @Override
    public int getDefaultDrawableId(final Context context) {
        return R.drawable.dma_ic_launcher_lucy;
    }

    @Override
    public String getUserAgentStringPrefix(final Context context) {
        return BaseApplication.getPackageForNetwork(context);
    }

    @Override
    public boolean shouldFilterUserPhoneNumber() {
        return BuildConfig.SHOULD_FILTER_USER_PHONE;
    }

    @Override
    public void setLinkHandler(ILinkHandler handler) {
        linkHandler = handler;
    }

    @Override
    public ILinkHandler getLinkHandler() {
        return linkHandler;
    }

    @Override
    public boolean allowContactPermission() {
        return false;
    }

    @Override
    public boolean canRegisterPush() {
        return false;
    }

    @Override
    public IGCMManager getGCMManager() {
        return null;
    }

    @Override
    public String getPhonePermissionIntentAction() {
        return "";
    }
    
    @Override
    public boolean shouldCreateAccount() {
        return true;
    }
    
    @Override
    public boolean shouldCreateContacts() {
        return true;
    }
    
    @Override
    public boolean shouldCreateShortcut() {
        return true;
    }

    @Override
    public boolean shouldShowHuaweiDialog() {
        return false;
    }
    
    @Override
    public boolean shouldPlayFirstSoundDuringInterception() { return false; }
    
    @Override
    public boolean shouldPlaySecondSoundDuringInterception() {
        return true;
    }

    @Override
    public boolean shouldDiscoverTelcelPhoneNumberOverWebPage() { return false; }
}
