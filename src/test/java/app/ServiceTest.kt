/*
 * Drives the VPN service end to end under Robolectric. Each test gets a FlutterHost with options
 * set and VPN consent granted, then calls the host's method channel or sends broadcasts and
 * settles the looper. It then checks the status and alert events, the notification, network
 * callbacks and how many tun interfaces ShadowTunBuilder built. The After hook closes any service
 * still running and waits for Stopped. ShadowTunBuilder.established is a static counter kept
 * across tests, so tests compare it with a value read just before their action.
 */
package app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import java.time.Duration
import model.ServiceStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class ServiceTest {
    /**
     * A new host is built for every test in launch, so the event lists start empty each time.
     */
    private lateinit var host: FlutterHost

    @Before
    fun launch() {
        host = FlutterHost()
        host.call("change_options", TestFiles.OPTIONS)
        host.grantVpnConsent()
    }

    @After
    fun stop() {
        // Closes only a service that is not already Stopped; waitUntil then blocks until the
        // status reaches Stopped.
        if (host.status() != ServiceStatus.Stopped) broadcast("com.syteto.vpn.SERVICE_CLOSE")
        host.waitUntil { host.status() == ServiceStatus.Stopped }
    }

    private fun start(profile: String = TestFiles.VLESS, name: String = "Example") {
        // An empty profile sends an empty path and writes no file. The call must still reply true,
        // and failures show up later as alerts.
        assertEquals(true, host.call("start", mapOf("path" to if (profile.isEmpty()) "" else TestFiles.file(".txt", profile), "name" to name)))
        host.settle()
    }

    /**
     * Status values in the order the events arrived, starting with the initial Stopped.
     */
    private fun statuses() = host.eventsOn("service.status").map { (it as Map<*, *>)["status"] }

    private fun alerts() = host.eventsOn("service.alerts").map { it as Map<*, *> }

    private fun broadcast(action: String) {
        // setPackage sends the broadcast only to this app's receivers.
        host.app.sendBroadcast(Intent(action).setPackage(host.app.packageName))
        host.settle()
    }

    @Test
    fun startShowsTheProfileAndThenTheSpeed() {
        start()
        assertEquals(listOf("Stopped", "Starting", "Started"), statuses())
        val service = host.service!!.get()
        val notification: Notification = shadowOf(service).lastForegroundNotification
        assertEquals("Example", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("VPN connected", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Advances the main looper 1100 ms, so the text of notification id 1 becomes the down/up
        // speed line matched below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        val manager = host.app.getSystemService(NotificationManager::class.java)
        val tick = shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        // The pattern needs exactly two spaces between the down and up parts, for example "↓ 0 B/s
        // ↑ 0 B/s".
        assertTrue(tick, tick.matches(Regex("↓ .+B/s {2}↑ .+B/s")))
    }

    @Test
    fun twoStartCommandsBackToBackLaunchOneEngine() {
        host.call("restart", mapOf("path" to TestFiles.file(".txt", TestFiles.VLESS), "name" to "Example"))
        // Reading the counter first makes the check below independent of earlier tests.
        val before = ShadowTunBuilder.established
        host.service = org.robolectric.Robolectric.buildService(com.syteto.vpn.mira_vpn.bg.XrayVpnService::class.java).create()
        // Two start commands, with ids 1 and 2, run before any settle. Only one establish may
        // follow, so the counter rises by exactly one.
        host.service!!.get().onStartCommand(null, 0, 1)
        host.service!!.get().onStartCommand(null, 0, 2)
        host.settle()
        assertEquals(ServiceStatus.Started, host.status())
        assertEquals(before + 1, ShadowTunBuilder.established)
    }

    @Test
    fun closeBroadcastStopsTheService() {
        start()
        val connectivity = shadowOf(host.service!!.get().getSystemService(ConnectivityManager::class.java))
        // One network callback is registered while running; the close must remove it, as checked
        // after the broadcast.
        assertEquals(1, connectivity.networkCallbacks.size)
        broadcast("com.syteto.vpn.SERVICE_CLOSE")
        assertEquals(ServiceStatus.Stopped, host.status())
        assertTrue(shadowOf(host.service!!.get()).isStoppedBySelf)
        assertEquals(0, connectivity.networkCallbacks.size)
        assertEquals("Stopped", host.call("get_status"))
    }

    @Test
    fun reloadBroadcastRestartsTheEngine() {
        start()
        val before = ShadowTunBuilder.established
        broadcast("com.syteto.vpn.SERVICE_RELOAD")
        // Waits for the new tun, for olcRTC to be stopped and for the xray core to report running,
        // since the reload completes asynchronously.
        host.waitUntil { ShadowTunBuilder.established == before + 1 && olcrtc.mobile.Mobile.isRunning().not() && go.libxray.LibXray.getXrayState() }
        assertEquals(before + 1, ShadowTunBuilder.established)
        assertEquals(ServiceStatus.Started, host.status())
    }

    @Test
    fun revokeThenDestroyStopsTheCoreOnce() {
        start()
        val service = host.service!!
        // Revoke and destroy both stop the service; the status list must still end with a single
        // Stopped. The alerts are the failure message.
        service.get().onRevoke()
        service.destroy()
        host.settle()
        assertEquals(alerts().toString(), listOf("Stopped", "Starting", "Started", "Stopped"), statuses())
    }

    @Test
    fun startWithoutAProfileAlertsEmptyConfiguration() {
        start(profile = "")
        assertEquals(ServiceStatus.Stopped, host.status())
        assertEquals(mapOf("status" to "Stopped", "alert" to "EmptyConfiguration", "message" to "No active config selected"), alerts().last())
    }

    @Test
    fun anEngineThatThrowsAlertsStartServiceWithTheCause() {
        assertEquals(true, host.call("start", mapOf("path" to TestFiles.file(".txt", TestFiles.VLESS), "name" to "Example")))
        // Consent is gone by the time the engine builds the tun interface.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        // Settling runs the engine start, which now fails without consent. Its cause becomes the
        // StartService alert's message.
        host.settle()
        assertEquals(ServiceStatus.Stopped, host.status())
        assertEquals(mapOf("status" to "Stopped", "alert" to "StartService", "message" to "android: missing vpn permission"), alerts().last())
    }

    @Test
    fun withoutConsentTheAppAsksAndStartsAfterConsent() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        start()
        assertEquals("RequestVPNPermission", alerts().last()["alert"])
        val request = shadowOf(host.activity).nextStartedActivityForResult
        // The consent activity must be started with request code 1001, and the result is delivered
        // under that code.
        assertEquals(1001, request.requestCode)
        // Consent is granted before RESULT_OK is delivered, so the start after the result can
        // build the tun.
        host.grantVpnConsent()
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        host.settle()
        assertEquals(ServiceStatus.Started, host.status())
        assertNotNull(host.service)
    }

    @Test
    fun boostProfileStartsThroughOlcRtc() {
        host.call("restart", mapOf("path" to "", "name" to ""))
        app.bridge.AppPrefs.setPref("active_transport_type", "boost_wb")
        start(profile = "{\"boostPayload\":{\"location\":{\"provider\":\"telemost\",\"roomId\":\"room-1\",\"key\":\"k\"}}}", name = "Boost")
        assertEquals(ServiceStatus.Started, host.status())
        assertTrue(olcrtc.mobile.Mobile.isRunning())
        broadcast("com.syteto.vpn.SERVICE_CLOSE")
        assertEquals(false, olcrtc.mobile.Mobile.isRunning())
        app.bridge.AppPrefs.setPref("active_transport_type", "xray")
    }
}
