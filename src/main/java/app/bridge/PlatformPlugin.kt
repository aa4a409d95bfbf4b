/*
 * Registers a Flutter plugin that answers one platform query over its own method channel: whether
 * the device runs in television UI mode. Every other method name is reported as not implemented.
 */
package app.bridge

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import com.syteto.vpn.mira_vpn.Application

class PlatformPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = flutterPluginBinding.binaryMessenger
        // A background task queue makes onMethodCall run off the platform main thread, so handling
        // calls on this channel does not block the UI.
        val taskQueue = messenger.makeBackgroundTaskQueue()
        channel = MethodChannel(messenger, "com.syteto.vpn/platform", StandardMethodCodec.INSTANCE, taskQueue).also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            PlatformMethod.IsTV.value -> {
                runCatching {
                    val uiModeManager = Application.context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                    // Only UI_MODE_TYPE_TELEVISION yields true, and every other mode type reports
                    // false.
                    result.success(uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION)
                }
            }
            else -> result.notImplemented()
        }
    }
}
