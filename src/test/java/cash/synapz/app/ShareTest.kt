/*
 * Tests watchShare. It answers true only while the WebRTC plugin holds a screen capture; stopping
 * that capture's projection sends shareEnded to Dart, and the answer turns false again.
 */
package cash.synapz.app

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.VideoCapturerInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val said = mutableListOf<String>()
    private val host = Host { said += it }

    @After
    fun end() = host.line("!finish")

    @Test
    fun watchShareTellsDartWhenTheProjectionStops() {
        // With no capture started, watchShare answers false; !share creates capturer "screen0",
        // and !unshare stops its projection.
        assertEquals(false, host.call("watchShare"))
        host.line("!share")
        assertEquals(true, host.call("watchShare"))
        host.line("!unshare")
        assertTrue(said.contains("<- shareEnded null"))
        assertEquals(false, host.call("watchShare"))
    }

    @Test
    fun noPluginOrNoScreenCaptureGivesFalse() {
        host.line("!share")
        val capturers = FlutterWebRTCPlugin.sharedSingleton!!.methodCallHandler.getUserMediaImpl.mVideoCapturers
        // Marking screen0 as not a screen capture gives false even though a projection exists;
        // clearing the plugin's singleton also gives false.
        capturers["screen0"] = VideoCapturerInfo(false, capturers["screen0"]!!.capturer)
        assertEquals(false, host.call("watchShare"))
        FlutterWebRTCPlugin.sharedSingleton = null
        assertEquals(false, host.call("watchShare"))
    }
}
