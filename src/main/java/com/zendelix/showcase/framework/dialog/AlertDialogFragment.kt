/*
 * Shows a configurable dialog whose whole setup travels in the fragment's arguments, so the
 * fragment can be recreated from them. Builder collects the options, toBundle writes them under
 * the KEY_ constants, and build attaches that Bundle as arguments. onCreate reads them back into
 * fields, and onCreateDialog, which the fragment lifecycle runs after it, turns the fields into a
 * MaterialDialog. It picks one body: a multi-choice, single-choice or plain list when items exist,
 * otherwise a text input or a progress view. Every button or list click first reaches an
 * overridable hook and then the attached listener.
 */
package com.zendelix.showcase.framework.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.WhichButton.NEGATIVE
import com.afollestad.materialdialogs.WhichButton.NEUTRAL
import com.afollestad.materialdialogs.WhichButton.POSITIVE
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItems
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.zendelix.hohetauern.R
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DialogHelper

/**
 * An alert dialog fragment that is built and restored via arguments.
 * Usage: AlertDialogFragment.newBuilder().setTitle(...).build().show(fragmentManager, "someTag")
 */
open class AlertDialogFragment : BaseDialogFragment() {

    private var title: String? = null
    private var message: String? = null
    private var positiveButton: String? = null
    private var neutralButton: String? = null
    private var negativeButton: String? = null
    private var items: Array<String>? = null
    private var checkedItems: BooleanArray? = null
    /**
     * Holds Int.MIN_VALUE when no radio list is wanted, -1 for a radio list with nothing checked,
     * or the index of the checked item.
     */
    private var checkedItem = 0
    private var tags: Array<String>? = null
    private var cancelable = false
    private var cancelableOnTouchOutside = false
    private var autoDismissOnSingleChoice = false
    private var textInput = false
    private var textInputHint: String? = null
    private var textInputType: Int = 0
    private var progress = false

    private var checkbox = false
    private var checkboxText: String? = null
    /**
     * Tracks the checkbox prompt as the user toggles it, so a listener can read the final state
     * from the dialog it is handed.
     */
    var checkboxChecked = false
        private set

    private var bottomSheet = false

    /**
     * Receives button clicks and list selections; while it is null, only the protected hooks run.
     */
    @field:BaseFragment.Listener
    private var callback: OnButtonClickListener? = null
    @field:BaseFragment.Listener
    private var multiChoiceCallback: OnMultiChoiceListener? = null

    /**
     * Starts at the prefill text and is replaced on every edit, so it always holds the current
     * input.
     */
    var inputText: String? = null
        private set

    /**
     * Falls back to the arguments, so the tags can be read even before onCreate has filled the
     * field.
     */
    val dialogTags: Array<String>?
        get() = tags ?: arguments?.getStringArray(KEY_TAGS)

    val dialogItems: Array<String>?
        get() = items ?: arguments?.getStringArray(KEY_ITEMS)

    private fun hasCheckedItems() = checkedItems != null

