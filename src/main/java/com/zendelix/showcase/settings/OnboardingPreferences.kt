package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * Provides access to the onboarding preferences
 */
class OnboardingPreferences(private val context: Context) {

    /**
     * Shared preferences holding the onboarding flag
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences("skyline_preferences", Context.MODE_PRIVATE)


    /**
     * Is the onboarding shown
     *
     * @return `true` if the onboarding was shown
     */
    fun isOnboardingShown(): Boolean {
        // Defaults to false, so a fresh install or cleared data is treated as not yet onboarded.
        return preferences.getBoolean("skyline_pref_onboarding_shown", false)
    }

    /**
     * Set, if the onboarding was shown
     *
     * @param shown `true` if the onboarding was shown
     */
    fun setOnboardingShown(shown: Boolean) {
        // apply() writes asynchronously; the in-memory value is updated at once, so an immediate
        // read sees it.
        preferences.edit().putBoolean("skyline_pref_onboarding_shown", shown).apply()
    }

    /**
     * Reset the flag indicating that the onboarding has been presented
     */
    fun resetOnboardingShown() {
        // Stores an explicit false instead of removing the key; reads behave the same since the
        // default is also false.
        preferences.edit().putBoolean("skyline_pref_onboarding_shown", false).apply()
    }

    companion object {

    }

}
