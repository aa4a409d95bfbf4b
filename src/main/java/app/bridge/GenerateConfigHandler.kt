/*
 * Builds config text for a profile path from the saved config_options through the current backend
 * and returns it to Dart. Blank options or a blank path are rejected with CONFIG_ERROR before any
 * backend work, and exceptions also map to CONFIG_ERROR with a stack trace.
 */
package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.util.Log
import app.xray.RuntimeBackend

fun handleGenerateConfig(
	call: MethodCall,
	result: MethodChannel.Result,
	methodHandler: MethodHandler,
) {
	try {
		val args = call.arguments as Map<*, *>
		val path = args["path"] as String
		val configOptions = AppPrefs.getPrefOrDefault("config_options", "")
		Log.d(
			"A/MethodHandler",
			"GenerateConfig: path=$path, options length=${configOptions.length}",
		)

		// The options stay blank until handleChangeOptions has saved them, because the default
		// read here is an empty string.
		if (configOptions.isBlank()) {
			Log.e("A/MethodHandler", "GenerateConfig: configOptions is blank!")
			result.error("CONFIG_ERROR", "configOptions is blank", null)
			return
		}
		if (path.isBlank()) {
			Log.e("A/MethodHandler", "GenerateConfig: path is blank!")
			result.error("CONFIG_ERROR", "path is blank", null)
			return
		}

		RuntimeBackend.setRuntimeBackend(AppPrefs.getActiveTransportType())
		methodHandler.initDirs()
		Log.d("A/MethodHandler", "GenerateConfig: calling backend.buildConfig...")
		// Runs only after the backend has been selected and the directories initialised above; the
		// returned string is the config text sent to Dart.
		val content = RuntimeBackend.currentBackend().queryBridge(path, configOptions)
		Log.d(
			"A/MethodHandler",
			"GenerateConfig: config built, length=${content.length}",
		)
		result.success(content)
	} catch (exception: Exception) {
		Log.e("A/MethodHandler", "GenerateConfig failed", exception)
		result.error("CONFIG_ERROR", exception.message, exception.stackTraceToString())
	}
}
