package com.zendelix.label;

import com.zendelix.core.geometry.BoundingRectangle;
import com.zendelix.height.TileDownloader;

import java.util.List;

/**
 * STAND-IN for the skyline library's label tile provider (names of peaks and places) (the library can't be had here); see TileDownloader.
 */
public final class LabelProvider extends TileDownloader {

    private static final LabelProvider INSTANCE = new LabelProvider();

    private LabelProvider() {
        super("label");
    }

    public static LabelProvider getInstance() {
        return INSTANCE;
    }

    public static List<String> getTileNamesForRectangle(BoundingRectangle rect) {
        return tileNames(rect);
    }
}
