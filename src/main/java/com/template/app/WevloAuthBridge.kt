/*
 * Exposes a few MainActivity operations to page JavaScript, where each annotated method can be
 * called through a WebView and forwards directly to the activity.
 */
package com.template.app

import android.webkit.JavascriptInterface

internal class WevloAuthBridge(private val activity: MainActivity) {
    @JavascriptInterface
    fun packageName(): String = activity.packageName

    @JavascriptInterface
    fun openBrowser(url: String): Boolean = activity.openAuthInBrowser(url)

    @JavascriptInterface
    fun done() { activity.clearAuthHandoff() }

    // هل هويّة جوجل الأصلية متاحة
    @JavascriptInterface
    fun googleAvailable(): Boolean = activity.googleSignInAvailable()

    /** يبدأ تسجيل دخول جوجل الأصلي. */
    @JavascriptInterface
    fun googleSignIn(requestId: String, nonce: String) { activity.startGoogleSignIn(requestId, nonce) }
}
