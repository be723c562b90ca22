/*
 * Wraps a string as UTF-8 bytes for sending and rebuilds it from received bytes, with null staying
 * null in both directions. Bytes that are not valid UTF-8 decode with replacement characters
 * rather than failing.
 */
package com.zendelix.wearcommunication.payloads;

import java.nio.charset.StandardCharsets;

/**
 * A plain text payload (commands, counters, flags), encoded as UTF-8
 */
public class StringPayload implements IWearPayload {
    private static final long serialVersionUID = 1L;

    private final String mString;

    public StringPayload(String string) {

        mString = string;
    }

    public StringPayload(byte[] data) {

        mString = data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public String getString() {

        return mString;
    }

    @Override
    public byte[] getByteArray() {

        return mString == null ? null : mString.getBytes(StandardCharsets.UTF_8);
    }
}
