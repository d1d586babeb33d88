/*
 * Has two helpers: one stores a new key as the active profile under a fresh random id, the other
 * reads an optional download URL from JSON.
 */
package app.update

import app.profile.Profile
import org.json.JSONObject
import store.ProfileStore
import java.util.UUID

/** Stores a key as a new active profile that keeps the subscription link it came from, if any. */
fun parseProfile(raw: String, link: String?): Profile {
    val profile = Profile(UUID.randomUUID().toString(), raw.trim(), null as String?, link)
    ProfileStore.add(profile)
    return profile
}

/** The download URL of the version file's "android" object, or null when it names none. */
fun downloadUrlOf(json: JSONObject): String? = json.optString("url").ifBlank { null }
