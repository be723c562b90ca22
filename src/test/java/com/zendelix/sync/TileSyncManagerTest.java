/*
 * Runs TileSyncManager against StandInServer for one box. glocknerMap queues the box and installs
 * a SyncStatus that records each progress count and the final outcome in the test's fields, and
 * that reads mCancelled on every isCancelled call. The fetch test expects eight pending tiles,
 * progress from 1 to 8 and then success. It then parses the label and height tiles written under
 * the files dir as JSON, and after markSynced shouldSync turns false. The other two tests cover
 * the ways nothing is fetched: a cancelled sync and the "sync_forbidden" preference.
 */
package com.zendelix.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The skyline's offline tiles: after an offline-map sync the height and label tiles of the map's box (grown by 35.2 km) are
 * fetched from the tile server, with progress, unless cancelled or forbidden, at most every 10 s.
 */
@RunWith(RobolectricTestRunner.class)
public class TileSyncManagerTest {

    private Context mApp;
    private final List<Integer> mProgress = new ArrayList<>();
    private final List<String> mOutcome = new ArrayList<>();
    /**
     * Read live through isCancelled, so setting it before a sync stops the sync before the first
     * tile.
     */
    private boolean mCancelled;

    @Before
    public void setUp() throws IOException {
        StandInServer.start();
        mApp = RuntimeEnvironment.getApplication();
    }

    private TileSyncManager glocknerMap() {
        TileSyncManager tiles = new TileSyncManager(mApp);
        // as OfflineMapsRepository hands a box: north-east corner first, then south-west
        tiles.queueTilesForBounds(47.15, 12.80, 47.02, 12.60);
        tiles.setSyncStatus(new SyncStatus() {
            @Override
            public boolean isCancelled() {
                return mCancelled;
            }

            @Override
            public void onProgress(int finishedTiles) {
                mProgress.add(finishedTiles);
            }

            @Override
            public void onSuccess() {
                mOutcome.add("success");
            }

            @Override
            public void onError() {
                mOutcome.add("error");
            }
        });
        return tiles;
    }

    @Test
    public void tilesOfAnOfflineMapAreFetchedWithProgress() throws IOException {
        TileSyncManager tiles = glocknerMap();
        assertTrue(tiles.shouldSync());
        // Eight fits a height tile and a label tile for each of four one-degree cells. Growing the
        // box by 35.2 km adds about 0.32° of latitude and 0.52° of longitude at 47° N, which takes
        // it to roughly 46.7–47.5 N and 12.1–13.3 E.
        assertEquals(8, tiles.pendingTileCount());

        // Returns true on success. Progress comes once per finished tile with the running count,
        // so the list runs 1 to 8 with no gaps.
        assertTrue(tiles.syncPendingTiles());
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), mProgress);
        assertEquals(Arrays.asList("success"), mOutcome);

        // Tiles are stored as files named after their cell under "skyline/label" and
        // "skyline/height".
        JsonNode labels = new ObjectMapper().readTree(new File(mApp.getFilesDir(), "skyline/label/N47E012"));
        List<String> titles = new ArrayList<>();
        labels.path("labels").forEach(l -> titles.add(l.path("title").asText()));
        assertTrue(titles.containsAll(Arrays.asList("Großglockner", "Erzherzog-Johann-Hütte", "Kürsingerhütte")));
        assertFalse(titles.contains("Krimml Waterfalls"));
        JsonNode heights = new ObjectMapper().readTree(new File(mApp.getFilesDir(), "skyline/height/N47E012"));
        // The height tile has 21 rows, and a cell may be JSON null, as the first cell of the last
        // row is here.
        assertEquals(21, heights.path("rows").size());
        assertTrue(heights.path("rows").path(20).path(0).isNull());
        assertTrue(heights.path("rows").path(2).path(14).asInt() > 1000);

        // After markSynced the sync is not due again, in line with the 10 s minimum interval.
        tiles.markSynced();
        assertFalse(tiles.shouldSync());
    }

    @Test
    public void cancelledSyncFetchesNoTile() {
        mCancelled = true;
        // With mCancelled already true, the sync stops before any tile.
        glocknerMap().syncPendingTiles();

        assertTrue(mProgress.isEmpty());
        // A cancelled sync writes no tile file.
        assertFalse(new File(mApp.getFilesDir(), "skyline/height/N47E012").exists());
    }

    @Test
    public void forbiddenSyncIsNotAskedFor() {
        // apply() updates the in-memory SharedPreferences at once, so the new manager sees the
        // flag even before it is written to disk.
        mApp.getSharedPreferences("sync_preferences", Context.MODE_PRIVATE).edit().putBoolean("sync_forbidden", true).apply();
        assertFalse(new TileSyncManager(mApp).shouldSync());
    }
}
