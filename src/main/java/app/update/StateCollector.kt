/*
 * A flow collector whose type picks the redraw source: the emitted VpnStatus itself, or the
 * holder's current state when the emitted item carries none.
 */
package app.update

import app.profile.VpnStateHolder
import com.rentetix.vpn.MainActivity
import kotlinx.coroutines.flow.FlowCollector
import model.VpnStatus

/** Redraws the main screen: type 0 with each state it collects, type 1 when a country arrived. */
class StateCollector(private val activity: MainActivity, private val type: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (type) {
            0 -> activity.updateUi(value as VpnStatus)
            else -> activity.updateUi(VpnStateHolder.state.value)
        }
    }
}
