/*
 * A TextWatcher that acts only after each edit. Any change to the field hides the error line,
 * including the paste button's setText.
 */
package ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

/** Hides the add-key sheet's error line as soon as the key is edited. */
class KeyInputWatcher(private val errorText: TextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        errorText.visibility = View.GONE
    }
}
