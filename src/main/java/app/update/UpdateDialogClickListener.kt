/*
 * Handles dialog button clicks in two modes picked by type. Mode 0 casts owner to a ProfileSheet
 * and payload to a Profile and deletes that profile. It then closes the sheet when no profiles
 * remain, or else redraws its list. Any other mode treats owner as MainActivity and payload as
 * UpdateInfo. It queues the APK download, records its id on the activity and registers the
 * completion receiver once, which DownloadCompleteReceiver later matches against that id.
 */
package app.update

import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.IntentFilter
import android.os.Build
import android.widget.Toast
import com.rentetix.vpn.MainActivity
import com.rentetix.vpn.R
import app.profile.Profile
import app.profile.UpdateInfo
import store.ProfileStore

class UpdateDialogClickListener(private val owner: Any, private val payload: Any, private val type: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (type) {
            0 -> {
                val sheet = owner as ProfileSheet
                sheet.onDelete((payload as Profile).id)
                // Checking the store after the delete decides between dismissing the empty sheet
                // and redrawing.
                if (ProfileStore.profiles().isEmpty()) sheet.dialog?.dismiss() else sheet.redrawList()
            }
            else -> {
                val info = payload as UpdateInfo
                val activity = owner as MainActivity
                try {
                    // The file goes to the app's external Downloads folder under a fixed name,
                    // with a notification kept after completion.
                    val req = DownloadManager.Request(android.net.Uri.parse(info.url))
                        .setTitle("Acme ВПН ${info.versionName}")
                        .setDescription(activity.getString(R.string.update_downloading))
                        .setMimeType("application/vnd.android.package-archive")
                        .setDestinationInExternalFilesDir(
                            activity,
                            android.os.Environment.DIRECTORY_DOWNLOADS,
                            "acme-update.apk",
                        )
                        .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                        )
                    val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE)
                        as DownloadManager
                    // Storing the id before registering means the receiver can filter out other
                    // downloads.
                    activity.downloadId = dm.enqueue(req)
                    // The flag stops a second registration when the user downloads again before
                    // the first completes; the receiver clears it after its match.
                    if (!activity.receiverRegistered) {
                        val rec = activity.statusReceiver
                        val filt = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            activity.registerReceiver(
                                rec,
                                filt,
                                null,
                                null,
                                Context.RECEIVER_EXPORTED,
                            )
                        } else {
                            activity.registerReceiver(
                                rec,
                                filt,
                                null,
                                null,
                                Context.RECEIVER_EXPORTED,
                            )
                        }
                        activity.receiverRegistered = true
                    }
                    Toast.makeText(activity, R.string.update_downloading, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    // Any exception while building, queuing or registering surfaces as a toast,
                    // and nothing is retried.
                    Toast.makeText(activity, activity.getString(R.string.update_error, e.message ?: ""), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
