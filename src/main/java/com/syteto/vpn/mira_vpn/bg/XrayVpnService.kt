/*
 * Runs a VPN service that takes the selected profile, turns it into config content and hands it to
 * the current runtime backend as a tunnel engine. onStartCommand moves the shared serviceState
 * from Stopped to Starting, registers the control receiver once, and launches StartVpnCoroutine on
 * the IO scope. startCore checks the config, installs a network monitor, creates and starts the
 * engine, posts Started and seeds the notifier's traffic counters. stopCore and shutdown tear down
 * in the same order: they invoke and clear the network monitor, close and drop the engine, shut
 * down the backend, then run a step on Main.
 */
package com.syteto.vpn.mira_vpn.bg

import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import app.bridge.AppPrefs
import app.core.OutboundConverter
import app.receiver.ControlReceiver
import app.vpn.CleanupCoroutine
import app.vpn.NetworkCleanup
import app.vpn.ServiceNotifier
import app.vpn.ShowStartedNoticeJob
import app.vpn.ShowStoppedNoticeJob
import app.vpn.StartVpnCoroutine
import app.vpn.StopAndBroadcastJob
import app.vpn.StopServiceJob
import app.vpn.UnderlyingNetworkCallback
import app.xray.RuntimeBackend
import app.xray.ShareLinkConverter
import app.xray.TunnelEngine
import app.xray.XrayAndroidOptions
import com.syteto.vpn.mira_vpn.Application
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.ServiceAlert
import model.ServiceStatus
import org.json.JSONObject

