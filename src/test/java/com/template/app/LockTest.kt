/*
 * Tests the passphrase gate and the packed tail it relies on. One test starts the example package
 * with a wrong and then the right passphrase. It checks the error state, then the decrypted page
 * in the WebView. Another test checks that PackedMeta.read finds meta only when the tail's magic
 * and length fit the file. A third packs a header from a full-width passphrase and checks that
 * ASCII "123" verifies against it. It also checks that a changed version or an out-of-range
 * iteration count makes readHeader refuse the header.
 */
package com.template.app

import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockTest {
    @Test
    fun wrongPassphraseKeepsTheLockAndTheRightOneShowsThePage() {
        // unlock settles here once the button is enabled again after the failed attempt.
        val locked = shown(unlock("wrong").get())
        assertTrue(locked.filterIsInstance<TextView>().any { it.text.toString() == "Wrong passphrase." })
        assertEquals("", locked.filterIsInstance<EditText>().single().text.toString())
        assertTrue(locked.filterIsInstance<Button>().single().isEnabled)
        val page = shown(unlock(PASS).get()).filterIsInstance<WebView>().single()
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("<h1>Members only</h1>"))
    }

    @Test
    fun packedMetaReadsOnlyAWholeTail() {
        assertEquals("id", PackedMeta.read(packageOf("data.bin" to Packer.pack("<p>x</p>", clientId = "id")))?.getString("g"))
        // Changing the last byte removes the 'K' of the magic, so no tail is found.
        val noMagic = Packer.pack("<p>x</p>", clientId = "id").apply { this[size - 1] = 'X'.code.toByte() }
        assertNull(PackedMeta.read(packageOf("data.bin" to noMagic)))
        // The length field reads 0x0100 = 256, more than the 8-byte file holds, so the tail is not
        // whole.
        val tooLong = byteArrayOf(1, 2, 3, 4, 0x01, 0x00, 'W'.code.toByte(), 'K'.code.toByte())
        assertNull(PackedMeta.read(packageOf("data.bin" to tooLong)))
    }

    @Test
    fun lockHeaderRulesAndNormalizedPassphrase() {
        val header = PackedMeta.read(packageOf("data.bin" to Packer.pack("", pass = "１２３")))!!.getJSONObject("l")
        val h = PassphraseLock.readHeader(packageOf("wevlo_lock.json" to header.toString().toByteArray()))
        assertNotNull(h)
        // Digits typed in ASCII verify against a header packed from full-width digits, so the
        // passphrase is normalized before derivation.
        assertTrue(PassphraseLock.verify(PassphraseLock.derive("123", h!!), h))
        // Each of these values alone makes readHeader return null.
        for ((key, value) in listOf("v" to 2, "iter" to 9999, "iter" to 5000001)) {
            val bad = JSONObject(header.toString()).put(key, value).toString().toByteArray()
            assertNull(PassphraseLock.readHeader(packageOf("wevlo_lock.json" to bad)))
        }
    }
}
