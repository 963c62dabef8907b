package org.fenberex.dialmyapp.webview;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.fenberex.dialmyapp.chat.liveperson.LpPlugin;

/**
 * Cordova set-up of the SDK's web screens: res/xml/config.xml (preferences, allow-lists) plus the
 * SDK's plugins, each under its class's simple name as service name.
 */
public class DMAConfigXmlParser extends ConfigXmlParser {

    /**
     * Each plugin's service name is its simple class name, so renaming a class changes the name
     * pages call. onload false creates the plugin on first use.
     */
    public DMAConfigXmlParser() {
        for (Class<?> plugin : new Class<?>[]{UiPlugin.class, PhonePlugin.class, ProfilePlugin.class, DebugPlugin.class,
                VerificationSmsPlugin.class, LpPlugin.class}) {
            getPluginEntries().add(new PluginEntry(plugin.getSimpleName(), plugin.getName(), false));
        }
    }
}
