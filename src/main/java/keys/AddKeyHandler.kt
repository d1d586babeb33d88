/*
 * Routes the add-key sheet's text. A link starts a fetch scoped to the activity's lifecycle and
 * leaves the sheet open. A plain key is handled synchronously, and the sheet closes only when
 * onKey does not throw.
 */
package keys

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.update.FetchKeyCoroutine
import com.rentetix.vpn.MainActivity
import kotlinx.coroutines.launch
import ui.PendingState

/**
 * Takes what the add-key sheet was given: a http(s) subscription link is fetched, any other text is
 * handed to [onKey] as a key. A key that [onKey] rejects shows its message in the error line.
 */
class AddKeyHandler(val activity: MainActivity, private val onKey: (String) -> Unit, private val type: Int) {
    fun submit(text: String, errorText: TextView, dialog: Dialog) {
        val value = text.trim()
        if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) {
            // The sheet is stored on the activity so the fetch can close it later; submit returns
            // at once.
            activity.pendingState = PendingState(dialog)
            activity.lifecycleScope.launch { FetchKeyCoroutine(value, activity).run() }
            return
        }
        try {
            onKey(value)
            dialog.dismiss()
        } catch (e: Exception) {
            errorText.text = e.message
            errorText.visibility = View.VISIBLE
        }
    }
}
