package com.zendelix.showcase.framework

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher that reports only the edited text, debounced: a change is delivered [DELAY_MILLIS]
 * after the last keystroke, or at once by [flush]; [cancel] drops a pending one. The pages override
 * onTextChanged(Editable), onEditableChanged or onTextEdited (each passes on to the next), or give
 * the handler as a lambda; overriding afterTextChanged reports every keystroke at once.
 */
open class EditableTextWatcher @JvmOverloads constructor(
    private val onEdited: ((Editable) -> Unit)? = null
) : TextWatcher {

    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        cancel()
        pending = Runnable { pending = null; onTextChanged(s) }.also { handler.postDelayed(it, DELAY_MILLIS) }
    }

    open fun onTextChanged(editable: Editable) = onEditableChanged(editable)

    open fun onEditableChanged(editable: Editable) = onTextEdited(editable)

    open fun onTextEdited(text: Editable) {
        onEdited?.invoke(text)
    }

    fun cancel() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
    }

    fun flush() {
        pending?.let { cancel(); it.run() }
    }

    companion object {
        const val DELAY_MILLIS = 500L
    }
}
