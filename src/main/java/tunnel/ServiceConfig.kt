/*
 * Runs the libXray tunnel for an XrayVpnService. start() needs service, config and bridge set
 * first: it establishes the tun interface and runs Xray from the config JSON. Only when the config
 * carries tun2socks options does it start tun2socks on the same descriptor. close() can follow a
 * partial start, since each stored part is null-checked, and stopping tun2socks, stopping Xray and
 * closing the interface each run inside runCatching.
 */
package tunnel

import android.os.ParcelFileDescriptor
import app.core.ShareTunHelper
import app.xray.LibXrayBridge
import app.xray.TunnelEngine
import app.xray.XrayConfigBuilder
import app.xray.XrayPreparedConfig
import com.syteto.vpn.mira_vpn.bg.XrayVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * The libXray tunnel: the tun interface, Xray run from the built config, and tun2socks when the
 * config asks for it. close() undoes them in reverse order.
 */
class ServiceConfig : TunnelEngine {
    var bridge: LibXrayBridge? = null
    var workingDir: String = ""
    var mphPath: String = ""
    lateinit var config: XrayPreparedConfig
    lateinit var service: XrayVpnService
    private var tunInterface: ParcelFileDescriptor? = null
    private var tun2Socks: ShareTunHelper? = null

    override fun start() {
        val pfd = XrayConfigBuilder.establishTunInterface(service, config.tunOptions)
        tunInterface = pfd
        // If no bridge is set, bridge!! throws here, and the tun interface opened above stays open
        // until close().
        bridge!!.runXrayFromJson(workingDir, mphPath, config.configJson)
        config.tun2SocksOptions?.let { options ->
            tun2Socks = ShareTunHelper(service).also { it.startTun2Socks(pfd, options) }
        }
    }

    override fun close() {
        tun2Socks?.let {
            runCatching { it.stopTun2Socks() }
            (it.activity as CoroutineScope).cancel()
        }
        tun2Socks = null
        bridge?.let {
            runCatching { if (it.isXrayRunning()) LibXrayBridge.checkResponseError(it.callLibXray("StopXray", "stopXray")) }
        }
        runCatching { tunInterface?.close() }
        tunInterface = null
    }
}
