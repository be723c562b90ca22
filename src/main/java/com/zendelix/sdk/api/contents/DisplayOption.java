package com.zendelix.sdk.api.contents;

/**
 * Possible values for `displayOption`
 */
public enum DisplayOption {

	/**
	 * Include all data
	 */
	VERBOSE("verbose"),

	/**
	 * Include small amount of extra data
	 */
	SNIPPET("snippet");

	/**
	 * The exact string sent for the displayOption parameter.
	 */
	public final String mRawValue;

	DisplayOption(final String rawValue) {
		mRawValue = rawValue;
	}

}
