/*
 * Gates the app behind a passphrase by deriving a 32-byte key and checking it against a stored
 * AES-GCM verifier. readHeader loads the salt, iteration count and verifier. derive turns a
 * passphrase plus that header into key bytes, and verify reports whether those bytes decrypt the
 * verifier to the expected text, so a Header must be obtained before either call.
 */
package com.template.app

import android.content.Context
import android.os.Build
import android.util.Base64
import org.json.JSONObject
import java.security.MessageDigest
import java.text.Normalizer
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * بوابة العبوة بكلمة مرور: مفتاح من PBKDF2(sha256(pass)) ثم التحقق بفكّ AES-GCM للمحقق؛
 * نجاحه = الكلمة صحيحة.
 */
object PassphraseLock {

    /** المفتاح المفكوك بعد قبول كلمة المرور — يبقى في الذاكرة. */
    @Volatile var key: ByteArray? = null

    /** من meta.l، وإلا من wevlo_lock.json. null إذا لا قفل صالح. */
    fun readHeader(ctx: Context): Header? {
        // Uses the l object from PackedMeta, and falls back to the lock JSON asset only when the
        // meta or its l entry is absent, so a missing asset yields null.
        val t = try { PackedMeta.read(ctx)?.optJSONObject("l")?.toString()
            ?: ctx.assets.open("wevlo_lock.json").use { String(it.readBytes(), Charsets.UTF_8) }
        } catch (e: Exception) { return null }
        return try {
            val o = JSONObject(t)
            // getInt throws on a missing or non-numeric iter, and the catch turns that into null,
            // just as it does for malformed salt or verifier Base64.
            val iter = o.getInt("iter")
            // يُقبل فقط v == 1 مع iter ضمن [10000, 5000000]
            if (o.optInt("v", 0) != 1 || iter < 10000 || iter > 5000000) return null
            Header(
                iter = iter,
                salt = Base64.decode(o.getString("salt"), Base64.NO_WRAP),
                verifier = Base64.decode(o.getString("verifier"), Base64.NO_WRAP)
            )
        } catch (e: Exception) { null }
    }

    private fun prehash(pass: String): ByteArray {
        // NFKC normalization makes compatibility-equivalent inputs, such as full-width and ASCII
        // digits, hash to the same value.
        val norm = Normalizer.normalize(pass, Normalizer.Form.NFKC)
        val digest = MessageDigest.getInstance("SHA-256").digest(norm.toByteArray(Charsets.UTF_8))
        val hex = StringBuilder(digest.size * 2)
        for (b in digest) hex.append("%02x".format(b.toInt() and 0xFF))
        // The digest becomes 64 lowercase hex characters, so both derivation paths start from the
        // same ASCII password.
        return hex.toString().toByteArray(Charsets.US_ASCII) // hex ASCII
    }

    /** PBKDF2-HMAC-SHA256(pw=hex64, salt, iter, 32). API≥26 native؛ وإلا تنفيذ يدوي. */
    fun derive(pass: String, h: Header): ByteArray {
        val pw = prehash(pass)
        return if (Build.VERSION.SDK_INT >= 26) {
            // 256 is the key length in bits, giving 32 bytes to match the manual path.
            val spec = PBEKeySpec(String(pw, Charsets.US_ASCII).toCharArray(), h.salt, h.iter, 256)
            try { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded }
            finally { spec.clearPassword() }
        } else pbkdf2(pw, h.salt, h.iter)
    }

    /** PBKDF2-HMAC-SHA256 خالص بـ javax.crypto — للأجهزة قبل Android 8. */
    private fun pbkdf2(pw: ByteArray, salt: ByteArray, iter: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(pw, "HmacSHA256"))
        // The output is a single HMAC-SHA256 block, so only block index 1, encoded big-endian as
        // 0,0,0,1, is computed.
        mac.update(salt); mac.update(byteArrayOf(0, 0, 0, 1)); var u = mac.doFinal()
        val t = u.copyOf()
        // Each round HMACs the previous output and XORs it into t, so with iter 10000 this runs
        // 9999 times after the first block.
        for (i in 1 until iter) { u = mac.doFinal(u); for (j in t.indices) t[j] = (t[j].toInt() xor u[j].toInt()).toByte() }
        return t
    }

    fun verify(keyBytes: ByteArray, h: Header): Boolean = try {
        val p = h.verifier
        // أول 16 بايت تُتجاوز، ثم iv (12)، ثم ciphertext||tag
        if (p.size < 44) false else {
            // A verifier needs the 16 skipped bytes, a 12-byte IV and at least a 16-byte tag,
            // hence the 44-byte minimum; for example, 52 bytes leave 24 for the ciphertext and
            // tag, 8 of them plaintext.
            val iv = p.copyOfRange(16, 28)
            val ct = p.copyOfRange(28, p.size)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // A wrong key fails the GCM tag check, so doFinal throws and the catch returns false
            // instead of yielding garbage text.
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, iv))
            String(c.doFinal(ct), Charsets.UTF_8) == VERIFIER_PLAIN
        }
    } catch (e: Exception) { false }

    class Header(val iter: Int, val salt: ByteArray, val verifier: ByteArray)

    private const val VERIFIER_PLAIN = "wevlo-ok"
}
