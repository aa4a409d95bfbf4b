/*
 * Saves the options string sent from Dart under config_options, which the delay test and config
 * generation handlers later read.
 */
package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.util.Log
import app.xray.RuntimeBackend

fun handleChangeOptions(call: MethodCall, result: MethodChannel.Result) {
	try {
		val options = call.arguments as String
		Log.d("A/MethodHandler", "changeOptions: saving options, length: ${options.length}")
		AppPrefs.setPref("config_options", options)
		// This runs after the save, so if it throws, the options stay stored while Dart receives
		// OPTIONS_ERROR.
		RuntimeBackend.currentBackend().setLogLevel(options)
		Log.d("A/MethodHandler", "changeOptions: options saved")
		result.success(true)
	} catch (exception: Exception) {
		Log.e("A/MethodHandler", "changeOptions failed", exception)
		result.error("OPTIONS_ERROR", exception.message, exception.stackTraceToString())
	}
}
