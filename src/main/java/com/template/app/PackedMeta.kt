/*
 * Reads a small JSON object stored at the end of the data.bin asset and unscrambles it, at most
 * once per process. read wraps a single readTail call in double-checked locking on two volatile
 * fields. The first caller does the I/O, and later callers get the same object, or null.
 */
package com.template.app

import android.content.Context
import android.content.res.AssetFileDescriptor
import org.json.JSONObject
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest

/**
 * يقرأ ذيل data.bin: آخر 4 بايتات = الطول (2 بايت) ثم 'WK'، وقبلها JSON ممزوج بـ XOR مع PAD.
 * امتزاج XOR عكوس، والطول مُخزَّن فلا زوائد.
 */
object PackedMeta {
    @Volatile private var cached: JSONObject? = null
    @Volatile private var loaded = false
    private val lock = Any()

    private fun readTail(ctx: Context): JSONObject? {
        ctx.assets.openFd("data.bin").use { fd ->
            val total = fd.length
            if (total < 8L) return null
            FileInputStream(fd.fileDescriptor).use { fis ->
                val ch = fis.channel
                val tail = readAt(ch, fd, total - 4L, 4) ?: return null
                val magicOk = tail[2].toInt() == 0x57 && tail[3].toInt() == 0x4B // 'WK'
                if (!magicOk) return null
                // The length is a big-endian 16-bit value, so n is at most 65535; for example, the
                // bytes 0x01 0x2C give 300.
                val n = ((tail[0].toInt() and 0xFF) shl 8) or (tail[1].toInt() and 0xFF)
                // For example, total 1000 and n 300 place the payload at bytes 696 through 995,
                // just before the trailer.
                if (n <= 0 || n > total - 4L) return null
                val obf = readAt(ch, fd, total - 4L - n, n) ?: return null
                val raw = ByteArray(n)
                // Each byte is XORed with the 32-byte pad, which repeats every 32 bytes, so byte
                // 33 uses pad[1].
                for (i in 0 until n) raw[i] = (PAD[i % PAD.size].toInt() xor obf[i].toInt()).toByte()
                return JSONObject(String(raw, Charsets.UTF_8))
            }
        }
    }

    private fun readAt(ch: FileChannel, fd: AssetFileDescriptor, pos: Long, n: Int): ByteArray? {
        // Positions are relative to the asset, so the descriptor's start offset is added because
        // the channel spans the underlying file.
        ch.position(fd.startOffset + pos)
        val buf = ByteBuffer.allocate(n)
        while (buf.hasRemaining()) {
            // A read may return fewer bytes than requested, so the loop runs until the buffer is
            // full or the stream ends, and a short result becomes null.
            if (ch.read(buf) < 0) break
        }
        return if (buf.hasRemaining()) null else buf.array()
    }

    /** يُخزِّن النتيجة (null عند أي فشل) فلا تتكرر عملية I/O. */
    fun read(ctx: Context): JSONObject? {
        if (!loaded) synchronized(lock) {
            if (!loaded) {
                // loaded is set even when the result is null, so a failed read is cached and never
                // retried.
                cached = try { readTail(ctx) } catch (e: Exception) { null }
                loaded = true
            }
        }
        return cached
    }

    // SHA-256 of "wevlo-meta-v1" — the scrambling key.
    private val PAD = MessageDigest.getInstance("SHA-256").digest("wevlo-meta-v1".toByteArray(Charsets.UTF_8))
}
