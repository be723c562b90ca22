/*
 * Holds the version code of a first install.
 */
package com.zendelix.showcase.settings

data class VersionInstall(val versionCode: Int) : VersionState()
