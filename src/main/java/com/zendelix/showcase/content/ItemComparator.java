package com.zendelix.showcase.content;

/**
 * Tells whether two versions of a list item carry the same modification time (an unchanged item
 * need not be rebound).
 */
public interface ItemComparator<T> {

    boolean hasSameTimestamp(T first, T second);
}
