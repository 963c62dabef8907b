package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class StringsUtil {

    /**
     * The string resource as translated for the given locale (e.g. "es" or "pt-BR").
     */
    public static String getStringByLocale(Context context, int resId, String locale) {
        // A copy, so the app's own configuration stays unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // The underscore form is accepted: "pt_BR" becomes the tag "pt-BR".
        configuration.setLocale(Locale.forLanguageTag(locale.replace('_', '-')));
        return context.createConfigurationContext(configuration).getResources().getString(resId);
    }
}
