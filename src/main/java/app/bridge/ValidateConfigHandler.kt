/*
 * Checks the config at path through the backend's invokeBridge, using tempPath, and returns an
 * error message string to Dart. Malformed arguments instead produce CONFIG_VALIDATE_ERROR.
 */
package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.util.Log
import app.xray.RuntimeBackend
import kotlinx.coroutines.CoroutineScope

fun handleValidateConfig(
	scope: CoroutineScope,
	call: MethodCall,
	methodHandler: MethodHandler,
	result: MethodChannel.Result,
) {
	try {
		val args = call.arguments as Map<*, *>
		val path = args["path"] as String
		val tempPath = args["tempPath"] as String
		val debug = args["debug"] as Boolean

		RuntimeBackend.setRuntimeBackend(AppPrefs.getActiveTransportType())
		methodHandler.initDirs()
		// runCatching turns a backend failure into a message rather than a channel error; an
		// exception without a message yields "invalid config".
		val validationError = runCatching { RuntimeBackend.currentBackend().invokeBridge(path, tempPath) }
		// An empty string reports a valid config
		result.success(validationError.exceptionOrNull()?.let { it.message ?: "invalid config" } ?: "")
	} catch (exception: Exception) {
		Log.e("A/MethodHandler", "ValidateConfig failed", exception)
		result.error("CONFIG_VALIDATE_ERROR", exception.message, exception.stackTraceToString())
	}
}
