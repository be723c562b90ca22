/*
 * Shows a form of ten text fields for a point's descriptive texts and reports each edit to a
 * listener, tagged with its ContentKind. A caller builds the fragment through a newInstance
 * factory, which stores each non-null text in the arguments bundle under the name of its
 * ContentKind. onCreateView reads those same keys back to fill the fields, and only afterwards
 * attaches one watcher per field. Each watcher forwards the field's full current text, so the
 * listener receives whole values rather than single keystrokes.
 */
package com.zendelix.showcase.content.details

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.EditableTextWatcher
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.TextViewUtils

class EditDescriptionFragment : NavigationRequest() {

    /**
     * Receives every edit; while it is null, text can still be typed into the fields but is
     * reported nowhere.
     */
    @BaseFragment.ChildListener
    private var listener: TextChangeListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val layout = LayoutHolder.inflate(R.layout.fragment_edit_tour_description_module, inflater, container)

        setupToolbar(layout.find<Toolbar>(R.id.toolbar))

        // create all texts
        layout.findFloatingEditText(R.id.edit_text_short).also { shortText: EditText ->
            layout.findFloatingEditText(R.id.edit_text_long).also { longText: EditText ->
                layout.findFloatingEditText(R.id.edit_text_directions).also { directionsText: EditText ->
                    layout.findFloatingEditText(R.id.edit_text_starting_point).also { startingPointText: EditText ->
                        layout.findFloatingEditText(R.id.edit_text_destination).also { destinationText: EditText ->
                            layout.findFloatingEditText(R.id.edit_text_terms).also { termsText: EditText ->
                                layout.findFloatingEditText(R.id.edit_text_tip).also { tipText: EditText ->
                                    layout.findFloatingEditText(R.id.edit_text_safety_guidelines).also { safetyGuidelinesText: EditText ->
                                        layout.findFloatingEditText(R.id.edit_text_equipment).also { equipmentText: EditText ->
                                            layout.findFloatingEditText(R.id.edit_text_additional_info).also { additionalInfoText: EditText ->
                                                TextViewUtils.setTextIfNotFocused(shortText, arguments?.getString(ContentKind.SHORT.name))
                                                // Each field reads the argument stored under its
                                                // kind's name; a kind the factory left out yields
                                                // null here, and so does every kind when no
                                                // arguments were set.
                                                TextViewUtils.setTextIfNotFocused(longText, arguments?.getString(ContentKind.LONG.name))
                                                TextViewUtils.setTextIfNotFocused(directionsText, arguments?.getString(ContentKind.DIRECTIONS.name))
                                                TextViewUtils.setTextIfNotFocused(startingPointText, arguments?.getString(ContentKind.STARTING_POINT.name))
                                                TextViewUtils.setTextIfNotFocused(destinationText, arguments?.getString(ContentKind.DESTINATION.name))
                                                TextViewUtils.setTextIfNotFocused(termsText, arguments?.getString(ContentKind.TERMS.name))
                                                TextViewUtils.setTextIfNotFocused(tipText, arguments?.getString(ContentKind.TIP.name))
                                                TextViewUtils.setTextIfNotFocused(safetyGuidelinesText, arguments?.getString(ContentKind.SAFETY_GUIDELINES.name))
                                                TextViewUtils.setTextIfNotFocused(equipmentText, arguments?.getString(ContentKind.EQUIPMENT.name))
                                                TextViewUtils.setTextIfNotFocused(additionalInfoText, arguments?.getString(ContentKind.ADDITIONAL_INFO.name))

                                                // Watchers are attached only after all fields have
                                                // been filled, so loading the initial values is not
                                                // reported to the listener as an edit.
                                                shortText.addTextChangedListener(createTextWatcher(ContentKind.SHORT))
                                                longText.addTextChangedListener(createTextWatcher(ContentKind.LONG))
                                                directionsText.addTextChangedListener(createTextWatcher(ContentKind.DIRECTIONS))
                                                startingPointText.addTextChangedListener(createTextWatcher(ContentKind.STARTING_POINT))
                                                destinationText.addTextChangedListener(createTextWatcher(ContentKind.DESTINATION))
                                                termsText.addTextChangedListener(createTextWatcher(ContentKind.TERMS))
                                                tipText.addTextChangedListener(createTextWatcher(ContentKind.TIP))
                                                safetyGuidelinesText.addTextChangedListener(createTextWatcher(ContentKind.SAFETY_GUIDELINES))
                                                equipmentText.addTextChangedListener(createTextWatcher(ContentKind.EQUIPMENT))
                                                additionalInfoText.addTextChangedListener(createTextWatcher(ContentKind.ADDITIONAL_INFO))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return layout.containerView.apply {
            setupView(this)
        }
    }

    /**
     * Builds a watcher bound to one kind, so all ten fields share the same forwarding code while
     * the listener can still tell them apart.
     */
    private fun createTextWatcher(kind: ContentKind): TextWatcher = object : EditableTextWatcher() {

        override fun onEditableChanged(editable: Editable) {
            // toString copies the current contents, so later typing does not change the String the
            // listener already received.
            listener?.onTextChanged(kind, editable.toString())
        }
    }

    /**
     * Implemented by whoever wants the edited values; each call carries the kind and the field's
     * complete text after the change.
     */
    interface TextChangeListener {
        fun onTextChanged(kind: ContentKind, text: String)
    }

    companion object {

        @JvmStatic
        fun newInstance(ooi: OoiDetailed): EditDescriptionFragment {
            // The texts are flattened to a map first, so both factories store their arguments the
            // same way.
            return newInstance(collectTexts(ooi.texts))
        }

        @JvmStatic
        fun newInstance(textValues: Map<ContentKind, String>): EditDescriptionFragment {
            return EditDescriptionFragment().apply {
                arguments = Bundle().apply {
                    // The title resource id travels in the same bundle as the texts, under its own
                    // key, which this file never reads.
                    putInt("module_title_id", R.string.description)
                    // Keys are the enum constant names; for example, ContentKind.TIP is stored
                    // under "TIP", which is the exact key onCreateView passes to getString.
                    textValues.forEach { (kind, content) ->
                        putString(kind.name, content)
                    }
                }
            }
        }

        /**
         * Pairs each ContentKind with its matching Texts property and drops the null ones; if
         * texts itself is null, every value is null and the result is an empty map.
         */
        private fun collectTexts(texts: Texts?): Map<ContentKind, String> {
            // Example: texts with short = "Ridge walk" and every other property null gives the
            // one-entry map {SHORT to "Ridge walk"}; the non-null assertion cannot fail because
            // the filter removed null values first.
            return mapOf(
                    ContentKind.SHORT to texts?.short,
                    ContentKind.LONG to texts?.long,
                    ContentKind.DIRECTIONS to texts?.directions,
                    ContentKind.STARTING_POINT to texts?.startingPoint,
                    ContentKind.DESTINATION to texts?.destination,
                    ContentKind.TERMS to texts?.terms,
                    ContentKind.TIP to texts?.tip,
                    ContentKind.SAFETY_GUIDELINES to texts?.safetyGuidelines,
                    ContentKind.EQUIPMENT to texts?.equipment,
                    ContentKind.ADDITIONAL_INFO to texts?.additionalInformation
            ).filter { (_, value) -> value != null }.mapValues { (_, value) -> value!! }
        }
    }
}
