/*
 * Copies each animation frame's Float into a button property chosen by type and invalidates the
 * button so it redraws.
 */
package app.update

import android.animation.ValueAnimator
import com.rentetix.vpn.RentetixButton

class ButtonAnimatorListener(private val button: RentetixButton, private val type: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (type) {
            0 -> {
                // Type 0 sets fadeProgress; every other type sets pulseAlpha.
                button.fadeProgress = animation.animatedValue as Float
                button.invalidate()
            }
            else -> {
                button.pulseAlpha = animation.animatedValue as Float
                button.invalidate()
            }
        }
    }
}
