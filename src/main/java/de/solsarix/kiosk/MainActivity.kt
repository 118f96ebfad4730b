/*
 * Runs a full-screen web player that keeps the device inside this activity, hides the system bars
 * and blocks touch with overlays, while a hidden corner tap sequence and a PIN open an admin menu.
 * The settings for touch lock, lockdown, display power, brightness and PIN are read from
 * SharedPreferences in onCreate. applyConfigJson later overwrites them with config from the sync
 * endpoint or from the page's JavaScript bridge, persists them and reapplies state on the main
 * thread. A single background executor polls sync and posts a heartbeat roughly every 10 seconds
 * once the page has stored a device token. Commands from heartbeat responses or from the page go
 * through handleCommands, and most state changes end in applyDisplayAndLockState.
 */
package de.solsarix.kiosk

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Native Kiosk-Shell:
 * - WebView fullscreen
 * - Touch-Sperre / Bildschirm-aus mit Admin-Ecke
 * - Lock-Task (als Geräteinhaber, sonst einmaliges Anheften pro Token)
 * - 5x Ecke => PIN-Dialog => Admin-Menü
 * - ~10s Sync mit `/api/device/sync` + Heartbeat -> Befehle
 */
class MainActivity : AppCompatActivity() {
    /**
     * All four views are bound in onCreate before any setup call, so no method that touches them
     * may run earlier.
     */
    private lateinit var webView: WebView
    private lateinit var displayOffOverlay: View
    private lateinit var touchLockOverlay: View
    private lateinit var adminCornerHotspot: View
    /**
     * The sync executor and the JavaScript bridge call in from background threads, so they post
     * every view or window change through this main-looper handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * These defaults match the fallback values used for prefs and for incoming config. onCreate
     * replaces them, and applyConfigJson later rewrites them from whichever thread delivered the
     * config.
     */
    private var touchLockEnabled = true
    private var kioskLockdownEnabled = true
    private var displayPowerOn = true
    private var brightnessPct = 100
    private var kioskPin = "1234"

    /** Vom Admin (Ecke + PIN) oder per `unlock_kiosk` gesetzt; hebt Touch-Overlay und Task-Lock auf. */
    private var adminTemporarilyUnlocked = false
    /**
     * Limits the non-device-owner path to a single startLockTask attempt per device token. It is
     * cleared when the page reports a different token or when a lock_kiosk command arrives.
     */
    private var autoPinAttemptedForToken = false

