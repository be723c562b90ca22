package com.zendelix.framework.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout

/**
 * A text field whose hint floats above it as a label (Material's TextInputLayout).
 */
open class FloatingLabelLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.textInputStyle
) : TextInputLayout(context, attrs, defStyleAttr) {

    /** The text of the field; null when there is no field. */
    var textValue: String?
        get() = editText?.text?.toString()
        set(value) {
            editText?.setText(value)
        }
}
