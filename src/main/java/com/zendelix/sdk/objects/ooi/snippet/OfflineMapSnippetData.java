/*
 * Holds snippet data tagged Type.OFFLINE_MAP: an offline map plus an optional local map id and a
 * set of source strings. Jackson deserializes it through Builder, whose unprefixed setter names
 * match the JSON keys directly. Code uses the same path through builder(). build() hands the
 * builder to the private constructor, which copies the map and id as given and passes the source
 * set through CollectionUtils.safeCopy.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Data of an offline map snippet, with the id and tile sources of the map region stored on the device, if any.
 */
@JsonDeserialize(builder = OfflineMapSnippetData.Builder.class)
public class OfflineMapSnippetData extends OtherSnippetData {

    private final OfflineMap mOfflineMap;
    private final String mLocalOfflineMapId;
    /**
     * Nothing here compiles or checks these strings. They are stored and returned exactly as the
     * builder received them.
     */
    private final Set<String> mLocalOfflineMapSourcesRegularExpressions;

    public OfflineMap getOfflineMap() {
        return mOfflineMap;
    }

    public String getLocalOfflineMapId() {
        return mLocalOfflineMapId;
    }

    public Set<String> getLocalOfflineMapSourcesRegularExpressions() {
        return mLocalOfflineMapSourcesRegularExpressions;
    }

    private OfflineMapSnippetData(Builder builder) {
        super(Type.OFFLINE_MAP);
        mOfflineMap = builder.mOfflineMap;
        mLocalOfflineMapId = builder.mLocalOfflineMapId;
        mLocalOfflineMapSourcesRegularExpressions = CollectionUtils.safeCopy(builder.mLocalOfflineMapSourcesRegularExpressions);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * An empty withPrefix lets Jackson map each JSON key straight to the setter of the same name,
     * for example "localOfflineMapId" to localOfflineMapId(...). build() matches Jackson's default
     * build-method name.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {

        private OfflineMap mOfflineMap;
        private String mLocalOfflineMapId;
        private Set<String> mLocalOfflineMapSourcesRegularExpressions;

        public Builder offlineMap(OfflineMap value) {
            mOfflineMap = value;
            return this;
        }

        public Builder localOfflineMapId(String value) {
            mLocalOfflineMapId = value;
            return this;
        }

        public Builder localOfflineMapSourcesRegularExpressions(Set<String> value) {
            // Keeps the caller's set reference. It is passed through CollectionUtils.safeCopy only
            // when build() runs the constructor.
            mLocalOfflineMapSourcesRegularExpressions = value;
            return this;
        }

        public OfflineMapSnippetData build() {
            return new OfflineMapSnippetData(this);
        }
    }
}
