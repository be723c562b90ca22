package com.zendelix.skyline.debugsettings;

/**
 * Developer switches of the skyline view; all off unless a developer turns them on.
 */
public final class DebugSettings {

    private static final DebugSettings INSTANCE = new DebugSettings();

    private volatile boolean mVEShowLabelPos;

    public static DebugSettings getInstance() {
        return INSTANCE;
    }

    /** Whether each label shows a red dot at its anchor. */
    public boolean getVEShowLabelPos() {
        return mVEShowLabelPos;
    }

    public void setVEShowLabelPos(boolean show) {
        mVEShowLabelPos = show;
    }
}
