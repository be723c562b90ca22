package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An object with an id and any further JSON properties, which are kept as they are (e.g. "localId",
 * "localUri", "parentId" of objects stored on the device). Base class of the content objects.
 */
@JsonDeserialize(builder = IdObject.Builder.class)
public class IdObject implements Identifiable, Validatable {

    private final String mId;
    private final Map<String, Object> mAdditionalFields;

    protected IdObject(BaseBuilder<?, ?> builder) {
        mId = builder.mId;
        mAdditionalFields = builder.mAdditionalFields.isEmpty() ? null : new HashMap<>(builder.mAdditionalFields);
    }

    @Override
    @JsonProperty("id")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getId() {
        return mId;
    }

    /**
     * Returns the JSON property with the given key: "id" gives the id, any other key a property
     * that has no field of its own, or null.
     */
    public Object get(String key) {
        if ("id".equals(key)) {
            return mId;
        }
        return mAdditionalFields != null ? mAdditionalFields.get(key) : null;
    }

    @JsonAnyGetter
    protected Map<String, Object> getAdditionalFields() {
        return mAdditionalFields != null ? mAdditionalFields : Collections.emptyMap();
    }

    /**
     * Not written to JSON; subclasses that override it stay out of JSON too. An id is optional: the value objects that
     * the app builds (a waypoint, a tag, an address) have none; the types that need one check {@link #hasId()}.
     */
    @Override
    @JsonIgnore
    public boolean isValid() {
        return true;
    }

    protected boolean hasId() {
        return mId != null && !mId.isEmpty();
    }

    /**
     * Objects with an id are equal by it (a list's items are found so: BasketsRepository.Utils);
     * one without an id equals only itself.
     */
    @Override
    public boolean equals(Object other) {
        return this == other || mId != null && other instanceof IdObject && mId.equals(((IdObject) other).mId);
    }

    @Override
    public int hashCode() {
        return mId != null ? mId.hashCode() : super.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + mId + "}";
    }

    /**
     * Typed as the base builder so that the subclasses can hide it with their own builder().
     */
    public static BaseBuilder<?, ? extends IdObject> builder() {
        return new Builder();
    }

    /**
     * A builder holding this object's id and properties; subclasses return their own builder.
     */
    public BaseBuilder<?, ? extends IdObject> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends BaseBuilder<Builder, IdObject> {

        public Builder() {
        }

        public Builder(IdObject value) {
            super(value);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public IdObject build() {
            return new IdObject(this);
        }
    }

    /**
     * Self-typed builder base, so the setters of subclass builders chain with the subclass type.
     */
    public abstract static class BaseBuilder<T extends BaseBuilder<T, V>, V extends IdObject> {

        private String mId;
        private final Map<String, Object> mAdditionalFields = new HashMap<>();

        protected BaseBuilder() {
        }

        protected BaseBuilder(IdObject value) {
            mId = value.mId;
            if (value.mAdditionalFields != null) {
                mAdditionalFields.putAll(value.mAdditionalFields);
            }
        }

        protected abstract T self();

        public abstract V build();

        @JsonProperty("id")
        public T id(String id) {
            mId = id;
            return self();
        }

        /**
         * Sets a property that has no setter of its own; null removes it.
         */
        @JsonAnySetter
        public T set(String key, Object value) {
            if ("id".equals(key)) {
                return id(value != null ? value.toString() : null);
            }
            if (value == null) {
                mAdditionalFields.remove(key);
            } else {
                mAdditionalFields.put(key, value);
            }
            return self();
        }

        public Object get(String key) {
            return "id".equals(key) ? mId : mAdditionalFields.get(key);
        }
    }
}
