package core

import android.net.Uri
import app.profile.ProfileException
import app.profile.VlessKey

/** Reads a vless://uuid@host:port?params#name key. */
object KeyParser {
    /** Parses [raw] into a [VlessKey]; a malformed key throws [ProfileException] with a message the user reads. */
    @JvmStatic
    fun parse(raw: String): VlessKey {
        val text = raw.trim()
        if (text.isEmpty()) throw ProfileException("Вставьте ключ")
        if (!text.startsWith("vless://", ignoreCase = true)) throw ProfileException("Ключ должен начинаться с vless://")
        val body = text.substring("vless://".length)
        val name = Uri.decode(body.substringAfter('#', ""))
        val withoutName = body.substringBefore('#')
        val authority = withoutName.substringBefore('?').substringBefore('/')
        // With no @, the UUID comes out empty and parsing stops here, before the host step could
        // take the whole authority.
        val uuid = Uri.decode(authority.substringBefore('@', ""))
        if (uuid.isBlank()) throw ProfileException("В ключе нет UUID")
        val hostPort = authority.substringAfter('@')
        val host: String
        val port: String
        // A bracketed IPv6 host is cut at its brackets so its colons are not taken as the port
        // separator; the port is what follows "]:".
        if (hostPort.startsWith("[")) {
            host = hostPort.substringAfter('[').substringBefore(']')
            port = hostPort.substringAfter("]:", "")
        } else {
            // The last colon splits host from port: "h:443" gives host h and port 443. A text with
            // no colon becomes all host with an empty port, which fails below.
            host = hostPort.substringBeforeLast(':')
            port = hostPort.substringAfterLast(':', "")
        }
        if (host.isBlank()) throw ProfileException("В ключе нет адреса сервера")
        // Empty, non-numeric or out-of-range ports such as 0 or 70000 all end here.
        val portNumber = port.toIntOrNull()?.takeIf { it in 1..65535 }
            ?: throw ProfileException("В ключе неверный порт: «$port»")
        // A parameter without = gets an empty value, and a repeated name keeps its last value.
        val params = withoutName.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            Uri.decode(it.substringBefore('=')) to Uri.decode(it.substringAfter('=', ""))
        }
        val security = params["security"].orEmpty().ifEmpty { "none" }
        val pbk = params["pbk"].orEmpty()
        if (security == "reality" && pbk.isEmpty()) throw ProfileException("Для reality в ключе нужен pbk")
        return VlessKey(
            uuid, host, portNumber, security,
            params["sni"].orEmpty(), pbk, params["sid"].orEmpty(), params["fp"].orEmpty(),
            params["type"].orEmpty().ifEmpty { "tcp" }, params["encryption"].orEmpty().ifEmpty { "none" },
            params["flow"].orEmpty(), name,
        )
    }
}
