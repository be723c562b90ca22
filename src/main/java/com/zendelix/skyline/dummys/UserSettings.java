package com.zendelix.skyline.dummys;

/**
 * The settings the skyline screens take from the hosting app.
 */
public final class UserSettings {

    private static final UserSettings INSTANCE = new UserSettings();

    public static UserSettings getInstance() {
        return INSTANCE;
    }

    /** The authority of the app's FileProvider (declared in the manifest), for sharing screenshots. */
    public String getFileProviderAuthority() {
        return "com.zendelix.hohetauern.files";
    }
}
