/*
 * Stores a possibly null passphrase string, a PassphraseLock.Header and the views to update, so
 * that MainActivity.unlockWithPassphrase can later be run as a plain Runnable.
 */
package com.template.app

import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Runnable that passes its captured values on to [MainActivity.unlockWithPassphrase].
 */
class UnlockRunnable(
    val pass: String?,
    val header: PassphraseLock.Header,
    val activity: MainActivity,
    val progressBar: ProgressBar,
    val pEdit: EditText,
    val root: FrameLayout,
    val onReveal: () -> Unit,
    val pErr: TextView,
    val pBtn: Button,
) : Runnable {
    override fun run() {
        // A null pass is forwarded as it is, with no check here, so unlockWithPassphrase alone
        // decides how to handle it.
        MainActivity.unlockWithPassphrase(pass, header, activity, progressBar, pEdit, root, onReveal, pErr, pBtn)
    }
}
