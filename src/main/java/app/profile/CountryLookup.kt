/*
 * Resolves a server host to a two-letter country code through one blocking HTTP request to a
 * geolocation service, and turns every failure into null.
 */
package app.profile

import android.net.Uri
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Looks up the country of a server host with the ip-api.com geolocation service. */
object CountryLookup {
    /** The host's two-letter country code, or null when the lookup fails; an IPv6 host is asked without its brackets. */
    @JvmStatic
    fun countryCode(host: String): String? = try {
        // The fields query keeps the reply to status and countryCode, and percent-encoding keeps
        // the host's colons inside the path.
        val conn = URL("http://ip-api.com/json/" + Uri.encode(host.removeSurrounding("[", "]")) + "?fields=status,countryCode").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // A missing status, a failed lookup or a code that is not exactly two characters long
            // all give null.
            json.optString("countryCode").takeIf { json.optString("status") == "success" && it.length == 2 }
        } finally {
            conn.disconnect()
        }
    } catch (_: Exception) {
        null
    }
}
