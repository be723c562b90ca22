/*
 * Pairs one ooi type with the set of permissions the user holds for it, created through a nested
 * Builder that Jackson also uses for deserialization. The permission set passes through
 * CollectionUtils.safeCopy both when build() creates the instance and when newBuilder() seeds a
 * builder from one. The type is copied as a plain reference.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * What the user may do with one content type.
 */
@JsonDeserialize(builder = ContentPermission.Builder.class)
public class ContentPermission {

    private final OoiType mType;
    private final Set<Permission> mPermissions;

    public OoiType getType() {
        return mType;
    }

    public Set<Permission> getPermissions() {
        return mPermissions;
    }

    private ContentPermission(Builder builder) {
        mType = builder.mType;
        // Whatever safeCopy returns here is exactly what getPermissions() later hands out.
        mPermissions = CollectionUtils.safeCopy(builder.mPermissions);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private OoiType mType;
        private Set<Permission> mPermissions;

        public Builder() {
        }

        public Builder(ContentPermission value) {
            mType = value.mType;
            mPermissions = CollectionUtils.safeCopy(value.mPermissions);
        }

        @JsonProperty("type")
        public Builder type(OoiType value) {
            mType = value;
            return this;
        }

        @JsonProperty("permissions")
        public Builder permissions(Set<Permission> value) {
            // Stores the caller's set as is, and safeCopy runs only in build(). Changes made to
            // that set before build() therefore reach what safeCopy receives.
            mPermissions = value;
            return this;
        }

        public ContentPermission build() {
            return new ContentPermission(this);
        }
    }
}
