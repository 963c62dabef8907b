package org.fenberex.dialmyapp.api;

import android.net.Uri;

/**
 * Supplied by the host app: opens the links of the SDK's pages in its own way.
 */
public interface ILinkHandler {
    /**
     * Gets the link's full URI as opened from an SDK page.
     */
    void processLink(Uri uri);
}
