/*
 * Checks a fresh FlutterHost's replies: get_status gives Stopped, an unknown method gives
 * notImplemented, and is_tv on the platform channel gives false.
 */
package app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class StartTest {
    @Test
    fun startsAndAnswersFlutter() {
        val host = FlutterHost()
        assertEquals("Stopped", host.call("get_status"))
        assertEquals("notImplemented", host.call("no_such_method"))
        assertEquals(false, host.call("is_tv", channel = "platform"))
    }
}
