/*
 * Collects VpnStateHolder.state until cancelled, handing each state to a mode-0 StateCollector.
 */
package app.update

import app.profile.VpnStateHolder
import com.rentetix.vpn.MainActivity

class LaunchFlowCollectorCoroutine(private val activity: MainActivity) {
    suspend fun run() {
        VpnStateHolder.state.collect(StateCollector(activity, 0))
    }
}
