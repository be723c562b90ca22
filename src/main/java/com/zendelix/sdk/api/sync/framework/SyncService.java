package com.zendelix.sdk.api.sync.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zendelix.sdk.api.sync.CommunitySyncAdapter;

/**
 * Binds the sync framework to the {@link CommunitySyncAdapter} of the community authority
 * (res/xml/sync_adapter_community.xml).
 */
public class SyncService extends Service {

    private static final Object LOCK = new Object();
    private static CommunitySyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new CommunitySyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }

    /**
     * The same adapter for the authority without login (res/xml/sync_adapter_app.xml); a service
     * declares one sync adapter.
     */
    public static class App extends SyncService {
    }
}
