/*
 * Base type for the three outcomes of a version check.
 */
package com.zendelix.showcase.settings

sealed class VersionState
