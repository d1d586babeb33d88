/*
 * Puts the first clipboard item's text into the key field, or shows a message in the error line
 * when there is none. Nothing is submitted until the confirm button is pressed.
 */
package ui

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import keys.AddKeyHandler

/** The add-key sheet's paste button: the clipboard's text goes into the key field. */
class ImportKeyListener(
    private val keyHandler: AddKeyHandler,
    private val errorText: TextView,
    private val keyInput: EditText,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val activity = keyHandler.activity
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        // coerceToText turns non-text items such as URIs into text; a missing clip or blank text
        // counts as empty.
        val text = if (clip != null && clip.itemCount > 0) clip.getItemAt(0).coerceToText(activity).toString().trim() else ""
        if (text.isEmpty()) {
            errorText.text = "Буфер обмена пуст"
            errorText.visibility = View.VISIBLE
            return
        }
        keyInput.setText(text)
        keyInput.setSelection(text.length)
    }
}
