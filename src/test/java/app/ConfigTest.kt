/*
 * JUnit tests under Robolectric for the configuration path. They cover sing-box outbounds
 * converted to Xray, options parsed from JSON with defaults and clamping, and full, tun and
 * delay-test configs. They also cover boost payload parsing and subscription fetching against a
 * local test server. Each test feeds literal JSON and checks the output JSON or the parsed
 * objects.
 */
package app

import app.core.ConfigParser
import app.core.OutboundConverter
import app.core.SubscriptionFetcher
import app.xray.BoostOlcboxController
import app.xray.OlcRtcTunnel
import app.xray.RuntimeBackend
import app.xray.SingboxToXrayConverter
import app.xray.XrayAndroidOptions
import app.xray.XrayConfigBuilder
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under config conversion and building, on plain inputs. */
@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val options = XrayAndroidOptions()

    @Test
    fun singboxConversionMapsTlsTransportsAndSkipsWhatXrayLacks() {
        val result = SingboxToXrayConverter.convert(
            "[{\"type\":\"vless\",\"tag\":\"r\",\"server\":\"r.example\",\"server_port\":443,\"uuid\":\"u\",\"flow\":\"xtls-rprx-vision\"," +
                "\"tls\":{\"enabled\":true,\"server_name\":\"sni.example\",\"utls\":{\"fingerprint\":\"firefox\"},\"reality\":{\"enabled\":true,\"public_key\":\"pk\",\"short_id\":\"ab\"}}}," +
                "{\"type\":\"hysteria2\",\"tag\":\"h\",\"server\":\"h.example\",\"server_port\":443,\"password\":\"pw\",\"obfs\":{\"type\":\"salamander\",\"password\":\"ob\"}}," +
                "{\"type\":\"vmess\",\"tag\":\"g\",\"server\":\"g.example\",\"server_port\":443,\"uuid\":\"u\",\"transport\":{\"type\":\"grpc\",\"service_name\":\"svc\"}}," +
                "{\"type\":\"tuic\",\"tag\":\"t\"},{\"type\":\"block\",\"tag\":\"b\"}]", options)
        // TUIC is the only skipped tag; block is neither converted nor skipped, yet it still
        // appears as a fourth, blackhole outbound at index 3.
        assertEquals(listOf("r", "h", "g"), result.convertedOutboundTags)
        assertEquals(listOf("t"), result.skippedOutboundTags)
        // The primary tag is "r", the first converted one.
        assertEquals("r", result.primaryOutboundTag)
        val outbounds = JSONObject(result.configJson).getJSONArray("outbounds")
        val reality = outbounds.getJSONObject(0).getJSONObject("streamSettings")
        assertEquals("reality", reality.getString("security"))
        assertEquals("pk", reality.getJSONObject("realitySettings").getString("publicKey"))
        val hysteria = outbounds.getJSONObject(1)
        assertEquals("hysteria", hysteria.getString("protocol"))
        // The hysteria2 password lands in hysteriaSettings.auth, and the obfs block shows up as a
        // finalmask key.
        assertEquals("pw", hysteria.getJSONObject("streamSettings").getJSONObject("hysteriaSettings").getString("auth"))
        assertTrue(hysteria.getJSONObject("streamSettings").has("finalmask"))
        assertEquals("svc", outbounds.getJSONObject(2).getJSONObject("streamSettings").getJSONObject("grpcSettings").getString("serviceName"))
        assertEquals("blackhole", outbounds.getJSONObject(3).getString("protocol"))
    }

    @Test
    fun conversionOfTextWithNoProxyFails() {
        // Non-JSON text yields no converted tags and no primary tag, not an exception.
        val garbage = SingboxToXrayConverter.convert("not json", options)
        assertTrue(garbage.convertedOutboundTags.isEmpty())
        assertEquals("", garbage.primaryOutboundTag)
        // normalizeOutbounds, by contrast, throws when the only outbound is a direct one.
        val e = assertThrows(UnsupportedOperationException::class.java) {
            OutboundConverter.normalizeOutbounds("{\"outbounds\":[{\"type\":\"direct\",\"tag\":\"d\"}]}", options)
        }
        assertEquals("No convertible Xray outbounds were found", e.message)
    }

    @Test
    fun tunAndDelayTestConfigsGetTheirInbounds() {
        val xray = OutboundConverter.normalizeOutbounds(TestFiles.VLESS, options)
        // libXray's tun config feeds tun2socks through the mixed inbound; libv2ray's has a tun inbound.
        val tun = XrayConfigBuilder.INSTANCE.buildConfig(xray, true, options)
        val inbounds = JSONObject(tun.configJson).getJSONArray("inbounds")
        // Some inbound must listen on mixedPort, the same port that tun2socks is pointed at.
        assertTrue((0 until inbounds.length()).any { inbounds.getJSONObject(it).optInt("port") == options.mixedPort })
        assertEquals(options.mixedPort, tun.tun2SocksOptions.socksServerPort)
        assertEquals(options.mtu, tun.tunOptions.mtu)
        // Without tun, buildConfig produces no tun options.
        assertNull(XrayConfigBuilder.INSTANCE.buildConfig(xray, false, options).tunOptions)
        val v2 = JSONObject(XrayConfigBuilder.INSTANCE.buildTunConfig(xray, true, options).configJson).getJSONArray("inbounds")
        assertTrue((0 until v2.length()).any { v2.getJSONObject(it).optString("protocol") == "tun" })
        // Derived from the tun config, the delay-test config must have exactly one http inbound,
        // on port 12345, and no tun inbound.
        val delay = JSONObject(XrayConfigBuilder.INSTANCE.buildDelayTestConfig(tun.configJson, options, 12345)).getJSONArray("inbounds")
        val http = (0 until delay.length()).map { delay.getJSONObject(it) }.single { it.optString("protocol") == "http" }
        assertEquals(12345, http.getInt("port"))
        assertFalse((0 until delay.length()).any { delay.getJSONObject(it).optString("protocol") == "tun" })
    }

    @Test
    fun ipv6RemoteDnsKeepsTheWholeHost() {
        val xray = OutboundConverter.normalizeOutbounds(TestFiles.VLESS, options)
        // The remote DNS value is a bracketed IPv6 host followed by a port.
        val dnsOptions = ConfigParser.parseConfig("{\"remote-dns-address\":\"[2001:db8::1]:5353\"}", "s")
        val inbounds = JSONObject(XrayConfigBuilder.INSTANCE.buildConfig(xray, true, dnsOptions).configJson).getJSONArray("inbounds")
        val dns = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }.single { it.optString("tag") == "mira-dns-in" }.getJSONObject("settings")
        // Brackets and port are stripped, and the whole IPv6 host survives rather than being cut
        // at a colon.
        assertEquals("2001:db8::1", dns.getString("address"))
        assertEquals(5353, dns.getInt("port"))

        val boost = RuntimeBackend.boostWbBackend.get() as BoostOlcboxController
        val tunnel = boost.createTunnel("{\"location\":{\"roomId\":\"r\",\"key\":\"k\"},\"dns\":\"2001:db8::1\"}", null) as OlcRtcTunnel
        // The compressed IPv6 DNS comes back expanded to eight groups, and dns adds brackets and
        // port 53.
        assertEquals(listOf("2001:db8:0:0:0:0:0:1"), tunnel.tunOptions.dnsServers)
        assertEquals("[2001:db8:0:0:0:0:0:1]:53", tunnel.dns)
    }

    @Test
    fun optionsAreParsedWithDefaultsAndClamped() {
        // Out-of-range values are clamped: mtu 100 rises to 1280, and mixed-port 70000 falls to
        // 65535.
        val parsed = ConfigParser.parseConfig("{\"mtu\":100,\"mixed-port\":70000,\"enable-ipv6\":true}", "s")
        assertEquals(1280, parsed.mtu)
        assertEquals(65535, parsed.mixedPort)
        assertTrue(parsed.enableIpv6)
        assertEquals("s", parsed.sessionName)
        // An empty object gets the defaults, such as local DNS port 6450.
        assertEquals(6450, ConfigParser.parseConfig("{}", "s").localDnsPort)
    }

    @Test
    fun boostPayloadsAreParsedAndChecked() {
        // active_location_id "b" matches the second storage_id, so that location's id and key
        // become roomId and key.
        val config = BoostOlcboxController.parseBoostConfig(
            "{\"boostPayload\":{\"locations\":[{\"storage_id\":\"a\",\"id\":\"room-a\",\"key\":\"ka\"},{\"storage_id\":\"b\",\"id\":\"room-b\",\"key\":\"kb\",\"provider\":\"yandex\"}],\"active_location_id\":\"b\"}}")
        assertEquals("room-b", config.roomId)
        assertEquals("kb", config.key)
        assertEquals("telemost", BoostOlcboxController.mapProvider("yandex"))
        // A payload holding only a wbStream object is rejected.
        assertThrows(IllegalArgumentException::class.java) { BoostOlcboxController.parseBoostConfig("{\"wbStream\":{}}") }
        // A location without a key still parses; validateLocation is the step that rejects it.
        val noKey = BoostOlcboxController.parseBoostConfig("{\"location\":{\"roomId\":\"r\"}}")
        assertThrows(IllegalArgumentException::class.java) { BoostOlcboxController.validateLocation(noKey) }
    }

    @Test
    fun subscriptionFetchRefusesErrorsAndEndlessRedirects() {
        // Every path other than /missing redirects to /loop, so following redirects never ends.
        val server = TestFiles.server { path, _ ->
            if (path == "/missing") Triple(404, emptyMap(), "") else Triple(302, mapOf("Location" to "/loop"), "")
        }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            assertThrows(IOException::class.java) { SubscriptionFetcher.fetchSubscription(3000, "$base/missing", null) }
            assertThrows(IOException::class.java) { SubscriptionFetcher.fetchSubscription(3000, "$base/loop", null) }
        } finally {
            // Stopped with zero delay in finally so that a failed assertion does not leave the
            // port bound.
            server.stop(0)
        }
    }
}
