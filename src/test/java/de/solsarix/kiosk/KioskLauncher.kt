package de.solsarix.kiosk

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The start. On a device Android launches MainActivity; here Robolectric is that host. This does the
 * host's part only: point server_url at -Dkiosk.server, launch MainActivity, hand -Dkiosk.token to the
 * page bridge (what the /play page does; this WebView runs no script), then run the main looper for
 * -Dkiosk.seconds and print a line whenever what the screen shows changes.
 *   mvn test -Dtest=KioskLauncher -Dkiosk.server=http://127.0.0.1:8077 -Dkiosk.token=kiosk-1 -Dkiosk.seconds=60
 */
@RunWith(RobolectricTestRunner::class)
class KioskLauncher {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("kiosk.server")?.let {
            app.getSharedPreferences("solsarix_kiosk", Context.MODE_PRIVATE).edit().putString("server_url", it).commit()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.kioskWebView))
        System.getProperty("kiosk.token")?.let {
            (webView.getJavascriptInterface("SolsarixAndroid") as MainActivity.AndroidBridge).onDeviceToken(it)
        }
        val am = app.getSystemService(ActivityManager::class.java)
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("kiosk.seconds") ?: "60").toLong()
        var shown = ""
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
            val now = "loaded=${webView.lastLoadedUrl} reloads=${webView.reloadInvocations}" +
                " touchLock=${visible(activity, R.id.touchLockOverlay)} displayOff=${visible(activity, R.id.displayOffOverlay)}" +
                " brightness=${activity.window.attributes.screenBrightness} lockTask=${am.lockTaskModeState}" +
                " toast=${ShadowToast.getTextOfLatestToast()} dialog=${dialog?.let { shadowOf(it).title }}"
            if (now != shown) println(now)
            shown = now
            Thread.sleep(100)
        }
    }

    private fun visible(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
}
