/*
 * Carries one wear message: an id that pairs a response with its request, a URI naming the request
 * type, the payload's bytes and the sending node's id. RequestHandler serializes the whole object,
 * fills in the source id when a message arrives and sends replies back to that node.
 */
package com.zendelix.wearcommunication;

import com.zendelix.wearcommunication.payloads.IWearPayload;

import java.io.Serializable;
import java.util.UUID;

public class DataPackage implements Serializable {
    private static final long serialVersionUID = -5221860385805932193L;

    private String mId;
    private String mSourceId;
    private String mUri;
    private byte[] mPayload;

    /**
     * Builds a response that reuses the request's id and URI, so RequestHandler can find the
     * waiting request by id when the reply comes back.
     */
    protected <T extends IWearPayload> DataPackage(DataPackage requestDataPackage, T payload) {

        this(requestDataPackage.getId(), requestDataPackage.getUri(), payload);
    }

    protected <T extends IWearPayload> DataPackage(String uri, T payload) {

        this(UUID.randomUUID().toString(), uri, payload);
    }

    protected <T extends IWearPayload> DataPackage(String id, String uri, T payload) {

        mUri = uri;
        mId = id;
        if (payload != null) {
            mPayload = payload.getByteArray();
        } else {
            mPayload = null;
        }
    }

    public String getId() {

        return mId;
    }

    public void setId(String id) {

        mId = id;
    }

    public String getUri() {

        return mUri;
    }

    public byte[] getPayload() {

        return mPayload;
    }

    public String getSourceId() {

        return mSourceId;
    }

    public void setSourceId(String sourceId) {

        mSourceId = sourceId;
    }

    @Override
    public String toString() {

        return mUri;
    }
}
