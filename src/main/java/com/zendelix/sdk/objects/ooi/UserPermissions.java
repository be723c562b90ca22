/*
 * Immutable holder of a list of ContentPermission entries read from the "content" JSON key through
 * the nested Builder. The list passes through CollectionUtils.safeCopy at build() and when
 * newBuilder() seeds a Builder, while content() keeps the reference it is given until then.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * What the user may do, per content type.
 */
@JsonDeserialize(builder = UserPermissions.Builder.class)
public class UserPermissions {

    private final List<ContentPermission> mContent;

    public List<ContentPermission> getContent() {
        return mContent;
    }

    private UserPermissions(Builder builder) {
        mContent = CollectionUtils.safeCopy(builder.mContent);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        private List<ContentPermission> mContent;

        public Builder() {
        }

        public Builder(UserPermissions value) {
            mContent = CollectionUtils.safeCopy(value.mContent);
        }

        @JsonProperty("content")
        public Builder content(List<ContentPermission> value) {
            // A later call replaces the whole list rather than adding to it.
            mContent = value;
            return this;
        }

        public UserPermissions build() {
            return new UserPermissions(this);
        }
    }
}
