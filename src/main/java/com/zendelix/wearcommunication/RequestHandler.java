package com.zendelix.wearcommunication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.zendelix.wearcommunication.payloads.IWearPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestHandler {
    private static final String REQUEST_PREFIX  = "wear_request_";
    private static final String RESPONSE_PREFIX = "wear_response_";


    private final Context                       mContext;
    private final boolean                       mIsWatch;
    private final Map<String, WearRequest<?>>   mDispatchedRequests = new HashMap<>();
    private final Handler                       mTimeoutHandler     = new Handler(Looper.getMainLooper()) {
                                                                        @Override
                                                                        public void handleMessage(Message msg) {

                                                                            processTimeouts();
                                                                        }
                                                                    };

    public RequestHandler(Context context, boolean isWatch) {

        this.mContext = context;
        mIsWatch = isWatch;
    }

    /**
     * @param request The request to be sent to any peer/handheld/etc.
     * @return The {@link WearRequest} entity sent
     */
    public WearRequest<?> sendRequest(WearRequest<?> request) {

        return sendRequestTo(null, request);
    }

    /**
     * Send the provided {@link WearRequest} to the provided {@link Node} id
     *
     * @param peerId  The destination of the request
     * @param request The request entity which is about to sent to the peer/handheld/etc
     * @return The {@link WearRequest} entity sent
     */
    public WearRequest<?> sendRequestTo(String peerId, WearRequest<?> request) {

        request.setRequestHandler(this);
        final String id = request.getId();
        request.mSendElapsedTime = System.nanoTime();

        synchronized (mDispatchedRequests) {
            mDispatchedRequests.put(id, request);
        }

        if (peerId == null) {

            sendMessageToEveryone(REQUEST_PREFIX + id, RequestUtils.serialize(request.getPackage()), request);
        } else {
            sendMessageTo(peerId, REQUEST_PREFIX + id, RequestUtils.serialize(request.getPackage()), request);
        }

        request.setStatus(WearRequest.Status.WAITING);
        if (request.getTimeout() > 0) {
            mTimeoutHandler.sendEmptyMessageDelayed(10, request.getTimeout() * 1000L + 100L);
        }

        return request;
    }

    /**
     * Sends a {@link DataPackage} response to its original source
     *
     * @param dataPackage The package response which is about to be sent
     * @param payload     The processed {@link IWearPayload}
     */
    public void sendResponse(DataPackage dataPackage, final IWearPayload payload) {

        final DataPackage dataPackage1 = new DataPackage(dataPackage /* from request */,
                                                         payload);
        sendMessageTo(dataPackage.getSourceId(), RESPONSE_PREFIX + dataPackage.getId(), RequestUtils.serialize(dataPackage1), null);
    }

    /**
     * Processes the received {@link MessageEvent} messages.
     *
     * @param event The {@link MessageEvent} instance
     * @return The received {@link DataPackage} when the event type is {@literal wear_request_}, null otherwise
     */
    public DataPackage handleMessage(MessageEvent event) {

        final String path = event.getPath();
        final boolean isRequest = path.indexOf(REQUEST_PREFIX) == 0;
        final boolean isResponse = path.indexOf(RESPONSE_PREFIX) == 0;

        if (!isRequest && !isResponse) {
            return null;
        }

        DataPackage dataPackage = (DataPackage) RequestUtils.deserialize(event.getData() /* contains serialized DataPackage */);
        if (dataPackage != null) {
            dataPackage.setSourceId(event.getSourceNodeId());
        }

        if (isRequest) {
            return dataPackage;
        }

        if (dataPackage != null) {
            final String id = dataPackage.getId();
            WearRequest<?> request;
            synchronized (mDispatchedRequests) {
                request = mDispatchedRequests.get(id);
            }
            if (request == null) {
                return null;
            }
            synchronized (mDispatchedRequests) {
                mDispatchedRequests.remove(id);
            }
            request.processResponse(dataPackage);
            request.setStatus(WearRequest.Status.COMPLETED);

            return dataPackage;
        } else {
            return null;
        }
    }

    /*
     * ****************** Private Methods ***********************
     */

    /**
     * Broadcasts a message to the alternate {@link Node}
     *
     * @param path    The target path of the request
     * @param data    The serialized {@link DataPackage}
     * @param request The request entity
     */
    private void sendMessageToEveryone(final String path, final byte[] data, final WearRequest<?> request) {

        final String searchingCapability = mIsWatch ? "zendelix_handheld" : "zendelix_watch";
        Wearable.getCapabilityClient(mContext).getCapability(searchingCapability, 0)
                .addOnSuccessListener(new OnSuccessListener<CapabilityInfo>() {
                    @Override
                    public void onSuccess(CapabilityInfo capabilityInfo) {

                        handleCapabilities(capabilityInfo);
                    }

                    public void handleCapabilities(CapabilityInfo capabilityInfo) {

                        boolean sent = false;
                        for (Node nearbyPeer : capabilityInfo.getNodes()) {
                            if (nearbyPeer.isNearby()) {
                                Wearable.getMessageClient(mContext).sendMessage(nearbyPeer.getId(), path, data == null ? new byte[0] : data);
                                sent = true;
                            }
                        }
                        if (!sent && request != null) {
                            // no connected devices...
                            synchronized (mDispatchedRequests) {
                                mDispatchedRequests.remove(request.getId());
                            }
                            request.onNotAbleToSend();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {

                        if (request != null) {
                            synchronized (mDispatchedRequests) {
                                mDispatchedRequests.remove(request.getId());
                            }
                            request.onNotAbleToSend();
                        }
                    }
                });

    }

    /**
     * Sends the data to the specific provided {@link Node}
     *
     * @param peerId  The target {@link Node}
     * @param path    The target path which is received by the target {@link Node}
     * @param data    The serialized {@link DataPackage}
     * @param request The request entity
     */
    private void sendMessageTo(final String peerId, final String path, final byte[] data, final WearRequest<?> request) {

        Wearable.getMessageClient(mContext).sendMessage(peerId, path, data == null ? new byte[0] : data)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {

                        if (request != null) {
                            synchronized (mDispatchedRequests) {
                                mDispatchedRequests.remove(request.getId());
                            }
                            request.onNotAbleToSend();
                        }
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Integer>() {
                    public void handleSendResult(Integer integer) {
                    }

                    @Override
                    public void onSuccess(Integer integer) {

                        handleSendResult(integer);
                    }
                });
    }

    private void processTimeouts() {

        final List<WearRequest<?>> timedOutRequests = new ArrayList<>(0);

        synchronized (mDispatchedRequests) {
            long currentNanoTimes = System.nanoTime();
            for (Map.Entry<String, WearRequest<?>> entry : mDispatchedRequests.entrySet()) {
                if (entry.getValue().getTimeout() > 0 && currentNanoTimes - entry.getValue().mSendElapsedTime > entry.getValue().getTimeout() * 1000 * 1000 * 1000) {
                    timedOutRequests.add(entry.getValue());
                }
            }
        }

        for (WearRequest<?> request : timedOutRequests) {
            timedOutRequest(request);
        }
    }

    public void timedOutRequest(WearRequest<?> request) {

        synchronized (mDispatchedRequests) {
            mDispatchedRequests.remove(request.getId());
        }
        request.setStatus(WearRequest.Status.TIMEOUT);
    }
}
