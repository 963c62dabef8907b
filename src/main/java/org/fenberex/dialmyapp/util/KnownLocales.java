package org.fenberex.dialmyapp.util;

import java.util.Arrays;
import java.util.Collection;

/**
 * Languages written right to left.
 */
public class KnownLocales {
    /**
     * Bare language codes, including "iw" and "ji", the legacy codes Java reports for Hebrew and
     * Yiddish.
     */
    public static final Collection<String> listRtlLocales = Arrays.asList(
            "ar", "dv", "fa", "ha", "he", "iw", "ji", "ks", "ku", "ps", "sd", "ug", "ur", "yi");
}
