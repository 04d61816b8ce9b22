/*
 * Tests the call notification and CallService through Host. Most tests grant permissions with
 * !grant, send "ongoing" with the shared call map, and then check the notification, the foreground
 * types, the service's life and the "<-" lines sent to Dart. Each test instance builds its own
 * Host, which launches a fresh MainActivity. The last test calls CallService.want directly and
 * settles by hand, so several requests can be queued before the service runs.
 */
package cash.synapz.app

import android.app.Notification
import android.app.Person
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * Every line Host prints ends up here; the lines starting with "<-" are the calls that
     * channels sent to Dart.
     */
    private val said = mutableListOf<String>()
    private val host = Host { said += it }
    /**
     * Tests shape the arguments with map arithmetic: call - "call" drops a key, and call +
     * mapOf(...) adds or overrides keys.
     */
    private val call = mapOf("key" to "c1", "title" to "Ann", "text" to "Calling", "name" to "Ann B",
        "since" to 1_700_000_000_000L, "call" to true, "action" to "Hang up")

    @After
    fun end() {
        // Some tests finish the activity themselves, so it is only finished here when it is still
        // alive.
        if (!host.activity.get().isDestroyed) host.line("!finish")
    }

    /**
     * This only works while a service is running, because host.service is null once it stops.
     */
    private fun types() = host.service!!.get().foregroundServiceType

    @Test
    fun ongoingShowsTheNotificationAndUpdatesItIntoACall() {
        host.line("!grant RECORD_AUDIO")
        // Without the "call" key, the first notification uses the chronometer from "since" and the
        // live icon. The update below, with "call", sharing and stopShare, adds the person from
        // "name", a last "Stop" action and the call icon.
        assertEquals(true, host.call("ongoing", call - "call"))
        var note = host.notification()!!
        assertEquals("Ann", note.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Calling", note.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(1_700_000_000_000L, note.`when`)
        assertTrue(note.showsChronometer())
        assertEquals(listOf("Hang up"), note.actions.map { it.title })
        assertEquals(R.drawable.ic_stat_live, note.smallIcon.resId)
        assertEquals(true, host.call("ongoing", call + mapOf("text" to "Sharing", "sharing" to true, "stopShare" to "Stop")))
        note = host.notification()!!
        assertEquals("Sharing", note.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals("Ann B", note.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)!!.name)
        assertEquals("Stop", note.actions.last().title)
        assertEquals(R.drawable.ic_stat_call, note.smallIcon.resId)
    }

    @Test
    fun foregroundTypesFollowPermissionsAndSharing() {
        // Before RECORD_AUDIO is granted, "ongoing" answers false and no service is started.
        assertEquals(false, host.call("ongoing", call))
        assertNull(host.service)
        host.line("!grant RECORD_AUDIO")
        host.call("ongoing", call)
        // With only RECORD_AUDIO the type is microphone; with CAMERA granted and sharing on, all
        // three types are ORed together.
        assertEquals(FOREGROUND_SERVICE_TYPE_MICROPHONE, types())
        host.line("!grant CAMERA")
        host.call("ongoing", call + mapOf("sharing" to true))
        assertEquals(FOREGROUND_SERVICE_TYPE_MICROPHONE or FOREGROUND_SERVICE_TYPE_CAMERA or
            FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, types())
    }

    @Test
    fun endingStopsTheServiceAndRemovesTheNotification() {
        host.line("!grant RECORD_AUDIO")
        host.call("ongoing", call)
        // Null arguments end the call: the answer is true, and both the notification and the
        // service are gone. Finishing the activity below has the same effect.
        assertEquals(true, host.call("ongoing", null))
        assertNull(host.notification())
        assertNull(host.service)
        host.call("ongoing", call)
        host.line("!finish")
        assertNull(host.notification())
        assertNull(host.service)
    }

    @Test
    fun buttonsSendTheirActionToDart() {
        host.line("!grant RECORD_AUDIO")
        host.call("ongoing", call + mapOf("sharing" to true))
        // Host finds each button by its icon; each tap reaches Dart as an action carrying the
        // call's key and the button's id.
        host.line("!tap hangUp")
        host.line("!tap stopShare")
        assertEquals(listOf("<- action {key=c1, id=hangUp}", "<- action {key=c1, id=stopShare}"),
            said.filter { it.startsWith("<-") })
    }

    @Test
    fun swipingTheTaskHangsUpAndEndsTheService() {
        host.line("!grant RECORD_AUDIO")
        host.call("ongoing", call)
        // Removing the task sends the hang-up action and ends the service, and a later stop and
        // start of the activity does not bring it back.
        host.line("!swipe")
        assertTrue(said.contains("<- action {key=c1, id=hangUp}"))
        assertNull(host.service)
        host.line("!stop")
        host.line("!start")
        assertNull(host.service)
    }

    @Test
    fun refusedWhileHiddenAndStartedWhenShownAgain() {
        host.line("!grant RECORD_AUDIO")
        host.line("!stop")
        // While the activity is stopped, "ongoing" answers false and shows nothing, yet !start
        // then shows the notification without any further call.
        assertEquals(false, host.call("ongoing", call))
        assertNull(host.notification())
        host.line("!start")
        assertEquals("Calling", host.notification()!!.extras.getCharSequence(Notification.EXTRA_TEXT))
    }

    /**
     * Records only success values, so got lists exactly the answers that arrived and how many
     * times.
     */
    private class Answers : MethodChannel.Result {
        val got = mutableListOf<Any?>()

        override fun success(result: Any?) {
            got += result
        }

        override fun error(code: String, message: String?, details: Any?) {}

        override fun notImplemented() {}
    }

    @Test
    fun waitingCallersAreAnsweredOnceAndFalseWhenEndedFirst() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val (first, second, clear) = listOf(Answers(), Answers(), Answers())
        CallService.want(app, call, first)
        CallService.want(app, call, second)
        // Two wants made before settling queue only one service start.
        assertEquals(1, shadowOf(app).allStartedServices.size)
        host.settle()
        // After settling, each waiting caller is answered true exactly once.
        assertEquals(listOf(true), first.got)
        assertEquals(listOf(true), second.got)
        CallService.want(app, null, clear)
        host.settle()
        val late = Answers()
        CallService.want(app, call, late)
        // An end queued right after a start, before the service runs, answers the waiting caller
        // false, and each end answers clear true.
        CallService.want(app, null, clear)
        host.settle()
        assertEquals(listOf(false), late.got)
        assertEquals(listOf(true, true), clear.got)
        CallService.want(app, call, Answers())
        host.settle()
        CallService.want(app, null, clear)
        val again = Answers()
        // After an end and a new want queued back to back, the new want still gets true and the
        // call's notification is shown.
        CallService.want(app, call, again)
        host.settle()
        assertEquals(listOf(true), again.got)
        assertEquals("Calling", host.notification()!!.extras.getCharSequence(Notification.EXTRA_TEXT))
    }
}
