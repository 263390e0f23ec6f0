package com.template.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockTest {
    @Test
    fun wrongPassphraseKeepsTheLockAndTheRightOneShowsThePage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!
        fun <T : View> find(type: Class<T>): T? = Screen.views(root).filterIsInstance(type).firstOrNull()
        find(EditText::class.java)!!.setText("wrong")
        find(Button::class.java)!!.performClick()
        Screen.settle { find(Button::class.java)!!.isEnabled }
        assertEquals("Wrong passphrase.", Screen.views(root).filterIsInstance<TextView>().last().text.toString())
        find(EditText::class.java)!!.setText("open sesame")
        find(Button::class.java)!!.performClick()
        Screen.settle { find(WebView::class.java) != null }
        assertTrue(shadowOf(find(WebView::class.java)).lastLoadDataWithBaseURL.data.contains("Members only"))
    }
}
