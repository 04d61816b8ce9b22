// The start: Robolectric, Android's host here, launches MainActivity, and Dart's side of
// `synapz/call` is played from the script file named by -Dscript (see README.md).
package cash.synapz.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Intent
import android.os.Looper
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.ScreenCapturerAndroid
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf

/**
 * The runner supplies the Android runtime that Host needs; run() plays the file named by the
 * "script" system property through one Host, printing everything Host says to standard output.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = Host(::println)
        // Lines are played in file order, so every act or call sees the state the earlier lines
        // left behind.
        File(System.getProperty("script")).forEachLine(action = host::line)
    }
}

/** Android's part (the activity, CallService, the notification and the system) and Dart's part. */
class Host(private val out: (String) -> Unit) {
    /**
     * The application is used for the notification manager, permission grants and the queues of
     * started and stopped services.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each launch() replaces this controller; after !finish it still points at the destroyed
     * activity until launch() runs again.
     */
    lateinit var activity: ActivityController<MainActivity>
    /**
     * The service is built on the first start request that settle() finds and dropped once it
     * stops or is stopped; only settle() changes it.
     */
    var service: ServiceController<CallService>? = null
        private set
    /**
     * Gives each startCommand a new, increasing start id: 1, 2, 3, and so on.
     */
    private var starts = 0
    /**
     * Holds the last text for each label ("notification", "pip", "lock") so that show() prints
     * only changes.
     */
    private val printed = HashMap<String, String>()

    /**
     * Launching in the constructor means activity is always set before any line or call runs.
     */
    init {
        launch()
    }

    fun launch() {
        // setup() creates, starts and resumes the activity; an earlier activity is not destroyed
        // here.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Every invokeMethod from any channel is printed as "<- method arguments"; the channel's
        // name is ignored.
        messenger().dart = { _, call -> out("<- ${call.method} ${call.arguments}") }
        settle()
    }

    /**
     * The engine exists once onCreate has run, which setup() guarantees.
     */
    private fun messenger() = activity.get().flutterEngine!!.dartExecutor.binaryMessenger

    /**
     * Each new activity has its own shadow, so after launch() the params are null and inPip is
     * false.
     */
    val pip get() = Shadow.extract<PipShadow>(activity.get())

    /** One script line: a call that Dart makes, or an act of the user or the system after `!`. */
    fun line(text: String) {
        // Splits at the first run of whitespace into at most two words: "!pip on" gives "!pip" and
        // "on", and a call line gives the method and its JSON text.
        val words = text.trim().split(Regex("\\s+"), 2)
        // A blank line trims to a single empty word and is skipped, as is any line starting with
        // "#".
        if (words[0].isEmpty() || words[0].startsWith("#")) return
        if (!words[0].startsWith("!")) {
            // The rest of a call line must be a JSON object, because JSONObject throws on anything
            // else; with no rest, the arguments are null.
            call(words[0], words.getOrNull(1)?.let { json(JSONObject(it)) })
            return
        }
        // Acts are echoed before they run, so their effects print after them.
        out(text)
        // A missing argument becomes "", so a bare "!pip" turns picture in picture off, since only
        // "on" turns it on.
        val arg = words.getOrNull(1) ?: ""
        when (words[0]) {
            "!stop" -> activity.pause().stop()
            "!start" -> activity.start().resume()
            "!finish" -> activity.apply { get().finish() }.pause().stop().destroy()
            "!home" -> activity.userLeaving()
            "!pip" -> {
                // Sets the shadow's flag before the callback so that isInPictureInPictureMode
                // already agrees while the activity handles the change.
                pip.inPip = arg == "on"
                activity.get().onPictureInPictureModeChanged(pip.inPip, app.resources.configuration)
            }
            "!tap" -> button(arg)?.send()
            "!swipe" -> service?.get()?.onTaskRemoved(Intent())
            "!grant" -> shadowOf(app).grantPermissions("android.permission.$arg")
            "!share" -> messenger().call("FlutterWebRTC.Method", "getDisplayMedia", null, answer("getDisplayMedia"))
            "!unshare" -> FlutterWebRTCPlugin.sharedSingleton!!.methodCallHandler.getUserMediaImpl.mVideoCapturers.values
                .toList().forEach { (it.capturer as ScreenCapturerAndroid).mediaProjection.stop() }
            else -> out("unknown act")
        }
        // Every act, including an unknown one, is followed by settling and printing what changed.
        settle()
    }

