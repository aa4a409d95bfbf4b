/*
 * Handles the url_test request by passing one group tag to the current backend's loadConfig while
 * the VPN service is Started. A service that is not started yields false.
 */
package app.bridge

import model.ServiceStatus
import app.xray.RuntimeBackend
import android.util.Log
import com.syteto.vpn.mira_vpn.bg.XrayVpnService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class UrlTestCall(
    private val call: MethodCall,
    private val result: MethodChannel.Result,
) {
    suspend fun run() {
        runCatching {
            val serviceState = XrayVpnService.serviceState.value ?: ServiceStatus.Stopped
            if (serviceState != ServiceStatus.Started) {
                Log.w("A/MethodHandler", "url_test skipped: service status is $serviceState")
                result.success(false)
                return
            }
            val payload = call.arguments as Map<*, *>
            // A missing or non-string groupTag makes this cast throw, and runCatching turns that
            // into a URL_TEST_ERROR reply.
            val groupTag = payload["groupTag"] as String
            RuntimeBackend.currentBackend().loadConfig(groupTag)
            result.success(true)
        }.onFailure { result.error("URL_TEST_ERROR", it.message, it.stackTraceToString()) }
    }
}
