/*
 * Stand-in for the tool that makes packages: writes data.bin as PackedMeta, PassphraseLock and
 * MainActivity read it (see ../shared/DESIGN.md). Options, as system properties: page (the HTML
 * file), out (the assets folder to write), pass (lock it), server, keyId and fallback (gate it),
 * client (the Google web client id).
 */
package com.template.app

import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object Packer {
    private val rng = SecureRandom()

    private fun random(n: Int) = ByteArray(n).also(rng::nextBytes)

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    /** 12-byte IV | AES-256-GCM ciphertext | 16-byte tag. */
    private fun seal(key: ByteArray, plain: ByteArray): ByteArray {
        val iv = random(12)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return iv + c.doFinal(plain)
    }

    /** PassphraseLock's derivation: PBKDF2-HMAC-SHA256 over the hex SHA-256 of the NFKC passphrase. */
    private fun derive(pass: String, salt: ByteArray, iter: Int): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(Normalizer.normalize(pass, Normalizer.Form.NFKC).toByteArray(Charsets.UTF_8))
        val hex = digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(hex.toCharArray(), salt, iter, 256)).encoded
    }

    /** body | meta XOR-ed with PackedMeta's pad | meta length (big-endian) | "WK". */
    fun pack(page: String, pass: String? = null, gate: JSONObject? = null, clientId: String? = null): ByteArray {
        val meta = JSONObject()
        var body = page.toByteArray(Charsets.UTF_8)
        if (pass != null) {
            val salt = random(16)
            val iter = 100000
            val key = derive(pass, salt, iter)
            meta.put("l", JSONObject().put("v", 1).put("iter", iter).put("salt", b64(salt))
                .put("verifier", b64(random(16) + seal(key, "wevlo-ok".toByteArray()))))
            body = seal(key, body)
        } else if (gate != null) {
            meta.put("k", gate)
            body = seal(random(32), body) // the real tool hands this key to the release server
        }
        if (clientId != null) meta.put("g", clientId)
        val raw = meta.toString().toByteArray(Charsets.UTF_8)
        val pad = MessageDigest.getInstance("SHA-256").digest("wevlo-meta-v1".toByteArray(Charsets.UTF_8))
        val obf = ByteArray(raw.size) { (raw[it].toInt() xor pad[it % pad.size].toInt()).toByte() }
        return body + obf + byteArrayOf((raw.size shr 8).toByte(), raw.size.toByte(), 'W'.code.toByte(), 'K'.code.toByte())
    }

    @JvmStatic
    fun main(args: Array<String>) {
        fun opt(name: String): String? = System.getProperty(name)?.ifEmpty { null }
        val gate = opt("server")?.let { JSONObject().put("server", it).put("keyId", opt("keyId")).putOpt("fallback", opt("fallback")) }
        val out = File(opt("out") ?: error("-Dout=FOLDER is needed"))
        out.mkdirs()
        val page = File(opt("page") ?: error("-Dpage=FILE.html is needed")).readText()
        File(out, "data.bin").writeBytes(pack(page, opt("pass"), gate, opt("client")))
        println("Packed ${File(out, "data.bin")}")
    }
}
