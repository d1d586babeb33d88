/*
 * Reacts to broadcasts in two modes. With type 0 the target is a MainActivity, and a completed
 * download matching its downloadId leads to the APK installer. Any other type forwards the
 * broadcast to a ResultHost's onBroadcast.
 */
package app.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import com.rentetix.vpn.MainActivity
import com.rentetix.vpn.R
import host.ResultHost

class DownloadCompleteReceiver(private val target: Any, private val type: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (type) {
            0 -> {
                // A missing intent or extra gives -1.
                val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
                val activity = target as MainActivity
                // Completions for other ids return early, leaving the receiver registered.
                if (id != activity.downloadId) return
                try {
                    // A failed unregister is swallowed, so the flag below is still cleared.
                    activity.unregisterReceiver(this)
                } catch (_: Exception) {
                }
                // Clearing the flag lets UpdateDialogClickListener register the receiver again on
                // the next download.
                activity.receiverRegistered = false
                val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val uri = dm.getUriForDownloadedFile(id)
                if (uri == null) {
                    Toast.makeText(activity, activity.getString(R.string.update_error, "файл не найден"), Toast.LENGTH_LONG).show()
                    return
                }
                // Without install permission, the user is sent to this package's unknown-sources
                // settings and no install starts.
                if (!activity.packageManager.canRequestPackageInstalls()) {
                    Toast.makeText(activity, R.string.update_install_unknown_sources, Toast.LENGTH_LONG).show()
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}"),
                        ),
                    )
                    return
                }
                // The read grant lets the installer open the content URI.
                val install = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.startActivity(install)
            }
            else -> {
                val host = target as ResultHost
                host.onBroadcast()
            }
        }
    }
}
