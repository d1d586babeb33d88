/*
 * Holds the add-key sheet's Dialog, and dismissSheet closes it when called.
 */
package ui

import android.app.Dialog

/** The add-key sheet while its subscription link is fetched, closed once a key came of it. */
class PendingState(private val dialog: Dialog) {
    fun dismissSheet() {
        dialog.dismiss()
    }
}
