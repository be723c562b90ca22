package com.zendelix.height;

import com.zendelix.core.geometry.BoundingRectangle;

import java.util.List;

/**
 * STAND-IN for the skyline library's elevation tile provider (the library can't be had here); see TileDownloader.
 */
public final class HeightProvider extends TileDownloader {

    private static final HeightProvider INSTANCE = new HeightProvider();

    private HeightProvider() {
        super("height");
    }

    public static HeightProvider getInstance() {
        return INSTANCE;
    }

    public static List<String> getTileNamesForRectangle(BoundingRectangle rect) {
        return tileNames(rect);
    }
}
