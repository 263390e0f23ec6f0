/*
 * The start: runs the app under Robolectric on a stand-in device and prints what its screen shows.
 * It does the host's part alone: registers the keystore stand-in, starts and trusts the release
 * server stand-in when the package's server is https://localhost:PORT, adds a Google account, starts
 * MainActivity, types the passphrase and calls the bridge as the page would. Options, as system
 * properties: pass, revoked (keyIds, comma-separated), account, bridge (steps, ';'-separated:
 * open:URL, return:URI, done, googleAvailable, googleSignIn:REQUEST:NONCE), wait (seconds).
 * Not a test: the README's start command runs it with -Dtest=Launch.
 */
package com.template.app

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class Launch {
    private fun opt(name: String): String? = System.getProperty(name)?.ifEmpty { null }

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        Host.device()
        val gate = KeyRelease.readInfo(app)?.let { Uri.parse(it.server) }?.takeIf { it.host == "localhost" }
        val server = gate?.let { ReleaseServer(it.port, opt("revoked")?.split(',')?.toSet() ?: emptySet()) }
        server?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it.clientContext.socketFactory) }
        opt("account")?.let { AccountManager.get(app).addAccountExplicitly(Account(it, "com.google"), null, null) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val root = controller.get().window.decorView
        val wait = opt("wait")?.toInt() ?: 15
        fun views() = Screen.views(root).filter { it.isShown }
        Screen.settle(wait) { views().any { it is EditText || it is WebView || (it is Button && it.text.isNotEmpty()) } }
        System.getProperty("pass")?.let { pass ->
            views().filterIsInstance<EditText>().first().setText(pass)
            views().filterIsInstance<Button>().first().performClick()
            Screen.settle(wait) { views().any { it is WebView || (it is Button && it.isEnabled) } }
        }
        show(views())
        val web = views().filterIsInstance<WebView>().firstOrNull()
        val bridge = web?.let { shadowOf(it).getJavascriptInterface("WevloAuth") as WevloAuthBridge }
        for (step in opt("bridge")?.split(';').orEmpty()) {
            bridge ?: error("no page is shown, so there is no bridge to call")
            val (name, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            val before = shadowOf(web).lastEvaluatedJavascript
            println("== page calls $step")
            when (name) {
                "open" -> println("returned ${bridge.openBrowser(arg)}; browser got ${shadowOf(controller.get()).nextStartedActivity?.data}")
                "return" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
                "done" -> bridge.done()
                "googleAvailable" -> println("returned ${bridge.googleAvailable()}")
                "googleSignIn" -> arg.split(':', limit = 2).let { bridge.googleSignIn(it[0], it.getOrElse(1) { "" }) }
                else -> error("unknown bridge step $name")
            }
            // Each script the app runs is a new string, so a different object is a new call.
            Screen.settle(if (name == "googleSignIn") wait else 0) { shadowOf(web).lastEvaluatedJavascript !== before }
            val js = shadowOf(web).lastEvaluatedJavascript
            println(if (js !== before) "page got: $js" else "page got nothing")
        }
        server?.close()
    }

    private fun show(views: List<View>) {
        println("== screen")
        for (v in views) when (v) {
            is EditText -> println("[field] ${v.text.ifEmpty { v.hint }}")
            is Button -> println("[button${if (v.isEnabled) "" else ", disabled"}] ${v.text}")
            is TextView -> if (v.text.isNotEmpty()) println(v.text)
            is ProgressBar -> println("[busy]")
            is WebView -> println("[page]\n${shadowOf(v).lastLoadDataWithBaseURL.data}")
        }
    }
}
