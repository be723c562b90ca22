package com.zendelix.sdk.api.sync;

import android.util.Log;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts the data objects to and from the json kept in the local store: the full json and the
 * snippet json (the snippet fields only, used for lists).
 */
public class DbJson {

    @Nullable
    public ObjectNode asJson(@Nullable Object object) {
        return object != null ? ObjectMappers.getSharedMapper().valueToTree(object) : null;
    }

    public List<ObjectNode> asJsons(List<?> objects) {
        List<ObjectNode> jsons = new ArrayList<>();
        for (Object object : objects) {
            jsons.add(asJson(object));
        }
        return jsons;
    }

    @Nullable
    public ObjectNode asSnippetJson(@Nullable Object object) {
        return asJson(object instanceof OoiDetailed ? ((OoiDetailed) object).asSnippet() : object);
    }

    public List<ObjectNode> asSnippetJson(List<?> objects) {
        List<ObjectNode> jsons = new ArrayList<>();
        for (Object object : objects) {
            jsons.add(asSnippetJson(object));
        }
        return jsons;
    }

    @Nullable
    public <T> T fromJson(@Nullable JsonNode json, Class<T> type) {
        return fromJson(json, type, false);
    }

    /**
     * Null if the json is null or does not convert. The lenient form reads invalid objects too;
     * otherwise they read as null (the validating mapper).
     */
    @Nullable
    public <T> T fromJson(@Nullable JsonNode json, Class<T> type, boolean lenient) {
        if (json == null) {
            return null;
        }
        ObjectMapper mapper = lenient ? ObjectMappers.getSharedMapper() : ObjectMappers.getSharedValidatingMapper();
        try {
            return mapper.convertValue(json, type);
        } catch (IllegalArgumentException e) {
            Log.e("DbJson", "cannot read " + type.getSimpleName() + " from json", e);
            return null;
        }
    }
}
