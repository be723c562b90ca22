/*
 * Adapts a ResultListener callback into a call to OfflineMapResultCallback.handleOfflineMap. It
 * holds the nine values that call needs, all fixed at construction, and adds the result as the
 * last argument.
 */
package com.zendelix.showcase.offline;

import android.content.Context;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.showcase.map.layers.MapSelector;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class OfflineMapResultListener implements ResultListener
{
    public final OfflineMapResultCallback callback;

    public final AtomicInteger counter;

    public final ResultListener listener;

    public final long regionId;

    public final MapSelector mapSelector;

    public final Context context;

    public final OAX oax;

    public final Map.Entry entry;

    public final OfflineMapsRepository repository;

    public OfflineMapResultListener(final OfflineMapResultCallback callback, final AtomicInteger counter, final ResultListener listener, final long regionId, final MapSelector mapSelector, final Context context, final OAX oax, final Map.Entry entry, final OfflineMapsRepository repository) {
        this.callback = callback;
        this.counter = counter;
        this.listener = listener;
        this.regionId = regionId;
        this.mapSelector = mapSelector;
        this.context = context;
        this.oax = oax;
        this.entry = entry;
        this.repository = repository;
    }

    @Override
    public final void onResult(final Object o) {
        // The untyped result is cast to OfflineMap, so any other type throws ClassCastException;
        // null passes through.
        OfflineMapResultCallback.handleOfflineMap(this.callback, this.counter, this.listener, this.regionId, this.mapSelector, this.context, this.oax, this.entry, this.repository, (OfflineMap)o);
    }
}
