package app.bridge

import Q2.r_2
import Q2.s_2
import android.util.Log
import app.core.ErrorUtils
import app.xray.RuntimeBackend

fun handleChangeOptions(call: r_2, result: s_2) {
	try {
		val options = call.S as String
		Log.d("A/MethodHandler", "changeOptions: saving options, length: ${options.length}")
		// Options are saved before the backend gets them. If setOptions throws, the saved value
		// stays and OPTIONS_ERROR is returned.
		AppPrefs.setPref("config_options", options)
		RuntimeBackend.currentBackend().setOptions(options)
		Log.d("A/MethodHandler", "changeOptions: options saved")
		result.d(true)
	} catch (exception: Exception) {
		Log.e("A/MethodHandler", "changeOptions failed", exception)
		result.a("OPTIONS_ERROR", exception.message, ErrorUtils.stackTraceOf(exception))
	}
}
