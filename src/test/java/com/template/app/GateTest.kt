/*
 * Runs the activation gate against a local ReleaseServer over HTTPS. Each test packs a page whose
 * gate JSON names that server and a key id, starts MainActivity, and waits until the activation
 * screen settles. The tests check that the server's refusal is shown, that the key id it was built
 * with leads to the revoked screen and a wiped key, and that an unreachable primary falls over to
 * the fallback. A last test checks which gate JSON KeyRelease.readInfo accepts: only https URLs
 * and a 32-character hex key id, with trailing slashes stripped. The server starts on a free port
 * and is closed after each test.
 */
package com.template.app

import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class GateTest {
    /**
     * Mixes lower- and upper-case hex, which readInfo accepts.
     */
    private val keyId = "0123456789abcdef0123456789ABCDEF"
    /**
     * Built with the all-f key id, which the revoked test below uses.
     */
    private val server = ReleaseServer(0, setOf("ffffffffffffffffffffffffffffffff"))
    private val standIn = "https://localhost:${server.port}"

    @Before fun device() {
        Host.device()
        // Makes HttpsURLConnection use the server's client context, so TLS to localhost succeeds.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext.socketFactory)
    }

    @After fun stop() = server.close()

    /** Starts the app on a package gated by [gate] and returns the activation screen's texts once it settles. */
    private fun activate(gate: JSONObject): List<String> {
        // The meta that PackedMeta.read caches from this package is what MainActivity reads when
        // it is built next.
        PackedMeta.read(packageOf("data.bin" to Packer.pack("<p>x</p>", gate = gate)))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Settles once the screen shows Retry or Close, or the activity is finishing.
        Screen.settle { activity.isFinishing || shown(activity).any { it is Button } }
        return shown(activity).filterIsInstance<TextView>().map { it.text.toString() }
    }

    @Test
    fun theStandInRefusesAWellFormedRequest() {
        // The first TextView is the headline, and not_licensed is the refusal detail.
        assertEquals("Activation refused: not_licensed", activate(JSONObject().put("server", standIn).put("keyId", keyId))[0])
    }

    @Test
    fun aRevokedCopyIsWiped() {
        // Pre-set so the test can see that revocation wipes the key.
        KeyRelease.key = ByteArray(32) { 7 }
        val screen = activate(JSONObject().put("server", "$standIn/").put("keyId", "f".repeat(32)))
        assertEquals("This copy has been revoked.", screen[0])
        assertNull(KeyRelease.key)
    }

    @Test
    fun aDeadPrimaryFallsOverToTheFallback() {
        // The port is free again once the socket closes, so connecting to it fails and the
        // fallback is used.
        val dead = ServerSocket(0).use { it.localPort }
        val gate = JSONObject().put("server", "https://localhost:$dead").put("fallback", standIn).put("keyId", keyId)
        assertEquals("Activation refused: not_licensed", activate(gate)[0])
    }

    @Test
    fun readInfoAcceptsOnlyHttpsAndA32HexKeyId() {
        fun info(gate: JSONObject) = KeyRelease.readInfo(packageOf("wevlo_key.json" to gate.toString().toByteArray()))
        val ok = info(JSONObject().put("server", "https://a.example/").put("fallback", "https://b.example//").put("keyId", keyId))!!
        // One or more trailing slashes are stripped from both URLs.
        assertEquals("https://a.example" to "https://b.example", ok.server to ok.fallback)
        // A plain http server is refused, as is an http fallback, a 33-character key id and a key
        // id with a non-hex character.
        assertNull(info(JSONObject().put("server", "http://a.example").put("keyId", keyId)))
        assertNull(info(JSONObject().put("server", "https://a.example").put("fallback", "http://b.example").put("keyId", keyId)))
        assertNull(info(JSONObject().put("server", "https://a.example").put("keyId", keyId + "0")))
        assertNull(info(JSONObject().put("server", "https://a.example").put("keyId", keyId.replace('0', 'g'))))
    }
}
