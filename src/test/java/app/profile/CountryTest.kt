/*
 * Robolectric tests of the country lookup queue and of the flag and name fallbacks. Each test
 * first calls freshApp and starts a stub GeoServer that knows two hosts. The tests check what ends
 * up stored in ProfileStore.
 */
package app.profile

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import com.rentetix.vpn.freshApp
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.ProfileStore
import stubs.GeoServer

@RunWith(RobolectricTestRunner::class)
class CountryTest {
    /**
     * Only these two hosts get a country back; any other host gets no successful lookup.
     */
    private val geo = GeoServer(mapOf("de.example.net" to "DE", "2001:db8::7" to "FI"))

    @Before
    fun start() {
        freshApp()
        geo.start()
    }

    @After
    fun stop() = geo.stop()

    private fun key(host: String, name: String = "") = "vless://u@$host:443?security=tls#$name"

    @Test
    fun profilesWithoutCountryGetOneFromTheLookup() = runBlocking {
        val hosts = listOf("de.example.net", "[2001:db8::7]")
        val profiles = hosts.map { Profile(it, key(it, "Server"), 12, null).also { p -> ProfileStore.add(p) } }
        // Started undispatched, so it is already waiting on the store flow before anything is
        // enqueued and cannot miss the first emission.
        val update = async(start = CoroutineStart.UNDISPATCHED) { ProfileRegistry.store.first() }
        profiles.forEach { ProfileRegistry.enqueue(it) }
        // Waits for the first store emission and then for the pending set to drain, within ten
        // seconds.
        withTimeout(10_000) { update.await(); while (ProfileRegistry.profiles.isNotEmpty()) delay(20) }
        assertEquals(listOf("DE", "FI"), ProfileStore.profiles().map { it.country })
    }

    @Test
    fun noCountryIsStoredWithoutASuccessfulLookup() = runBlocking {
        val known = Profile("p1", key("de.example.net"), "SE", null)
        val unknown = Profile("p2", key("nowhere.example.org"), 12, null)
        listOf(known, unknown).forEach { ProfileStore.add(it) }
        val update = async(start = CoroutineStart.UNDISPATCHED) { ProfileRegistry.store.first() }
        ProfileRegistry.enqueue(known)
        // A profile that already has a country is not added to the pending set.
        assertEquals(emptySet<String>(), ProfileRegistry.profiles)
        ProfileRegistry.enqueue(unknown)
        withTimeout(10_000) { while (ProfileRegistry.profiles.isNotEmpty()) delay(20) }
        // The extra pause gives a late store emission time to happen before the check that none
        // came.
        delay(100)
        assertFalse(update.isCompleted)
        update.cancel()
        assertEquals(listOf("SE", null), ProfileStore.profiles().map { it.country })
    }

    @Test
    fun flagsAndNamesFallBackInOrder() {
        val flags = listOf(
            Profile("1", key("h", "Germany"), "se", null) to "🇸🇪",
            Profile("2", key("h", "Germany-1"), 12, null) to "🇩🇪",
            Profile("3", key("h", "Fast%20NL-2"), 12, null) to "🇳🇱",
            Profile("4", key("h", "Fast%20XY%202"), "  ", null) to "🌐",
        )
        // A stored country wins over the name, so Germany stored with se gives the Swedish flag.
        // Otherwise the name is read for a country name or code, and a blank country with neither
        // gives the globe.
        assertEquals(flags.map { it.second }, flags.map { CountryCodes.flagFor(it.first) })
        val names = listOf(
            key("h", "Berlin%20-%201") to "Berlin",
            key("h", "-fast") to "-fast",
            key("de.example.net") to "de.example.net:443",
            "not a key, just some pasted text" to "not a key, just some pas",
        )
        // A trailing " - 1" is dropped and a lone dash word stays. A key without a name shows
        // host:port, and non-key text is cut to its first 24 characters.
        assertEquals(names.map { it.second }, names.map { CountryCodes.displayName(it.first) })
    }
}
