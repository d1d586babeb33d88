package core

import android.util.Base64
import app.profile.ProfileException
import java.net.HttpURLConnection
import java.net.URL

/** Fetches a subscription link: its body holds keys, one a line, as plain text or as base64 of it. */
object SubscriptionFetcher {
    /**
     * Returns the first vless:// key the link serves that [KeyParser.parse] accepts. It throws when the body
     * has no vless:// line, and with the parser's message when none of them parses.
     */
    @JvmStatic
    fun fetch(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            if (conn.responseCode != 200) throw ProfileException("Сервер подписки ответил ${conn.responseCode}")
            val body = conn.inputStream.bufferedReader().use { it.readText() }.trim()
            // A body that is not valid base64 is kept as it is, so its lines are still searched.
            val text = if (body.contains("://")) body else try {
                String(Base64.decode(body, Base64.DEFAULT))
            } catch (_: IllegalArgumentException) {
                body
            }
            val keys = text.lineSequence().map { it.trim() }.filter { it.startsWith("vless://", ignoreCase = true) }.toList()
            if (keys.isEmpty()) throw ProfileException("В подписке нет ключа vless://")
            // When no line parses, the first one is parsed again so its own error message reaches
            // the user.
            return keys.firstOrNull { runCatching { KeyParser.parse(it) }.isSuccess } ?: keys.first().also { KeyParser.parse(it) }
        } finally {
            conn.disconnect()
        }
    }
}
