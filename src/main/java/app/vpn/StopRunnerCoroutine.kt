/*
 * Restarts the core by closing the current Xray instance, clearing the reference, then starting
 * again.
 */
package app.vpn

import com.syteto.vpn.mira_vpn.bg.XrayVpnService

class StopRunnerCoroutine(private val service: XrayVpnService) {
    suspend fun run() {
        service.xrayInstance?.close()
        service.xrayInstance = null
        XrayVpnService.startCore(service)
    }
}
