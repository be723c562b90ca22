/*
 * Builds an editing screen for a point of interest's public-transit, getting-there and parking
 * texts, plus a public-transport-friendly switch. The factory packs these values into the
 * fragment's arguments Bundle, keyed by each TextType's name. onCreateView reads them back with
 * the same keys to fill the fields. After that, each switch toggle and text edit is forwarded to
 * the optional Listener, so the host receives every change as it happens.
 */
package com.zendelix.showcase.content.details

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.EditableTextWatcher
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.TextViewUtils

/**
 * A fragment to edit the getting there module
 */
class GettingThereFragment : NavigationRequest() {

    companion object Factory {

        @JvmStatic
        fun fromOoi(ooi: OoiDetailed): GettingThereFragment {
            // Only a Tour can supply the label here, so any other OoiDetailed always leaves the
            // switch off.
            val tour = ooi as? Tour
            return newInstance(ooi.texts.toMap(), tour != null && tour.hasLabel(Label.PUBLIC_TRANSPORT_FRIENDLY))
        }

        @JvmStatic
        fun newInstance(textValues: Map<TextType, String>, isPublicTransportFriendly: Boolean): GettingThereFragment {
            val args = Bundle()
            args.putInt("module_title_id", R.string.gettingThereAndApproaches)
            args.putBoolean("public_transport_friendly", isPublicTransportFriendly)
            // Keys are the enum constant names, such as PARKING, which onCreateView looks up via
            // TextType.PARKING.name; a type missing from the map gets no key, so getString later
            // returns null for it.
            textValues.forEach { entry ->
                args.putString(entry.key.name, entry.value)
            }
            val fragment = GettingThereFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * A null Texts yields an empty map. For Texts with gettingThere set and parking null, only
         * GETTING_THERE and possibly PUBLIC_TRANSIT survive the filter, so the !! in mapValues
         * cannot throw.
         */
        private fun Texts?.toMap() : Map<TextType, String> {
            val map = mutableMapOf<TextType, String?>()
            this?.let {
                map[TextType.PUBLIC_TRANSIT] = it.publicTransit
                map[TextType.GETTING_THERE] = it.gettingThere
                map[TextType.PARKING] = it.parking
            }
            return map.filterValues { it != null }.mapValues { it.value!! }
        }
    }

    interface Listener {
        fun onPublicTransportFriendlyChanged(isPublicTransportFriendly: Boolean)
        fun onTextChanged(type: TextType, value: String)
    }

    enum class TextType {
        PUBLIC_TRANSIT,
        GETTING_THERE,
        PARKING
    }

    /**
     * The safe calls below silently drop every change while this is still null.
     */
    @BaseFragment.ChildListener
    private var listener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_getting_there_module, inflater, container)

        val toolbar = holder.find(R.id.toolbar) as Toolbar
        setupToolbar(toolbar)

        val publicTransportEditText = holder.findFloatingEditText(R.id.edit_text_public_transport)
        val publicTransportSwitch = holder.find(R.id.switch_public_transport_friendly) as Switch
        val gettingThereEditText = holder.findFloatingEditText(R.id.edit_text_getting_there)
        val parkingEditText = holder.findFloatingEditText(R.id.edit_text_parking)

        // Initialize the fragment with the arguments created in this class
        arguments?.let {
            // If the key is absent, the switch defaults to unchecked.
            publicTransportSwitch.isChecked = it.getBoolean("public_transport_friendly", false)
            TextViewUtils.setTextIfNotFocused(publicTransportEditText, it.getString(TextType.PUBLIC_TRANSIT.name))
            TextViewUtils.setTextIfNotFocused(gettingThereEditText, it.getString(TextType.GETTING_THERE.name))
            TextViewUtils.setTextIfNotFocused(parkingEditText, it.getString(TextType.PARKING.name))
        }

        // Propagate changes through the interface
        publicTransportSwitch.setOnCheckedChangeListener { _, checked -> listener?.onPublicTransportFriendlyChanged(checked) }
        publicTransportEditText.addTextChangedListener(createTextWatcher(TextType.PUBLIC_TRANSIT))
        gettingThereEditText.addTextChangedListener(createTextWatcher(TextType.GETTING_THERE))
        parkingEditText.addTextChangedListener(createTextWatcher(TextType.PARKING))

        val view = holder.getRootView()
        setupContentView(view)
        return view
    }

    /**
     * Each watcher captures its own TextType, so one factory serves all three fields; it sends the
     * field's full current text on every change, not just the edited part.
     */
    private fun createTextWatcher(type: TextType): TextWatcher {
        return object : EditableTextWatcher() {
            override fun onEditableChanged(s: Editable) {
                listener?.onTextChanged(type, s.toString())
            }
        }
    }
}
