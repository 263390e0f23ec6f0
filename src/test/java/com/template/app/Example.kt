package com.template.app

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The example package's passphrase, as the README gives it. */
const val PASS = "open sesame"

fun shown(activity: MainActivity): List<View> = Screen.views(activity.window.decorView).filter { it.isShown }

/** Starts the app on the example package and types [pass] into its lock screen. */
fun unlock(pass: String): ActivityController<MainActivity> {
    forgetMeta()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    shown(activity).filterIsInstance<EditText>().single().setText(pass)
    shown(activity).filterIsInstance<Button>().single().performClick()
    Screen.settle { shown(activity).any { it is WebView || (it is Button && it.isEnabled) } }
    return controller
}

/**
 * A context whose assets are [files], read afresh by PackedMeta: it caches once per process, so
 * what it reads here is what MainActivity reads next.
 */
fun packageOf(vararg files: Pair<String, ByteArray>): Context {
    val apk = File.createTempFile("package", ".apk").apply { deleteOnExit() }
    ZipOutputStream(apk.outputStream()).use { zip ->
        for ((name, bytes) in files) {
            zip.putNextEntry(ZipEntry("assets/$name").apply {
                method = ZipEntry.STORED; size = bytes.size.toLong(); crc = CRC32().apply { update(bytes) }.value
            })
            zip.write(bytes)
        }
    }
    val assets = AssetManager().apply { addAssetPath(apk.path) }
    forgetMeta()
    return object : ContextWrapper(RuntimeEnvironment.getApplication()) { override fun getAssets() = assets }
}

fun forgetMeta() = PackedMeta::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(PackedMeta, false)
