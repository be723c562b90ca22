package com.zendelix.core.download;

/**
 * STAND-IN for the skyline library's download predicate (the library can't be had here):
 * a download stops between tiles once this says it is cancelled.
 */
public interface SyncPredicate {
    boolean isCancelled();
}
