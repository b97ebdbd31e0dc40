/*
 * Runs a foreground service that puts a draggable floating control panel over other apps and keeps
 * an ongoing notification in step with it. onCreate checks the plan, enables the engine in prefs,
 * starts in the foreground with the notification, adds the overlay and starts a repeating plan
 * check on the main-thread handler; a failed check stops the service. Intents sent to
 * onStartCommand, including the notification's own action, and the overlay buttons both lead to
 * the same hide, show, toggle and open methods. Each of these writes prefs and reposts the
 * notification so its title, text and action match the new state.
 */
package com.example

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

class OverlayService : Service() {

    companion object {
        private const val TAG = "OverlayService"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "auto_accept_channel"

        const val ACTION_TOGGLE = "com.ridetaker.app.OVERLAY_TOGGLE"
        const val ACTION_OPEN_DASHBOARD = "com.ridetaker.app.OVERLAY_DASHBOARD"
        const val ACTION_HIDE_OVERLAY = "com.ridetaker.app.OVERLAY_HIDE"
        const val ACTION_SHOW_OVERLAY = "com.ridetaker.app.OVERLAY_SHOW"
        const val ACTION_TOGGLE_OVERLAY_VISIBILITY = "com.ridetaker.app.OVERLAY_TOGGLE_VISIBILITY"

        /**
         * These companion flags belong to the process, not to one service instance, so onDestroy
         * resets them and the next instance starts from not running with the icon visible; other
         * code reads them only through the two getters.
         */
        private var isOverlayRunning = false
        private var isOverlayIconVisible = true

        fun isOverlayRunning(): Boolean {
            return isOverlayRunning
        }

        fun isOverlayIconVisible(): Boolean {
            return isOverlayIconVisible
        }
    }

    private lateinit var windowManager: WindowManager
    private lateinit var prefs: PreferencesHelper
    private lateinit var fareFilter: FareFilterManager
    /**
     * Bound to the main looper so the periodic plan check, its Toast and stopSelf all run on the
     * UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var overlayView: View? = null
    /**
     * Engine switch for this instance, flipped by toggleService and written to prefs.setEnabled;
     * the notification and toggle icon read prefs.isEnabled, not this field.
     */
    private var isRunning = false

    /**
     * Drag anchors: the window position and the raw touch point captured on ACTION_DOWN, which
     * each ACTION_MOVE adds the finger's offset to.
     */
    private var initialX: Int = 0
    private var initialY: Int = 0
    private var initialTouchX: Float = 0f
    private var initialTouchY: Float = 0f

