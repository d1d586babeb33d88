/*
 * Turns one parsed VLESS key into a single JSON config string. A tun inbound takes in device
 * traffic, and the DNS section and route rules decide what goes through the VLESS proxy outbound
 * and what leaves directly. Only tls and reality keys get a tls block, and only the listed
 * transport types get a transport block.
 */
package core

import app.profile.VlessKey
import org.json.JSONArray
import org.json.JSONObject

/** Builds the VPN core's (sing-box) JSON config for one VLESS key. */
object ConfigBuilder {
    @JvmStatic
    fun build(key: VlessKey): String {
        val proxy = JSONObject()
            .put("type", "vless")
            .put("tag", "proxy")
            .put("server", key.address)
            .put("server_port", key.port)
            .put("uuid", key.uuid)
            .put("packet_encoding", "xudp")
        if (key.flow.isNotEmpty()) proxy.put("flow", key.flow)
        if (key.security == "tls" || key.security == "reality") {
            // With no sni the server address serves as the TLS server name; for example, a key for
            // host h with no sni sends h.
            val tls = JSONObject().put("enabled", true).put("server_name", key.sni.ifEmpty { key.address })
            // sing-box refuses a reality client without uTLS, so a reality key without fp gets chrome's.
            if (key.fingerprint.isNotEmpty() || key.security == "reality") {
                tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", key.fingerprint.ifEmpty { "chrome" }))
            }
            if (key.security == "reality") {
                tls.put("reality", JSONObject().put("enabled", true).put("public_key", key.pbk).put("short_id", key.sid))
            }
            proxy.put("tls", tls)
        }
        when (key.type) {
            "ws", "grpc", "http", "httpupgrade" -> proxy.put("transport", JSONObject().put("type", key.type))
            "h2" -> proxy.put("transport", JSONObject().put("type", "http"))
        }
        // auto_route and strict_route make the tun take over the device's routes.
        val tun = JSONObject()
            .put("type", "tun")
            .put("tag", "tun-in")
            .put("address", JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
            .put("mtu", 9000)
            .put("auto_route", true)
            .put("strict_route", true)
            .put("stack", "mixed")
        // The outbound any rule sends lookups made by outbounds themselves, such as resolving the
        // proxy server's name, to the local resolver. All other queries end at the remote server
        // through the proxy.
        val dns = JSONObject()
            .put("servers", JSONArray()
                .put(JSONObject().put("tag", "remote").put("address", "tls://1.1.1.1").put("detour", "proxy"))
                .put(JSONObject().put("tag", "local").put("address", "local").put("detour", "direct")))
            .put("rules", JSONArray().put(JSONObject().put("outbound", "any").put("server", "local")))
            .put("final", "remote")
        // Rules run in order: sniffing comes first so DNS can be recognised and hijacked, private
        // destinations bypass the proxy, and the rest falls to final proxy.
        val route = JSONObject()
            .put("rules", JSONArray()
                .put(JSONObject().put("action", "sniff"))
                .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
                .put(JSONObject().put("ip_is_private", true).put("outbound", "direct")))
            .put("final", "proxy")
            .put("auto_detect_interface", true)
        // The tags proxy and direct must match the names used by the dns and route sections.
        return JSONObject()
            .put("log", JSONObject().put("level", "warn"))
            .put("dns", dns)
            .put("inbounds", JSONArray().put(tun))
            .put("outbounds", JSONArray().put(proxy).put(JSONObject().put("type", "direct").put("tag", "direct")))
            .put("route", route)
            .toString()
    }
}
