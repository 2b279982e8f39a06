/*
 * Builds configs with XrayConfigBuilder and SingBoxConfigBuilder from fixed servers and parses the
 * JSON back to check its structure: inbound SOCKS port, outbound tags and their order, server
 * address and port, credentials and TLS or Reality fields. The small extension helpers use !!, so
 * a missing key fails the test with a NullPointerException rather than an assertion message.
 * Numbers are compared as their string content, so port 443 is checked as "443".
 */
package io.sellanor.sellanor

import androidx.test.core.app.ApplicationProvider
import io.sellanor.sellanor.vpn.SingBoxConfigBuilder
import io.sellanor.sellanor.vpn.XrayConfigBuilder
import kotlinx.serialization.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

// Xray and sing-box configs built for VLESS (Reality, WebSocket) and Hysteria2 servers: structure only.
@RunWith(SellanorTestRunner::class)
class ConfigBuildersTest {
    /**
     * A getter, so the application context is fetched on each use.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * A fixed user id so the built outbounds can be matched against it.
     */
    private val uuid = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0"
    private val reality = VlessMeta(uuid, "203.0.113.7", 443, flow = "xtls-rprx-vision", security = "reality",
        publicKey = "PUBKEY", shortId = "ab12", sni = "www.example.com", fingerprint = "chrome", network = "tcp")
    /**
     * Wraps a meta in a server whose address is the meta's host; the other arguments are fixed.
     */
    private fun server(meta: VlessMeta) = Server("s1", "NL", "NL", "Amsterdam", 0f, 0f, 10, 5, meta.host, vless = meta)
    private fun parse(s: String) = Json.parseToJsonElement(s).jsonObject
    private fun JsonElement.o(k: String) = jsonObject[k]!!.jsonObject
    private fun JsonElement.s(k: String) = jsonObject[k]!!.jsonPrimitive.content
    private fun JsonObject.arr(k: String) = this[k]!!.jsonArray.map { it.jsonObject }

    private fun xrayBuilder(profile: Profile) = XrayConfigBuilder(ctx, profile, ConnectionPreset.defaultPresets()[0],
        listOf("1.1.1.1"), { null }, mutableMapOf(), isLockdownActive = false)
    private fun xray(profile: Profile, s: Server) = parse(xrayBuilder(profile).buildSingle(s))

    @Test fun xrayVlessRealityAndWebSocket() {
        val cfg = xray(Profile(), server(reality))
        // The core SOCKS inbound must be on 10808.
        assertTrue(cfg.arr("inbounds").any { it.s("tag") == XrayConfigBuilder.CORE_SOCKS_TAG && it.s("port") == "10808" })
        val outs = cfg.arr("outbounds")
        // Outbound order is asserted, so the VLESS outbound must come first.
        assertEquals(listOf("vless-out", "direct", "dns-out", "block"), outs.map { it.s("tag") })
        val out = outs[0]
        assertEquals("vless", out.s("protocol"))
        val vnext = out.o("settings")["vnext"]!!.jsonArray[0].jsonObject
        assertEquals("203.0.113.7", vnext.s("address")); assertEquals("443", vnext.s("port"))
        val user = vnext["users"]!!.jsonArray[0].jsonObject
        // The user entry may hold the id under any key; only its presence and the flow value are
        // checked.
        assertTrue(user.values.any { it.jsonPrimitive.content == uuid }); assertEquals("xtls-rprx-vision", user.s("flow"))
        val st = out.o("streamSettings")
        assertEquals("tcp", st.s("network")); assertEquals("reality", st.s("security"))
        val rs = st.o("realitySettings")
        assertEquals("PUBKEY", rs.s("publicKey")); assertEquals("ab12", rs.s("shortId")); assertEquals("www.example.com", rs.s("serverName"))
        // Only the presence of routing and dns is checked, not their content.
        assertTrue(cfg.containsKey("routing") && cfg.containsKey("dns"))
        // A dual hop whose exit has no VLESS data falls back to the entry alone.
        val dual = parse(xrayBuilder(Profile()).buildDual(server(reality), server(reality).copy(vless = null)))
        assertEquals("203.0.113.7", dual.arr("outbounds")[0].o("settings")["vnext"]!!.jsonArray[0].jsonObject.s("address"))

        val ws = VlessMeta(uuid, "cdn.example.org", 443, security = "tls", network = "ws", path = "ws", hostHeader = "front.example.org")
        // The profile's transport preference is set to WS for the WebSocket server.
        val wcfg = xray(Profile(transportPreference = TransportPreference.WS), server(ws))
        val wst = wcfg.arr("outbounds")[0].o("streamSettings")
        assertEquals("tls", wst.s("security")); assertNull(wst["realitySettings"])
        assertEquals("cdn.example.org", wst.o("tlsSettings").s("serverName"))
        val wss = wst.o("wsSettings")
        // Path "ws" from the meta must come out as "/ws", and the hostHeader must land in the Host
        // header.
        assertEquals("/ws", wss.s("path")); assertEquals("front.example.org", wss.o("headers").s("Host"))
    }

