/*
 * Calls VpnStateHolder.refresh once per second without end; only cancellation of the caller stops
 * it.
 */
package app.update

import app.profile.VpnStateHolder
import kotlinx.coroutines.delay

class ResumedLoopCoroutine {
    suspend fun run() {
        // Refreshes the VPN state over and over, pausing between rounds.
        while (true) {
            VpnStateHolder.refresh()
            delay(1_000)
        }
    }
}
