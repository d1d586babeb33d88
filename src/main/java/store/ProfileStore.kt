/*
 * Keeps all profiles as one JSON array string in encrypted preferences, with the active id stored
 * beside it. Every change reads the whole list, edits it and saves it back. All members are
 * synchronized on the object, so these read-modify-write steps cannot interleave across threads.
 */
package store

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.profile.Profile
import org.json.JSONArray
import org.json.JSONObject

/**
 * The one profile store: the profile list under "profiles" and the active profile's id under
 * "active_id", in the encrypted preferences file rentetix_secure that RentetixApp opens.
 */
object ProfileStore {
    /**
     * Stays null until the opened file is assigned. Until then, profiles and current return empty
     * results, and the writing methods need it set.
     */
    @JvmField
    @Volatile
    var prefs: SharedPreferences? = null

    /** Opens the encrypted file; it throws when the file or its keys cannot be read. */
    @JvmStatic
    fun open(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            context,
            "rentetix_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    @JvmStatic
    @Synchronized
    fun profiles(): List<Profile> {
        val json = prefs?.getString("profiles", null) ?: return emptyList()
        val array = JSONArray(json)
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            // Empty strings that save stores for country and subUrl read back as null.
            Profile(o.getString("id"), o.getString("raw"), o.optString("country").ifEmpty { null }, o.optString("subUrl").ifEmpty { null })
        }
    }

    @JvmStatic
    @Synchronized
    fun save(list: List<Profile>) {
        val array = JSONArray()
        for (p in list) {
            array.put(JSONObject().put("id", p.id).put("raw", p.raw).put("country", p.country ?: "").put("subUrl", p.subUrl ?: ""))
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate profiles() call sees the new list.
        prefs!!.edit().putString("profiles", array.toString()).apply()
    }

    /** The active profile, or null when the active id names none. */
    @JvmStatic
    @Synchronized
    fun current(): Profile? {
        val id = prefs?.getString("active_id", null) ?: return null
        return profiles().firstOrNull { it.id == id }
    }

    @JvmStatic
    @Synchronized
    fun setActive(id: String) {
        prefs!!.edit().putString("active_id", id).apply()
    }

    /** Adds a profile and makes it the active one. */
    @JvmStatic
    @Synchronized
    fun add(profile: Profile) {
        // Saving first means the new id is already in the list when it becomes active.
        save(profiles() + profile)
        setActive(profile.id)
    }

    /** Removes a profile; when it was the active one, the first left becomes active. */
    @JvmStatic
    @Synchronized
    fun remove(id: String) {
        val active = prefs!!.getString("active_id", null)
        val left = profiles().filter { it.id != id }
        save(left)
        // This also holds when no active id was set or it was already stale. Removing the active B
        // from [A, B, C] makes A active, and removing the last profile clears the key.
        if (left.none { it.id == active }) {
            val edit = prefs!!.edit()
            if (left.isEmpty()) edit.remove("active_id") else edit.putString("active_id", left[0].id)
            edit.apply()
        }
    }

    @JvmStatic
    @Synchronized
    fun setCountry(id: String, country: String) {
        save(profiles().map { if (it.id == id) Profile.copy(it, null, country, null, 10) else it })
    }

    /** Keeps the key a subscription link gave last; the country is looked up again for it. */
    @JvmStatic
    @Synchronized
    fun updateSubscriptionRaw(id: String, raw: String) {
        // Profiles whose raw is unchanged are left untouched.
        save(profiles().map { if (it.id == id && it.raw != raw) Profile.copy(it, raw, null, null, 8) else it })
    }
}
