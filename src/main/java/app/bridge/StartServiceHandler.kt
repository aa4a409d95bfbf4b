package app.bridge

import Q2.r_2
import Q2.s_2
import android.util.Log
import app.core.ErrorUtils
import app.core.ServiceLauncher
import app.service.ServiceStatus
import app.xray.RuntimeBackend
import com.syteto.vpn.mira_vpn.bg.XrayVpnService

fun handleStartService(call: r_2, methodHandler: MethodHandler, result: s_2) {
	try {
		val args = call.S as Map<*, *>
		// A missing path, name or prebuilt becomes empty or false, and is still saved.
		val path = (args["path"] as String?) ?: ""
		val name = (args["name"] as String?) ?: ""
		val prebuilt = (args["prebuilt"] as Boolean?) ?: false
		Log.d(
			"A/MethodHandler",
			"Start called with path: $path, name: $name, prebuilt: $prebuilt",
		)
		// The active profile prefs are written before the status check. A call while Started still
		// overwrites them.
		AppPrefs.setPref("active_config_path", path)
		AppPrefs.setPref("active_profile_name", name)
		AppPrefs.preferences.edit().putBoolean("active_config_prepared", prebuilt).apply()

		RuntimeBackend.setRuntimeBackend(AppPrefs.getActiveTransportType())
		methodHandler.initDirs()

		val currentStatus = XrayVpnService.serviceState.d() ?: ServiceStatus.Stopped
		Log.d("A/MethodHandler", "Current service status: $currentStatus")
		// Only Started returns early. Starting falls through and requests another start.
		if (currentStatus == ServiceStatus.Started) {
			Log.w("A/MethodHandler", "Service is already running")
			result.d(true)
			return
		}

		Log.d("A/MethodHandler", "Calling MainActivity.startService()")
		ServiceLauncher.get().startVpnService()
		Log.d("A/MethodHandler", "startService() called, returning success")
		// True means a start was requested, not that the service is running.
		result.d(true)
	} catch (exception: Exception) {
		Log.e("A/MethodHandler", "Start failed with exception", exception)
		result.a("START_ERROR", exception.message, ErrorUtils.stackTraceOf(exception))
	}
}
