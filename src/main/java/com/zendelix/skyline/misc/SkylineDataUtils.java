package com.zendelix.skyline.misc;

import com.zendelix.height.HeightProvider;
import com.zendelix.height.TileDownloader;
import com.zendelix.label.LabelProvider;

import java.io.File;

/**
 * The skyline's stored data: the height and label tiles that the providers downloaded (removed at logout).
 */
public final class SkylineDataUtils {

    public static SkylineDataUtils newInstance() {
        return new SkylineDataUtils();
    }

    /** Deletes every stored height and label tile; a provider that never got its context has stored none. */
    public void deleteAllSkylineData() {
        for (TileDownloader tiles : new TileDownloader[]{HeightProvider.getInstance(), LabelProvider.getInstance()}) {
            final File folder;
            try {
                folder = tiles.tileFile("-").getParentFile();
            } catch (NullPointerException noContext) {
                continue;
            }
            final File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }
}
