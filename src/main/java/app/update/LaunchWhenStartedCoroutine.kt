/*
 * Collects VPN state only while the activity is started; each stop cancels the collector and each
 * start relaunches it.
 */
package app.update

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.rentetix.vpn.MainActivity

class LaunchWhenStartedCoroutine(private val activity: MainActivity) {
    suspend fun run() {
        activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
            LaunchFlowCollectorCoroutine(activity).run()
        }
    }
}
