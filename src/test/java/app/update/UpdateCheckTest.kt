/*
 * Drives MainActivity's update check under Robolectric and follows an accepted offer through the
 * DownloadManager to the download-complete broadcast. Each test starts the screen through
 * checkedActivity, which keeps the main looper running until the check's coroutine has ended. It
 * then reads the latest dialog, the requests recorded by the shadow DownloadManager, and how many
 * registered receivers are activity.statusReceiver. complete delivers a completion broadcast for
 * one id and drains the looper, so the receiver's reaction is visible to the next assertion.
 */
package app.update

import android.app.Dialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.profile.UpdateInfo
import com.rentetix.vpn.MainActivity
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val apk = "https://acme-vpn.example/acme-1.3.0.apk"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use shadows the DownloadManager service of the current application.
     */
    private val dm get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    /**
     * A stub update server whose JSON reports the given versionCode and url, and which also serves
     * two bytes at the apk path; callers close it with use once the check has run.
     */
    private fun server(code: Int, url: String) =
        UpdateServer("""{"android":{"versionCode":$code,"versionName":"1.3.0","url":"$url"}}""", "/acme-1.3.0.apk", byteArrayOf(1, 2))

    /** Starts the screen and runs the main looper until its update check ends: of the coroutines onCreate launches, only the other three outlive it. */
    private fun checkedActivity(controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)): MainActivity {
        val activity = controller.setup().get()
        val scope = activity.lifecycleScope.coroutineContext.job
        val deadline = System.currentTimeMillis() + 20_000
        // More than three children means the update check is still running; each pass sleeps and
        // idles the main looper so work posted back to it can finish, for at most 20 seconds.
        while (scope.children.count() > 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
        assertEquals("coroutines still running", 3, scope.children.count())
        return activity
    }

    private fun receivers(activity: MainActivity) =
        shadowOf(app).registeredReceivers.count { it.broadcastReceiver === activity.statusReceiver }

    private fun complete(id: Long) {
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun newerVersionIsOfferedAndItsDownloadRegistersTheReceiverOnceTillTheScreenCloses() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val activity = server(3006, apk).use { checkedActivity(controller) }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Вышла версия 1.3.0. Скачать её?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // Two taps on the download button enqueue two requests, yet the receiver is registered
        // once.
        repeat(2) { dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper() }
        assertEquals(2, dm.requestCount)
        // downloadId holds the newest request, whose URI must be the offered apk.
        assertEquals(apk, shadowOf(dm.getRequest(activity.downloadId)).uri.toString())
        assertEquals(1, receivers(activity))

        // A completion for an id other than downloadId starts nothing and leaves the receiver
        // registered.
        complete(activity.downloadId - 1)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(1, receivers(activity))
        controller.destroy()
        assertEquals(0, receivers(activity))
    }

    @Test
    fun olderVersionPlainUrlOrNoServerOffersNothing() {
        // Cases: versionCode 3005, which is not newer; the same newer code with an http URL; and
        // null for no server at all. The case text labels a failing assertion.
        for (case in listOf(3005 to apk, 3006 to "http://acme-vpn.example/acme-1.3.0.apk", null)) {
            val activity = case?.let { (code, url) -> server(code, url).use { checkedActivity() } } ?: checkedActivity()
            assertNull(case.toString(), ShadowDialog.getLatestDialog())
            activity.finish()
        }
    }

    @Test
    fun completedDownloadIsReportedMissingOrSentToSettingsOrToTheInstaller() {
        val activity = checkedActivity()
        // Taps download on a listener built directly for version 1.3.0 and returns the id it left
        // in activity.downloadId.
        val download = {
            UpdateDialogClickListener(activity, UpdateInfo("1.3.0", apk, 3006), 1).onClick(Dialog(activity), DialogInterface.BUTTON_POSITIVE)
            activity.downloadId
        }

        // The request's status was never set, so the completed download counts as missing: a toast
        // reports it and the receiver is unregistered.
        complete(download())
        assertEquals("Ошибка обновления: файл не найден", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.receiverRegistered)
        assertEquals(0, receivers(activity))

        val pm = shadowOf(app.packageManager)
        for (allowed in listOf(false, true)) {
            val id = download()
            // Marked successful so that completion goes past the missing-file case to the
            // install-permission check.
            shadowOf(dm.getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
            pm.setCanRequestPackageInstalls(allowed)
            complete(id)
            val started = shadowOf(activity).nextStartedActivity
            // With installs allowed, the file is opened as an APK through its downloads content
            // URI; otherwise the user is sent to this package's unknown-sources setting.
            if (allowed) {
                assertEquals(Intent.ACTION_VIEW, started.action)
                assertEquals("application/vnd.android.package-archive", started.type)
                assertEquals("content://downloads/all_downloads/$id", started.dataString)
            } else {
                assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
                assertEquals("package:com.rentetix.vpn", started.dataString)
            }
        }
    }
}
