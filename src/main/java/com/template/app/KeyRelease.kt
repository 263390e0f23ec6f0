package com.template.app

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets.UTF_8
import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.Signature
import java.security.cert.Certificate
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Launch gate. Fetches the 32-byte content key from the release server by attesting THIS device
 * with Android key attestation, caches it encrypted with a hardware-bound (non-exportable,
 * this-device-only) wrap key so subsequent launches work offline, and holds it in memory for the
 * session.
 */
object KeyRelease {

    private const val KS = "AndroidKeyStore"

    class Info(val server: String, val fallback: String?, val keyId: String)

    fun readInfo(ctx: Context): Info? {
        // Gate metadata from PackedMeta wins; otherwise fall back to the bundled assets/wevlo_key.json.
        val js = PackedMeta.read(ctx)?.optJSONObject("k")?.toString()
            ?: try { ctx.assets.open("wevlo_key.json").use { String(it.readBytes(), UTF_8) } } catch (_: Exception) { return null }
        return try {
            val j = JSONObject(js)
            val server = j.getString("server").trim().trimEnd('/')
            val fallback = j.optString("fallback", "").trim().trimEnd('/').ifEmpty { null }
            val keyId = j.getString("keyId")
            // endpoints must be https:// and the key id must have the expected form
            if (!server.startsWith("https://") || (fallback != null && !fallback.startsWith("https://"))
                || !HEX32.matches(keyId)) return null
            Info(server, fallback, keyId)
        } catch (_: Exception) { null }
    }
    private val HEX32 = Regex("[0-9a-fA-F]{32}")

    private fun cacheFile(ctx: Context, info: Info) = File(ctx.noBackupFilesDir, "wevlo_k_${info.keyId}.bin")
    private fun wrapAlias(info: Info) = "wevlo_wrap_${info.keyId}"

    /** get-or-create a non-exportable AES-GCM wrap key in the Android Keystore (this device only). */
    private fun wrapKey(info: Info): SecretKey {
        val ks = KeyStore.getInstance(KS).apply { load(null) }
        (ks.getKey(wrapAlias(info), null) as? SecretKey)?.let { return it }
        val g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KS)
        g.init(KeyGenParameterSpec.Builder(wrapAlias(info),
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build())
        return g.generateKey()
    }

    @Volatile
    var key: ByteArray? = null

    /** Zero the in-memory key and drop the cached copy together with its wrap key. */
    fun wipe(ctx: Context, info: Info) { key?.fill(0); key = null; cacheFile(ctx, info).delete(); try { val ks = KeyStore.getInstance(KS).apply { load(null) }; ks.deleteEntry(wrapAlias(info)) } catch (_: Exception) {} }

