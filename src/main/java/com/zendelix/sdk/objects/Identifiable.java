package com.zendelix.sdk.objects;

/**
 * An object with an id, e.g. content objects that can be paged and listed by id.
 */
public interface Identifiable {

    String getId();
}
