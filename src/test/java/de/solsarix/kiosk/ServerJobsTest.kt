package de.solsarix.kiosk

import android.app.ActivityManager
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/** Sync, server commands, the page bridge and the update, against the kiosk server stand-in from stubs/. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest : KioskTestSupport() {
    companion object {
        val dir: File = Files.createTempDirectory("kiosk-server").toFile()
        val output = mutableListOf<String>()
        val url: String by lazy {
            val port = ServerSocket(0).use { it.localPort }
            val java = File(System.getProperty("java.home"), "bin/java").path
            val server = ProcessBuilder(java, "stubs/KioskServer.java", "$port", dir.path).redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
            val lines = server.inputStream.bufferedReader()
            check(lines.readLine().startsWith("kiosk server stand-in on"))
            Thread { lines.forEachLine { synchronized(output) { output.add(it) } } }.start()
            "http://127.0.0.1:$port"
        }
    }

    private fun heartbeats(token: String) = synchronized(output) { output.filter { "\"token\":\"$token\"" in it } }

    /** Runs the main looper until the condition holds; the sync loop runs for real (first after 8 s). */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("condition not met within 20 s", System.currentTimeMillis() < end)
            Thread.sleep(50)
            idle(50)
        }
    }

    @Before
    fun pointAtStandIn() {
        dir.listFiles()?.forEach { it.delete() }
        prefs.edit().putString("server_url", "$url/").commit()
    }

    @Test
    fun syncAppliesAndSavesConfigAndHeartbeatReachesServer() {
        File(dir, "config.json").writeText("""{"touch_lock": false, "kiosk_lockdown": false, "brightness": 5, "kiosk_pin": "4321"}""")
        val activity = launch()
        activity.bridge().onDeviceToken("sync-1")
        waitFor { heartbeats("sync-1").isNotEmpty() }
        waitFor { !activity.shown(R.id.touchLockOverlay) }
        assertEquals(0.1f, activity.window.attributes.screenBrightness)
        assertEquals(10, prefs.getInt("brightness", 0))
        assertEquals("4321", prefs.getString("kiosk_pin", null))
        assertFalse(prefs.getBoolean("kiosk_lockdown", true))
        assertTrue(heartbeats("sync-1")[0].contains(""""system_info":{"android_version":"""))
        assertTrue(heartbeats("sync-1")[0].contains(""""device_owner":false"""))
    }

    @Test
    fun commandQueuedOnTheServerTakesEffectOnce() {
        File(dir, "commands.txt").writeText("unlock_kiosk\nreload\n")
        val activity = launch()
        activity.bridge().onDeviceToken("cmd-1")
        waitFor { activity.web().reloadInvocations == 1 }
        assertFalse(activity.shown(R.id.touchLockOverlay))
        assertEquals("", File(dir, "commands.txt").readText())
    }

    @Test
    fun lockKioskResetsTheUnlockAndTheTouchLockAndUnknownCommandsAreIgnored() {
        prefs.edit().putBoolean("touch_lock", false).commit()
        val activity = launch()
        activity.bridge().onDeviceToken("rules-1")
        activity.bridge().onCommands("""["unlock_kiosk", "self_destruct", "clear_cache"]""")
        idle()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState)
        assertTrue(activity.web().wasClearCacheCalled())
        activity.bridge().onCommands("""["lock_kiosk"]""")
        idle()
        assertTrue(activity.shown(R.id.touchLockOverlay))
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState)
    }

    @Test
    fun pageBridgeTakesTokenConfigAndCommands() {
        val activity = launch()
        activity.bridge().onDeviceToken("  ")
        assertEquals("", prefs.getString("device_token", ""))
        activity.bridge().onDeviceToken("page-1")
        assertEquals("page-1", prefs.getString("device_token", ""))
        activity.bridge().onConfigUpdated("""{"display_power": false, "brightness": 50}""")
        activity.bridge().onConfigUpdated("not json")
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.displayOffOverlay).visibility)
        assertFalse(prefs.getBoolean("display_power", true))
        assertEquals(50, prefs.getInt("brightness", 0))
        activity.bridge().onCommands("""["reload"]""")
        idle()
        assertEquals(1, activity.web().reloadInvocations)
    }

    @Test
    fun updateItemDownloadsTheApkAndStartsTheInstaller() {
        File(dir, "solsarix-kiosk.apk").writeBytes(byteArrayOf(0x50, 0x4b, 3, 4))
        val activity = launch()
        activity.adminItem(5)
        val started = shadowOf(app)
        var install: Intent? = null
        waitFor { install = started.nextStartedActivity; install != null }
        val intent = install!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://de.solsarix.kiosk.fileprovider/updates/solsarix-kiosk.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(listOf<Byte>(0x50, 0x4b, 3, 4), File(app.cacheDir, "updates/solsarix-kiosk.apk").readBytes().toList())
    }

    @Test
    fun updateCommandWithoutApkOnTheServerReportsTheFailure() {
        val activity = launch()
        activity.bridge().onCommands("""["update"]""")
        waitFor { ShadowToast.getTextOfLatestToast() == "Update fehlgeschlagen: HTTP 404" }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
