package org.fenberex.dialmyapp.activities;

import org.fenberex.dialmyapp.webview.WebViewActivity;

/**
 * Base of the call-time profile screens (incoming and outgoing call).
 */
public class LucyAwareActivity extends WebViewActivity {
}