class XrayVpnService : VpnService() {
    companion object {
        /**
         * Shared status passed into the notifier; onStartCommand reads it to ignore repeat starts
         * while it is not Stopped.
         */
        @JvmField
        val serviceState = MutableLiveData(ServiceStatus.Stopped)

        /**
         * Reads files and preferences on the caller's dispatcher and switches to Main only for the
         * notice steps; returns early after calling shutdown when the path is blank or a libxray
         * config has no usable outbounds.
         */
        suspend fun startCore(service: XrayVpnService) {
            val configPath = AppPrefs.getPrefOrDefault(
                "active_config_path",
                ""
            )
            // A blank path, the empty default included, stops the service with EmptyConfiguration
            // before any notice or backend work.
            if (configPath.isBlank()) {
                service.shutdown(
                    ServiceAlert.EmptyConfiguration,
                    "No active config selected"
                )
                return
            }

            val profileName = AppPrefs.getActiveProfileName()
            withContext(Dispatchers.Main) {
                (ShowStartedNoticeJob(service, profileName, null) as suspend CoroutineScope.() -> Unit)(this)
            }

            // When the config is flagged as prepared, the file is read as is; otherwise the
            // backend builds the content from the path plus the stored config_options.
            val configContent = when {
                AppPrefs.getPreferences()
                    .getBoolean(
                        "active_config_prepared",
                        false
                    ) -> {
                    File(configPath).readText()
                }
                else -> {
                    RuntimeBackend.currentBackend()
                        .queryBridge(
                            configPath,
                            AppPrefs.getPrefOrDefault(
                                "config_options",
                                ""
                            )
                        )
                }
            }
            // For libxray the content may pass by any of three checks, and shutdown happens only
            // when all three fail.
            if (AppPrefs.getRuntimeBackend() == "libxray") {
                val xrayConfigJson =
                    configContent.trim()
                // True when the JSON has an outbounds array with at least one entry whose protocol
                // is non-empty; for example, [{"protocol":""}] gives false, and any parse error
                // also gives false.
                val hasOutbounds = try {
                    JSONObject(xrayConfigJson)
                        .optJSONArray("outbounds")
                        ?.let { outbounds ->
                            (0 until outbounds.length()).any { index ->
                                val protocol = outbounds
                                    .optJSONObject(index)
                                    ?.optString("protocol")
                                protocol.isNullOrEmpty().not()
                            }
                        } == true
                } catch (_: Exception) {
                    false
                }
                // Normalization is tried only when no outbound was found; runCatching keeps its
                // exception as a failed Result so the share-link check can still run.
                val nativeCheck =
                    if (!hasOutbounds) {
                        runCatching {
                        OutboundConverter.normalizeOutbounds(
                            xrayConfigJson,
                            XrayAndroidOptions()
                        )
                    }
                    } else null
                // A successful normalization is enough to continue; only a failed one followed by
                // a null subscription conversion aborts.
                if (
                    !hasOutbounds &&
                    nativeCheck?.isFailure == true &&
                    ShareLinkConverter.convertSubscription(xrayConfigJson) ==
                    null
                ) {
                    service.shutdown(
                        ServiceAlert.EmptyConfiguration,
                        "Selected profile could not be converted to an Xray config"
                    )
                    return
                }
            }
            // In debug mode the final content is written to current-config.json in filesDirectory,
            // which initialize must have set, or requireNotNull throws.
            if (
                AppPrefs.getPreferences().getBoolean(
                    "debug_mode",
                    false
                )
            ) {
                File(
                    requireNotNull(service.filesDirectory),
                    "current-config.json"
                )
                    .writeText(
                        configContent
                    )
            }

            // A callable stored by an earlier start is invoked and cleared first, so a restart
            // does not keep the old one.
            service.networkMonitor?.let {
                it()
            }
            service.networkMonitor = null
            // On API 28 and up this requests a network with internet and not-restricted
            // capabilities and routes updates to UnderlyingNetworkCallback; a failed request is
            // swallowed and the NetworkCleanup value still becomes the monitor.
            val networkMonitor: (() -> Unit)? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    service.getSystemService(
                        ConnectivityManager::class.java
                    )?.let { manager ->
                        val request =
                            NetworkRequest
                                .Builder()
                                .addCapability(
                                    NetworkCapabilities
                                        .NET_CAPABILITY_INTERNET
                                )
                                .addCapability(
                                    NetworkCapabilities
                                        .NET_CAPABILITY_NOT_RESTRICTED
                                )
                                .build()
                        val callback =
                            UnderlyingNetworkCallback(
                                service
                            )
                        runCatching {
                            manager.requestNetwork(
                                request,
                                callback
                            )
                        }
                        NetworkCleanup(
                            manager,
                            callback,
                            service
                        )
                    }
                } else null

            // Falls back to a no-op so stopCore and shutdown find a callable after a start on
            // older APIs or without a ConnectivityManager.
            service.networkMonitor =
                networkMonitor
                    ?: {}

            // The backend is attached to the service before the tunnel is created from that same
            // backend.
            RuntimeBackend
                .currentBackend()
                .attachService(service)
            val disableMemoryLimit =
                AppPrefs.getPreferences()
                    .getBoolean(
                        "disable_memory_limit",
                        false
                    )
            val engine =
                RuntimeBackend
                    .currentBackend()
                    .createTunnel(
                        configContent,
                        service
                    )
            // Stored before start, so stopCore or shutdown can still close it if start throws.
            service.xrayInstance =
                engine
            engine.start()
            serviceState.postValue(
                ServiceStatus.Started
            )

            withContext(Dispatchers.Main) {
                (ShowStoppedNoticeJob(service, profileName, null) as suspend CoroutineScope.() -> Unit)(this)
            }

            // Record the traffic counters at start and kick off the periodic stats updates
            val notifier = service.notifier
            // TrafficStats returns a negative value when counts are unavailable, so those are
            // clamped to 0 to give the notifier a baseline.
            val uid = notifier.service.applicationInfo.uid
            notifier.lastDownTotal =
                TrafficStats.getUidRxBytes(uid).takeIf { it >= 0L } ?: 0L
            notifier.lastUpTotal =
                TrafficStats.getUidTxBytes(uid).takeIf { it >= 0L } ?: 0L
            notifier.lastTime = System.currentTimeMillis()
            notifier.running = true
            // Removing any pending updateTask before posting keeps a second start from leaving an
            // extra queued copy.
            notifier.handler.removeCallbacks(notifier.updateTask)
            notifier.handler.post(notifier.updateTask)
        }

        /**
         * Tears down without a ServiceAlert, in the same monitor, engine and backend order as
         * shutdown, then runs StopServiceJob on Main.
         */
        suspend fun stopCore(service: XrayVpnService) {
            service.networkMonitor?.let {
                it()
            }
            service.networkMonitor = null
            service.xrayInstance?.close()
            service.xrayInstance = null
            RuntimeBackend.currentBackend().shutdown()
            withContext(Dispatchers.Main) {
                (StopServiceJob(service, null) as suspend CoroutineScope.() -> Unit)(this)
            }
        }

