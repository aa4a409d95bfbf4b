/*
 * Starts the VPN foreground service from MainActivity after refreshing the service mode. In vpn
 * mode it first checks VPN permission on the main thread; if permission is needed, it reports this
 * and returns without starting the service.
 */
package app.bridge

import android.content.Intent
import android.util.Log
import com.syteto.vpn.mira_vpn.Application
import com.syteto.vpn.mira_vpn.MainActivity
import com.syteto.vpn.mira_vpn.bg.XrayVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startVpnServiceFlow(activity: MainActivity) {
	Log.d("ANDROID/MyActivity", "Rebuilding service mode...")
	val changed = AppPrefs.resetServiceMode()
	if (changed) Log.d("ANDROID/MyActivity", "Service mode changed")
	// service_mode defaults to vpn, so an unset preference takes the permission path.
	Log.d("ANDROID/MyActivity", "Service mode: ${AppPrefs.getPrefOrDefault("service_mode", "vpn")}")

	if (AppPrefs.getPrefOrDefault("service_mode", "vpn") == "vpn") {
		Log.d("ANDROID/MyActivity", "VPN mode, checking prepare()...")
		val permissionNeeded = withContext(Dispatchers.Main) { (VpnPermissionRequest(activity, null) as suspend CoroutineScope.() -> Boolean)(this) }
		if (permissionNeeded) {
			Log.d("ANDROID/MyActivity", "VPN permission required, showing dialog")
			withContext(Dispatchers.Main) { (VpnPermissionErrorReporter(activity, null) as suspend CoroutineScope.() -> Unit)(this) }
			return
		} else {
			Log.d("ANDROID/MyActivity", "VPN permission OK")
		}
	}

	Log.d("ANDROID/MyActivity", "Starting foreground service...")
	val serviceClass = XrayVpnService::class.java
	Log.d("ANDROID/MyActivity", "Service class: ${serviceClass.name}")
	val context = Application.instance
	// The intent uses the application context, while the foreground start itself runs on the main
	// thread with the activity.
	val intent = Intent(context, serviceClass)
	withContext(Dispatchers.Main) { (StartForegroundServiceJob(intent, activity, null) as suspend CoroutineScope.() -> Unit)(this) }
}
