package cash.synapz.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder
import android.util.Log
import io.flutter.plugin.common.MethodChannel

// Foreground service that keeps an ongoing call or screen share alive while the app is in the
// background, with a notification offering hang-up and stop-share buttons.
class CallService : Service() {

    // The foreground service types currently held. -1 means the service is not in the foreground.
    private var types = -1

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        running = this
        // Notification buttons: report the action to Dart. The service only stops here if it never
        // went into the foreground.
        when (intent?.action) {
            HANG_UP, STOP_SHARE -> {
                // Falls back to "call" when no key was given.
                val key = wanted?.get("key") ?: "call"
                CallBridge.send("action", mapOf("key" to key, "id" to if (intent?.action == HANG_UP) "hangUp" else "stopShare"))
                // An instance started just by a button intent never went foreground and is stopped
                // at once.
                if (types < 0) stopSelf()
                return START_NOT_STICKY
            }
        }
        val shown = wanted
        // A service started with startForegroundService must call startForeground promptly. If the
        // wanted state was cleared before this ran, the last shown state is used once and the
        // service then finishes below. Waiting callers get the outcome.
        answer(if (shown == null) last?.let { show(it) } == true else show(shown))
        if (wanted == null) finish()
        return START_NOT_STICKY
    }

    // Build the notification and go foreground with the type set the current runtime permissions
    // allow, falling back to smaller sets if starting with a set fails.
    fun show(args: Map<*, *>?): Boolean {
        if (args == null) return false
        val note = build(args)
        val share = args["sharing"] == true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // No foreground-service types below Android 10. Just show it.
            if (types < 0) startForeground(NOTIFICATION, note) else manager().notify(NOTIFICATION, note)
            // Below Android 10 no types are tracked; 0 only marks the service as foreground.
            types = 0
            return true
        }
        val want = typesFor(this, args)
        // Already foreground with the wanted types, or in the background with a set that covers them:
        // only update the notification.
        if (types >= 0 && (want == types || (!CallBridge.visible && (types.inv() and want) == 0))) {
            manager().notify(NOTIFICATION, note)
            // Same rule as a fresh start: sharing counts as shown only when media projection is
            // held.
            return !share || (types and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION) != 0
        }
        for (plan in choices(want)) {
            try {
                startForeground(NOTIFICATION, note, plan)
                types = plan
                // While sharing, success requires media projection in the held set. A smaller set
                // still leaves the service foreground but reports false.
                return if (!share) true else (plan and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION) != 0
            } catch (e: Exception) {
                Log.w(TAG, "startForeground($plan)", e)
            }
        }
        // No type set could be started; keep the notification current if already foreground.
        if (types >= 0) manager().notify(NOTIFICATION, note)
        return false
    }

    fun finish() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
        }
        // -1 marks not foreground, so the next show() goes through startForeground again.
        types = -1
        // A stopping instance takes no new state: the next want() starts a fresh one.
        if (running === this) running = null
        stopSelf()
    }

    override fun onTaskRemoved(root: Intent?) {
        // If the user swipes the task away, report a hang-up and tear the service down too.
        wanted?.let { CallBridge.send("action", mapOf("key" to (it["key"] ?: "call"), "id" to "hangUp")) }
        // Clearing wanted keeps resume() from starting the service again.
        wanted = null
        finish()
        super.onTaskRemoved(root)
    }

    override fun onDestroy() {
        // A later instance may have registered itself; the reference is cleared only if it is
        // still this one.
        if (running === this) {
            running = null
            // answer(false) flushes any MethodChannel result the Dart layer was awaiting. A
            // finished instance leaves callers queued after it to the next instance.
            answer(false)
        }
        types = -1
        super.onDestroy()
    }

    private fun manager() =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun build(args: Map<*, *>): Notification {
        val title = args["title"] as? String ?: ""
        val text = args["text"] as? String ?: ""
        // The Person name is never blank: it falls back to the title, then to a single space.
        val name = (args["name"] as? String)?.takeIf { it.isNotBlank() } ?: title.ifBlank { " " }
        val since = (args["since"] as? Number)?.toLong()
        val call = args["call"] == true
        val hangLabel = (args["action"] as? String)?.takeIf { it.isNotBlank() } ?: " "

        val builder: Notification.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating an existing channel only updates its name; the importance, sound and
            // vibration set here take effect on first creation.
            val label = (args["channel"] as? String)?.takeIf { it.isNotBlank() } ?: title
            // IMPORTANCE_LOW with sound and vibration off: an ongoing call, not an alert.
            val ch = NotificationChannel(CHANNEL, label, NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
                setSound(null, null)
                enableVibration(false)
            }
            manager().createNotificationChannel(ch)
            builder = Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            builder = Notification.Builder(this).setPriority(Notification.PRIORITY_LOW)
        }

        // Prefer the package's launch intent; fall back to MainActivity in a new task.
        val launch = packageManager.getLaunchIntentForPackage(packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                ?: Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        builder.setSmallIcon(if (call) R.drawable.ic_stat_call else R.drawable.ic_stat_live)
                .setContentTitle(title)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(0xff5ce8d0.toInt())
                .setContentIntent(PendingIntent.getActivity(this, 0, launch,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        if (text.isNotEmpty()) builder.setContentText(text)
        // Show a running chronometer from the call start when one is known.
        if (since != null && since > 0) builder.setWhen(since).setShowWhen(true).setUsesChronometer(true)
        else builder.setShowWhen(false)
        // Shows the notification at once instead of letting the system delay it for a new
        // foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        val hangUp = hangUpIntent(this)
        // CallStyle needs API 31; below it, calls also get the plain hang-up action.
        if (call && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Calls use CallStyle with its own hang-up button; other sessions get a plain action.
            builder.setStyle(Notification.CallStyle.forOngoingCall(
                    Person.Builder().setName(name).setImportant(true).build(),
                    hangUp))
        } else {
            builder.addAction(Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_stat_hang_up), hangLabel, hangUp).build())
        }
        if (args["sharing"] == true) {
            builder.addAction(Notification.Action.Builder(
                    Icon.createWithResource(this, R.drawable.ic_stat_screen_off),
                    (args["stopShare"] as? String)?.takeIf { it.isNotBlank() } ?: " ",
                    stopShareIntent(this)).build())
        }
        return builder.build()
    }

    companion object {
        private const val TAG = "CallService"
        private const val CHANNEL = "call_ongoing"
        private const val NOTIFICATION = 7301
        private const val SHOW = "cash.synapz.app.call.SHOW"
        private const val HANG_UP = "cash.synapz.app.call.HANG_UP"
        private const val STOP_SHARE = "cash.synapz.app.call.STOP_SHARE"

        @Volatile
        var wanted: Map<*, *>? = null
            private set
        private var last: Map<*, *>? = null
        private var running: CallService? = null
        private val waiting: MutableList<MethodChannel.Result> = ArrayList()

        // Sets the wanted notification state; null ends the service. The result reports whether the
        // state could be shown.
        fun want(context: Context, args: Map<*, *>?, result: MethodChannel.Result) {
            wanted = args
            if (args == null) {
                // With no instance yet, stopService covers a start still in flight. If
                // onStartCommand runs anyway, wanted is null and it finishes itself.
                if (running != null) running!!.finish() else context.stopService(Intent(context, CallService::class.java))
                // Callers awaiting a start get false, while this clear request itself succeeds.
                answer(false)
                result.success(true)
                return
            }
            // last only keeps non-null states, for the fallback in onStartCommand.
            last = args
            // The service is already up: just update the notification.
            if (running != null) {
                result.success(running!!.show(args))
                return
            }
            // Only start while the app is visible and, on Android 14+, with at least one type to hold.
            if (!CallBridge.visible || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && typesFor(context, args) == 0)) {
                result.success(false)
                return
            }
            // Concurrent starts are coalesced. Only the first caller sends the intent, and every
            // queued result is answered once, by onStartCommand, onDestroy or a failed start.
            waiting.add(result)
            if (waiting.size > 1) return
            try {
                val intent = Intent(context, CallService::class.java).setAction(SHOW)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
            } catch (e: Exception) {
                Log.w(TAG, "could not start", e)
                // Starting can throw; every queued caller then gets false.
                answer(false)
            }
        }

        // Starts the service again for the wanted state if it isn't running or starting.
        fun resume(context: Context) {
            // Does nothing while a start is pending, so repeated calls send at most one intent.
            if (wanted != null && running == null && waiting.isEmpty()) want(context, wanted, Quiet)
        }

        // Clears the wanted state and stops the service.
        fun end(context: Context) {
            want(context, null, Quiet)
        }

        /**
         * Sink for internal calls such as resume and end, which have no Dart caller to answer.
         */
        private object Quiet : MethodChannel.Result {
            override fun success(result: Any?) = Unit

            override fun error(code: String, message: String?, details: Any?) = Unit

            override fun notImplemented() = Unit
        }

        // Replies to every caller waiting for the service to start.
        private fun answer(ok: Boolean) {
            // Copy and clear before replying, so a reply that re-enters want() starts a fresh
            // queue.
            val queued = waiting.toList()
            waiting.clear()
            for (result in queued) result.success(ok)
        }

        fun hangUpIntent(context: Context): PendingIntent = PendingIntent.getService(context, 1,
                Intent(context, CallService::class.java).setAction(HANG_UP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        private fun stopShareIntent(context: Context): PendingIntent = PendingIntent.getService(context, 2,
                Intent(context, CallService::class.java).setAction(STOP_SHARE),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        private fun granted(context: Context, permission: String) =
                context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

        // Foreground service types backed by the runtime permissions currently granted, plus media
        // projection while sharing.
        private fun typesFor(context: Context, args: Map<*, *>): Int {
            var types = 0
            // Microphone and camera types exist from API 30, media projection from 29. For
            // example, audio granted while sharing gives MICROPHONE|MEDIA_PROJECTION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (granted(context, Manifest.permission.RECORD_AUDIO)) types =
                    types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                if (granted(context, Manifest.permission.CAMERA)) types =
                    types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && args["sharing"] == true)
                    types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            return types
        }

        // Every subset of the given types, ranked screen share first, then microphone, then camera.
        // The empty set is left out on Android 14+.
        private fun choices(types: Int): List<Int> {
            val masks = mutableListOf<Int>()
            var combination = types
            while (true) {
                // On Android 14+ an empty want leaves no choices, so show() returns false.
                if (combination != 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) masks.add(combination)
                if (combination == 0) break
                // Steps to the next smaller subset and always ends at 0. For two bits it yields
                // both, then the higher bit, then the lower, then 0.
                combination = (combination - 1) and types
            }
            return masks.sortedWith(Comparator { a, b ->
                fun rank(mask: Int) = (if (mask and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION != 0) 4 else 0) +
                        (if (mask and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE != 0) 2 else 0) +
                        (if (mask and ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA != 0) 1 else 0)
                // The weights 4/2/1 give each subset a distinct rank, so any set with media
                // projection comes before every set without it. With all three types the ranks run
                // 7 down to 0.
                rank(b).compareTo(rank(a))
            })
        }
    }
}