        /**
         * Sets filesDirectory to the external files directory, or to the internal one when
         * getExternalFilesDir returns null, creating each directory; then selects the backend from
         * the active transport type and extracts assets, so it must run before startCore.
         */
        fun initialize(service: XrayVpnService) {
            val appContext = Application.instance

            val internalFilesDirectory = appContext.filesDir.apply {
                mkdirs()
            }

            service.filesDirectory =
                (appContext
                    .getExternalFilesDir(null)
                    ?: internalFilesDirectory).apply {
                        mkdirs()
                    }

            val assetCacheDirectory = appContext.cacheDir.apply {
                mkdirs()
            }
            RuntimeBackend.setRuntimeBackend(
                AppPrefs.getActiveTransportType()
            )
            RuntimeBackend.currentBackend().extractAssets(
                internalFilesDirectory,
                service.filesDirectory!!,
                assetCacheDirectory
            )
        }
    }

    /**
     * Running engine, null when there is none; set by startCore and cleared by stopCore and
     * shutdown.
     */
    internal var xrayInstance: TunnelEngine? = null
    /**
     * Cleanup callable for the network request; null until startCore runs, and a no-op when no
     * request was made.
     */
    private var networkMonitor: (() -> Unit)? = null
    /**
     * Guards against registering or unregistering controlReceiver twice.
     */
    private var receiverRegistered = false
    private val controlReceiver = ControlReceiver(this, 1)
    private var filesDirectory: File? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the others; all work runs on IO.
     */
    internal val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )
    /**
     * Last cleanup job, checked so stopAsync does not launch a second one while it is active.
     */
    private var stopJob: Job? = null
    @JvmField
    internal val notifier = ServiceNotifier(
        serviceState,
        this
    )

    /**
     * super.onBind returns null unless the intent carries the VpnService interface action, so a
     * plain Binder is returned to keep the result non-null.
     */
    override fun onBind(intent: Intent): IBinder =
        super.onBind(intent) ?: Binder()

    override fun onRevoke() {
        // Passes false where onDestroy passes true.
        stopAsync(false)
        super.onRevoke()
    }

    override fun onDestroy() {
        // The receiver is removed first so no close or reload broadcast is handled during the
        // async cleanup.
        unregisterControlReceiver()
        stopAsync(true)
        super.onDestroy()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // Any state other than Stopped means a start is underway or done, so a repeat command only
        // keeps the service sticky.
        if (serviceState.value != ServiceStatus.Stopped) {
            return START_STICKY
        }
        // Assigned with value rather than postValue, so a command that follows at once already
        // sees Starting.
        serviceState.value = ServiceStatus.Starting

        if (!receiverRegistered) {
            val filter = IntentFilter().apply {
                addAction("com.syteto.vpn.SERVICE_CLOSE")
                addAction(
                    "com.syteto.vpn.SERVICE_RELOAD"
                )
            }
            // Not exported, so only this app can deliver the close and reload actions.
            ContextCompat.registerReceiver(
                this,
                controlReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            receiverRegistered = true
        }

        scope.launch {
            StartVpnCoroutine(this@XrayVpnService).run()
        }
        return START_STICKY
    }

    /**
     * Called by startCore on a bad config: same teardown order as stopCore, then
     * StopAndBroadcastJob carries the alert and message on Main, and stopSelf ends the service.
     */
    internal suspend fun shutdown(
        status: ServiceAlert,
        message: String
    ) {
        networkMonitor?.let {
            it()
        }
        networkMonitor = null

        xrayInstance?.close()
        xrayInstance = null
        RuntimeBackend.currentBackend().shutdown()

        withContext(Dispatchers.Main) {
            (StopAndBroadcastJob(
                this@XrayVpnService,
                status,
                message,
                null
            ) as suspend CoroutineScope.() -> Unit)(this)
        }
        stopSelf()
    }

    fun stopAsync(markStopped: Boolean) {
        // isActive is false for a null or finished job, so a new cleanup starts only when none is
        // running.
        if (stopJob?.isActive == true) return
        stopJob = scope.launch {
            CleanupCoroutine(
                this@XrayVpnService,
                markStopped
            ).run()
        }
    }

    fun unregisterControlReceiver() {
        if (receiverRegistered.not()) return
        // unregisterReceiver throws when the receiver is not registered; the failure is logged as
        // a warning and the flag still resets.
        runCatching { unregisterReceiver(controlReceiver) }
            .onFailure {
                Log.w(
                    "XrayVpnService",
                    "Control receiver was already unregistered",
                    it
                )
            }
        receiverRegistered = false
    }
}
