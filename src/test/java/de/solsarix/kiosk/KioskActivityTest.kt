package de.solsarix.kiosk

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Screen, touch lock, admin menu, display off and lock task, through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class KioskActivityTest : KioskTestSupport() {
    @Test
    fun startsFullscreenOnPlayAndReloadsAfterMainFrameError() {
        prefs.edit().putString("server_url", "http://kiosk.test:8077/").commit()
        val activity = launch()
        assertEquals("http://kiosk.test:8077/play", activity.web().lastLoadedUrl)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        @Suppress("DEPRECATION")
        val hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        @Suppress("DEPRECATION")
        assertEquals(hidden, activity.window.decorView.systemUiVisibility and hidden)
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)

        val webView = activity.findViewById<WebView>(R.id.kioskWebView)
        webView.loadUrl("about:blank")
        fun error(mainFrame: Boolean) = activity.web().webViewClient.onReceivedError(webView, request(mainFrame), null)
        error(mainFrame = false)
        idle(9000)
        assertEquals("about:blank", activity.web().lastLoadedUrl)
        error(mainFrame = true)
        idle(7900)
        assertEquals("about:blank", activity.web().lastLoadedUrl)
        idle(200)
        assertEquals("http://kiosk.test:8077/play", activity.web().lastLoadedUrl)
    }

    @Test
    fun touchLockSwallowsTouchesAndFiveCornerTapsAskForThePin() {
        val activity = launch()
        assertTrue(activity.shown(R.id.touchLockOverlay))
        repeat(5) { activity.tap(250f, 400f) }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        activity.enterPin("9999")
        assertEquals("Falscher PIN", ShadowToast.getTextOfLatestToast())
        assertEquals("Nordhain Kiosk // Entsperren", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        activity.enterPin("1234")
        assertEquals("Kiosk-Admin", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun withoutTouchLockTheHotspotCountsTapsThatFollowWithin3s() {
        prefs.edit().putBoolean("touch_lock", false).commit()
        val activity = launch()
        assertFalse(activity.shown(R.id.touchLockOverlay))
        assertTrue(activity.shown(R.id.adminCornerHotspot))
        repeat(4) { activity.tap() }
        Thread.sleep(3100)
        activity.tap()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        repeat(4) { activity.tap() }
        assertEquals("Nordhain Kiosk // Entsperren", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun unlockTogglesAndSettingsItemsOpenWhatTheySay() {
        val activity = launch()
        activity.bridge().onDeviceToken("kiosk-1")
        idle()
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState)

        activity.adminItem(0)
        assertEquals("Kiosk entsperrt", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.shown(R.id.touchLockOverlay))
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState)
        val keyDown = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APP_SWITCH)
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_APP_SWITCH, keyDown))
        controller.pause()
        idle(500)
        assertNull(shadowOf(activity).nextStartedActivity)
        controller.resume()

        activity.adminItem(0)
        assertEquals("Kiosk gesperrt", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.shown(R.id.touchLockOverlay))
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_APP_SWITCH, keyDown))
        // Pinned once for this token: locking again does not pin by itself, the pin item does.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState)
        activity.adminItem(1)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState)

        activity.adminItem(2)
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        activity.adminItem(4)
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun reloadServerUrlAndQuitItems() {
        val activity = launch()
        activity.adminItem(3)
        assertTrue(activity.web().wasClearCacheCalled())
        assertEquals(1, activity.web().reloadInvocations)

        for (url in listOf("ftp://elsewhere", "http://kiosk.test:9000/")) {
            activity.adminItem(6)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Server-URL", shadowOf(dialog).title)
            ((shadowOf(dialog).view as ViewGroup).getChildAt(0) as EditText).setText(url)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        assertEquals("http://kiosk.test:9000", prefs.getString("server_url", null))
        assertEquals("http://kiosk.test:9000/play", activity.web().lastLoadedUrl)

        activity.adminItem(7)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun displayOffShowsBlackOverlayAndTheCornerStillOpensThePin() {
        prefs.edit().putBoolean("display_power", false).commit()
        val activity = launch()
        assertTrue(activity.shown(R.id.displayOffOverlay))
        assertFalse(activity.shown(R.id.touchLockOverlay))
        assertEquals(0.01f, activity.window.attributes.screenBrightness)
        assertTrue(activity.web().wasOnPauseCalled())
        activity.enterPin("1234")
        assertEquals("Kiosk-Admin", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun deviceOwnerLocksTheTaskAndLeavingBringsTheKioskBack() {
        val admin = AdminReceiver.getComponentName(app)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setDeviceOwner(admin)
        val activity = launch()
        assertEquals(listOf("de.solsarix.kiosk"), dpm.getLockTaskPackages(admin).toList())
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_HOME, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)))

        controller.pause()
        idle(200)
        val back = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component?.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
    }

    @Test
    fun withoutDeviceOwnerEachNewTokenPinsTheScreenOnce() {
        val activity = launch()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState)
        activity.bridge().onDeviceToken("kiosk-1")
        idle()
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState)
        activity.stopLockTask()
        activity.bridge().onDeviceToken("kiosk-1")
        idle()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState)
        activity.bridge().onDeviceToken("kiosk-2")
        idle()
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState)
    }

    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("http://kiosk.test/play")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
