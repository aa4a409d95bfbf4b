/*
 * Handles a request to pick an outbound within a group by passing both tags to the current runtime
 * backend's writeConfig, but only while the VPN service reports Started.
 */
package app.bridge

import model.ServiceStatus
import app.xray.RuntimeBackend
import android.util.Log
import com.syteto.vpn.mira_vpn.bg.XrayVpnService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SelectOutboundCall(
    private val call: MethodCall,
    private val result: MethodChannel.Result,
) {
    suspend fun run() {
        runCatching {
            val serviceState = XrayVpnService.serviceState.value ?: ServiceStatus.Stopped
            // A stopped or null service state is answered with false rather than an error, so
            // callers can tell a skipped selection from a failure.
            if (serviceState != ServiceStatus.Started) {
                Log.w("A/MethodHandler", "select_outbound skipped: service status is $serviceState")
                result.success(false)
                return
            }
            val payload = call.arguments as Map<*, *>
            val groupTag = payload["groupTag"] as String
            val outboundTag = payload["outboundTag"] as String
            RuntimeBackend.currentBackend().writeConfig(groupTag, outboundTag)
            result.success(true)
        }.onFailure { result.error("SELECT_OUTBOUND_ERROR", it.message, it.stackTraceToString()) }
    }
}
