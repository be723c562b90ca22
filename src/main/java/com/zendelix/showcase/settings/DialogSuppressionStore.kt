package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores the dialogs that should be suppressed within the application.
 * Uses the shared preferences to store the dialog names as a set of strings.
 */
class DialogSuppressionStore(context: Context) {
  private val preferences: SharedPreferences =
    context.getSharedPreferences("dialog_settings", Context.MODE_PRIVATE)

  // method to suppress a dialog
  fun suppressDialog(dialogString: String) {
    // A mutable copy is changed and written back, because the set returned by SharedPreferences
    // must not be modified in place.
    val suppressedDialogs = getSuppressedDialogs()
    suppressedDialogs.add(dialogString)
    // Adding a name that is already present leaves the set unchanged.
    preferences.edit().putStringSet("suppressed_dialogs", suppressedDialogs).apply()
  }

  // method to check if a dialog should be shown
  fun shouldShowDialog(dialogString: String): Boolean {
    val suppressedDialogs = getSuppressedDialogs()
    return !suppressedDialogs.contains(dialogString)
  }

  // Method to clear all suppressed dialogs
  fun clearSuppressedDialogs() {
    // Removing the key makes every dialog shown again.
    preferences.edit().remove("suppressed_dialogs").apply()
  }

  // Helper method to get the suppressed dialogs set from SharedPreferences
  private fun getSuppressedDialogs(): MutableSet<String> =
    preferences.getStringSet("suppressed_dialogs", mutableSetOf())?.toMutableSet() ?: mutableSetOf()

  companion object
}
