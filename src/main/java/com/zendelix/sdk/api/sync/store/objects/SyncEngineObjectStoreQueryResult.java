/*
 * Wraps the selected values of one query row and converts each one on demand.
 */
package com.zendelix.sdk.api.sync.store.objects;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * One row of a {@link SyncEngineObjectStoreQuery}: the selected properties by their path.
 */
public class SyncEngineObjectStoreQueryResult {

    private final Map<String, JsonNode> mValues;

    public SyncEngineObjectStoreQueryResult(Map<String, JsonNode> values) {
        mValues = values;
    }

    @Nullable
    public String getString(String property) {
        JsonNode node = mValues.get(property);
        // Any scalar yields its text, for example 3.5 gives "3.5" and true gives "true"; a missing
        // path, a JSON null, an object or an array gives null.
        return node != null && node.isValueNode() && !node.isNull() ? node.asText() : null;
    }

    @Nullable
    public Double getDouble(String property) {
        JsonNode node = mValues.get(property);
        // Only numeric nodes count, so the text "3.5" gives null rather than 3.5.
        return node != null && node.isNumber() ? node.asDouble() : null;
    }
}
