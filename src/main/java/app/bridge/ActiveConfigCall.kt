/*
 * Switches the active configuration on request from Dart: it stores the chosen path, profile name
 * and prebuilt flag, selects the runtime backend from the stored transport type and prepares
 * directories through the MethodHandler. If the service is not started, the call just succeeds. If
 * it is started, the backend is either re-prepared in place or the service is closed and
 * restarted. Any failure, including a bad argument cast, is reported as RESTART_ERROR.
 */
package app.bridge

import model.ServiceStatus
import app.xray.RuntimeBackend
import android.content.Intent
import com.syteto.vpn.mira_vpn.Application
import com.syteto.vpn.mira_vpn.MainActivity
import com.syteto.vpn.mira_vpn.bg.XrayVpnService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.delay

class ActiveConfigCall(
    private val call: MethodCall,
    private val result: MethodChannel.Result,
    private val options: MethodHandler,
) {
    suspend fun run() {
        runCatching {
            val payload = call.arguments as Map<*, *>
            // A missing path or name is stored as an empty string and a missing prebuilt flag as
            // false, rather than failing the call.
            AppPrefs.setPref("active_config_path", payload["path"] as String? ?: "")
            AppPrefs.setPref("active_profile_name", payload["name"] as String? ?: "")
            val prebuilt = payload["prebuilt"] as Boolean? ?: false
            AppPrefs.getPreferences().edit().putBoolean("active_config_prepared", prebuilt).apply()
            AppPrefs.getPrefOrDefault("active_config_path", "")
            RuntimeBackend.setRuntimeBackend(AppPrefs.getActiveTransportType())
            options.initDirs()
            val activity = MainActivity.instance
            val state = XrayVpnService.serviceState.value ?: ServiceStatus.Stopped
            if (state != ServiceStatus.Started) {
                result.success(true)
                return
            }
            val modeChanged = AppPrefs.resetServiceMode()
            if (!modeChanged) {
                // A prepare failure is rethrown so the outer runCatching reports it as
                // RESTART_ERROR instead of returning success.
                runCatching { RuntimeBackend.currentBackend().prepare() }
                    .onFailure { throw IllegalStateException(it.toString()) }
                result.success(true)
                return
            }
            // Ask the running service to close and wait before starting it again.
            val context = Application.context
            context.sendBroadcast(Intent("com.syteto.vpn.SERVICE_CLOSE").setPackage(context.packageName))
            delay(500L)
            activity.startVpnService()
            result.success(true)
        }.onFailure { result.error("RESTART_ERROR", it.message, it.stackTraceToString()) }
    }
}
