/*
 * Holds an immutable document snippet that carries the document's URL, built through Builder both
 * by Jackson, via the "url" property, and by code. The base builder stamps the type DOCUMENT when
 * it is created, and url() stores the string. build() copies it into the final field after Ooi's
 * shared fields. newBuilder() reverses this to produce edited copies, and apply routes the snippet
 * to the action's document handler.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Snippet model object for documents (PDF and similar files).
 */
@JsonDeserialize(builder = DocumentSnippet.Builder.class)
public class DocumentSnippet extends Ooi {

    /**
     * Stored exactly as given. Nothing here parses or validates it, so it may be null or any
     * string at all.
     */
    private final String mUrl;

    public String getUrl() {
        return mUrl;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // The static type DocumentSnippet of this selects the document overload of handle.
        action.handle(this);
    }

    protected DocumentSnippet(DocumentBaseBuilder<?, ? extends DocumentSnippet> builder) {
        super(builder);
        mUrl = builder.mUrl;
    }

    public static DocumentBaseBuilder<?, ? extends DocumentSnippet> builder() {
        return new Builder();
    }

    @Override
    public DocumentBaseBuilder<?, ? extends DocumentSnippet> newBuilder() {
        return new Builder(this);
    }

    public static final class Builder extends DocumentBaseBuilder<Builder, DocumentSnippet> {

        public Builder() {
        }

        public Builder(DocumentSnippet snippet) {
            super(snippet);
        }

        @Override
        public DocumentSnippet build() {
            return new DocumentSnippet(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * T is the concrete builder type returned by url(), so chains keep the subclass type. V is the
     * snippet type that build() creates.
     */
    public abstract static class DocumentBaseBuilder<T extends DocumentBaseBuilder<T, V>, V extends DocumentSnippet> extends OoiBaseBuilder<T, V> {

        private String mUrl;

        protected DocumentBaseBuilder() {
            type(OoiType.DOCUMENT);
        }

        /**
         * Only copies the URL after super(snippet). Unlike the no-arg constructor, it does not set
         * the type itself.
         */
        protected DocumentBaseBuilder(DocumentSnippet snippet) {
            super(snippet);
            mUrl = snippet.mUrl;
        }

        @JsonProperty("url")
        public T url(String value) {
            mUrl = value;
            return self();
        }
    }
}
