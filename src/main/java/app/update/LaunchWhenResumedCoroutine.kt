/*
 * Runs the refresh loop only while the activity is resumed, cancelling it on pause and restarting
 * it on resume.
 */
package app.update

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.rentetix.vpn.MainActivity

class LaunchWhenResumedCoroutine(private val activity: MainActivity) {
    suspend fun run() {
        activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            ResumedLoopCoroutine().run()
        }
    }
}
