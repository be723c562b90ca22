/*
 * Takes a loaded result and shows it as the text of the given button, casting the result to
 * String.
 */
package com.zendelix.showcase.modules

import com.zendelix.sdk.ResultListener
import com.zendelix.showcase.framework.views.StandardButton

internal class AlreadyRegisteredListener<T>(private val button: StandardButton) : ResultListener<T> {
    fun setButtonText(text: String) {
        button.text = text
    }

    override fun onResult(result: T?) {
        setButtonText(result as String)
    }
}
