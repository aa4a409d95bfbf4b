/*
 * Hosts the Flutter UI and connects the native side to it. configureFlutterEngine registers the
 * method handler and the channel plugins, and the static instance lets them reach this activity.
 * VPN starts run startVpnServiceFlow on the activity's lifecycle scope, and a granted consent
 * dialog runs that flow again. Alerts are posted as a ServiceEvent on the shared resultData,
 * tagged with the service's current state.
 */
package com.syteto.vpn.mira_vpn

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import app.bridge.ActiveGroupsChannelPlugin
import app.bridge.GroupsChannelPlugin
import app.bridge.LogsChannelPlugin
import app.bridge.MethodHandler
import app.bridge.PlatformPlugin
import app.bridge.ServiceEvent
import app.bridge.ServiceEventsPlugin
import app.bridge.StatsChannelPlugin
import app.bridge.startVpnServiceFlow
import com.syteto.vpn.mira_vpn.bg.XrayVpnService
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import java.util.LinkedList
import kotlinx.coroutines.launch
import model.ServiceAlert
import model.ServiceStatus

class MainActivity : FlutterActivity() {
    /** Log lines waiting for the logs stream; clear_logs empties them. */
    @JvmField
    val pendingEvents = LinkedList<String>()

    /** The logs stream's sink, signalled by clear_logs. */
    @JvmField
    var controller: EventChannel.EventSink? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, which is where FlutterActivity configures the engine, so
        // instance is already set when the plugins are added.
        instance = this
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The lifecycle scope is handed over, so any coroutine launched in it is cancelled when
        // the activity is destroyed.
        flutterEngine.plugins.add(MethodHandler(lifecycleScope))
        flutterEngine.plugins.add(PlatformPlugin())
        flutterEngine.plugins.add(ServiceEventsPlugin())
        flutterEngine.plugins.add(GroupsChannelPlugin())
        flutterEngine.plugins.add(ActiveGroupsChannelPlugin())
        flutterEngine.plugins.add(StatsChannelPlugin())
        flutterEngine.plugins.add(LogsChannelPlugin())
    }

    fun startVpnService() {
        lifecycleScope.launch { startVpnServiceFlow(this@MainActivity) }
    }

    fun postEvent(alert: ServiceAlert, message: String?) {
        // If the service has not yet published a state, the event reports Stopped; postValue also
        // works from threads other than the main one.
        resultData.postValue(ServiceEvent(XrayVpnService.serviceState.value ?: ServiceStatus.Stopped, alert, message))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The VPN consent dialog launched by VpnPermissionRequest.
        if (requestCode == 1001 && resultCode == RESULT_OK) startVpnService()
    }

    companion object {
        @JvmStatic
        lateinit var instance: MainActivity

        /** The alerts that "service.alerts" streams. */
        @JvmField
        val resultData = MutableLiveData<ServiceEvent>()
    }
}
