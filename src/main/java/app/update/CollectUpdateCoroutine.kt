/*
 * Suspends collecting ProfileRegistry.store, passing each emitted value to a mode-1
 * StateCollector.
 */
package app.update

import com.rentetix.vpn.MainActivity
import app.profile.ProfileRegistry

class CollectUpdateCoroutine(private val activity: MainActivity) {
    suspend fun run() {
        ProfileRegistry.store.collect(StateCollector(activity, 1))
    }
}
