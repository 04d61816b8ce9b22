/*
 * Tests picture in picture and the lock-screen flags through Host and PipShadow. "pip" calls hand
 * params to the system, "!pip" acts switch the mode the shadow reports, and "lockScreen" calls set
 * flags that a newly launched activity picks up.
 */
package cash.synapz.app

import android.util.Rational
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PipTest {
    private val said = mutableListOf<String>()
    private val host = Host { said += it }

    @After
    fun end() = host.line("!finish")

    /**
     * Asks for picture in picture at w:h and returns the ratio the system was given; params!!
     * relies on the pip call having set params.
     */
    private fun ratio(w: Int, h: Int): Rational? {
        host.call("pip", mapOf("on" to true, "w" to w, "h" to h))
        return host.pip.params!!.aspectRatio
    }

    @Test
    fun pipHandsTheSystemItsParamsAndSendsTheTaskBackWhenTurnedOff() {
        host.call("ongoing", mapOf("title" to "Ann", "action" to "Hang up"))
        // Entering answers false because the mode hasn't changed yet. The params carry the ongoing
        // notification's action and enable auto-enter; after !pip on, turning off answers true,
        // disables auto-enter and moves the task back.
        assertEquals(false, host.call("pip", mapOf("on" to true, "w" to 16, "h" to 9)))
        val params = host.pip.params!!
        assertEquals(Rational(16, 9), params.aspectRatio)
        assertEquals(listOf("Hang up"), params.actions.map { it.title })
        assertTrue(params.isAutoEnterEnabled)
        host.line("!pip on")
        assertEquals(true, host.call("pip", mapOf("on" to false)))
        assertFalse(host.pip.params!!.isAutoEnterEnabled)
        assertTrue(host.pip.isTaskMovedToBack)
    }

    @Test
    fun pipModeChangesAreSentToDart() {
        host.line("!pip on")
        host.line("!pip off")
        assertEquals(listOf("<- pip true", "<- pip false"), said.filter { it.startsWith("<-") })
    }

    @Test
    fun ratioIsClampedEitherWayAndKeptForANonPositiveSize() {
        // A ratio of 3:1 is clamped to 239/100 and 1:3 to 100/239. The 0:5 size keeps the previous
        // ratio, so it also reads 100/239.
        assertEquals(Rational(239, 100), ratio(3, 1))
        assertEquals(Rational(100, 239), ratio(1, 3))
        assertEquals(Rational(100, 239), ratio(0, 5))
    }

    @Test
    fun lockFlagsAreSetClearedAndAppliedToANewActivity() {
        host.call("lockScreen", mapOf("show" to true, "wake" to true))
        assertTrue(host.pip.showWhenLocked && host.pip.turnScreenOn)
        host.call("lockScreen", mapOf("show" to false))
        assertFalse(host.pip.showWhenLocked || host.pip.turnScreenOn)
        host.call("lockScreen", mapOf("show" to true))
        // The new activity gets the last flags set: shown when locked, but without turning the
        // screen on.
        host.line("!finish")
        host.launch()
        assertTrue(host.pip.showWhenLocked)
        assertFalse(host.pip.turnScreenOn)
    }
}
