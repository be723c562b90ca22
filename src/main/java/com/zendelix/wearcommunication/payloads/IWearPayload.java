package com.zendelix.wearcommunication.payloads;

import java.io.Serializable;

/**
 * The content of a {@link com.zendelix.wearcommunication.DataPackage}, sent as the bytes it encodes to
 */
public interface IWearPayload extends Serializable {
    byte[] getByteArray();
}
