package com.zendelix.sdk.api.sync.store.blobs;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Data stored on a repository object under an identifier: the uri of its file and the metadata
 * describing it.
 */
public class SyncBlob {

    private final String mDataUri;
    private final ObjectNode mMetadata;

    public SyncBlob(String dataUri, ObjectNode metadata) {
        mDataUri = dataUri;
        mMetadata = metadata;
    }

    public String getDataUri() {
        return mDataUri;
    }

    public ObjectNode getMetadata() {
        return mMetadata;
    }
}
