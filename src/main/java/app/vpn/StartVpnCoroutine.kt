/*
 * Initializes and starts the VPN core, and on any failure shuts the service down with a
 * StartService alert.
 */
package app.vpn

import model.ServiceAlert
import android.util.Log
import com.syteto.vpn.mira_vpn.bg.XrayVpnService

class StartVpnCoroutine(private val service: XrayVpnService) {
    suspend fun run() {
        try {
            XrayVpnService.initialize(service)
            XrayVpnService.startCore(service)
        } catch (e: Throwable) {
            Log.e("XrayVpnService", "Failed to start VPN runner", e)
            // Walks the cause chain for the first non-blank message: if e has none but its cause
            // says "timeout", that is used, otherwise the class name.
            val message = generateSequence<Throwable>(e) { it.cause }
                .mapNotNull { it.message?.takeIf { value -> value.isNotBlank() } }
                .firstOrNull()
                ?: e.javaClass.simpleName
            service.shutdown(ServiceAlert.StartService, message)
        }
    }
}
