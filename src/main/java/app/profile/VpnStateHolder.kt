/*
 * Holds one process-wide StateFlow of VpnStatus that the service writes through set and the screen
 * collects; refresh corrects a stale state by checking whether a service instance is registered.
 */
package app.profile

import com.rentetix.vpn.bg.RentetixVpnService
import kotlinx.coroutines.flow.MutableStateFlow
import model.VpnStatus

/** Holds the VPN state that the service sets and the screen follows. */
object VpnStateHolder {
    /**
     * Starts as DISCONNECTED with no message; as a StateFlow it does not re-emit a value equal to
     * the current one.
     */
    @JvmField
    val state = MutableStateFlow(VpnStatus())

    /** The running service, set in its onCreate and cleared in its onDestroy. */
    @Volatile
    var service: RentetixVpnService? = null

    @JvmStatic
    @JvmOverloads
    fun set(state: VpnState, message: String? = null) {
        this.state.value = VpnStatus(state, message)
    }

    /**
     * Brings the state back in line with whether the service runs: with no service, a connected or
     * transitional state falls back to DISCONNECTED. ERROR stays, so its message stays visible.
     */
    @JvmStatic
    fun refresh() {
        val current = state.value.state
        if (service == null && current != VpnState.DISCONNECTED && current != VpnState.ERROR) {
            state.value = VpnStatus()
        }
    }
}
