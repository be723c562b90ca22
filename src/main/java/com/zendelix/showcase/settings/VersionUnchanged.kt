/*
 * Shows the stored code is not below this build's code.
 */
package com.zendelix.showcase.settings

object VersionUnchanged : VersionState()
