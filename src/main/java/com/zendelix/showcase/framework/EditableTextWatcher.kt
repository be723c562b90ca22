package com.zendelix.showcase.framework

import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher that reports only the edited text. The pages override afterTextChanged,
 * onTextChanged(Editable) or onTextEdited; each passes on to the next.
 */
interface EditableTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) = onTextChanged(s)

    fun onTextChanged(editable: Editable) = onTextEdited(editable)

    fun onTextEdited(text: Editable) {}
}