    @Test fun singBoxVlessAndHysteria2() {
        val cfg = parse(SingBoxConfigBuilder(ctx, Profile()).build(server(reality), mtu = 1400, ipv6Enabled = false))
        // Exactly two inbounds, one of them socks-in on 10808.
        assertEquals(2, cfg.arr("inbounds").size)
        assertTrue(cfg.arr("inbounds").any { it.s("tag") == "socks-in" && it.s("listen_port") == "10808" })
        val outs = cfg.arr("outbounds")
        assertEquals(listOf("proxy", "direct", "block", "dns-out"), outs.map { it.s("tag") })
        val p = outs[0]
        assertEquals("vless", p.s("type")); assertEquals("203.0.113.7", p.s("server")); assertEquals("443", p.s("server_port"))
        assertEquals(uuid, p.s("uuid")); assertEquals("xtls-rprx-vision", p.s("flow"))
        val tls = p.o("tls")
        assertEquals("www.example.com", tls.s("server_name"))
        assertEquals("PUBKEY", tls.o("reality").s("public_key")); assertEquals("ab12", tls.o("reality").s("short_id"))
        assertTrue(cfg.containsKey("route") && cfg.containsKey("dns"))

        // A Hysteria2 meta with an empty userId and a password instead.
        val hy = VlessMeta("", "198.51.100.9", 8443, password = "hy-secret", sni = "hy.example.net", alpn = "h3", protocol = "hysteria2")
        val h = parse(SingBoxConfigBuilder(ctx, Profile()).build(server(hy), mtu = 1400, ipv6Enabled = false)).arr("outbounds")[0]
        assertEquals("hysteria2", h.s("type")); assertEquals("proxy", h.s("tag"))
        assertEquals("198.51.100.9", h.s("server")); assertEquals("8443", h.s("server_port")); assertEquals("hy-secret", h.s("password"))
        // No uuid field may appear on a Hysteria2 outbound.
        assertNull(h["uuid"])
        // A single alpn string becomes a one-element array.
        assertEquals("hy.example.net", h.o("tls").s("server_name")); assertEquals(listOf("h3"), h.o("tls")["alpn"]!!.jsonArray.map { it.jsonPrimitive.content })

        // DPI then VPN: the proxy is chained through the byedpi SOCKS outbound on its port
        val dpi = parse(SingBoxConfigBuilder(ctx, Profile(dpiEnabled = true, dpiMode = DpiMode.DPI_THEN_VPN_ALL), dpiSocksPort = 11080)
            .build(server(reality), mtu = 1400, ipv6Enabled = false)).arr("outbounds").associateBy { it.s("tag") }
        // Outbounds are looked up by tag, so only the detour link and the SOCKS type and port are
        // checked, not their order.
        assertEquals("dpi-socks", dpi["proxy-dpi"]!!.s("detour"))
        assertEquals("socks", dpi["dpi-socks"]!!.s("type")); assertEquals("11080", dpi["dpi-socks"]!!.s("server_port"))
    }
}
