/*
 * Bundles a KeyRelease.Info with the views and callbacks that display it into a Runnable, so one
 * later run() can hand all of them to MainActivity.showInfo.
 */
package com.template.app

import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Runnable that passes its captured values on to [MainActivity.showInfo].
 */
class ShowInfoRunnable(
    val activity: MainActivity,
    val info: KeyRelease.Info,
    val infoText: TextView,
    val container: FrameLayout,
    val onExpire: Runnable,
    val onReveal: () -> Unit,
    val progressBar: ProgressBar,
    val sub: TextView,
    val ok: Button,
) : Runnable {
    override fun run() {
        // Every run() makes the same call with the same stored references, in constructor order;
        // no field is cleared or changed between runs.
        MainActivity.showInfo(activity, info, infoText, container, onExpire, onReveal, progressBar, sub, ok)
    }
}
