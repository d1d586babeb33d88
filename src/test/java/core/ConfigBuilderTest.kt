/*
 * Checks the TLS, reality and transport settings ConfigBuilder writes into the first outbound for
 * a parsed vless key. proxy appends the given query to a fixed key, parses and builds it, and
 * returns outbounds[0].
 */
package core

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigBuilderTest {
    private fun proxy(params: String) = JSONObject(ConfigBuilder.build(KeyParser.parse(
        "vless://0f1e2d3c-aaaa-bbbb-cccc-123456789abc@de.example.net:443?$params#DE"))).getJSONArray("outbounds").getJSONObject(0)

    @Test fun tlsRealityAndTransportFollowTheKey() {
        val none = proxy("type=tcp")
        // Without security and with tcp, neither block is written.
        assertEquals(false, none.has("tls") || none.has("transport"))

        // sni and fp become server_name and the uTLS fingerprint, and ws carries over as the
        // transport type.
        val tls = proxy("security=tls&sni=cdn.example&fp=firefox&type=ws")
        assertEquals("cdn.example firefox false ws", tls.getJSONObject("tls").let {
            "${it["server_name"]} ${it.getJSONObject("utls")["fingerprint"]} ${it.has("reality")} " } +
            tls.getJSONObject("transport")["type"])

        // Without sni the host is the server name, without fp no uTLS block is written, and h2
        // maps to the http transport.
        val bare = proxy("security=tls&type=h2")
        assertEquals("de.example.net false http", bare.getJSONObject("tls").let { "${it["server_name"]} ${it.has("utls")} " } +
            bare.getJSONObject("transport")["type"])

        // sing-box refuses a reality client without uTLS ("uTLS is required by reality client")
        val reality = proxy("security=reality&pbk=PUBKEY&sid=ab12&sni=www.example.com&flow=xtls-rprx-vision&type=grpc")
        val t = reality.getJSONObject("tls")
        assertEquals("www.example.com PUBKEY ab12 true grpc xtls-rprx-vision",
            "${t["server_name"]} ${t.getJSONObject("reality")["public_key"]} ${t.getJSONObject("reality")["short_id"]} " +
            "${t.optJSONObject("utls")?.optBoolean("enabled")} ${reality.getJSONObject("transport")["type"]} ${reality["flow"]}")
    }
}