    /** Dart calls [method] on `synapz/call`; returns the answer, which may come once the service runs. */
    fun call(method: String, arguments: Any? = null): Any? {
        // Stays null unless the answer arrives during the call or the settle that follows it; an
        // answer given later is printed but not returned.
        var result: Any? = null
        // answer() turns an error into "error code" and notImplemented into "notImplemented", so
        // the caller gets those strings.
        messenger().call("synapz/call", method, arguments, answer(method) { result = it })
        settle()
        return result
    }

    /**
     * Every outcome is printed as well as kept; keep does nothing by default, as for !share.
     */
    private fun answer(method: String, keep: (Any?) -> Unit = {}) = object : MethodChannel.Result {
        override fun success(result: Any?) = out("$method -> $result").also { keep(result) }

        override fun error(code: String, message: String?, details: Any?) = out("error $code $message")
            .also { keep("error $code") }

        override fun notImplemented() = out("notImplemented").also { keep("notImplemented") }
    }

    /**
     * Converts only the top-level keys, mapping JSONObject.NULL to null, so {"a":null} gives a map
     * with key a and value null; nested objects stay JSONObject.
     */
    private fun json(o: JSONObject): Map<String, Any?> =
        o.keys().asSequence().associateWith { key -> o.get(key).takeIf { it != JSONObject.NULL } }

    /** The ongoing notification, or null when it is gone. */
    fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7301)

    /**
     * Matches an action by its icon: "hangUp" looks for the hang-up icon and any other id for the
     * screen-off icon. If nothing matches, "hangUp" falls back to the call style's hang-up intent
     * in the extras; otherwise the result is null and !tap does nothing.
     */
    private fun button(id: String): PendingIntent? {
        val note = notification() ?: return null
        val icon = if (id == "hangUp") R.drawable.ic_stat_hang_up else R.drawable.ic_stat_screen_off
        return note.actions?.firstOrNull { it.getIcon().resId == icon }?.actionIntent
            ?: note.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent::class.java)
                .takeIf { id == "hangUp" }
    }

    /** Runs the main looper and the service's starts and stops until nothing is left, then prints what changed. */
    fun settle() {
        // Each pass runs the main looper until idle. A pending stop, or a stopSelf, destroys and
        // forgets the service; otherwise the next start request is delivered, and the loop ends
        // once no request is left.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // nextStoppedService removes the entry it returns, so each stop request is counted
            // once.
            val stopped = shadowOf(app).nextStoppedService != null
            if (service != null && (stopped || shadowOf(service!!.get()).isStoppedBySelf)) {
                service!!.destroy()
                service = null
                continue
            }
            // A stop with no live service still loops again, so that a later queued start isn't
            // missed.
            val intent = shadowOf(app).nextStartedService ?: if (stopped) continue else break
            // The running service is reused for later starts, so onCreate runs once in each
            // service's life.
            service = (service ?: Robolectric.buildService(CallService::class.java, intent).create())
                .withIntent(intent).startCommand(0, ++starts)
        }
        // The notification, the pip params and the lock flags are compared and printed only after
        // everything has settled.
        show("notification", notification()?.let(::describe) ?: "gone")
        show("pip", pip.params?.let {
            "ratio ${it.aspectRatio} actions ${it.actions.map { a -> a.title }} autoEnter ${it.isAutoEnterEnabled}" +
                " in ${pip.inPip} movedToBack ${pip.isTaskMovedToBack}"
        } ?: "none")
        show("lock", "showWhenLocked ${pip.showWhenLocked} turnScreenOn ${pip.turnScreenOn}")
    }

    /**
     * put returns null for a label's first value, so that value is only recorded; for example,
     * "notification: gone" prints only after a notification was shown.
     */
    private fun show(what: String, now: String) {
        if (printed.put(what, now).let { it != null && it != now }) out("$what: $now")
    }

    /**
     * Joins the fields in a fixed order, leaving out the chronometer, style and person when they
     * are absent. The style is the template's name after '$', so
     * "android.app.Notification$CallStyle" becomes "CallStyle".
     */
    private fun describe(note: Notification): String {
        val extras = note.extras
        val person = extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)
        return listOfNotNull(
            "title '${extras.getCharSequence(Notification.EXTRA_TITLE)}'",
            "text '${extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}'",
            if (note.showsChronometer()) "chronometer from ${note.`when`}" else null,
            extras.getString(Notification.EXTRA_TEMPLATE)?.let { "style ${it.substringAfter('$')}" },
            person?.let { "person '${it.name}'" },
            "actions ${note.actions.orEmpty().map { "'${it.title}'" }}",
            "icon ${app.resources.getResourceEntryName(note.smallIcon.resId)}",
        ).joinToString(", ")
    }
}
