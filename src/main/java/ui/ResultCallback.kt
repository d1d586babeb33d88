/*
 * One callback class serves two launchers, chosen by type; the result is cast only for type 0.
 */
package ui

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.rentetix.vpn.MainActivity

/**
 * The main screen's results: 0 the VPN consent (granted, it connects), 1 the notification
 * permission (granted or not, the VPN consent comes next).
 */
class ResultCallback<O>(private val activity: MainActivity, private val type: Int) : ActivityResultCallback<O> {
    override fun onActivityResult(result: O) {
        when (type) {
            // Any code other than RESULT_OK, such as a cancelled consent dialog, does nothing.
            0 -> if ((result as ActivityResult).resultCode == Activity.RESULT_OK) activity.connect()
            else -> ClickListener.prepareVpn(activity)
        }
    }
}
