package com.zendelix.sdk.objects;

/**
 * Objects that know whether they hold the fields they need. The SDK's validating mapper drops or
 * rejects objects whose isValid() is false.
 */
public interface Validatable {

    boolean isValid();
}
