/*
 * Tests RequestHandler on the phone without Play services. Outgoing requests go through
 * sendRequest. Incoming traffic goes to handleMessage as MessageEvents built by Message, whose
 * source node is always "watch-1", with DataPackages serialized as the watch would. handleMessage
 * returns the decoded package when the path and bytes form a request or a response to a waiting
 * request, and null otherwise. A response completes the waiting request and reaches its listener.
 * listen() puts status updates and payloads into one list in arrival order, so the tests can check
 * both what arrived and in which order.
 */
package com.zendelix.wearcommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.wearable.MessageEvent;
import com.zendelix.wearcommunication.payloads.IWearPayload;
import com.zendelix.wearcommunication.payloads.StringPayload;
import com.zendelix.wearcommunication.requests.TrackSyncRequest;
import com.zendelix.wearcommunication.requests.map.TileRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The watch link's transport: requests and responses between phone and watch travel as Java-serialized DataPackages on
 * wear_request_&lt;id&gt; / wear_response_&lt;id&gt;. The watch is out of reach: its side is played
 * here by building the MessageEvents it would send.
 */
@RunWith(RobolectricTestRunner.class)
public class WearTransportTest {

    private final RequestHandler mPhone = new RequestHandler(RuntimeEnvironment.getApplication(), false);

    @Test
    public void watchResponseCompletesTheRequest() {
        TrackSyncRequest request = new TrackSyncRequest(1_700_000_000_000L);
        List<Object> seen = listen(request);
        mPhone.sendRequest(request);
        // sendRequest marks the request WAITING at once, before any answer.
        assertEquals(WearRequest.Status.WAITING, request.getStatus());

        TrackSyncRequest.TrackSyncPointPayload point = new TrackSyncRequest.TrackSyncPointPayload(47.5, 14.6, 1_700_000_001_000L);
        point.alt = 900.0; // not exposed: stays on the sender
        // A response wraps the request's own package together with the watch's payload, so the
        // phone can match it to the waiting request.
        DataPackage answered = mPhone.handleMessage(watchMessage("wear_response_" + request.getId(),
                new DataPackage(request.getPackage(), new TrackSyncRequest.TrackSyncPayload(Collections.singletonList(point)))));

        assertNotNull(answered);
        assertEquals(WearRequest.Status.COMPLETED, request.getStatus());
        // The payload is the second entry the listener saw.
        TrackSyncRequest.TrackSyncPointPayload got = ((TrackSyncRequest.TrackSyncPayload) seen.get(1)).getPoints().get(0);
        assertEquals(47.5, got.lat, 0);
        assertEquals(1_700_000_001_000L, got.timestamp);
        assertNull(got.alt);
        // a second answer to the same request finds nothing waiting
        assertNull(mPhone.handleMessage(watchMessage("wear_response_" + request.getId(), answered)));
    }

    @Test
    public void watchRequestIsHandedOutWithItsSender() {
        TileRequest tileRequest = new TileRequest(new TileRequest.TileDetails(8612, 5760, 14, "summer"));
        // An incoming request comes back as its DataPackage, with its uri, the sender's node id
        // and its payload bytes.
        DataPackage dp = mPhone.handleMessage(watchMessage("wear_request_" + tileRequest.getId(), tileRequest.getPackage()));

        assertEquals("/tile_request", dp.getUri());
        assertEquals("watch-1", dp.getSourceId());
        TileRequest.TileDetails tile = TileRequest.TileDetails.fromBytes(dp.getPayload());
        assertEquals(8612, tile.getX());
        assertEquals(5760, tile.getY());
        assertEquals(14, tile.getStep());
        assertEquals("summer", tile.getMapStyle());

        TrackSyncRequest trackSync = new TrackSyncRequest(42);
        DataPackage since = mPhone.handleMessage(watchMessage("wear_request_" + trackSync.getId(), trackSync.getPackage()));
        // A TrackSyncRequest carries its constructor argument as a string payload, so 42 arrives
        // as "42".
        assertEquals("42", new StringPayload(since.getPayload()).getString());
    }

    @Test
    public void plainCommandsAndBrokenPackagesAreNoRequests() {
        // A path without the wear_request_ or wear_response_ prefix is not treated as a request.
        assertNull(mPhone.handleMessage(new Message("/send_everything", new byte[0])));
        // Bytes that do not deserialize make handleMessage return null instead of throwing.
        assertNull(mPhone.handleMessage(new Message("wear_request_x", new byte[] {1, 2, 3})));
    }

    @Test
    public void unreachableWatchEndsInError() {
        // No Play services on this device: the capability lookup fails and the request is dropped
        TrackSyncRequest request = new TrackSyncRequest(0);
        List<Object> seen = listen(request);
        mPhone.sendRequest(request);
        // Tries at most 50 rounds of idling and a 100 ms sleep, about 5 s, and stops once the
        // status leaves WAITING.
        for (int i = 0; i < 50 && request.getStatus() == WearRequest.Status.WAITING; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        assertEquals(WearRequest.Status.ERROR, request.getStatus());
        assertTrue(seen.contains(WearRequest.Status.ERROR));
        // Once the request has ended in ERROR, a late response finds nothing waiting and returns
        // null.
        assertNull(mPhone.handleMessage(watchMessage("wear_response_" + request.getId(),
                new DataPackage(request.getPackage(), new StringPayload("late")))));
    }

    /**
     * One list holds both kinds of callback, so a test can check what arrived and in which order.
     */
    private static <K extends IWearPayload> List<Object> listen(WearRequest<K> request) {
        List<Object> seen = new ArrayList<>();
        request.setListener(new WearRequest.WearRequestListener<K>() {
            @Override
            public void onResponse(WearRequest<K> r, K response) {
                seen.add(response);
            }

            @Override
            public void onStatusUpdated(WearRequest<K> r, WearRequest.Status status) {
                seen.add(status);
            }
        });
        return seen;
    }

    private static MessageEvent watchMessage(String path, DataPackage dp) {
        // Serialized with RequestUtils, as the watch sends it, so handleMessage decodes it the
        // same way it decodes real traffic.
        return new Message(path, RequestUtils.serialize(dp));
    }

    /**
     * Wraps InterruptedException in an AssertionError, so the polling loop needs no throws clause.
     */
    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A message as the watch node "watch-1" would send it */
    private static final class Message implements MessageEvent {
        private final String mPath;
        private final byte[] mData;

        Message(String path, byte[] data) {
            mPath = path;
            mData = data;
        }

        @Override
        public int getRequestId() {
            return 1;
        }

        @Override
        public String getPath() {
            return mPath;
        }

        @Override
        public byte[] getData() {
            return mData;
        }

        @Override
        public String getSourceNodeId() {
            // Fixed sender node, which is what getSourceId reports in
            // watchRequestIsHandedOutWithItsSender.
            return "watch-1";
        }
    }
}
