/*
 * Resets the main screen's power button rotation to zero degrees whenever this Runnable runs.
 */
package actions

import com.rentetix.vpn.MainActivity

/** Ends the power button's connect spin: the turn is taken back, so the next spin starts level. */
class ServiceTask(private val activity: MainActivity, private val type: Int) : Runnable {
    override fun run() {
        activity.powerBtn.rotation = 0f
    }
}
