/*
 * Resets process-wide singletons so that every test starts from an empty, just-started app.
 */
package com.rentetix.vpn

import app.profile.ProfileRegistry
import app.profile.VpnStateHolder
import com.rentetix.vpn.bg.NetworkMonitor
import model.VpnStatus
import org.robolectric.RuntimeEnvironment
import store.ProfileStore

/**
 * Robolectric runs all tests in one process, where a device starts the app in a new one: the app's
 * process-wide state is set back and RentetixApp.onCreate runs again on this test's files.
 */
fun freshApp(): RentetixApp {
    // Nulled so that onCreate opens the preference store again for this test.
    ProfileStore.prefs = null
    VpnStateHolder.service = null
    VpnStateHolder.state.value = VpnStatus()
    ProfileRegistry.profiles.clear()
    // Stops network tracking left over from an earlier test and drops its listener.
    NetworkMonitor.INSTANCE.unregister()
    NetworkMonitor.listener = null
    return (RuntimeEnvironment.getApplication() as RentetixApp).also { it.onCreate() }
}
