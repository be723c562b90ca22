/*
 * Names what started a sync and carries it through an Intent or Bundle as the constant's name
 * string. A sender calls putTo with a key, and the receiver reads it back with from, using the
 * same key and a fallback.
 */
package com.zendelix.sdk.api.sync;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What started a sync: the periodic/automatic schedule, the user, or a forced full sync.
 */
public enum SyncTrigger {

    AUTOMATIC,
    USER,
    FORCED;

    public boolean isForcedSync() {
        return this == FORCED;
    }

    public void putTo(@NonNull Intent intent, @NonNull String key) {
        intent.putExtra(key, name());
    }

    public void putTo(@NonNull Bundle bundle, @NonNull String key) {
        bundle.putString(key, name());
    }

    @NonNull
    public static SyncTrigger from(@Nullable Intent intent, @NonNull String key, @NonNull SyncTrigger defaultValue) {
        return from(intent != null ? intent.getExtras() : null, key, defaultValue);
    }

    @NonNull
    public static SyncTrigger from(@Nullable Bundle bundle, @NonNull String key, @NonNull SyncTrigger defaultValue) {
        // A missing bundle, a missing key or a name that no constant has all yield defaultValue.
        // The loop compares names exactly, whereas valueOf would throw on an unknown name.
        String name = bundle != null ? bundle.getString(key) : null;
        for (SyncTrigger trigger : values()) {
            if (trigger.name().equals(name)) {
                return trigger;
            }
        }
        return defaultValue;
    }
}
