/*
 * Runs a delay test for one profile through the current backend and returns the result to Dart. It
 * returns null instead when the service is starting or running, or when any step throws.
 */
package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.util.Log
import model.ServiceStatus
import app.xray.RuntimeBackend
import com.syteto.vpn.mira_vpn.bg.XrayVpnService

fun handleDelayTest(result: MethodChannel.Result, call: MethodCall, methodHandler: MethodHandler) {
	try {
		val currentStatus = XrayVpnService.serviceState.value ?: ServiceStatus.Stopped
		if (currentStatus == ServiceStatus.Starting || currentStatus == ServiceStatus.Started) {
			Log.w("A/MethodHandler", "profile_delay_test skipped: service status is $currentStatus")
			result.success(null)
			return
		}

		val args = call.arguments as Map<*, *>
		val path = args["path"] as String
		val testUrl = args["testUrl"] as? String
			?: "https://cp.cloudflare.com/generate_204"
		// A missing or non-numeric timeoutMs falls back to 4000 ms; a Double such as 2500.7 is
		// truncated to 2500.
		val timeoutMs = (args["timeoutMs"] as? Number)?.toInt() ?: 4000

		// The backend is chosen from the stored transport type before directories are set up and
		// before the tunnel call is made.
		RuntimeBackend.setRuntimeBackend(AppPrefs.getActiveTransportType())
		methodHandler.initDirs()
		result.success(
			RuntimeBackend.currentBackend().startTunnel(
				timeoutMs,
				path,
				AppPrefs.getPrefOrDefault("config_options", ""),
				testUrl,
			),
		)
	} catch (exception: Exception) {
		Log.e("A/MethodHandler", "profile_delay_test failed", exception)
		result.success(null)
	}
}
