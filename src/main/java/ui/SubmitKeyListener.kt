/*
 * Reads the field's text at click time and hands it, with the error line and the sheet, to
 * AddKeyHandler.submit, which decides whether the sheet closes.
 */
package ui

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import keys.AddKeyHandler

/** The add-key sheet's confirm button: the typed text goes to the handler. */
class SubmitKeyListener(
    private val keyInput: EditText,
    private val keyHandler: AddKeyHandler,
    private val errorText: TextView,
    private val dialog: Dialog,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        keyHandler.submit(keyInput.text.toString(), errorText, dialog)
    }
}
