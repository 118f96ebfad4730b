package de.solsarix.kiosk

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** What the tests do as a person (and Android) would: launch the kiosk, tap, enter the PIN, pick admin items. */
abstract class KioskTestSupport {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val prefs get() = app.getSharedPreferences("solsarix_kiosk", Context.MODE_PRIVATE)
    protected val lockTaskState get() = app.getSystemService(ActivityManager::class.java).lockTaskModeState
    protected lateinit var controller: ActivityController<MainActivity>

    protected fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get()
    }

    /** Ends the sync loop of the test's activity, so that it takes no command meant for the next test. */
    @After
    fun destroyActivity() {
        if (::controller.isInitialized) controller.destroy()
    }

    protected fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    protected fun MainActivity.web() = shadowOf(findViewById<WebView>(R.id.kioskWebView))
    protected fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    protected fun MainActivity.bridge() = web().getJavascriptInterface("SolsarixAndroid") as MainActivity.AndroidBridge

    /** A finger on the screen: down and up, through the whole view tree. */
    protected fun MainActivity.tap(x: Float = 20f, y: Float = 20f) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        idle()
    }

    protected fun MainActivity.enterPin(pin: String) {
        repeat(5) { tap() }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Nordhain Kiosk // Entsperren", shadowOf(dialog).title)
        (shadowOf(dialog).view as EditText).setText(pin)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    protected fun MainActivity.adminItem(index: Int) {
        enterPin("1234")
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Kiosk-Admin", shadowOf(menu).title)
        shadowOf(menu).clickOnItem(index)
        idle()
    }
}
