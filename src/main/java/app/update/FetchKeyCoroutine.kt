/*
 * Downloads the subscription at link on the IO dispatcher and turns it into a profile queued in
 * ProfileRegistry. It then dismisses the pending sheet and refreshes the UI from the current VPN
 * state.
 */
package app.update

import android.widget.Toast
import com.rentetix.vpn.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.profile.ProfileRegistry
import app.profile.VpnStateHolder
import core.KeyParser
import core.SubscriptionFetcher

class FetchKeyCoroutine(private val link: String, private val activity: MainActivity) {
    suspend fun run() {
        try {
            val raw = withContext(Dispatchers.IO) { SubscriptionFetcher.fetch(link) }
            // An exception from any step, this parse included, skips the rest and shows its
            // message or a fallback text as a toast.
            KeyParser.parse(raw)
            val profile = parseProfile(raw, link)
            ProfileRegistry.enqueue(profile)
            activity.pendingState?.dismissSheet()
            activity.updateUi(VpnStateHolder.state.value)
        } catch (e: Exception) {
            Toast.makeText(activity, e.message ?: "Не удалось получить ключ по ссылке подписки", Toast.LENGTH_LONG).show()
        }
    }
}
