/*
 * The start. Opens the lock screen for a passphrase-locked package, else the activation screen for
 * a package gated by a release server, else the page itself. The page is the body of data.bin,
 * decrypted with the key that either gate gave, shown in a WebView with WevloAuthBridge.
 */
package com.template.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONObject
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Holds the shown WebView and the browser hand-off flag. webView is set only by reveal and cleared
 * on expiry, so callPage does nothing while no page is shown.
 */
class MainActivity : Activity() {

    private var webView: WebView? = null
    /**
     * Set only after startActivity succeeds and cleared by clearAuthHandoff. Volatile, so a write
     * on another thread is seen by onNewIntent on the main thread.
     */
    @Volatile private var authPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        setContentView(root)
        val onReveal = { reveal(root) }
        // The lock header is checked first and release info is read only without it, so a package
        // that has both always takes the passphrase path.
        val header = PassphraseLock.readHeader(this)
        val info = if (header == null) KeyRelease.readInfo(this) else null
        when {
            header != null -> {
                val pEdit = EditText(this).apply {
                    hint = "Passphrase"
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
                val pBtn = Button(this).apply { text = "Unlock" }
                val pProg = ProgressBar(this).apply { visibility = View.GONE }
                val pErr = TextView(this).apply { visibility = View.GONE }
                // Each click disables pBtn before its thread starts, so a second click can't start
                // a second unlock while one runs.
                pBtn.setOnClickListener(UnlockClickListener(pEdit, pBtn, pProg, pErr, header, this, root, onReveal))
                root.addView(column(pEdit, pBtn, pProg, pErr))
            }
            info != null -> {
                val infoText = TextView(this)
                val progressBar = ProgressBar(this)
                val sub = TextView(this)
                val ok = Button(this).apply { visibility = View.GONE }
                val box = column(infoText, progressBar, sub, ok)
                root.addView(box)
                // Removing all views also drops any shown WebView, and clearing webView makes
                // later callPage calls do nothing.
                val onExpire = Runnable {
                    KeyRelease.wipe(this, info)
                    root.removeAllViews(); root.addView(box); webView = null
                    progressBar.visibility = View.GONE
                    infoText.text = "This copy has been revoked."
                    sub.text = ""
                    ok.text = "Close"; ok.visibility = View.VISIBLE
                    ok.setOnClickListener { finish() }
                }
                // Posted, so showInfo first runs on the main looper after onCreate has returned.
                root.post(ShowInfoRunnable(this, info, infoText, root, onExpire, onReveal, progressBar, sub, ok))
            }
            else -> reveal(root)
        }
    }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        for (v in views) addView(v)
    }

    /** Decrypts the page in data.bin with the key that a gate gave (none: it is plain) and shows it. */
    private fun reveal(root: FrameLayout) {
        val bin = assets.open("data.bin").use { it.readBytes() }
        val size = bin.size
        // The body ends where PackedMeta's tail (meta, 2-byte length, "WK") begins.
        val end = if (size >= 8 && bin[size - 2].toInt() == 0x57 && bin[size - 1].toInt() == 0x4B)
            size - 4 - (((bin[size - 4].toInt() and 0xFF) shl 8) or (bin[size - 3].toInt() and 0xFF)) else size
        // A passphrase key wins over a released key. Whichever gate ran has set its key before
        // onReveal calls this.
        val key = PassphraseLock.key ?: KeyRelease.key
        val body = if (key == null) bin.copyOf(end) else Cipher.getInstance("AES/GCM/NoPadding").run {
            // The first 12 bytes are the GCM nonce, and the rest up to end is ciphertext plus its
            // 128-bit tag. A wrong key or an altered body makes doFinal throw AEADBadTagException
            // out of reveal.
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, bin, 0, 12))
            doFinal(bin, 12, end - 12)
        }
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(WevloAuthBridge(this), "WevloAuth")
        // With a null base URL the page has no origin of its own.
        web.loadDataWithBaseURL(null, String(body, Charsets.UTF_8), "text/html", "UTF-8", null)
        root.removeAllViews()
        root.addView(web)
        webView = web
    }

    /** Opens [url] in the browser, which comes back through onNewIntent; false when none took it. */
    fun openAuthInBrowser(url: String): Boolean = try {
        // Only the browsable category lets a browser take the intent. authPending is set only when
        // startActivity returned without throwing.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
        authPending = true
        true
    } catch (e: ActivityNotFoundException) { false }

    fun clearAuthHandoff() { authPending = false }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without a data URI are ignored. A URI is passed on only while a hand-off is
        // pending.
        val uri = intent.data ?: return
        if (authPending) callPage("wevloAuthReturn", JSONObject.quote(uri.toString()))
    }

    fun googleSignInAvailable(): Boolean = clientId().isNotEmpty()

    /**
     * Gives an empty string when there is no packed meta or no "g" entry, which makes
     * googleSignInAvailable false.
     */
    private fun clientId() = PackedMeta.read(this)?.optString("g").orEmpty()

    fun startGoogleSignIn(requestId: String, nonce: String) = runOnUiThread {
        // The request id and any error are JSON-quoted, and the profile is inserted as raw JSON
        // text. For example, no account gives window.wevloGoogleResult("r2", null, "no_account").
        GoogleSignIn.start(this, clientId(), nonce) { profile, error ->
            callPage("wevloGoogleResult", JSONObject.quote(requestId) + ", " + (profile ?: "null") + ", " +
                (error?.let { JSONObject.quote(it) } ?: "null"))
        }
    }

    private fun callPage(function: String, args: String) {
        webView?.evaluateJavascript("window.$function($args)", null)
    }

    companion object {
        /**
         * The text is read on the UI thread here, before the worker starts. The unlock itself runs
         * on a new thread each click.
         */
        fun onUnlockClick(
            pEdit: EditText, pBtn: Button, pProg: ProgressBar, pErr: TextView, header: PassphraseLock.Header,
            activity: MainActivity, container: FrameLayout, onReveal: () -> Unit, v: View?,
        ) {
            pBtn.isEnabled = false
            pErr.visibility = View.GONE
            pProg.visibility = View.VISIBLE
            Thread(UnlockRunnable(pEdit.text?.toString(), header, activity, pProg, pEdit, container,
                onReveal, pErr, pBtn)).start()
        }

        fun unlockWithPassphrase(
            pass: String?, header: PassphraseLock.Header, activity: MainActivity, progressBar: ProgressBar,
            pEdit: EditText, root: FrameLayout, onReveal: () -> Unit, pErr: TextView, pBtn: Button,
        ) {
            // A null text is treated as an empty passphrase. Derivation and verification run off
            // the UI thread, and only the view changes are posted back.
            val key = PassphraseLock.derive(pass ?: "", header)
            val right = PassphraseLock.verify(key, header)
            activity.runOnUiThread {
                progressBar.visibility = View.GONE
                if (right) {
                    // Stored before onReveal because reveal reads PassphraseLock.key to decrypt.
                    PassphraseLock.key = key
                    onReveal.invoke()
                } else {
                    pErr.text = "Wrong passphrase."
                    pErr.visibility = View.VISIBLE
                    pEdit.setText("")
                    pBtn.isEnabled = true
                }
            }
        }

        /**
         * Resets every view on each call, so a retry reuses the same widgets. setOnClickListener
         * replaces the previous listener rather than adding one.
         */
        fun showInfo(
            activity: MainActivity, info: KeyRelease.Info, infoText: TextView, container: FrameLayout,
            onExpire: Runnable, onReveal: () -> Unit, progressBar: ProgressBar, sub: TextView, ok: Button,
        ) {
            infoText.text = "Activating this copy…"
            sub.text = ""
            progressBar.visibility = View.VISIBLE
            ok.visibility = View.GONE
            Thread {
                // Each progress line from obtain is posted to the UI thread into sub.
                val r = KeyRelease.obtain(activity, info) { line -> activity.runOnUiThread { sub.text = line } }
                activity.runOnUiThread {
                    progressBar.visibility = View.GONE
                    when {
                        r.key != null -> {
                            onReveal.invoke()
                            // The page is shown first, then revocation is checked in the
                            // background. If the copy is revoked, onExpire replaces the page with
                            // the revoked screen.
                            Thread { if (KeyRelease.checkRevoked(activity, info)) activity.runOnUiThread(onExpire) }.start()
                        }
                        r.failure == KeyRelease.Failure.REVOKED -> onExpire.run()
                        else -> {
                            // Only NETWORK and SERVER failures offer Retry. REFUSED, UNSUPPORTED
                            // and any other failure close the activity, though any failure besides
                            // REFUSED and UNSUPPORTED shows the unreachable text.
                            val retry = r.failure == KeyRelease.Failure.NETWORK || r.failure == KeyRelease.Failure.SERVER
                            infoText.text = when (r.failure) {
                                KeyRelease.Failure.REFUSED -> "Activation refused: ${r.detail}"
                                KeyRelease.Failure.UNSUPPORTED -> "This device is not supported: ${r.detail}"
                                else -> "The activation server can't be reached."
                            }
                            ok.text = if (retry) "Retry" else "Close"
                            ok.visibility = View.VISIBLE
                            ok.setOnClickListener {
                                if (retry) showInfo(activity, info, infoText, container, onExpire, onReveal, progressBar, sub, ok)
                                else activity.finish()
                            }
                        }
                    }
                }
            }.start()
        }
    }
}
