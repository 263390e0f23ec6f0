/*
 * Tests the WevloAuthBridge that the example package's page gets once it is unlocked with PASS.
 * One test covers the browser hand-off: the page opens a URL, the app is re-entered with a new
 * intent, and that return reaches the page until done() is called. Two tests cover Google sign-in
 * through the stubbed provider, once with a com.google account on the device and once without.
 * Every test works on one setup. Host.device() runs first, then the activity is unlocked, and the
 * bridge is taken from the shown WebView under the name "WevloAuth".
 */
package com.template.app

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Kotlin runs initializers in the order they are declared, so this init block sets up the host
     * before the property initializers below unlock the activity.
     */
    init { Host.device() }

    private val controller = unlock(PASS)
    private val page = shown(controller.get()).filterIsInstance<WebView>().single()
    /**
     * Robolectric's shadow returns the object registered under "WevloAuth", which is the name
     * MainActivity.reveal gives the bridge.
     */
    private val bridge = shadowOf(page).getJavascriptInterface("WevloAuth") as WevloAuthBridge

    @Test
    fun theBrowserRoundTripReachesThePageUntilDone() {
        assertTrue(bridge.openBrowser("https://accounts.example.com/login"))
        val browser = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://accounts.example.com/login", browser.action to browser.dataString)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${bridge.packageName()}://back?code=1")))
        assertEquals("window.wevloAuthReturn(\"com.template.app:\\/\\/back?code=1\")", shadowOf(page).lastEvaluatedJavascript)
        val before = shadowOf(page).lastEvaluatedJavascript
        bridge.done()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.template.app://again")))
        // assertSame passes only if the page got no new evaluateJavascript call after done().
        assertSame(before, shadowOf(page).lastEvaluatedJavascript)
    }

    /** Signs in as the page would and returns the arguments of the page's wevloGoogleResult call. */
    private fun signIn(requestId: String, nonce: String): String {
        bridge.googleSignIn(requestId, nonce)
        // The result comes back on a later UI-thread callback, so the test waits until some
        // JavaScript has been evaluated.
        Screen.settle { shadowOf(page).lastEvaluatedJavascript != null }
        return shadowOf(page).lastEvaluatedJavascript.removePrefix("window.wevloGoogleResult(").removeSuffix(")")
    }

    @Test
    fun googleSignInGivesTheAccountsProfileUnderItsRequestId() {
        assertTrue(bridge.googleAvailable())
        // Gives the provider a com.google account to sign in with; the test below adds none.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(Account("ann@example.com", "com.google"), null, null)
        val args = signIn("r1", "n0nce")
        assertTrue(args.startsWith("\"r1\", {") && args.endsWith("}, null"))
        val profile = JSONObject(args.removePrefix("\"r1\", ").removeSuffix(", null"))
        assertEquals("ann@example.com", profile.getString("email"))
        // The ID token is a JWT, so its second dot-separated part is the URL-safe Base64 claims
        // object, and that object carries the nonce and email.
        val claims = JSONObject(String(Base64.decode(profile.getString("idToken").split('.')[1], Base64.URL_SAFE)))
        assertEquals("n0nce" to "ann@example.com", claims.getString("nonce") to claims.getString("email"))
    }

    @Test
    fun googleSignInWithoutAnAccountSaysNoAccount() {
        // With no account the profile argument is the literal null and the error is quoted.
        assertEquals("\"r2\", null, \"no_account\"", signIn("r2", "n"))
    }
}
