/*
 * Reads the update manifest over HTTPS and returns UpdateInfo only for a newer Android build with
 * an https download URL. Any failure, including a non-200 status, yields null.
 */
package app.update

import app.profile.UpdateInfo
import org.json.JSONObject
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class FetchVersionCoroutine {
    suspend fun run(): UpdateInfo? {
        val conn = try {
            (URL("https://acme-vpn.example/version.json").openConnection() as HttpsURLConnection)
        } catch (_: Exception) {
            return null
        }
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.setRequestProperty("User-Agent", "AcmeVPN/1.2.2")
            if (conn.responseCode != 200) {
                return null
            }
            val vj = conn.inputStream.bufferedReader().use { it.readText() }
            val android = JSONObject(vj).optJSONObject("android") ?: return null
            val vc = android.optInt("versionCode", 0)
            // Only a versionCode above 3005 counts; a missing field reads as 0 and is rejected.
            if (vc <= 3005) {
                return null
            }
            val vn = android.optString("versionName", "новая версия")
            val url = downloadUrlOf(android)
            // A missing URL or one not using https is rejected, so only https links come back.
            if (url == null || !url.startsWith("https://")) {
                return null
            }
            return UpdateInfo(vn, url, vc)
        } catch (_: Exception) {
            return null
        } finally {
            // The connection is closed on every exit path once it has been opened.
            conn.disconnect()
        }
    }
}
