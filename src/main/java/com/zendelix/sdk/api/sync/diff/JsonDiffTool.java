package com.zendelix.sdk.api.sync.diff;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Three-way merge of an object changed both locally and on the server since the last sync.
 */
public class JsonDiffTool {

    private JsonDiffTool() {
    }

    /**
     * Merges key by key against the base (the server version of the last sync): a key changed on
     * one side only takes that side's value; a key changed on both sides takes the value of the
     * newer side (local on a tie), and nested objects changed on both sides are merged the same
     * way. Without a base every key counts as changed on both sides. Blacklisted top-level keys are
     * left out of the diff: they keep the local value (the server's if local has none) and give no
     * patch. The patches are the changes of the merged json over the server's json.
     */
    @NonNull
    public static MergeResult threeWayMerge(@NonNull JsonWithTimestamp local, @Nullable JsonWithTimestamp base,
            @Nullable JsonWithTimestamp server, @Nullable Set<String> blacklistedKeys) {

        if (server == null) {
            return new MergeResult(local.getJson().deepCopy(), new ArrayList<>(), local.getTimestamp());
        }

        boolean localIsNewer = millis(local.getTimestamp()) >= millis(server.getTimestamp());
        List<SyncPatch> patches = new ArrayList<>();
        ObjectNode merged = merge(local.getJson(), base != null ? base.getJson() : null, server.getJson(), localIsNewer,
                blacklistedKeys, "", patches);

        return new MergeResult(merged, patches, localIsNewer ? local.getTimestamp() : server.getTimestamp());
    }

    private static long millis(@Nullable String timestamp) {
        try {
            return timestamp != null ? TimestampUtils.millisFromIso8601Timestamp(timestamp) : 0L;
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    private static ObjectNode merge(ObjectNode local, @Nullable ObjectNode base, ObjectNode server, boolean localIsNewer,
            @Nullable Set<String> blacklistedKeys, String path, List<SyncPatch> patches) {

        ObjectNode merged = server.deepCopy();
        Set<String> keys = new LinkedHashSet<>();
        addKeys(keys, server);
        addKeys(keys, local);
        if (base != null) {
            addKeys(keys, base);
        }

        for (String key : keys) {
            JsonNode localValue = local.path(key);
            JsonNode serverValue = server.path(key);
            String keyPath = path + "/" + key.replace("~", "~0").replace("/", "~1");

            if (blacklistedKeys != null && blacklistedKeys.contains(key)) {
                if (!localValue.isMissingNode()) {
                    merged.set(key, localValue.deepCopy());
                }
                continue;
            }

            JsonNode baseValue = base != null ? base.path(key) : MissingNode.getInstance();
            boolean localChanged = base == null || !localValue.equals(baseValue);
            boolean serverChanged = base == null || !serverValue.equals(baseValue);

            JsonNode result;
            if (!localChanged || localValue.equals(serverValue)) {
                continue; // the server's value stays
            } else if (serverChanged && localValue.isObject() && serverValue.isObject()) {
                result = merge((ObjectNode) localValue, baseValue.isObject() ? (ObjectNode) baseValue : null,
                        (ObjectNode) serverValue, localIsNewer, null, keyPath, patches);
                merged.set(key, result);
                continue;
            } else if (serverChanged && !localIsNewer) {
                continue; // conflict: the newer server value wins
            } else {
                result = localValue;
            }

            if (result.isMissingNode()) {
                merged.remove(key);
                patches.add(new SyncPatch("remove", keyPath, null));
            } else {
                merged.set(key, result.deepCopy());
                patches.add(new SyncPatch(serverValue.isMissingNode() ? "add" : "replace", keyPath, result));
            }
        }

        return merged;
    }

    private static void addKeys(Set<String> keys, ObjectNode node) {
        for (Iterator<String> names = node.fieldNames(); names.hasNext(); ) {
            keys.add(names.next());
        }
    }
}
