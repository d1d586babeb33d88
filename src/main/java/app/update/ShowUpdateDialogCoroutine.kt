/*
 * Checks for a newer build off the main thread and, if the activity still lives, offers it in a
 * dialog.
 */
package app.update

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rentetix.vpn.MainActivity
import com.rentetix.vpn.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShowUpdateDialogCoroutine(private val activity: MainActivity) {
    suspend fun run() {
        val info = withContext(Dispatchers.IO) { FetchVersionCoroutine().run() } ?: return
        // The network check can outlast the activity, hence this guard.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        val msg = activity.getString(R.string.update_dialog_message, info.versionName)
        MaterialAlertDialogBuilder(activity).apply {
            setMessage(msg)
            setTitle(R.string.update_dialog_title)
            // Mode 1 makes the listener download info.url; cancel only closes the dialog.
            val onYes = UpdateDialogClickListener(activity, info, 1)
            setPositiveButton(R.string.update_download, onYes)
            setNegativeButton(R.string.update_cancel, null)
        }.show()
    }
}
