package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences

class ChallengeOnboardingPreferences(private val context: Context) {
  /**
   * The value is stored under the challenge_preferences file; an unset flag reads as false.
   */
  private val preferences: SharedPreferences =
    context.getSharedPreferences("challenge_preferences", Context.MODE_PRIVATE)

  // Check if the onboarding screen has been shown
  val isOnboardingShown: Boolean
    get() = preferences.getBoolean("challenge_pref_onboarding_shown", false)

  // Method to mark the onboarding screen as shown
  fun setOnboardingShown(shown: Boolean) {
    preferences.edit().putBoolean("challenge_pref_onboarding_shown", shown).apply()
  }

  // Method to reset the onboarding flag
  fun resetOnboarding() {
    // Same effect as setOnboardingShown(false).
    preferences.edit().putBoolean("challenge_pref_onboarding_shown", false).apply()
  }

  companion object
}
