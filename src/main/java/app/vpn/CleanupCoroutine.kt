/*
 * Stops the service's core and, when releaseLock is set, cancels the service scope; the scope is
 * cancelled even if stopping throws, and the error is then rethrown.
 */
package app.vpn

import com.syteto.vpn.mira_vpn.bg.XrayVpnService
import kotlinx.coroutines.cancel

class CleanupCoroutine(
    private val service: XrayVpnService,
    private val releaseLock: Boolean,
) {
    suspend fun run() {
        val parentScope = service.scope
        try {
            XrayVpnService.stopCore(service)
        } catch (e: Throwable) {
            if (releaseLock) parentScope.cancel()
            throw e
        }
        if (releaseLock) parentScope.cancel()
    }
}
