/*
 * Checks that a launched MainActivity answers on the call channel, with canShareScreen true and
 * unknown methods not implemented, and that NoSuchFileExceptionHelper keeps the path it is given.
 */
package cash.synapz.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.NoSuchFileExceptionHelper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val host = Host {}

    @After
    fun end() = host.line("!finish")

    @Test
    fun launchedActivityServesTheChannel() {
        assertEquals(true, host.call("canShareScreen"))
        // Host.call returns the string "notImplemented" when the channel reports that.
        assertEquals("notImplemented", host.call("openCamera"))
    }

    @Test
    fun noSuchFileExceptionNamesThePath() {
        assertEquals("/data/a.log", NoSuchFileExceptionHelper.newNoSuchFileException("/data/a.log").file)
    }
}
