/*
 * Declares what a host app supplies: a files directory, an intent action, a user agent prefix,
 * predefined JSON, a default drawable, link handler and GCM manager access, and boolean switches
 * for interception sounds, accounts, contacts, shortcuts, number discovery and push.
 */
package org.fenberex.dialmyapp.api;

import android.content.Context;

public interface IConfiguration {
	String getFilesDir(final Context context);
	String getPhonePermissionIntentAction();
	String getUserAgentStringPrefix(final Context aContext);
	String getPredefinedJsonContent(final Context aContext);
	int getDefaultDrawableId(final Context aContext);
    ILinkHandler getLinkHandler();
    void setLinkHandler(ILinkHandler linkHandler);
    IGCMManager getGCMManager();

	boolean shouldPlayFirstSoundDuringInterception();
	boolean shouldPlaySecondSoundDuringInterception();

    boolean shouldCreateAccount();
    boolean allowContactPermission();
    boolean shouldCreateShortcut();
    boolean shouldDiscoverTelcelPhoneNumberOverWebPage();
    boolean shouldCreateContacts();
    boolean shouldFilterUserPhoneNumber();
    boolean canRegisterPush();
    boolean shouldShowHuaweiDialog();

}
