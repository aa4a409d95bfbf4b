/*
 * Records the chosen profile in preferences, selects the backend and prepares directories. It then
 * asks MainActivity to start the VPN service unless the service already reports Started.
 */
package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.util.Log
import com.syteto.vpn.mira_vpn.MainActivity
import model.ServiceStatus
import app.xray.RuntimeBackend
import com.syteto.vpn.mira_vpn.bg.XrayVpnService

fun handleStartService(call: MethodCall, methodHandler: MethodHandler, result: MethodChannel.Result) {
	try {
		val args = call.arguments as Map<*, *>
		// A missing path or name becomes an empty string and a missing prebuilt flag becomes
		// false, so a start is attempted even without a path.
		val path = (args["path"] as String?) ?: ""
		val name = (args["name"] as String?) ?: ""
		val prebuilt = (args["prebuilt"] as Boolean?) ?: false
		Log.d(
			"A/MethodHandler",
			"Start called with path: $path, name: $name, prebuilt: $prebuilt",
		)
		// Preferences are written before the status check, so an already running service still has
		// its stored profile replaced.
		AppPrefs.setPref("active_config_path", path)
		AppPrefs.setPref("active_profile_name", name)
		AppPrefs.getPreferences().edit().putBoolean("active_config_prepared", prebuilt).apply()

		RuntimeBackend.setRuntimeBackend(AppPrefs.getActiveTransportType())
		methodHandler.initDirs()

		val currentStatus = XrayVpnService.serviceState.value ?: ServiceStatus.Stopped
		Log.d("A/MethodHandler", "Current service status: $currentStatus")
		// Only Started returns early; Starting falls through and triggers another start request.
		if (currentStatus == ServiceStatus.Started) {
			Log.w("A/MethodHandler", "Service is already running")
			result.success(true)
			return
		}

		Log.d("A/MethodHandler", "Calling MainActivity.startService()")
		MainActivity.instance.startVpnService()
		Log.d("A/MethodHandler", "startService() called, returning success")
		// Success means the start was requested, not that the service has reached Started.
		result.success(true)
	} catch (exception: Exception) {
		Log.e("A/MethodHandler", "Start failed with exception", exception)
		result.error("START_ERROR", exception.message, exception.stackTraceToString())
	}
}
