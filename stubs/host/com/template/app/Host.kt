/*
 * What the host does for the start and the tests alike: a device with the keystore stand-in and
 * without the framework's credential service, so the Credential Manager turns to the provider that
 * the manifest names; and a way to let its main looper run until the screen settles.
 */
package com.template.app

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.security.Security

object Host {
    fun device() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStandIn())
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }
}

object Screen {
    fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Runs the main looper until [done] or [seconds] pass; says whether [done] came. */
    fun settle(seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }
}
