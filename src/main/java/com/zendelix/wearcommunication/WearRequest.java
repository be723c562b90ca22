package com.zendelix.wearcommunication;

import com.zendelix.wearcommunication.payloads.IWearPayload;

/**
 * This class represents a request for sending and receiving data packages
 */
public abstract class WearRequest<K extends IWearPayload> {
    private DataPackage         mDataPackage;
    private WearRequestListener<K> mListener        = null;
    private RequestHandler         mRequestHandler;
    private Status              mStatus          = Status.UNSENT;
    private long                mTimeout         = 30; /* in seconds */
    protected long              mSendElapsedTime = 0;

    public <T extends IWearPayload> WearRequest(final String uri, final T payload) {

        mDataPackage = new DataPackage(uri, payload);
    }

    public DataPackage getPackage() {

        return mDataPackage;
    }

    /**
     * This method should be implemented by extending classes and results the Response which has
     * been received
     *
     * @param data The received data which has been sent from target device
     * @return The {@link IWearPayload} response which is passed to the listener
     */
    protected abstract K createResponse(final byte[] data);

    public void processResponse(final DataPackage dataPackage) {

        final K response = createResponse(dataPackage.getPayload());
        if (mListener != null) {
            mListener.onResponse(this, response);
        }
    }

    public void setListener(WearRequestListener<K> listener) {

        mListener = listener;
    }

    public String getId() {

        return mDataPackage.getId();
    }

    public Status getStatus() {

        return mStatus;
    }

    public void setStatus(Status status) {

        mStatus = status;
        if (mListener != null) {
            mListener.onStatusUpdated(this, mStatus);
        }
    }

    public void setRequestHandler(RequestHandler requestHandler) {

        this.mRequestHandler = requestHandler;
    }

    public long getTimeout() {

        return mTimeout;
    }

    public void setTimeout(long seconds) {

        mTimeout = seconds;
    }

    public enum Status {
        UNSENT, QUEUED, WAITING, COMPLETED, ERROR, TIMEOUT
    }

    /**
     * A callback listener which is notified about the response and the status updates
     * of a {@link WearRequest}
     */
    public interface WearRequestListener<K extends IWearPayload> {
        void onResponse(WearRequest<K> request, K response);

        void onStatusUpdated(WearRequest<K> request, Status status);
    }

    public void onNotAbleToSend() {

        mStatus = Status.ERROR;
        if (mListener != null) {
            mListener.onStatusUpdated(this, mStatus);
        }
    }
}
