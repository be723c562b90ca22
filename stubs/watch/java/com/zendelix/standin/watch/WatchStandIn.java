// STAND-IN for the paired watch at the other end of the Play services Wearable link, which this machine does not have.
// Tests that name ShadowWearable (and instrument com.google.android.gms.wearable.Wearable) get a phone with one watch
// paired: node "watch-1", nearby, with the watch app's capability "zendelix_watch". The watch keeps what the phone sends
// it (received()) and sends its own messages (send()) the way Play services delivers them: to the app's
// WearableListenerService that the manifest declares for MESSAGE_RECEIVED.
package com.zendelix.standin.watch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WatchStandIn {
    public static final String WATCH_ID = "watch-1";
    private static final String PHONE_ID = "phone";
    private static final List<Message> RECEIVED = Collections.synchronizedList(new ArrayList<>());
    private static final Map<Class<?>, WearableListenerService> SERVICES = new HashMap<>();
    private static boolean sConnected = true;

    private WatchStandIn() {
    }

    /** A message between phone and watch. */
    public static final class Message implements MessageEvent {
        public final String nodeId;
        public final String path;
        public final byte[] data;

        Message(String nodeId, String path, byte[] data) {
            this.nodeId = nodeId;
            this.path = path;
            this.data = data;
        }

        @Override public int getRequestId() { return 1; }
        @Override public String getPath() { return path; }
        @Override public byte[] getData() { return data; }
        @Override public String getSourceNodeId() { return nodeId; }
    }

    /** Pairs a fresh watch (nothing received yet); [connected] false leaves it switched off. */
    public static void pair(boolean connected) {
        RECEIVED.clear();
        SERVICES.clear();
        sConnected = connected;
    }

    /** What the phone sent to the watch so far. */
    public static List<Message> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    /** The watch sends a message: Play services hands it to the app's listener service for MESSAGE_RECEIVED. */
    public static void send(Context context, String path, byte[] data) {
        Intent intent = new Intent(MessageClient.ACTION_MESSAGE_RECEIVED, Uri.parse("wear://" + WATCH_ID + path)).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            try {
                Class<? extends WearableListenerService> type = Class.forName(info.serviceInfo.name).asSubclass(WearableListenerService.class);
                WearableListenerService service = SERVICES.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type).create().get();
                    SERVICES.put(type, service);
                }
                // The watch's message reaches the listener service synchronously on the caller's
                // thread, and each service class is created once and reused until pair(); Play
                // services calls onMessageReceived on a background thread of the service.
                service.onMessageReceived(new Message(WATCH_ID, path, data));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final Node WATCH = node(WATCH_ID);

    private static Node node(String id) {
        return new Node() {
            @Override public String getDisplayName() { return id; }
            @Override public String getId() { return id; }
            @Override public boolean isNearby() { return true; }
        };
    }

    private static List<Node> nodes() {
        return sConnected ? Collections.singletonList(WATCH) : Collections.emptyList();
    }

    /** Play services' Wearable entry points, answered by the stand-in's clients. */
    @Implements(value = Wearable.class, isInAndroidSdk = false)
    public static class ShadowWearable {
        @Implementation
        public static MessageClient getMessageClient(Context context) {
            return new Messages(context);
        }

        @Implementation
        public static NodeClient getNodeClient(Context context) {
            return new Nodes(context);
        }

        @Implementation
        public static CapabilityClient getCapabilityClient(Context context) {
            return new Capabilities(context);
        }

        @Implementation
        public static DataClient getDataClient(Context context) {
            return new Data(context);
        }
    }

    static final class Messages extends MessageClient {
        Messages(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
        }

        @Override
        public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
            // A missing or unknown node fails the task with IllegalStateException, whereas Play
            // services fails it with an ApiException.
            if (!sConnected || !WATCH_ID.equals(nodeId)) {
                return Tasks.forException(new IllegalStateException("node " + nodeId + " is not connected"));
            }
            RECEIVED.add(new Message(PHONE_ID, path, data));
            // The task's result is how many messages the watch now holds, not a request id
            // assigned by Play services.
            return Tasks.forResult(RECEIVED.size());
        }

        /**
         * Listeners are accepted but never called, not even by send(); in Play services,
         * registered listeners receive incoming messages.
         */
        @Override public Task<Void> addListener(OnMessageReceivedListener listener) { return Tasks.forResult(null); }
        @Override public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filter) { return Tasks.forResult(null); }
        @Override public Task<Boolean> removeListener(OnMessageReceivedListener listener) { return Tasks.forResult(true); }
        /**
         * Calls like this throw at once instead of returning a Task as Play services does.
         */
        @Override public Task<Void> addRpcService(RpcService service, String path) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> addRpcService(RpcService service, String path, String pathPrefix) { throw new UnsupportedOperationException(); }
        @Override public Task<Boolean> removeRpcService(RpcService service) { throw new UnsupportedOperationException(); }
        @Override public Task<byte[]> sendRequest(String nodeId, String path, byte[] data) { throw new UnsupportedOperationException(); }
    }

    static final class Nodes extends NodeClient {
        Nodes(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
        }

        @Override public Task<List<Node>> getConnectedNodes() { return Tasks.forResult(nodes()); }
        @Override public Task<Node> getLocalNode() { return Tasks.forResult(node(PHONE_ID)); }
        @Override public Task<String> getCompanionPackageForNode(String nodeId) { throw new UnsupportedOperationException(); }
        @Override public Task<String> getNodeId(String nodeId) { throw new UnsupportedOperationException(); }
    }

    static final class Capabilities extends CapabilityClient {
        Capabilities(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
        }

        @Override
        public Task<CapabilityInfo> getCapability(String name, int filter) {
            // The filter argument is ignored, and only the capability "zendelix_watch" names any
            // node.
            Set<Node> found = new java.util.HashSet<>(name.equals("zendelix_watch") ? nodes() : Collections.emptyList());
            return Tasks.forResult(new CapabilityInfo() {
                @Override public String getName() { return name; }
                @Override public Set<Node> getNodes() { return found; }
            });
        }

        @Override public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) { return Tasks.forResult(null); }
        @Override public Task<Void> addListener(OnCapabilityChangedListener listener, Uri uri, int filter) { return Tasks.forResult(null); }
        @Override public Task<Boolean> removeListener(OnCapabilityChangedListener listener) { return Tasks.forResult(true); }
        @Override public Task<Boolean> removeListener(OnCapabilityChangedListener listener, String capability) { return Tasks.forResult(true); }
        @Override public Task<Void> addLocalCapability(String capability) { throw new UnsupportedOperationException(); }
        @Override public Task<Void> removeLocalCapability(String capability) { throw new UnsupportedOperationException(); }
        @Override public Task<Map<String, CapabilityInfo>> getAllCapabilities(int filter) { throw new UnsupportedOperationException(); }
    }

    /** The watch shares no data items; listeners are accepted and never called. */
    static final class Data extends DataClient {
        Data(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
        }

        @Override public Task<Void> addListener(OnDataChangedListener listener) { return Tasks.forResult(null); }
        @Override public Task<Void> addListener(OnDataChangedListener listener, Uri uri, int filter) { return Tasks.forResult(null); }
        @Override public Task<Boolean> removeListener(OnDataChangedListener listener) { return Tasks.forResult(true); }
        @Override public Task<Integer> deleteDataItems(Uri uri) { throw new UnsupportedOperationException(); }
        @Override public Task<Integer> deleteDataItems(Uri uri, int filter) { throw new UnsupportedOperationException(); }
        @Override public Task<DataItem> getDataItem(Uri uri) { throw new UnsupportedOperationException(); }
        @Override public Task<DataItemBuffer> getDataItems() { throw new UnsupportedOperationException(); }
        @Override public Task<DataItemBuffer> getDataItems(Uri uri) { throw new UnsupportedOperationException(); }
        @Override public Task<DataItemBuffer> getDataItems(Uri uri, int filter) { throw new UnsupportedOperationException(); }
        @Override public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) { throw new UnsupportedOperationException(); }
        @Override public Task<GetFdForAssetResponse> getFdForAsset(DataItemAsset asset) { throw new UnsupportedOperationException(); }
        @Override public Task<DataItem> putDataItem(PutDataRequest request) { throw new UnsupportedOperationException(); }
    }
}
