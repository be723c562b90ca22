package com.zendelix.sdk.objects.community.authentication;

/**
 * The services a user can log in with; the raw value is the path segment of the login call.
 */
public enum SingleSignOnProvider {
    GOOGLE("google"),
    FACEBOOK("facebook"),
    APPLE("apple");

    public final String mRawValue;

    SingleSignOnProvider(String rawValue) {
        mRawValue = rawValue;
    }

    public static SingleSignOnProvider from(String rawValue) {
        for (SingleSignOnProvider provider : values()) {
            if (provider.mRawValue.equals(rawValue)) {
                return provider;
            }
        }
        return null;
    }
}