    /**
     * Reposts itself about 3000 ms later only while the plan is valid; when checkPlanStatus
     * returns false it has already called stopSelf, so the loop ends with no further post.
     */
    private val planCheckRunnable = object : Runnable {
        override fun run() {
            if (checkPlanStatus()) {
                handler.postDelayed(this, 3000) // Check every 3 seconds
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        prefs = PreferencesHelper(this)
        fareFilter = FareFilterManager(this)
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager

        // On a failed check stopSelf is already requested and setup ends here, before
        // startForeground, the overlay or the timer, so overlayView stays null and later hide or
        // show calls do nothing.
        if (!checkPlanStatus()) {
            return
        }

        // ⚡ AUTO-START ENGINE IMMEDIATELY ⚡
        prefs.setEnabled(true)
        // Set before the notification is built because buildNotification reads prefs.isEnabled and
        // isOverlayIconVisible to choose its title, text and action.
        isRunning = true
        isOverlayRunning = true
        isOverlayIconVisible = prefs.isFloatingIconVisible()

        // Create notification channel
        createNotificationChannel()

        // Start as foreground service
        startForeground(NOTIFICATION_ID, buildNotification())

        // Create floating overlay
        createOverlayView()
        
        // Start foreground plan timer check
        handler.post(planCheckRunnable)

        Log.d(TAG, "OverlayService created")
    }

    /**
     * The plan counts as valid only when isSubscribed is true and the remaining seconds are above
     * zero; zero or a negative value counts as expired. On failure it disables the engine in
     * prefs, shows a long Toast, calls stopSelf and returns false so onCreate, the runnable and
     * toggleService stop their own work.
     */
    private fun checkPlanStatus(): Boolean {
        val timeSecs = prefs.getMonotonicSecondsRemaining()
        if (!prefs.isSubscribed() || timeSecs <= 0L) {
            Log.w(TAG, "Plan expired! Automatically stopping OverlayService.")
            prefs.setEnabled(false)
            Toast.makeText(applicationContext, "Plan Expired! Auto Accept Overlay Stopped.", Toast.LENGTH_LONG).show()
            stopSelf()
            return false
        }
        return true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // A null intent gives a null action, which matches no branch, as does any unknown action,
        // so such starts change nothing.
        when (intent?.action) {
            // Decides from the companion flag, so the result follows whatever hide or show last
            // set.
            ACTION_TOGGLE_OVERLAY_VISIBILITY -> {
                if (isOverlayIconVisible) {
                    hideOverlayIcon()
                } else {
                    showOverlayIcon()
                }
            }
            ACTION_SHOW_OVERLAY -> {
                showOverlayIcon()
            }
            ACTION_HIDE_OVERLAY -> {
                hideOverlayIcon()
            }
            ACTION_OPEN_DASHBOARD -> {
                // Open main dashboard activity
                openDashboard()
            }
            ACTION_TOGGLE -> {
                toggleService()
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance runs onCreate again, which re-enables the engine if the plan is still valid.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * The flags are cleared first, and removeCallbacksAndMessages(null) drops any pending plan
     * check so none runs against a destroyed service.
     */
    override fun onDestroy() {
        isRunning = false
        isOverlayRunning = false
        isOverlayIconVisible = true // Reset for next service instance
        handler.removeCallbacksAndMessages(null)
        // A failure while removing the view is only logged, so super.onDestroy still runs.
        try {
            overlayView?.let { windowManager.removeView(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Error removing overlay view", e)
        }
        super.onDestroy()
        Log.d(TAG, "OverlayService destroyed")
    }

    private fun createOverlayView() {
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.overlay_control, null)
        overlayView = view

        // Uses TYPE_APPLICATION_OVERLAY on API 26 and up, TYPE_PHONE before. FLAG_NOT_FOCUSABLE
        // leaves keyboard input to the app beneath. With TOP|START gravity, x and y are offsets
        // from the top-left corner, starting at (100, 300).
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.TYPE_PHONE
            },
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = 100
            y = 300
        }

        // Views
        val btnToggle = view.findViewById<ImageButton>(R.id.btnToggle)
        val btnDashboard = view.findViewById<ImageButton>(R.id.btnDashboard)
        // Looked up as nullable, so when it is absent its listener and its state update are
        // skipped through the safe call and the null check.
        val btnToggleFilter = view.findViewById<ImageButton?>(R.id.btnToggleFilter)
        val tvFareRange = view.findViewById<TextView>(R.id.tvFareRange)
        val tvZoneFilterStatus = view.findViewById<TextView>(R.id.tvZoneFilterStatus)
        val tvNoZoneFilterStatus = view.findViewById<TextView>(R.id.tvNoZoneFilterStatus)

        // Set initial filter status
        updateFilterStatusTexts(tvFareRange, tvZoneFilterStatus, tvNoZoneFilterStatus, btnToggleFilter)

        // Set initial state
        updateToggleIcon(btnToggle)

        // Click listeners
        btnToggle.setOnClickListener {
            // toggleService runs first so updateToggleIcon reads the new prefs.isEnabled; if the
            // plan has lapsed, checkPlanStatus has set it to false and the icon shows offline.
            toggleService()
            updateToggleIcon(btnToggle)
            updateFilterStatusTexts(tvFareRange, tvZoneFilterStatus, tvNoZoneFilterStatus, btnToggleFilter)
        }

        // Hide button (eye toggle)
        btnToggleFilter?.setOnClickListener {
            hideOverlayIcon()
        }

        tvFareRange.setOnClickListener {
            openDashboard()
        }

        btnDashboard.setOnClickListener {
            openDashboard()
        }

        // Drag listener on the root view
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = params.x
                    initialY = params.y
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    v.performClick()
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    params.x = initialX + (event.rawX - initialTouchX).toInt()
                    params.y = initialY + (event.rawY - initialTouchY).toInt()
                    windowManager.updateViewLayout(view, params)
                    true
                }
                else -> false
            }
        }

        // The view is attached before its visibility is applied, so an icon hidden by pref is
        // present but GONE, and hide or show only flip visibility.
        windowManager.addView(view, params)

        // Check visibility from prefs
        val isVisible = prefs.isFloatingIconVisible()
        if (!isVisible) {
            view.visibility = View.GONE
            isOverlayIconVisible = false
        } else {
            view.visibility = View.VISIBLE
            isOverlayIconVisible = true
        }
    }

    /**
     * Hide the floating overlay view UI.
     */
    fun hideOverlayIcon() {
        // Does nothing when overlayView is null. The flag changes before the notification is
        // rebuilt so its action switches to Show Icon.
        overlayView?.let { view ->
            view.visibility = View.GONE
            isOverlayIconVisible = false
            prefs.setFloatingIconVisible(false)
            
            // Update notification to reflect hidden state
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIFICATION_ID, buildNotification())

            Toast.makeText(
                this,
                "Floating icon hidden! Auto Accept running in background. Pull down notification to show icon.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Show the floating overlay view UI back.
     */
    fun showOverlayIcon() {
        // Mirror of hideOverlayIcon; the rebuilt notification offers Hide Icon again.
        overlayView?.let { view ->
            view.visibility = View.VISIBLE
            isOverlayIconVisible = true
            prefs.setFloatingIconVisible(true)

            // Update notification to reflect visible state
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIFICATION_ID, buildNotification())

            Toast.makeText(this, "Floating icon restored on screen.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Refuses to toggle once the plan has lapsed; otherwise it writes the new state to prefs
     * before reposting, since buildNotification reads prefs.isEnabled.
     */
    private fun toggleService() {
        if (!checkPlanStatus()) return
        isRunning = !isRunning
        prefs.setEnabled(isRunning)

        val statusText = if (isRunning) "Auto Accept Started" else "Auto Accept Stopped"
        Toast.makeText(this, statusText, Toast.LENGTH_SHORT).show()

        Log.d(TAG, statusText)

        // Update notification
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, buildNotification())
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context; CLEAR_TOP
     * reuses an existing MainActivity and closes activities above it.
     */
    private fun openDashboard() {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(intent)
    }

    /**
     * Reads prefs rather than isRunning so the icon agrees with the notification.
     */
    private fun updateToggleIcon(btn: ImageButton) {
        val iconRes = if (prefs.isEnabled()) {
            android.R.drawable.presence_online
        } else {
            android.R.drawable.presence_offline
        }
        btn.setImageResource(iconRes)
    }

    private fun updateFilterStatusTexts(
        tvFare: TextView,
        tvZone: TextView,
        tvNoZone: TextView,
        btnToggleFilter: ImageButton? = null
    ) {
        // With the filter on, min 80 and max 150 give "₹80-₹150" in cyan; with it off, a fixed
        // range marked OFF is shown in grey, the same fixed range buildNotification uses.
        tvFare.visibility = View.VISIBLE
        if (fareFilter.isFilterEnabled()) {
            val min = fareFilter.getMinFare()
            val max = fareFilter.getMaxFare()
            tvFare.text = "₹$min-₹$max"
            tvFare.setTextColor(Color.parseColor("#00F0FF"))
        } else {
            tvFare.text = "₹50-₹100 (OFF)"
            tvFare.setTextColor(Color.parseColor("#888888"))
        }

        // Update the hide icon button
        if (btnToggleFilter != null) {
            // Always set to the visible-eye state, as the button can only be tapped while the
            // overlay is showing.
            btnToggleFilter.setImageResource(R.drawable.ic_filter_eye_visible)
            btnToggleFilter.alpha = 1.0f
            btnToggleFilter.contentDescription = "Hide floating icon to background"
        }

        // A new LocationFilterManager is made on each call. Each zone line appears only when its
        // mode is on, with a placeholder for an empty list, otherwise comma-joined names, so
        // ["A","B"] gives "Zone: A,B".
        val locFilter = LocationFilterManager(this)
        if (locFilter.isDriverZoneEnabled()) {
            val locs = locFilter.getDriverZoneLocations()
            tvZone.visibility = View.VISIBLE
            tvZone.text = if (locs.isEmpty()) "Zone: ON (No locs)" else "Zone: ${locs.joinToString(",")}"
        } else {
            tvZone.visibility = View.GONE
        }

        if (locFilter.isNoZoneEnabled()) {
            val locs = locFilter.getNoZoneLocations()
            tvNoZone.visibility = View.VISIBLE
            tvNoZone.text = if (locs.isEmpty()) "NoZone: ON (No locs)" else "NoZone: ${locs.joinToString(",")}"
        } else {
            tvNoZone.visibility = View.GONE
        }
    }

    /**
     * Runs in onCreate before startForeground because Notification.Builder(this, CHANNEL_ID) posts
     * to this channel; IMPORTANCE_LOW keeps the ongoing notification silent.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Auto Accept Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Notification for Ride Taker overlay"
            setShowBadge(false)
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    /**
     * The title depends on prefs.isEnabled, then on icon visibility; the text, action label and
     * icon depend on isOverlayIconVisible, so callers set that flag before calling.
     */
    private fun buildNotification(): Notification {
        val isEnabled = prefs.isEnabled()
        val contentTitle = if (isEnabled) {
            if (isOverlayIconVisible) {
                getString(R.string.auto_accept_running)
            } else {
                "Auto Accept Active (Running in Background)"
            }
        } else {
            getString(R.string.monitoring_rides)
        }
        val fareText = if (fareFilter.isFilterEnabled()) {
            "₹${fareFilter.getMinFare()} - ₹${fareFilter.getMaxFare()}"
        } else {
            "₹50 - ₹100"
        }
        
        val contentText = if (isOverlayIconVisible) {
            "Filter: $fareText | Tap 'Hide Icon' to run in background"
        } else {
            "Filter: $fareText | Icon is Hidden. Tap 'Show Icon' to view on screen."
        }

        val dashboardIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 0 and 1 keep this and the service PendingIntent apart; FLAG_UPDATE_CURRENT
        // refreshes a matching one and FLAG_IMMUTABLE is required from API 31.
        val pendingMain = PendingIntent.getActivity(
            this, 0, dashboardIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Action to toggle visibility
        val toggleIntent = Intent(this, OverlayService::class.java).apply {
            // Always targets the opposite of the current state: while visible the action sends
            // ACTION_HIDE_OVERLAY to onStartCommand.
            action = if (isOverlayIconVisible) ACTION_HIDE_OVERLAY else ACTION_SHOW_OVERLAY
        }
        val pendingToggle = PendingIntent.getService(
            this, 1, toggleIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val actionLabel = if (isOverlayIconVisible) "Hide Icon" else "Show Icon"
        val actionIcon = if (isOverlayIconVisible) android.R.drawable.ic_menu_close_clear_cancel else android.R.drawable.ic_menu_view

        val toggleAction = Notification.Action.Builder(
            actionIcon,
            actionLabel,
            pendingToggle
        ).build()

        // Ongoing and not auto-cancelled so it cannot be swiped away while the foreground service
        // runs; tapping the body opens MainActivity.
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingMain)
            .addAction(toggleAction)
            .setOngoing(true)
            .setAutoCancel(false)
            .build()
    }
}
