package com.zendelix.height;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zendelix.core.download.SyncPredicate;
import com.zendelix.core.geometry.BoundingRectangle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import rx.Observable;

/**
 * STAND-IN for the skyline library's tile download (the library can't be had here), shared by
 * HeightProvider and LabelProvider: 1° tiles named like "N47E012", fetched from the tile server
 * {@code https://<com.zendelix.skyline.tileServer meta-data>/skyline/<kind>/<name>} (the stand-in API server on
 * this machine) into the app's files folder; one Boolean per tile, true when the tile is stored.
 */
public class TileDownloader {

    private final String mKind;
    private Context mContext;

    protected TileDownloader(String kind) {
        mKind = kind;
    }

    public void setApplicationContext(Context context) {
        mContext = context.getApplicationContext();
    }

    public static List<String> tileNames(BoundingRectangle rect) {
        List<String> names = new ArrayList<>();
        for (int lat = (int) Math.floor(rect.minLat); lat <= (int) Math.floor(rect.maxLat); lat++) {
            for (int lon = (int) Math.floor(rect.minLon); lon <= (int) Math.floor(rect.maxLon); lon++) {
                names.add(String.format(Locale.ROOT, "%s%02d%s%03d", lat < 0 ? "S" : "N", Math.abs(lat), lon < 0 ? "W" : "E", Math.abs(lon)));
            }
        }
        return names;
    }

    public File tileFile(String name) {
        return new File(new File(mContext.getFilesDir(), "skyline/" + mKind), name);
    }

    public Observable<Boolean> downloadTiles(Collection<String> names, Boolean overwrite, SyncPredicate predicate) {
        List<String> copy = new ArrayList<>(names);
        return Observable.from(copy)
                .takeWhile(name -> !predicate.isCancelled())
                .map(name -> download(name, Boolean.TRUE.equals(overwrite)));
    }

    private boolean download(String name, boolean overwrite) {
        File file = tileFile(name);
        if (file.exists() && !overwrite) {
            return true;
        }
        try {
            Bundle meta = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String server = meta == null ? null : meta.getString("com.zendelix.skyline.tileServer");
            if (server == null) {
                return false;
            }
            file.getParentFile().mkdirs();
            File partial = new File(file.getPath() + ".part");
            try (InputStream in = new URL("https://" + server + "/skyline/" + mKind + "/" + name).openStream();
                 OutputStream out = new FileOutputStream(partial)) {
                in.transferTo(out);
            }
            return partial.renameTo(file);
        } catch (Exception e) {
            return false;
        }
    }
}
