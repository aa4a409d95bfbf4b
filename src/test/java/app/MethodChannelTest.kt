package app

import android.util.Base64
import app.bridge.AppPrefs
import com.syteto.vpn.mira_vpn.MainActivity
import com.syteto.vpn.mira_vpn.bg.XrayVpnService
import java.io.File
import model.ServiceStatus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class MethodChannelTest {
    private lateinit var host: FlutterHost

    @Before
    fun launch() {
        host = FlutterHost()
        host.call("change_options", TestFiles.OPTIONS)
    }

    private fun generate(text: String): JSONObject = (host.call("generate_config", mapOf("path" to TestFiles.file(".txt", text))) as String).let { check(!it.startsWith("error")) { it }; JSONObject(it) }

    private fun outbound(config: JSONObject, index: Int = 0) = config.getJSONArray("outbounds").getJSONObject(index)

    @Test
    fun setupMakesTheDirectories() {
        File(RuntimeEnvironment.getApplication().cacheDir, "probe").delete()
        assertEquals("", host.call("setup"))
        assertTrue(RuntimeEnvironment.getApplication().cacheDir.isDirectory)
    }

    @Test
    fun changeOptionsUnderBothNamesStoresThem() {
        assertEquals(true, host.call("change_hiddify_options", "{\"log-level\":\"debug\"}"))
        assertEquals("debug", generate(TestFiles.VLESS).getJSONObject("log").getString("loglevel"))
        assertEquals(true, host.call("change_options", TestFiles.OPTIONS))
        assertEquals("warning", generate(TestFiles.VLESS).getJSONObject("log").getString("loglevel"))
        assertTrue((host.call("change_options", 42) as String).startsWith("error OPTIONS_ERROR"))
    }

    @Test
    fun generateConfigTurnsEachProfileKindIntoXray() {
        val link = outbound(generate(TestFiles.VLESS))
        assertEquals("vless", link.getString("protocol"))
        assertEquals("example.com", link.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"))
        assertEquals("ws", link.getJSONObject("streamSettings").getString("network"))

        // A subscription of several links, plain and Base64 ones: the link named like the active
        // profile is chosen.
        val vmess = "vmess://" + Base64.encodeToString(
            "{\"v\":\"2\",\"ps\":\"Chosen\",\"add\":\"v.example\",\"port\":\"443\",\"id\":\"a3482e88-686a-4a58-8126-99c9df64b7bf\",\"aid\":\"0\",\"net\":\"ws\",\"path\":\"/v\",\"tls\":\"tls\"}".toByteArray(), Base64.NO_WRAP)
        val ss = "ss://" + Base64.encodeToString("aes-128-gcm:pw".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) + "@s.example:8388#Other"
        val subscription = "${TestFiles.TROJAN}\n$vmess\n$ss\n"
        AppPrefs.setPref("active_profile_name", "Chosen")
        assertEquals("vmess", outbound(generate(subscription)).getString("protocol"))
        AppPrefs.setPref("active_profile_name", "Other")
        assertEquals("aes-128-gcm", outbound(generate(subscription)).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getString("method"))
        AppPrefs.setPref("active_profile_name", "")
        // Common link forms: a plugin query after the port, a query on a Base64 vmess link, a '+' in a password.
        val plugin = outbound(generate(ss.replace("8388#", "8388/?plugin=obfs-local#")))
        assertEquals(8388, plugin.getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getInt("port"))
        assertEquals("vmess", outbound(generate(vmess + "?remarks=Chosen")).getString("protocol"))
        val socks = outbound(generate("socks://user:a+b%2Fc@s.example:1080#S")).getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals("a+b/c", socks.getJSONArray("users").getJSONObject(0).getString("pass"))

        val xray = generate("{\"outbounds\":[{\"tag\":\"proxy\",\"protocol\":\"trojan\",\"settings\":{\"servers\":[{\"address\":\"t.example\",\"port\":443,\"password\":\"p\"}]}}]}")
        assertEquals("trojan", outbound(xray).getString("protocol"))

        val singbox = generate("{\"outbounds\":[{\"type\":\"selector\",\"tag\":\"select\",\"default\":\"b\"}," +
            "{\"type\":\"vless\",\"tag\":\"a\",\"server\":\"a.example\",\"server_port\":443,\"uuid\":\"a3482e88-686a-4a58-8126-99c9df64b7bf\"}," +
            "{\"type\":\"shadowsocks\",\"tag\":\"b\",\"server\":\"b.example\",\"server_port\":8388,\"method\":\"aes-128-gcm\",\"password\":\"pw\"}," +
            "{\"type\":\"direct\",\"tag\":\"direct\"}]}")
        assertEquals("b", outbound(singbox).getString("tag"))
        assertEquals("shadowsocks", outbound(singbox).getString("protocol"))
        assertEquals("vless", outbound(singbox, 1).getString("protocol"))

        assertTrue((host.call("build_config", mapOf("path" to TestFiles.file(".txt", "not a profile"))) as String).startsWith("error CONFIG_ERROR"))
    }

    @Test
    fun generateConfigRefusesBlankOptionsOrPath() {
        assertEquals("error CONFIG_ERROR: path is blank", host.call("generate_config", mapOf("path" to " ")))
        host.call("change_options", "")
        assertEquals("error CONFIG_ERROR: configOptions is blank", host.call("generate_config", mapOf("path" to TestFiles.file(".txt", TestFiles.VLESS))))
    }

    @Test
    fun validateConfigAnswersEmptyForAGoodFileAndAMessageForABadOne() {
        val temp = File(RuntimeEnvironment.getApplication().cacheDir, "validate.json").absolutePath
        assertEquals("", host.call("validate_config", mapOf("path" to TestFiles.file(".txt", TestFiles.VLESS), "tempPath" to temp, "debug" to false)))
        assertTrue(File(temp).readText().contains("vless"))
        val bad = host.call("parse_config", mapOf("path" to TestFiles.file(".txt", "nothing here"), "tempPath" to temp, "debug" to false))
        assertEquals("No convertible Xray outbounds were found", bad)
        assertTrue((host.call("validate_config", mapOf("path" to "x")) as String).startsWith("error CONFIG_VALIDATE_ERROR"))
    }

    @Test
    fun profileDelayTestTimesARequestThroughTheCore() {
        val server = TestFiles.server { _, _ -> Triple(204, emptyMap(), "") }
        try {
            val url = "http://127.0.0.1:${server.address.port}/generate_204"
            val delay = host.call("profile_delay_test", mapOf("path" to TestFiles.file(".txt", TestFiles.VLESS), "testUrl" to url, "timeoutMs" to 3000))
            assertTrue("delay $delay", delay is Int && delay >= 0)
            XrayVpnService.serviceState.value = ServiceStatus.Started
            assertEquals(null, host.call("profile_delay_test", mapOf("path" to "x", "testUrl" to url)))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun fetchSubscriptionFollowsARedirectWithBasicAuth() {
        val server = TestFiles.server { path, auth ->
            when {
                path == "/old" -> Triple(302, mapOf("Location" to "/sub"), "")
                auth == "Basic " + Base64.encodeToString("user:pass".toByteArray(), Base64.NO_WRAP) -> Triple(200, emptyMap(), TestFiles.VLESS)
                else -> Triple(401, emptyMap(), "")
            }
        }
        try {
            val base = "http://user:pass@127.0.0.1:${server.address.port}"
            assertEquals(TestFiles.VLESS, host.call("fetch_subscription", mapOf("url" to "$base/old")))
            val refused = host.call("fetch_subscription", mapOf("url" to "http://127.0.0.1:${server.address.port}/sub")) as String
            assertTrue(refused, refused.startsWith("error FETCH_SUBSCRIPTION_ERROR"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun callsThatNeedARunningCoreAnswerByState() {
        val profile = TestFiles.file(".txt", TestFiles.VLESS)
        assertEquals(true, host.call("restart", mapOf("path" to profile, "name" to "P")))
        assertEquals(false, host.call("select_outbound", mapOf("groupTag" to "g", "outboundTag" to "o")))
        assertEquals(false, host.call("url_test", mapOf("groupTag" to "g")))
        XrayVpnService.serviceState.value = ServiceStatus.Started
        assertTrue((host.call("restart", mapOf("path" to profile, "name" to "P")) as String).startsWith("error RESTART_ERROR"))
        assertTrue((host.call("select_outbound", mapOf("groupTag" to "g", "outboundTag" to "o")) as String).startsWith("error SELECT_OUTBOUND_ERROR"))
        assertTrue((host.call("url_test", mapOf("groupTag" to "g")) as String).startsWith("error URL_TEST_ERROR"))
        assertEquals("Started", host.call("get_status"))
    }

    @Test
    fun clearLogsEmptiesThePendingLinesAndSignalsTheLogsStream() {
        MainActivity.instance.pendingEvents.add("line")
        assertEquals(true, host.call("clear_logs"))
        assertTrue(MainActivity.instance.pendingEvents.isEmpty())
        assertEquals(listOf(emptyList<String>(), true), host.eventsOn("service.logs"))
    }

    @Test
    fun generateWarpConfigIsNotImplemented() {
        assertEquals("error NOT_IMPLEMENTED: GenerateWarpConfig not available in v3.x", host.call("generate_warp_config"))
    }

    @Test
    fun groupsAndStatsStreamsStayQuiet() {
        host.call("get_status")
        listOf("groups", "active-groups", "stats").forEach { assertEquals(emptyList<Any?>(), host.eventsOn(it)) }
        assertNotEquals(emptyList<Any?>(), host.eventsOn("service.status"))
    }
}
