/*
 * One listener class serves three views, with type choosing the action. The power button checks in
 * order: if connected it disconnects, and if the store is empty it opens the add-key dialog. On
 * API 33 and later a missing notification permission is requested first. Only after those checks
 * does the VPN consent flow start.
 */
package ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat
import app.update.ProfileSheet
import com.rentetix.vpn.MainActivity
import store.ProfileStore

/** The main screen's clicks: 0 the power button, 1 the add-key button, 2 the server card. */
class ClickListener(private val activity: MainActivity, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (type) {
            0 -> when {
                MainActivity.isConnected() -> activity.disconnect()
                ProfileStore.profiles().isEmpty() -> activity.showAddKeyDialog()
                Build.VERSION.SDK_INT >= 33 &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED ->
                    activity.permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                else -> prepareVpn(activity)
            }
            1 -> activity.showAddKeyDialog()
            else -> ProfileSheet(activity).show()
        }
    }

    companion object {
        /** Asks for the VPN consent where the system wants it, else connects at once. */
        fun prepareVpn(activity: MainActivity) {
            // VpnService.prepare returns null once the user has consented, so later connects skip
            // the system dialog.
            val consent = VpnService.prepare(activity)
            if (consent != null) activity.vpnLauncher.launch(consent) else activity.connect()
        }
    }
}
