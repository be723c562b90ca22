/*
 * Holds the previously stored and current version codes after an upgrade.
 */
package com.zendelix.showcase.settings

data class VersionUpdate(val previousVersionCode: Int, val newVersionCode: Int) : VersionState()