    /**
     * The MIN_VALUE sentinel means no radio list, while -1 passes because it is below any size.
     * With 3 items, -1 and 2 give a radio list, but 3 gives a plain list. With items null the size
     * counts as 0, so only -1 passes.
     */
    private fun isCheckedItemValid() =
        checkedItem != Int.MIN_VALUE && checkedItem < (items?.size ?: 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each default given here applies only when a key is missing. With a String default,
        // getString also returns that default when the stored value is null, so a hint the Builder
        // left null arrives here as "".
        arguments?.run {
            title = getString(KEY_TITLE)
            message = getString(KEY_MESSAGE)
            positiveButton = getString(KEY_POSITIVE_BUTTON)
            neutralButton = getString(KEY_NEUTRAL_BUTTON)
            negativeButton = getString(KEY_NEGATIVE_BUTTON)
            items = getStringArray(KEY_ITEMS)
            checkedItems = getBooleanArray(KEY_CHECKED_ITEMS)
            checkedItem = getInt(KEY_CHECKED_ITEM)
            tags = getStringArray(KEY_TAGS)
            cancelable = getBoolean(KEY_CANCELABLE, true)
            cancelableOnTouchOutside = getBoolean(KEY_CANCELABLE_ON_TOUCH_OUTSIDE, true)
            autoDismissOnSingleChoice = getBoolean(KEY_AUTO_DISMISS_ON_SINGLE_CHOICE, true)
            textInput = getBoolean(KEY_TEXT_INPUT, false)
            textInputHint = getString(KEY_TEXT_INPUT_HINT, "")
            textInputType = getInt(KEY_TEXT_INPUT_TYPE, InputType.TYPE_CLASS_TEXT)
            progress = getBoolean(KEY_PROGRESS, false)
            checkbox = getBoolean(KEY_CHECKBOX, false)
            checkboxText = getString(KEY_CHECKBOX_TEXT, "")
            checkboxChecked = getBoolean(KEY_CHECKBOX_CHECKED, false)
            bottomSheet = getBoolean(KEY_BOTTOMSHEET, false)
        } ?: throw IllegalArgumentException("AlertDialogFragment has to be created via its Builder")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        MaterialDialog(
            requireContext(),
            if (bottomSheet) BottomSheet(LayoutMode.WRAP_CONTENT) else MaterialDialog.DEFAULT_BEHAVIOR
        ).apply {
            // The fragment's flag is set as well, because a DialogFragment applies its own
            // cancelable setting to its dialog and would otherwise override this one.
            cancelable(this@AlertDialogFragment.cancelable)
            cancelOnTouchOutside(cancelableOnTouchOutside)
            setOnShowListener { onDialogShown() }
            this@AlertDialogFragment.setCancelable(this@AlertDialogFragment.cancelable)

            title?.run { title(text = this) }

            // In progress mode the message is shown inside the progress layout further down
            // instead.
            if (!progress) {
                message?.run { message(text = this) }
            }

            // Each button runs the hook first and then the listener with the matching
            // DialogInterface BUTTON_ constant. These constants are negative, so a listener can
            // tell them apart from list indexes, which are 0 or more.
            positiveButton?.run {
                positiveButton(text = this) {
                    onButtonClicked(POSITIVE)
                    callback?.onClick(this@AlertDialogFragment, DialogInterface.BUTTON_POSITIVE)
                }
            }

            neutralButton?.run {
                neutralButton(text = this) {
                    onButtonClicked(NEUTRAL)
                    callback?.onClick(
                        this@AlertDialogFragment,
                        DialogInterface.BUTTON_NEUTRAL
                    )
                }
            }

            negativeButton?.run {
                negativeButton(text = this) {
                    onButtonClicked(NEGATIVE)
                    callback?.onClick(
                        this@AlertDialogFragment,
                        DialogInterface.BUTTON_NEGATIVE
                    )
                }
            }

            // Called only when a neutral or a negative button was added.
            if (neutralButton != null || negativeButton != null) {
                DialogHelper.prepareButtons(this)
            }

            // A checkbox with empty text is not shown. Because the Builder's default text is "",
            // setCheckbox(true) alone adds nothing.
            if (checkbox && !checkboxText.isNullOrEmpty()) {
                checkBoxPrompt(text = checkboxText, isCheckedDefault = checkboxChecked) {
                    checkboxChecked = it
                }
            }

            items?.apply {
                if (hasCheckedItems()) {
                    // The per-item flags become the list of checked indexes, for example [true,
                    // false, true] becomes [0, 2].
                    listItemsMultiChoice(items = asList(), initialSelection = checkedItems?.mapIndexed { index, checked -> index.takeIf { checked } }?.filterNotNull()?.toIntArray() ?: IntArray(0)) { _, which, texts ->
                        onMultiChoiceSelected(which, texts.map { it.toString() })
                        multiChoiceCallback?.onMultiChoice(this@AlertDialogFragment, which)
                    }
                } else if (isCheckedItemValid()) {
                    // When auto-dismiss is on, the selection is reported at once and the dialog is
                    // closed. When it is off, the library reports the selection only once the
                    // positive button is pressed. The listener receives the item index as which.
                    listItemsSingleChoice(items = asList(), initialSelection = checkedItem, waitForPositiveButton = !autoDismissOnSingleChoice) { _, index, text ->
                        onTextEntered(index, text.toString())
                        callback?.onClick(this@AlertDialogFragment, index)
                        if (autoDismissOnSingleChoice) {
                            dismiss()
                        }
                    }
                } else {
                    // A plain list, used when items have no checked flags and checkedItem is the
                    // sentinel or out of range.
                    listItems(items = asList()) { _, index, text ->
                        onTextEntered(index, text.toString())
                        callback?.onClick(this@AlertDialogFragment, index)
                    }
                }
            } ?: when {
                textInput -> {
                    // The prefill is read again each time the dialog is built, which resets any
                    // earlier input.
                    inputText = arguments?.getString(KEY_INPUT_PREFILL)
                    // With waitForPositiveButton false, the callback fires on every change and
                    // keeps inputText current.
                    input(hint = textInputHint, prefill = inputText, inputType = textInputType, waitForPositiveButton = false, allowEmpty = false) { _, text ->
                        inputText = text.toString()
                    }
                }

                progress -> { // Progress bar with an optional message
                    // The message label in the progress layout is hidden when there is no message.
                    customView(
                        view = LayoutInflater.from(context).inflate(
                            R.layout.alert_dialog_layout_progress,
                            null
                        ).apply {
                            val textView = this.findViewById<TextView>(R.id.progress_message)
                            message?.run {
                                textView.text = this
                                textView.visibility = View.VISIBLE
                            } ?: run {
                                textView.visibility = View.GONE
                            }
                        }
                    )
                }

                else -> {}
            }

            show()
        }

    /**
     * Called for single-choice and plain-list selections with the item's index and text.
     * Subclasses override it to react without a listener.
     */
    protected open fun onTextEntered(which: Int, text: String) {}
    protected open fun onButtonClicked(which: WhichButton) {}
    /**
     * Receives every checked index after each change, together with the texts of those items.
     */
    protected open fun onMultiChoiceSelected(which: IntArray, texts: List<String>) {}
    protected open fun onDialogShown() {}

    interface OnButtonClickListener {
        /**
         * which is a negative DialogInterface BUTTON_ constant for a button, or an item index of 0
         * or more for a list selection.
         */
        fun onClick(dialog: AlertDialogFragment, which: Int) = onClick2(dialog, which)

        // The pages answer under several names; each passes on to the next, so the one a page
        // overrides is called.
        fun onClick2(dialog: AlertDialogFragment, which: Int) = onButtonClick(dialog, which)
        fun onButtonClick(dialog: AlertDialogFragment, which: Int) = onButtonClicked(dialog, which)
        fun onButtonClicked(dialog: AlertDialogFragment, which: Int) = onItemClicked(dialog, which)
        /**
         * The end of the chain, so a listener that overrides none of these names ignores the
         * click.
         */
        fun onItemClicked(dialog: AlertDialogFragment, which: Int) {}
    }

    /**
     * Called after each multi-choice change with the indexes currently checked.
     */
    interface OnMultiChoiceListener {
        fun onMultiChoice(dialog: AlertDialogFragment, which: IntArray)
    }

    /**
     * Its defaults match the ones onCreate assumes for missing keys. The only exception is
     * checkedItem, which starts at the MIN_VALUE sentinel so that no radio list is shown.
     */
    class Builder {

        private var title: String? = null
        private var message: String? = null
        private var positiveButton: String? = null
        private var neutralButton: String? = null
        private var negativeButton: String? = null
        private var items: Array<String>? = null
        private var checkedItems: BooleanArray? = null
        private var checkedItem = Int.MIN_VALUE
        private var tags: Array<String>? = null
        private var cancelable = true
        private var cancelableOnTouchOutside = true
        private var autoDismissOnSingleChoice = true
        private var textInput = false
        private var textInputHint: String? = null
        private var textInputType: Int = InputType.TYPE_CLASS_TEXT
        private var progress = false

        private var checkbox = false
        private var checkboxText: String = ""
        private var checkboxChecked = false

        private var bottomSheet = false
        private var inputPrefill: String? = null

        fun setTitle(title: String?) = apply { this.title = title }

        fun setMessage(message: String?) = apply { this.message = message }

        fun setPositiveButton(positiveButton: String?) = apply {
            this.positiveButton = positiveButton
        }

        fun setNeutralButton(neutralButton: String?) = apply {
            this.neutralButton = neutralButton
        }

        fun setNegativeButton(negativeButton: String?) = apply {
            this.negativeButton = negativeButton
        }

        fun setItems(items: List<String>) = setItems(items.toTypedArray())

        fun setItems(items: List<String>, checkedItem: Int) =
            setItems(items.toTypedArray(), checkedItem)

        /**
         * Resets checkedItem to the sentinel. Calling singleChoice before this call is therefore
         * undone, so singleChoice has to come after setItems.
         */
        fun setItems(items: Array<String>) = apply {
            this.items = items
            checkedItem = Int.MIN_VALUE
        }

        /**
         * checkedItem must lie in [-1, items.size); with 3 items, -1 through 2 are accepted and 3
         * throws.
         */
        fun setItems(items: Array<String>, checkedItem: Int) = apply {
            this.items = items
            this.checkedItem = checkedItem
            if (checkedItem < -1 || checkedItem >= items.size) {
                throw IllegalArgumentException("checkedItem must be in [0,items.length[ or -1 to indicate 'no checked item'")
            }
        }

        fun setTags(tags: List<String>) = setTags(tags.toTypedArray())

        fun setTags(tags: Array<String>) = apply {
            this.tags = tags
        }

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun setCancelableOnTouchOutside(cancelableOnTouchOutside: Boolean) = apply {
            this.cancelableOnTouchOutside = cancelableOnTouchOutside
        }

        fun setAutoDismissOnSingleChoice(autoDismissOnSingleChoice: Boolean) = apply {
            this.autoDismissOnSingleChoice = autoDismissOnSingleChoice
        }

        fun setTextInput(textInput: Boolean) = apply { this.textInput = textInput }

        fun setTextInputHint(textInputHint: String) = apply { this.textInputHint = textInputHint }

        fun setTextInputType(textInputType: Int) = apply {
            this.textInputType = textInputType
        }

        fun setProgress(progress: Boolean) = apply {
            this.progress = progress
        }

        fun setCheckbox(checkbox: Boolean) = apply { this.checkbox = checkbox }

        fun setCheckboxChecked(checkboxChecked: Boolean) = apply {
            this.checkboxChecked = checkboxChecked
        }

        fun setCheckboxText(checkBoxText: String) = apply { this.checkboxText = checkBoxText }

        fun setBottomSheet(bottomSheet: Boolean) = apply { this.bottomSheet = bottomSheet }

        /** A text input that starts with this text. */
        fun setInputText(text: String?) = apply {
            textInput = true
            inputPrefill = text
        }

        /** A single-choice list (radio buttons), with nothing checked unless an item is. */
        fun singleChoice(singleChoice: Boolean) = apply {
            // Only moves the sentinel to -1 and never lowers an index that is already set.
            // singleChoice(false) changes nothing.
            if (singleChoice && checkedItem == Int.MIN_VALUE) checkedItem = -1
        }

        // The same setters under the names the pages call them by.
        fun title(title: String?) = setTitle(title)
        fun message(message: String?) = setMessage(message)
        fun positiveButton(text: String?) = setPositiveButton(text)
        fun neutralButton(text: String?) = setNeutralButton(text)
        fun negativeButton(text: String?) = setNegativeButton(text)
        fun items(items: List<String>) = setItems(items)
        fun singleChoiceItems(items: List<String>, checkedItem: Int) = setItems(items, checkedItem)
        fun singleChoiceItems(items: Array<String>, checkedItem: Int) = setItems(items, checkedItem)
        fun showRadioButtons(show: Boolean) = singleChoice(show)
        fun values(tags: List<String>) = setTags(tags)
        fun objects(tags: List<String>) = setTags(tags)
        fun cancelable(cancelable: Boolean) = setCancelable(cancelable)
        fun cancelableOnTouchOutside(cancelable: Boolean) = setCancelableOnTouchOutside(cancelable)
        fun closeOnItemClick(close: Boolean) = setAutoDismissOnSingleChoice(close)
        fun closeOnSelection(close: Boolean) = setAutoDismissOnSingleChoice(close)
        fun dismissOnSelect(close: Boolean) = setAutoDismissOnSingleChoice(close)
        fun progress(progress: Boolean) = setProgress(progress)
        fun showCheckbox(checkbox: Boolean) = setCheckbox(checkbox)
        fun checkboxText(text: String) = setCheckboxText(text)
        fun checkboxChecked(checked: Boolean) = setCheckboxChecked(checked)

        /**
         * Writes every field, null values included, under the same keys that onCreate and
         * onCreateDialog read.
         */
        fun toBundle() = Bundle().apply {
            putString(KEY_TITLE, title)
            putString(KEY_MESSAGE, message)
            putString(KEY_POSITIVE_BUTTON, positiveButton)
            putString(KEY_NEUTRAL_BUTTON, neutralButton)
            putString(KEY_NEGATIVE_BUTTON, negativeButton)
            putStringArray(KEY_ITEMS, items)
            putBooleanArray(KEY_CHECKED_ITEMS, checkedItems)
            putInt(KEY_CHECKED_ITEM, checkedItem)
            putStringArray(KEY_TAGS, tags)
            putBoolean(KEY_CANCELABLE, cancelable)
            putBoolean(KEY_CANCELABLE_ON_TOUCH_OUTSIDE, cancelableOnTouchOutside)
            putBoolean(KEY_AUTO_DISMISS_ON_SINGLE_CHOICE, autoDismissOnSingleChoice)
            putBoolean(KEY_TEXT_INPUT, textInput)
            putString(KEY_TEXT_INPUT_HINT, textInputHint)
            putInt(KEY_TEXT_INPUT_TYPE, textInputType)
            putBoolean(KEY_PROGRESS, progress)
            putBoolean(KEY_CHECKBOX, checkbox)
            putString(KEY_CHECKBOX_TEXT, checkboxText)
            putBoolean(KEY_CHECKBOX_CHECKED, checkboxChecked)
            putBoolean(KEY_BOTTOMSHEET, bottomSheet)
            putString(KEY_INPUT_PREFILL, inputPrefill)
        }

        fun build(): AlertDialogFragment {
            // The fragment only learns its settings from the Bundle, so it must be created here
            // and not constructed directly.
            return AlertDialogFragment().apply {
                arguments = this@Builder.toBundle()
            }
        }
    }

    companion object {
        /**
         * Each key is shared by toBundle and the fragment's reads. Renaming one on only one side
         * makes that setting fall back to its default.
         */
        private const val KEY_TITLE = "title"
        private const val KEY_MESSAGE = "message"
        private const val KEY_POSITIVE_BUTTON = "positive_button"
        private const val KEY_NEUTRAL_BUTTON = "neutral_button"
        private const val KEY_NEGATIVE_BUTTON = "negative_button"
        private const val KEY_ITEMS = "items"
        private const val KEY_CHECKED_ITEMS = "checked_items"
        private const val KEY_CHECKED_ITEM = "checked_item"
        private const val KEY_TAGS = "tags"
        private const val KEY_CANCELABLE = "_cancelable"
        private const val KEY_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_on_touch_outside"
        private const val KEY_AUTO_DISMISS_ON_SINGLE_CHOICE = "auto_dismiss_on_single_choice"
        private const val KEY_TEXT_INPUT = "text_input"
        private const val KEY_TEXT_INPUT_HINT = "text_input_hint"
        private const val KEY_TEXT_INPUT_TYPE = "text_input_type"
        private const val KEY_PROGRESS = "progress"
        private const val KEY_CHECKBOX = "checkbox"
        private const val KEY_CHECKBOX_TEXT = "checkbox_text"
        private const val KEY_CHECKBOX_CHECKED = "checkbox_checked"
        private const val KEY_BOTTOMSHEET = "bottom_sheet"
        private const val KEY_INPUT_PREFILL = "input_prefill"

        /**
         * newBuilder and builder both return a fresh Builder with default settings.
         */
        @JvmStatic
        fun newBuilder() = Builder()

        @JvmStatic
        fun builder() = Builder()
    }
}
