/*
 * Builds a bottom sheet with a title, the server list and an add-key button. show creates the
 * sheet and then fills the list, and redrawList can rebuild the rows from ProfileStore again
 * later. Tapping a row makes that profile active and closes the sheet, and its dismiss listener
 * redraws the main screen with the current VPN state. Each row's delete button asks for
 * confirmation before anything is removed.
 */
package app.update

import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.profile.CountryCodes
import app.profile.Profile
import app.profile.VpnStateHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rentetix.vpn.MainActivity
import com.rentetix.vpn.R
import store.ProfileStore

/** The server list sheet that the server card opens: pick the active server, delete one, add a key. */
class ProfileSheet(private val activity: MainActivity) {
    var dialog: BottomSheetDialog? = null
    /**
     * One list container is kept across redraws, so redrawList can clear and refill it while the
     * sheet stays open.
     */
    private val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    /** Deletes the profile whose id it is given. */
    val onDelete: (String) -> Unit = { id -> ProfileStore.remove(id) }

    fun show() {
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }
        root.addView(TextView(activity).apply {
            setText(R.string.servers)
            textSize = 20f
        })
        root.addView(list)
        root.addView(MaterialButton(activity).apply {
            setText(R.string.add_key)
            setOnClickListener {
                // The sheet is closed before the add-key dialog opens, and its dismiss listener
                // then redraws the main screen.
                dialog?.dismiss()
                activity.showAddKeyDialog()
            }
        })
        dialog = BottomSheetDialog(activity).apply {
            setContentView(root)
            // Any way of closing the sheet, whether row tap, add-key or swipe, redraws the main
            // screen from the current state.
            setOnDismissListener { activity.updateUi(VpnStateHolder.state.value) }
            show()
        }
        // The list is filled after the sheet is shown; an empty store hides the list entirely.
        redrawList()
    }

    /** Draws the list again from the store, after a change: the active profile is marked. */
    fun redrawList() {
        list.removeAllViews()
        val active = ProfileStore.current()?.id
        for (profile in ProfileStore.profiles()) {
            val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(TextView(activity).apply {
                val mark = if (profile.id == active) "✓ " else ""
                text = mark + CountryCodes.flagFor(profile) + "  " + CountryCodes.displayName(profile.raw)
                textSize = 16f
                if (profile.id == active) setTypeface(typeface, Typeface.BOLD)
                setPadding(0, 24, 0, 24)
                setOnClickListener {
                    // The choice is stored before the sheet closes, so it is already saved when
                    // the dismiss listener's redraw runs.
                    ProfileStore.setActive(profile.id)
                    dialog?.dismiss()
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(MaterialButton(activity, null, R.attr.borderlessButtonStyle).apply {
                setText(R.string.delete)
                setOnClickListener { confirmDelete(profile) }
            })
            list.addView(row)
        }
        list.visibility = if (list.childCount > 0) View.VISIBLE else View.GONE
    }

    private fun confirmDelete(profile: Profile) {
        MaterialAlertDialogBuilder(activity)
            .setMessage(activity.getString(R.string.delete_confirm, CountryCodes.displayName(profile.raw)))
            .setPositiveButton(R.string.delete, UpdateDialogClickListener(this, profile, 0))
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
