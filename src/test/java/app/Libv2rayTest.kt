package app

import java.io.File
import model.ServiceStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The libv2ray backend: run by its own surefire execution, where the libv2ray stand-in loads. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class Libv2rayTest {
    @Test
    fun libv2rayBackendValidatesTimesAndRunsTheTunnel() {
        val host = FlutterHost()
        host.call("change_options", TestFiles.OPTIONS)
        val profile = TestFiles.file(".txt", TestFiles.VLESS)
        val temp = File(RuntimeEnvironment.getApplication().cacheDir, "v.json").absolutePath
        assertEquals("", host.call("validate_config", mapOf("path" to profile, "tempPath" to temp, "debug" to false)))

        val server = TestFiles.server { _, _ -> Triple(204, emptyMap(), "") }
        try {
            val delay = host.call("profile_delay_test", mapOf("path" to profile, "testUrl" to "http://127.0.0.1:${server.address.port}/", "timeoutMs" to 3000))
            assertTrue("delay $delay", delay is Int && delay >= 0)
        } finally {
            server.stop(0)
        }

        host.grantVpnConsent()
        assertEquals(true, host.call("start", mapOf("path" to profile, "name" to "V2")))
        host.settle()
        assertEquals(host.eventsOn("service.alerts").toString(), ServiceStatus.Started, host.status())
        host.app.sendBroadcast(android.content.Intent("com.syteto.vpn.SERVICE_CLOSE").setPackage(host.app.packageName))
        host.waitUntil { host.status() == ServiceStatus.Stopped }
        assertEquals(ServiceStatus.Stopped, host.status())
    }
}
