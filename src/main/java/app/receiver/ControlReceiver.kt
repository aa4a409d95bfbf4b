/*
 * Routes the service's control broadcasts. Close calls stopAsync(false); reload launches a
 * StopRunnerCoroutine in the service's scope. Any other action is ignored.
 */
package app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.vpn.StopRunnerCoroutine
import com.syteto.vpn.mira_vpn.bg.XrayVpnService
import kotlinx.coroutines.launch

/** The service's close and reload broadcasts. */
class ControlReceiver(private val service: XrayVpnService, val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.syteto.vpn.SERVICE_CLOSE" -> service.stopAsync(false)
            "com.syteto.vpn.SERVICE_RELOAD" -> service.scope.launch { StopRunnerCoroutine(service).run() }
        }
    }
}
