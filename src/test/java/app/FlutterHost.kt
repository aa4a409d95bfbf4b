package app

import android.app.Application
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.syteto.vpn.mira_vpn.MainActivity
import com.syteto.vpn.mira_vpn.bg.XrayVpnService
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import model.ServiceStatus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/**
 * Plays Dart's part and the host's for the app's own code: launches MainActivity, listens on the
 * event channels, sends method calls and waits for their replies, grants VPN consent and starts
 * the services the app asks to start.
 */
class FlutterHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val events = mutableListOf<Pair<String, Any?>>()
    var service: ServiceController<XrayVpnService>? = null

    init {
        XrayVpnService.serviceState.value = ServiceStatus.Stopped
        app.applicationInfo.nativeLibraryDir = File("target/native").absolutePath
        for (name in listOf("service.status", "service.alerts", "service.logs", "groups", "active-groups", "stats")) {
            val handler = activity.flutterEngine.dartExecutor.getMessageHandler("com.syteto.vpn/$name") as EventChannel.StreamHandler
            handler.onListen(null, object : EventChannel.EventSink {
                override fun success(event: Any?) { synchronized(events) { events += name to event } }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { synchronized(events) { events += name to "error $errorCode" } }
                override fun endOfStream() {}
            })
        }
    }

    /** Sends one call and returns its reply: a value, "error CODE: message", or "notImplemented". */
    fun call(method: String, arguments: Any? = null, channel: String = "method", timeoutMs: Long = 20_000): Any? {
        val reply = Reply()
        val handler = activity.flutterEngine.dartExecutor.getMessageHandler("com.syteto.vpn/$channel") as MethodChannel.MethodCallHandler
        handler.onMethodCall(MethodCall(method, arguments), reply)
        waitUntil(timeoutMs) { reply.done }
        check(reply.done) { "no reply to $method" }
        return reply.value
    }

    fun grantVpnConsent() = ShadowVpnService.setPrepareResult(null)

    /** Runs the main looper and starts the services the app asked for, until done() or the timeout. */
    fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            startRequestedServices()
            if (!done()) Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until nothing has happened for 300 ms (no start requested, not Starting). */
    fun settle(timeoutMs: Long = 20_000) {
        val end = System.currentTimeMillis() + timeoutMs
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (startRequestedServices() || status() == ServiceStatus.Starting) quietSince = System.currentTimeMillis()
            Thread.sleep(20)
        }
    }

    fun startRequestedServices(): Boolean {
        val intent: Intent = shadowOf(app).nextStartedService ?: return false
        service = Robolectric.buildService(XrayVpnService::class.java, intent).create().also { it.startCommand(0, 1) }
        return true
    }

    fun status(): ServiceStatus? = XrayVpnService.serviceState.value

    fun eventsOn(name: String): List<Any?> = synchronized(events) { events.filter { it.first == name }.map { it.second } }

    class Reply : MethodChannel.Result {
        @Volatile var done = false
        @Volatile var value: Any? = null

        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error $errorCode: $errorMessage"; done = true }
        override fun notImplemented() { value = "notImplemented"; done = true }
    }
}