    /**
     * Counts corner taps whose gaps stay within 3000 ms; lastCornerTapMs holds the time of the
     * previous tap.
     */
    private var cornerTapCount = 0
    private var lastCornerTapMs = 0L
    /**
     * Holds server_url, device_token and the five persisted settings; getServerBaseUrl and the
     * sync loop re-read it each time, so saved changes take effect without a restart.
     */
    private val prefs by lazy { getSharedPreferences("solsarix_kiosk", Context.MODE_PRIVATE) }
    /**
     * Only one sync loop should run; startNativeSyncLoop replaces this executor and onDestroy
     * shuts it down.
     */
    private var executor: ScheduledExecutorService? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bildschirm aktiv halten.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.kioskWebView)
        displayOffOverlay = findViewById(R.id.displayOffOverlay)
        touchLockOverlay = findViewById(R.id.touchLockOverlay)
        adminCornerHotspot = findViewById(R.id.adminCornerHotspot)

        // Prefs are loaded before the setup calls because setupTouchLock already calls
        // updateTouchLockUI with these values.
        touchLockEnabled = prefs.getBoolean("touch_lock", true)
        kioskLockdownEnabled = prefs.getBoolean("kiosk_lockdown", true)
        displayPowerOn = prefs.getBoolean("display_power", true)
        brightnessPct = prefs.getInt("brightness", 100)
        kioskPin = prefs.getString("kiosk_pin", "1234") ?: "1234"

        // The callback is always enabled, so Back does nothing even while the admin has unlocked
        // the kiosk.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Zurück wird grundsätzlich ignoriert.
                }
            },
        )

        setupWebView()
        setupTouchLock()
        setupInsetsEnforcement()
        applyImmersiveMode()
        // A second pass runs after the decor view has been attached, since hiding bars before that
        // may not take effect.
        window.decorView.post { applyImmersiveMode() }
        applyDisplayAndLockState()

        val url = getServerBaseUrl()
        webView.loadUrl("$url/play")

        // The sync loop starts right away but stays idle until the page has provided a device
        // token through the bridge.
        startNativeSyncLoop()
    }

    override fun onResume() {
        super.onResume()
        applyImmersiveMode()
        applyDisplayAndLockState()
    }

    /**
     * Called when the user leaves via Home; onPause covers other ways of leaving, and both
     * schedule the same relaunch.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        snapBackIfLocked()
    }

    override fun onPause() {
        super.onPause()
        snapBackIfLocked()
    }

    private fun snapBackIfLocked() {
        // It returns at once when lockdown is off, the admin has unlocked or the activity is
        // finishing, so finish() from the admin menu is never undone.
        if (!kioskLockdownEnabled || adminTemporarilyUnlocked || isFinishing) return
        mainHandler.postDelayed({
            // The conditions are checked again after the 150 ms delay, because an unlock during
            // that window must cancel the relaunch.
            if (kioskLockdownEnabled && !adminTemporarilyUnlocked && !isFinishing) {
                val i = Intent(this, MainActivity::class.java)
                // REORDER_TO_FRONT and SINGLE_TOP bring the existing instance forward instead of
                // stacking a new one. Any start failure is ignored, and the next pause tries
                // again.
                i.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                )
                try {
                    startActivity(i)
                } catch (_: Exception) {
                }
            }
        }, 150L)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            applyImmersiveMode()
        } else if (kioskLockdownEnabled && !adminTemporarilyUnlocked) {
            // Losing focus, for example to swiped-in bars, re-hides the bars after 120 ms, but
            // only while the lock applies.
            mainHandler.postDelayed({ applyImmersiveMode() }, 120L)
        }
    }

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        if (kioskLockdownEnabled && !adminTemporarilyUnlocked) {
            // Returning true consumes these keys while locked; all other keys and all unlocked
            // cases go to the default handling.
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK ||
                keyCode == android.view.KeyEvent.KEYCODE_HOME ||
                keyCode == android.view.KeyEvent.KEYCODE_APP_SWITCH
            ) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun getServerBaseUrl(): String {
        val url = prefs.getString("server_url", "https://screen.nordhain.example") ?: "https://screen.nordhain.example"
        // Trailing slashes are removed so callers can append paths: a stored base ending in "/"
        // becomes "…" plus "/play" with no double slash.
        return url.trimEnd('/')
    }

    /**
     * Sobald Statusleiste oder Navigation sichtbar werden, werden sie wieder ausgeblendet,
     * solange die Kiosk-Sperre gelten soll.
     */
    private fun setupInsetsEnforcement() {
        // Returning CONSUMED passes no insets down to the views, so the WebView gets no padding
        // for bars or cutouts.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            val sbVis = insets.isVisible(WindowInsetsCompat.Type.statusBars())
            val nbVis = insets.isVisible(WindowInsetsCompat.Type.navigationBars())
            // The 60 ms delay lets the bar reveal finish before applyImmersiveMode hides them
            // again.
            if ((sbVis || nbVis) && kioskLockdownEnabled && !adminTemporarilyUnlocked) {
                mainHandler.postDelayed({ applyImmersiveMode() }, 60L)
            }
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun applyImmersiveMode() {
        // The same hiding is applied through three mechanisms: the cutout mode here, the compat
        // and platform insets controllers, and the deprecated visibility flags for older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val wa = window.attributes
            // API30+: LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS (3); ältere Geräte: SHORT_EDGES (1).
            wa.layoutInDisplayCutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            window.attributes = wa
        }

        // Lets the content draw under the bar areas so nothing shifts when the bars appear or
        // disappear.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val compat = WindowInsetsControllerCompat(window, window.decorView)
        // With this behaviour a swipe shows the bars only briefly, and the insets listener then
        // hides them again.
        compat.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        compat.hide(WindowInsetsCompat.Type.systemBars())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                systemBarsBehavior =
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(
                    android.view.WindowInsets.Type.systemBars() or
                        android.view.WindowInsets.Type.navigationBars() or
                        android.view.WindowInsets.Type.statusBars(),
                )
            }
        }

        @Suppress("DEPRECATION")
        run {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    private fun applyDisplayAndLockState() {
        // The display state is applied first, then the overlays, then the lock-task state, which
        // depends on the admin-unlock flag that updateTouchLockUI also reads.
        val lp = window.attributes
        if (!displayPowerOn) {
            // Bildschirm praktisch aus: keine Ablenkung durch Spielinhalte, aber die Admin-Ecke
            // bleibt ansprechbar (siehe displayOffOverlay), damit man z.B. den Bildschirm wieder
            // einschalten oder einen manuellen Eingriff vornehmen kann.
            displayOffOverlay.visibility = View.VISIBLE
            // The brightness is set near its minimum instead of switching the screen off, so the
            // off overlay can still take corner taps. webView.onPause stops page activity while
            // the display is "off".
            lp.screenBrightness = 0.01f
            webView.onPause()
        } else {
            displayOffOverlay.visibility = View.GONE
            // Values are clamped to 10 to 100 percent, for example 5 becomes 0.1 and 100 becomes
            // 1.0, so the backlight never goes fully dark here.
            lp.screenBrightness = brightnessPct.coerceIn(10, 100) / 100f
            webView.onResume()
        }
        window.attributes = lp

        updateTouchLockUI()

        val locked = kioskLockdownEnabled && !adminTemporarilyUnlocked
        val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Any mode other than NONE, whether pinned or locked, counts as active, which avoids
        // starting a second lock or skipping a needed stop.
        val lockActive = (am?.lockTaskModeState ?: ActivityManager.LOCK_TASK_MODE_NONE) != ActivityManager.LOCK_TASK_MODE_NONE
        val hasToken = prefs.getString("device_token", "").orEmpty().isNotEmpty()

        if (locked) {
            // Als Geräteinhaber wird Lock-Task konfiguriert und gestartet; sonst wird pro bekanntem
            // Client-Token einmal versucht, den Bildschirm anzuheften.
            if (AdminReceiver.isDeviceOwner(this)) {
                AdminReceiver.configureLockTask(this)
                if (!lockActive) {
                    try {
                        startLockTask()
                    } catch (_: Exception) {
                    }
                }
            } else if (hasToken && !lockActive && !autoPinAttemptedForToken) {
                // The flag is set before the call, so a failing startLockTask is not retried on
                // every resume for the same token.
                autoPinAttemptedForToken = true
                try {
                    startLockTask()
                } catch (_: Exception) {
                }
            }
        } else {
            try {
                // stopLockTask is called only when a lock is reported active, and any error is
                // ignored.
                if (lockActive) stopLockTask()
            } catch (_: Exception) {
            }
        }
    }

    /** WebView für die Anzeige einrichten; bei Ladefehlern der Hauptseite nach 8s neu laden. */
    private fun setupWebView() {
        webView.setBackgroundColor(Color.BLACK)
        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.mediaPlaybackRequiresUserGesture = false
        // Mixed content is refused, so a page loaded over HTTPS cannot pull in plain-HTTP
        // resources.
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        s.cacheMode = WebSettings.LOAD_DEFAULT
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        webView.webChromeClient = WebChromeClient()
        // Page scripts reach AndroidBridge under this name to hand over config, the device token
        // and commands.
        webView.addJavascriptInterface(AndroidBridge(), "SolsarixAndroid")
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Only main-frame failures schedule a reload, and subresource errors are ignored.
                // Each failed reload schedules one more try, which gives an 8 s retry loop while
                // the server stays unreachable.
                if (request?.isForMainFrame == true) mainHandler.postDelayed(
                    { webView.loadUrl("${getServerBaseUrl()}/play") },
                    8000,
                )
            }
        }
    }

    private fun setupTouchLock() {
        // Die Overlays verbrauchen alle Touches; Taps in die obere linke Ecke zählen für den PIN-Dialog.
        val cornerPx = 140 * resources.displayMetrics.density
        touchLockOverlay.setOnTouchListener { _, ev ->
            if (ev.action == MotionEvent.ACTION_DOWN && ev.x <= cornerPx && ev.y <= cornerPx) {
                registerCornerTap()
            }
            // Returning true consumes every touch, so nothing reaches the WebView below while this
            // overlay is visible.
            true
        }
        displayOffOverlay.setOnTouchListener { _, ev ->
            if (ev.action == MotionEvent.ACTION_DOWN && ev.x <= cornerPx && ev.y <= cornerPx) {
                registerCornerTap()
            }
            true
        }
        // Admin-Ecke zählt Taps, verbraucht die Berührung aber nicht.
        adminCornerHotspot.setOnTouchListener { _, ev ->
            if (ev.action == MotionEvent.ACTION_DOWN) registerCornerTap()
            // Returning false lets the touch pass through to the content underneath while taps are
            // still counted.
            false
        }
        updateTouchLockUI()
    }

    private fun updateTouchLockUI() {
        // Overlay blockiert nur, wenn Touch wirklich gesperrt werden soll und der Bildschirm an ist
        // und der Admin nicht gerade bewusst entsperrt hat.
        val blockTouch = (touchLockEnabled || !displayPowerOn) && !adminTemporarilyUnlocked
        // When the display is off, touchLockOverlay stays hidden because displayOffOverlay takes
        // the touches. Example: touch lock off, display on and not unlocked gives blockTouch
        // false, so the overlay is gone and the hotspot is shown.
        touchLockOverlay.visibility = if (blockTouch && displayPowerOn) View.VISIBLE else View.GONE
        adminCornerHotspot.visibility = if (blockTouch) View.GONE else View.VISIBLE
    }

    private fun registerCornerTap() {
        val now = System.currentTimeMillis()
        // The window applies between consecutive taps, not to the whole sequence: taps at 0, 2, 4,
        // 6 and 8 seconds open the dialog, but a gap of 3.5 s restarts the count at 1.
        if (now - lastCornerTapMs > 3000) cornerTapCount = 0
        lastCornerTapMs = now
        cornerTapCount++
        if (cornerTapCount >= 5) {
            // The count is reset before the dialog opens, so five further taps are needed for
            // another dialog.
            cornerTapCount = 0
            showPinDialog()
        }
    }

    private fun showPinDialog() {
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "Admin-PIN eingeben"
        }
        AlertDialog.Builder(this)
            .setTitle("Nordhain Kiosk // Entsperren")
            .setView(input)
            .setPositiveButton("OK") { _, _ ->
                val pin = input.text.toString().trim()
                // The input is trimmed and compared as an exact string with the current kioskPin,
                // which a config update may have replaced.
                if (pin == kioskPin) {
                    showAdminMenu()
                } else {
                    Toast.makeText(this, "Falscher PIN", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    private fun showAdminMenu() {
        // The order of the labels must match the indices in the when below; only the label of
        // index 0 changes with the unlock state.
        val items = arrayOf(
            if (adminTemporarilyUnlocked) "Kiosk-Sperre wieder aktivieren" else "Kiosk & Touch vorübergehend entsperren",
            "Bildschirm anheften (System-Lock ohne ADB)",
            "Als Standard-Startbildschirm festlegen",
            "Anzeige & Cache neu laden",
            "WLAN / Android-Einstellungen öffnen",
            "Kiosk-App Update prüfen & installieren",
            "Server-URL ändern",
            "Kiosk-App beenden",
        )
        AlertDialog.Builder(this)
            .setTitle("Kiosk-Admin")
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        // Index 0 toggles the unlock flag; applyDisplayAndLockState then starts or
                        // stops lock task and switches the overlays to match.
                        adminTemporarilyUnlocked = !adminTemporarilyUnlocked
                        applyDisplayAndLockState()
                        Toast.makeText(
                            this,
                            if (adminTemporarilyUnlocked) "Kiosk entsperrt" else "Kiosk gesperrt",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                    1 -> {
                        // Manuelles Anheften des Bildschirms.
                        try {
                            startLockTask()
                        } catch (_: Exception) {
                        }
                    }
                    2 -> {
                        // Vorher Touch/Sperre lösen, damit Home-Auswahl erreichbar ist.
                        adminTemporarilyUnlocked = true
                        applyDisplayAndLockState()
                        startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
                    }
                    3 -> {
                        webView.clearCache(true)
                        webView.reload()
                    }
                    // The chain tries the Wi-Fi panel first, then the Wi-Fi settings, then the
                    // general settings; only the last start is not wrapped in try.
                    4 -> {
                        // WLAN-Konfiguration direkt öffnen. Ab Android 10 öffnet das ein Panel.
                        adminTemporarilyUnlocked = true
                        applyDisplayAndLockState()
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                startActivity(Intent(Settings.Panel.ACTION_WIFI))
                            } else {
                                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                            }
                        } catch (_: Exception) {
                            try {
                                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                            } catch (_: Exception) {
                                startActivity(Intent(Settings.ACTION_SETTINGS))
                            }
                        }
                    }
                    // The result message is posted to mainHandler, so the toast also works if the
                    // callback arrives on a background thread.
                    5 -> OtaUpdater.downloadAndInstall(this, "${getServerBaseUrl()}/download/solsarix-kiosk.apk") {
                        mainHandler.post { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
                    }
                    6 -> showServerUrlDialog()
                    7 -> {
                        // Unlocking first stops an active lock task before finish(); isFinishing
                        // then stops snapBackIfLocked from relaunching the activity.
                        adminTemporarilyUnlocked = true
                        applyDisplayAndLockState()
                        finish()
                    }
                }
            }
            .setNegativeButton("Schließen", null)
            .show()
    }

    private fun showServerUrlDialog() {
        val edt = EditText(this).apply { setText(getServerBaseUrl()) }
        // The padding values are raw pixels and are not scaled by density.
        val pad = 48
        val box = android.widget.LinearLayout(this).apply {
            setPadding(pad, 24, pad, 8)
            addView(edt)
        }
        AlertDialog.Builder(this)
            .setTitle("Server-URL")
            .setView(box)
            .setPositiveButton("Speichern") { _, _ ->
                val v = edt.text.toString().trim().trimEnd('/')
                if (v.startsWith("http")) {
                    prefs.edit().putString("server_url", v).apply()
                    webView.loadUrl("$v/play")
                }
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    /**
     * Runs on the sync thread or on the bridge thread. Commands that touch views are posted to the
     * main thread, while reboot and update run on the calling thread. Unknown strings are ignored,
     * and duplicates run once per occurrence.
     */
    private fun handleCommands(cmds: List<String>) {
        for (c in cmds) {
            when (c) {
                "clear_cache" -> mainHandler.post {
                    webView.clearCache(true)
                    webView.reload()
                }
                "unlock_kiosk" -> mainHandler.post {
                    adminTemporarilyUnlocked = true
                    applyDisplayAndLockState()
                }
                "lock_kiosk" -> mainHandler.post {
                    adminTemporarilyUnlocked = false
                    // These in-memory values are not written to prefs, so the next config from
                    // sync or from the page can override them. Clearing autoPinAttemptedForToken
                    // allows one more pinning attempt.
                    autoPinAttemptedForToken = false
                    kioskLockdownEnabled = true
                    touchLockEnabled = true
                    applyDisplayAndLockState()
                }
                "reboot" -> {
                    val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
                    // Reboot is attempted only as device owner; otherwise, or if it throws, the
                    // command has no effect.
                    if (dpm != null && AdminReceiver.isDeviceOwner(this)) {
                        try {
                            dpm.reboot(AdminReceiver.getComponentName(this))
                        } catch (_: Exception) {
                        }
                    }
                }
                "update" -> OtaUpdater.downloadAndInstall(this, "${getServerBaseUrl()}/download/solsarix-kiosk.apk") {
                    mainHandler.post { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
                }
                "reload" -> mainHandler.post { webView.reload() }
            }
        }
    }

    private fun startNativeSyncLoop() {
        // Any earlier loop is shut down first so that repeated calls never leave two loops polling
        // at the same time.
        executor?.shutdownNow()
        executor = Executors.newSingleThreadScheduledExecutor()
        // Fixed delay means the first run comes after 8 s and each later run 10 s after the
        // previous one ends, so slow or timed-out requests push the next run back.
        executor?.scheduleWithFixedDelay({
            val token = prefs.getString("device_token", "").orEmpty()
            // Without a token the run is skipped and no network request is made.
            if (token.isEmpty()) return@scheduleWithFixedDelay
            try {
                val base = getServerBaseUrl()
                val syncUrl = URL("$base/api/device/sync?token=${URLEncoder.encode(token, "UTF-8")}")
                val conn = syncUrl.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                // A non-200 sync response is ignored, but the heartbeat below is still sent in the
                // same run.
                if (conn.responseCode == 200) {
                    val json = conn.inputStream.bufferedReader().use { it.readText() }
                    val obj = JSONObject(json)
                    val cfg = obj.optJSONObject("config")
                    if (cfg != null) applyConfigJson(cfg)
                }
                conn.disconnect()

                val batteryInfo = getBatteryInfo()
                val hbObj = JSONObject().apply {
                    put("token", token)
                    put("device_type", "Android ${Build.VERSION.RELEASE} (${Build.MODEL})")
                    put("system_info", JSONObject().apply {
                        put("android_version", Build.VERSION.RELEASE)
                        put("sdk", Build.VERSION.SDK_INT)
                        put("model", Build.MODEL)
                        put("battery_pct", batteryInfo.first)
                        put("charging", batteryInfo.second)
                        put("device_owner", AdminReceiver.isDeviceOwner(this@MainActivity))
                    })
                }
                val hbConn = (URL("$base/api/device/heartbeat").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    connectTimeout = 8000
                    readTimeout = 8000
                }
                // The JSON body is written before responseCode is read; reading the code is what
                // completes the POST.
                hbConn.outputStream.writer().use { it.write(hbObj.toString()) }
                if (hbConn.responseCode == 200) {
                    val response = JSONObject(hbConn.inputStream.bufferedReader().use { it.readText() })
                    val cmds = response.optJSONArray("commands")
                    if (cmds != null && cmds.length() > 0) {
                        val list = mutableListOf<String>()
                        // optString turns any array element into its string form, so non-string
                        // entries end up as strings that handleCommands does not recognise.
                        for (i in 0 until cmds.length()) list.add(cmds.optString(i))
                        handleCommands(list)
                    }
                }
                hbConn.disconnect()
            } catch (_: Exception) {
            }
        }, 8L, 10L, TimeUnit.SECONDS)
    }

    private fun getBatteryInfo(): Pair<Int, Boolean> {
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything.
        val intent = registerReceiver(null, android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = intent?.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1) ?: -1
        // Example: level 45 with scale 50 gives 90. A missing or invalid reading is reported as
        // 100.
        val pct = if (level >= 0 && scale > 0) (level * 100 / scale) else 100
        val charging = status == android.os.BatteryManager.BATTERY_STATUS_CHARGING || status == android.os.BatteryManager.BATTERY_STATUS_FULL
        return Pair(pct, charging)
    }

    private fun applyConfigJson(cfg: JSONObject) {
        // Missing keys fall back to defaults, so a partial config resets every omitted setting
        // instead of leaving it as it was.
        val touchLock = cfg.optBoolean("touch_lock", true)
        val kioskLockdown = cfg.optBoolean("kiosk_lockdown", true)
        val displayPower = cfg.optBoolean("display_power", true)
        // The brightness is clamped before it is stored, for example 150 becomes 100 and 0 becomes
        // 10.
        val brightness = cfg.optInt("brightness", 100).coerceIn(10, 100)
        val pin = cfg.optString("kiosk_pin", "1234").ifBlank { "1234" }
        touchLockEnabled = touchLock
        kioskLockdownEnabled = kioskLockdown
        displayPowerOn = displayPower
        brightnessPct = brightness
        kioskPin = pin
        // The values are persisted so that onCreate restores the last config received from the
        // server or the page after a restart.
        prefs.edit()
            .putBoolean("touch_lock", touchLock)
            .putBoolean("kiosk_lockdown", kioskLockdown)
            .putBoolean("display_power", displayPower)
            .putInt("brightness", brightness)
            .putString("kiosk_pin", pin)
            .apply()
        // Posted because callers run on the sync thread or the bridge thread, while window and
        // view changes need the main thread.
        mainHandler.post { applyDisplayAndLockState() }
    }

    override fun onDestroy() {
        // shutdownNow interrupts a run in progress and stops further ticks, so the loop does not
        // outlive the activity.
        executor?.shutdownNow()
        super.onDestroy()
    }

    inner class AndroidBridge {
        @JavascriptInterface
        fun onConfigUpdated(configJson: String) {
            try {
                // Malformed JSON from the page is ignored, and the current settings stay in place.
                applyConfigJson(JSONObject(configJson))
            } catch (_: Exception) {
            }
        }

        @JavascriptInterface
        fun onDeviceToken(token: String) {
            // A blank token is ignored, so the page cannot clear a stored token this way.
            if (token.isBlank()) return
            val prev = prefs.getString("device_token", "").orEmpty()
            prefs.edit().putString("device_token", token).apply()
            // Only a changed token resets the pinning flag and reapplies state; reporting the same
            // token again changes nothing.
            if (prev != token) {
                autoPinAttemptedForToken = false
                mainHandler.post { applyDisplayAndLockState() }
            }
        }

        @JavascriptInterface
        fun onCommands(commandsJson: String) {
            try {
                val arr = JSONArray(commandsJson)
                val list = mutableListOf<String>()
                for (i in 0 until arr.length()) list.add(arr.optString(i))
                handleCommands(list)
            } catch (_: Exception) {
            }
        }
    }
}
