/*
 * Turns an EditText, Button, ProgressBar, error TextView, a PassphraseLock.Header, the activity
 * and the callback that reveals the page into a click listener, so each click is handled by
 * MainActivity.onUnlockClick.
 */
package com.template.app

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Click listener that passes its captured values and the clicked view on to [MainActivity.onUnlockClick].
 */
class UnlockClickListener(
    val pEdit: EditText,
    val pBtn: Button,
    val pProg: ProgressBar,
    val pErr: TextView,
    val header: PassphraseLock.Header,
    val activity: MainActivity,
    val container: FrameLayout,
    val onReveal: () -> Unit,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The clicked view, which may be null, is added as the last argument after the captured
        // values, so onUnlockClick receives the view that fired the event.
        MainActivity.onUnlockClick(pEdit, pBtn, pProg, pErr, header, activity, container, onReveal, v)
    }
}
