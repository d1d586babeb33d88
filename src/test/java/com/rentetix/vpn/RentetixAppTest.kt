/*
 * Tests what RentetixApp.onCreate does to the stored preferences. A legacy vless_key becomes the
 * current profile, a blank one is left alone, and a store that cannot be opened is recreated.
 * restartWith rewrites the preferences from ProfileStore.open, drops the cached prefs and runs
 * onCreate again.
 */
package com.rentetix.vpn

import app.profile.Profile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.ProfileStore

@RunWith(RobolectricTestRunner::class)
class RentetixAppTest {
    /**
     * Runs for each test instance, so every test starts from a reset app.
     */
    private val app = freshApp()
    private val key = "vless://0f1e2d3c-aaaa-bbbb-cccc-123456789abc@de.example.net:443?security=tls#Germany"

    private fun restartWith(edit: (android.content.SharedPreferences.Editor) -> Unit) {
        val prefs = ProfileStore.open(app)
        prefs.edit().clear().also(edit).commit()
        ProfileStore.prefs = null
        app.onCreate()
    }

    @Test
    fun legacyKeyBecomesTheActiveProfile() {
        // Surrounding whitespace is trimmed, and the legacy entry is removed once it has been
        // moved.
        restartWith { it.putString("vless_key", "  $key\n") }
        val profiles = ProfileStore.profiles()
        assertEquals(1, profiles.size)
        assertEquals(key, profiles[0].raw)
        assertEquals(profiles[0], ProfileStore.current())
        assertFalse(ProfileStore.prefs!!.contains("vless_key"))
    }

    @Test
    fun blankLegacyKeyIsLeftAsItIs() {
        restartWith { it.putString("vless_key", "   ") }
        assertEquals(emptyList<Any>(), ProfileStore.profiles())
        assertEquals("   ", ProfileStore.prefs!!.getString("vless_key", null))
    }

    @Test
    fun storeThatCannotBeOpenedIsRecreated() {
        val keyset = "__androidx_security_crypto_encrypted_prefs_key_keyset__"
        // Puts an unreadable value under the keyset entry of the encrypted store's file so that
        // opening it fails; after onCreate the store works again and the bad value is gone.
        app.getSharedPreferences("rentetix_secure", 0).edit().putString(keyset, "not a keyset").commit()
        ProfileStore.prefs = null
        app.onCreate()
        assertNotNull(ProfileStore.prefs)
        ProfileStore.add(Profile("a", key, 12, null))
        assertEquals(1, ProfileStore.profiles().size)
        assertFalse(app.getSharedPreferences("rentetix_secure", 0).getString(keyset, null) == "not a keyset")
    }
}
