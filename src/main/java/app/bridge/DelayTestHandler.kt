package app.bridge

import Q2.r_2
import Q2.s_2
import android.util.Log
import app.service.ServiceStatus
import app.xray.RuntimeBackend
import com.syteto.vpn.mira_vpn.bg.XrayVpnService

fun handleDelayTest(result: s_2, call: r_2, methodHandler: MethodHandler) {
	try {
		// A null status counts as Stopped. While the service is Starting or Started, the test is
		// skipped and returns null.
		val currentStatus = XrayVpnService.serviceState.d() ?: ServiceStatus.Stopped
		if (currentStatus == ServiceStatus.Starting || currentStatus == ServiceStatus.Started) {
			Log.w("A/MethodHandler", "profile_delay_test skipped: service status is $currentStatus")
			result.d(null)
			return
		}

		val args = call.S as Map<*, *>
		val path = args["path"] as String
		val testUrl = args["testUrl"] as? String
			?: "https://cp.cloudflare.com/generate_204"
		// Defaults are 4000 ms and the generate_204 URL. A non-number timeout also falls back to
		// the default.
		val timeoutMs = (args["timeoutMs"] as? Number)?.toInt() ?: 4000

		RuntimeBackend.setRuntimeBackend(AppPrefs.getActiveTransportType())
		methodHandler.initDirs()
		result.d(
			RuntimeBackend.currentBackend().testDelay(
				timeoutMs,
				path,
				AppPrefs.getPrefOrDefault("config_options", ""),
				testUrl,
			),
		)
	} catch (exception: Exception) {
		// Every failure returns null rather than an error, including a missing "path".
		Log.e("A/MethodHandler", "profile_delay_test failed", exception)
		result.d(null)
	}
}
