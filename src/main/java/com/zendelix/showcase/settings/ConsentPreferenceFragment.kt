/*
 * Shows one consent attribute of the current user as a screen of preference categories and
 * switches, and writes each toggled switch back through the view model. The fragment observes the
 * view model's user. Each non-null emission reads the consent type and summary flag from the
 * arguments, picks the attribute whose name equals the type, and rebuilds the screen from that
 * attribute's sections, options and settings. A null emission puts the loading view into an error
 * state with a reload action. Create the fragment through newInstance so that its arguments are
 * present.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreference
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.ConsentAttribute
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.EditCurrentUserViewModel
import com.zendelix.showcase.framework.views.LoadingStateView

class ConsentPreferenceFragment : LoadingPreferenceFragment(), Observer<User?> {

    private lateinit var viewModel: EditCurrentUserViewModel

    /**
     * Latest non-null user received, kept so a switch change can build an updated copy of it.
     */
    private var user: User? = null

    private var preferenceType: String? = null
    /**
     * Nullable because reading the flag through arguments?. yields null when the fragment has no
     * arguments.
     */
    private var withSummary: Boolean? = false

    /**
     * The raw value is what the fragment compares against consent attribute names.
     */
    enum class ConsentType(private val rawValue: String) {
        NOTIFICATIONS("notif"),
        PRIVACY("privacy");

        fun getRawValue(): String = rawValue
    }

    override fun onChanged(t: User?) {
        showUser(t)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(EditCurrentUserViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Loading stays visible until the first non-null user arrives; observing with
        // viewLifecycleOwner ties the observation to the view.
        setLoading(true)
        viewModel.getUser().observe(viewLifecycleOwner, this)
    }

    fun showUser(user: User?) {
        if (user != null) {
            setLoading(false)
            this.user = user

            preferenceType = arguments?.getString(PREFERENCE_ARGUMENT_TYPE)
            withSummary = arguments?.getBoolean(PREFERENCE_ARGUMENT_WITH_SUMMARY)
            // The first attribute whose name matches wins; with no match the attribute is null and
            // the screen is left as it was.
            val consentAttribute = user.consentAttributes?.firstOrNull { consentAttribute ->
                consentAttribute.name == preferenceType
            }
            buildPreferences(consentAttribute, withSummary ?: false)
        } else {
            loadingView?.setState(LoadingStateView.State.ERRONEOUS)
            loadingView?.setMessage(getString(R.string.action_try_reload))
            loadingView?.setOnReloadClickListener { viewModel.reload() }
        }
    }

    /**
     * A null attribute returns before removeAll, so the previous preferences stay on screen.
     */
    private fun buildPreferences(consentAttribute: ConsentAttribute?, withSummary: Boolean) {
        if (consentAttribute == null) return

        // Clearing first keeps repeated user emissions from stacking duplicate preferences.
        preferenceScreen.removeAll()
        setDivider(null)

        // attribute description
        if (consentAttribute.description != null) {
            preferenceScreen.addPreference(createCategory(requireContext(), "", consentAttribute.description, false))
        }

        // sections
        consentAttribute.sections.orEmpty().forEach { section ->
            // section title
            if (section.title != null) {
                preferenceScreen.addPreference(createCategory(requireContext(), section.title, section.description, false))
            }

            // options
            section.options.orEmpty().forEach { option ->
                // create separated category if there is an option description
                val category = createCategory(requireContext(), option.title, if (withSummary) option.description else null, option.description != null && withSummary)
                preferenceScreen.addPreference(category)

                // add settings as switch preference
                option.settings.orEmpty().forEach { setting ->
                    addSwitchPreference(requireContext(), setting, option.description, category)
                }
            }
        }
    }

    private fun createCategory(ctx: Context, title: String?, summary: String?, withSummary: Boolean): PreferenceCategory {
        return PreferenceCategory(ctx).apply {
            layoutResource = if (withSummary) R.layout.preference_category_with_summary_no_title else R.layout.preference_category_with_summary
            setTitle(title)
            setSummary(summary)
        }
    }

    private fun addSwitchPreference(ctx: Context, consentSetting: ConsentSetting, summary: String?, category: PreferenceCategory) {
        SwitchPreference(ctx).apply {
            // Not persisted, so the switch's state comes only from the consent setting and not
            // from stored preferences.
            isPersistent = false

            key = consentSetting.key
            title = consentSetting.title ?: summary
            isSelectable = false
            setDefaultValue(consentSetting.value)
            // The preference is attached after its default value is set (attaching applies it),
            // and persistence is off, so the initial state follows the setting's value.
            category.addPreference(this)

            setOnPreferenceChangeListener { _, newValue ->
                val updatedUser = user?.newBuilder()?.updateConsentSetting(consentSetting.newBuilder().value(newValue as Boolean).build())?.build()
                if (updatedUser != null) {
                    viewModel.updateUser(updatedUser)
                }
                true
            }
        }
    }

    companion object {

        private const val PREFERENCE_ARGUMENT_TYPE = "consent_preference_type"
        private const val PREFERENCE_ARGUMENT_WITH_SUMMARY = "consent_preference_category_with_summary"

        /**
         * Stores the type's raw value and the summary flag, which showUser reads on every
         * emission.
         */
        fun newInstance(consentType: ConsentType, withSummary: Boolean): ConsentPreferenceFragment {
            val args = Bundle()
            args.putString(PREFERENCE_ARGUMENT_TYPE, consentType.getRawValue())
            args.putBoolean(PREFERENCE_ARGUMENT_WITH_SUMMARY, withSummary)

            val fragment = ConsentPreferenceFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
