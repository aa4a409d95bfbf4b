package app

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command (see README): launches MainActivity, sends each call of the calls file named by
 * -Dcalls (one per line: `[platform:]method [JSON arguments]`, or `pref:KEY VALUE` to store a
 * preference as Dart's shared_preferences does; `#` starts a comment) and prints every reply and
 * every event. VPN consent is granted, as a user would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class StartExample {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: "src/test/resources/example/calls.txt")
        val host = FlutterHost()
        host.grantVpnConsent()
        var printed = 0
        fun printEvents() = synchronized(host.events) {
            while (printed < host.events.size) host.events[printed++].let { println("event ${it.first}: ${it.second}") }
        }
        for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val target = line.substringBefore(' ')
            val json = line.substringAfter(' ', "").trim()
            if (target.startsWith("pref:")) {
                val key = target.substringAfter(':')
                host.app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.$key", json).commit()
                println("$target = $json")
                continue
            }
            val channel = if (target.startsWith("platform:")) "platform" else "method"
            val method = target.substringAfter(':')
            val reply = host.call(method, if (json.isEmpty()) null else toValue(JSONArray("[$json]").get(0)), channel)
            println("$target -> ${if (reply is String) JSONObject.quote(reply) else reply}")
            // Let the service the call asked for come up (or fail) before the next call.
            host.settle()
            printEvents()
        }
        printEvents()
    }

    /** JSON values as the Flutter codec hands them over: Map, List, String, Boolean, Int, Double. */
    private fun toValue(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toValue(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