    /** load + decrypt the cached key, or null if absent/invalid (then fetch from the server). */
    fun loadCached(ctx: Context, info: Info): ByteArray? {
        val f = cacheFile(ctx, info)
        if (!f.exists()) return null
        return try {
            val iv = f.readBytes()
            if (iv.size < 12+48) throw IllegalStateException("short")   // key ct=32 + GCM tag=16
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, wrapKey(info), GCMParameterSpec(128, iv, 0, 12))
            c.doFinal(iv, 12, iv.size - 12).takeIf { it.size == 32 }
        } catch (_: Exception) { f.delete(); null }   // wrap-key change / corruption → drop, re-fetch
    }

    private fun storeCached(ctx: Context, info: Info, k: ByteArray) {
        try {
            val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, wrapKey(info)) }
            val ct = c.doFinal(k)
            cacheFile(ctx, info).apply { parentFile?.mkdirs(); writeBytes(c.iv + ct) }
        } catch (_: Exception) { /* non-fatal: just won't cache this run */ }
    }

    private fun postJson(url: String, body: JSONObject, readTimeoutMs: Int): Pair<Int, JSONObject?> {
        require(url.startsWith("https://"))
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"; c.doOutput = true; c.instanceFollowRedirects = false
            c.connectTimeout = 20000; c.readTimeout = readTimeoutMs
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray(UTF_8)) }
            val code = c.responseCode
            val txt = (if (code in 200..299) c.inputStream else c.errorStream)?.use {
                val b = it.readBytes()
                if (b.size > 65536) ByteArray(0) else b   // bound a hostile/looping server's body
            }?.toString(UTF_8) ?: ""
            return code to (try { JSONObject(txt) } catch (_: Exception) { null })
        } finally { c.disconnect() }
    }

    /** Warm up the connection to `server` before the first attest. The read timeout is generous so
     * a slow first connect still completes; a failure here propagates to the caller. */
    private fun ping(server: String) {
        val c = URL("$server/key/ping").openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 20000
            c.readTimeout = 90000   // one slow open may take tens of seconds, allow it to complete
            c.instanceFollowRedirects = false
            c.responseCode          // force connect + roundtrip; the status itself is ignored
        } finally { c.disconnect() }
    }

    /** one full attestation round against `server`. */
    private fun attemptOnce(ctx: Context, info: Info, server: String): Result {
        val pkg = ctx.packageName
        // 1) fresh server nonce
        val j = try {
            ping(server)   // warm up the connection first (see ping())
            val (code, resp) = postJson("$server/key/challenge", JSONObject()
                .put("package", pkg).put("keyId", info.keyId), 60000)
            // revocation is a DISTINCT terminal outcome, not a network failure, so it never
            // triggers a fallback probe.
            if (code == 403 && resp?.optString("error") == "revoked") return Result(null, Failure.REVOKED)
            // distinguish a refusal (4xx except 429) from a backend/gateway failure.
            if (code != 200 || resp == null || !resp.optBoolean("ok")) {
                val f = if (code in 400..499 && code != 429) Failure.REFUSED else Failure.SERVER
                val e = resp?.optString("error").orEmpty().ifEmpty { "http_$code" }
                return Result(null, f, e)
            }
            resp
        } catch (_: Exception) { return Result(null, Failure.NETWORK) }
        val challengeB64 = j.getString("challenge")
        val challenge = Base64.decode(challengeB64, Base64.DEFAULT)

        val alias = "wevlo_att_${info.keyId}"
        val ks = KeyStore.getInstance(KS).apply { load(null) }
        try {
            // 2) mint a fresh EC key WITH attestationChallenge → attestation certificate chain.
            val chain: Array<Certificate>
            val b64sig: String
            val body: JSONObject
            try {
                if (ks.containsAlias(alias)) ks.deleteEntry(alias)
                val kpg = KeyPairGenerator.getInstance("EC", KS)
                kpg.initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(challenge).build())
                kpg.generateKeyPair()
                chain = ks.getCertificateChain(alias) ?: return Result(null, Failure.UNSUPPORTED, "no_attestation_chain")
                if (chain.size < 2) return Result(null, Failure.UNSUPPORTED, "no_attestation_chain")

                // 3) sign the binding message.
                val msg = ("wevlo-release-v1\n$pkg\n${info.keyId}\n").toByteArray(UTF_8) + challenge
                val sig = Signature.getInstance("SHA256withECDSA")
                val pk = ks.getKey(alias, null) as PrivateKey
                sig.initSign(pk); sig.update(msg)
                b64sig = Base64.encodeToString(sig.sign(), Base64.NO_WRAP)

                val arr = JSONArray().apply { for (c in chain) put(Base64.encodeToString(c.encoded, Base64.NO_WRAP)) }
                body = JSONObject().put("package", pkg).put("keyId", info.keyId)
                    .put("challenge", challengeB64.trim()).put("chain", arr).put("signature", b64sig)
            } catch (e: ProviderException) { return Result(null, Failure.UNSUPPORTED, "keystore_attestation_failed") }
            catch (e: GeneralSecurityException) { return Result(null, Failure.UNSUPPORTED, "keystore_error") }
            catch (e: Exception) { return Result(null, Failure.NETWORK) }

            return try {
                // generous read timeout so a slow release call isn't cut short.
                val (code2, resp2) = postJson("$server/key/release", body, 90000)
                if (code2 == 200 && resp2 != null && resp2.optBoolean("ok")) {
                    Result(Base64.decode(resp2.getString("key"), Base64.DEFAULT).takeIf { it.size == 32 }
                        ?: return Result(null, Failure.SERVER, ""), null)
                } else {
                    val err = resp2?.optString("error").orEmpty().ifEmpty { "http_$code2" }
                    when {
                        err == "revoked" -> Result(null, Failure.REVOKED)
                        code2 == 429 || code2 >= 500 -> Result(null, Failure.SERVER, err)   // rate limit / backend failure: may fail over
                        else -> Result(null, Failure.REFUSED, err)   // refusal: terminal, no fallback
                    }
                }
            } catch (_: Exception) { Result(null, Failure.NETWORK) }
        } finally {
            try { ks.deleteEntry(alias) } catch (_: Exception) { }   // single-use key
        }
    }

    enum class Failure { UNSUPPORTED, NETWORK, REFUSED, REVOKED, SERVER }
    class Result(val key: ByteArray?, val failure: Failure?, val detail: String = "")

    /**
     * Obtain the key. Priority: cached → try each server in order (primary, then fallback), retrying
     * with backoff until a deadline. Hard refusals (REVOKED/REFUSED) and UNSUPPORTED fail closed
     * immediately, so a revoked install can never reach the fallback. Offline-after-success = cache hit.
     */
    fun obtain(ctx: Context, info: Info, onStatus: (String) -> Unit = {}): Result {
        if (Build.VERSION.SDK_INT < 24) return Result(null, Failure.UNSUPPORTED, "api_below_24")
        loadCached(ctx, info)?.let { key = it; return Result(it, null) }

        val servers = listOfNotNull(info.server, info.fallback)   // ordered: primary, then fallback
        val deadline = System.currentTimeMillis() + 240_000
        var last = Result(null, Failure.NETWORK)
        var wait = 0
        while (System.currentTimeMillis() < deadline) {
            for (s in servers) {
                val r = attemptOnce(ctx, info, s)
                r.key?.let { key = it; storeCached(ctx, info, it); return r }
                last = r
                // stop on a refusal, a revocation or an unsupported device; other failures move on
                // to the next server.
                if (r.failure == Failure.REFUSED || r.failure == Failure.REVOKED || r.failure == Failure.UNSUPPORTED) return r
            }
            // No server succeeded this round: report and back off.
            onStatus("Waiting for the activation server…")
            try { Thread.sleep(minOf(2000L * ++wait, 8000L)) } catch (_: InterruptedException) { break }
        }
        return last   // deadline reached (or interrupted) → report the last failure
    }

    /** Ask the server whether this key has been revoked.
     * Throttled to <=1×/24h via SharedPreferences. fail-open: any error (network/parse) returns
     * false, never blocks the user offline. */
    fun checkRevoked(ctx: Context, info: Info): Boolean = try {
        val prefs = ctx.getSharedPreferences("wevlo_key", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (now - prefs.getLong("last_check", 0L) < 24 * 3600 * 1000L) { false }   // checked <24h ago: no call
        else {
            val (code, j) = postJson("${info.server}/key/status",
                JSONObject().put("package", ctx.packageName).put("keyId", info.keyId), 30000)
            if (code != 200 || j == null) { false }   // can't confirm → fail open (network errors must not lock out)
            else {
                prefs.edit().putLong("last_check", now).apply()   // only a CONFIRMED status consumes the 24h
                j.optBoolean("revoked", false)
            }
        }
    } catch (_: Exception) { false }
}
