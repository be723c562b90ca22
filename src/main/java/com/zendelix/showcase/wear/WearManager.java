/*
 * Phone-side hub for the watch link: it registers for data and capability events, answers incoming
 * messages and owns the models synced to the watch. The models and their senders are created once,
 * either when connected nodes are found at startup or on the first message. Each incoming message
 * goes first to a request handler; if that yields a data package, its URI picks the handler,
 * otherwise the message path can ask for all models or a single model to be sent back to the
 * source node. One instance is kept statically, built from the application context.
 */
package com.zendelix.showcase.wear;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.zendelix.showcase.wear.model.RouteSyncModel;
import com.zendelix.showcase.wear.model.TrackRecorderWearSync;
import com.zendelix.showcase.wear.model.TtsConfigModel;
import com.zendelix.showcase.wear.model.WearModel;
import com.zendelix.wearcommunication.DataPackage;
import com.zendelix.wearcommunication.RequestHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WearManager implements CapabilityClient.OnCapabilityChangedListener, DataClient.OnDataChangedListener {
    private static WearManager instance;
    private final Context appContext;

    /**
     * One sender per model; every change to or walk over the list synchronizes on the list itself.
     */
    private final List<ModelSyncSender> listeners = new ArrayList<>();

    public WearManager(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        Wearable.getDataClient(appContext).addListener(this);
        // Listens for changes to nodes advertising the zendelix_watch capability; the query below
        // fetches the current set once.
        Wearable.getCapabilityClient(appContext).addListener(
                this,
                "zendelix_watch");
        Wearable.getCapabilityClient(appContext).getCapability(
                "zendelix_watch",
                CapabilityClient.FILTER_ALL)
                .addOnSuccessListener(capabilityInfo -> onCapabilityReceived(capabilityInfo)
                );
        // If any node is already connected, the models are created, and so broadcast by their
        // senders, without waiting for a message.
        Wearable.getNodeClient(appContext).getConnectedNodes().addOnSuccessListener(this::onNodesConnected);
    }

    private void onNodesConnected(List<Node>nodes) {
        if (nodes != null && !nodes.isEmpty()) {
            ensureModelsCreated();
        }
    }

    /**
     * Builds the instance on first call; later calls ignore the context passed in.
     */
    public static WearManager getInstance(Context context) {
        if (instance == null) {
            instance = new WearManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
    }

    private static void onCapabilityReceived(CapabilityInfo capabilityInfo) {
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
    }

    private TrackRecorderWearSync trackSyncModel;
    private TtsConfigModel ttsConfigModel;
    private RouteSyncModel routeSyncModel;

    /**
     * Set at the start of ensureModelsCreated, so every later call returns at once.
     */
    boolean modelsCreated = false;
    private final HashMap<String,WearModel>modelsByPath=new HashMap<>();

    private TileSnapshotHandler tileHandler;

    /**
     * Synchronized on this manager so the startup node callback and the first message cannot both
     * create models; each sender broadcasts its model as it is built.
     */
    private synchronized void ensureModelsCreated(){
        if (modelsCreated) return;
        modelsCreated=true;

        trackSyncModel =new TrackRecorderWearSync();
        modelsByPath.put(trackSyncModel.getKey(), trackSyncModel);
        synchronized (listeners) {
            listeners.add(new ModelSyncSender(appContext,trackSyncModel));
        }

        ttsConfigModel=new TtsConfigModel();
        modelsByPath.put(ttsConfigModel.getKey(),ttsConfigModel);
        synchronized (listeners) {
            listeners.add(new ModelSyncSender(appContext,ttsConfigModel));
        }

        routeSyncModel=new RouteSyncModel();
        modelsByPath.put(routeSyncModel.getKey(),routeSyncModel);
        synchronized (listeners) {
            listeners.add(new ModelSyncSender(appContext,routeSyncModel));
        }
    }

    public boolean isModelsCreated (){
        return modelsCreated;
    }

    private void sendAllModels(String receiverNodeId) {
        synchronized (listeners) {
            for (ModelSyncSender model:listeners){
                model.send(receiverNodeId);
            }
        }
    }

    /**
     * Matches against each sender's model key; an unknown id sends nothing.
     */
    private void sendModel(String modelId, String receiverNodeId){
        synchronized (listeners) {
            for (ModelSyncSender model:listeners){
                if (model.getModelId().equals(modelId))
                    model.send(receiverNodeId);
            }
        }
    }

    /**
     * Models are created first because several handlers below read the model fields.
     */
    public void handleMessage(MessageEvent messageEvent) {
        ensureModelsCreated();

        String path=messageEvent.getPath();
        // Any non-null package is checked against each URI by separate ifs, and a package with an
        // unknown URI is dropped; only messages that yield no package reach the path checks below.
        final DataPackage dp = getRequestHandler().handleMessage(messageEvent);
        if (dp!=null) {
            if (dp.getUri().equals("/tile_request"))
                getTileHandler().handleTileRequest(dp, appContext);
            if (dp.getUri().equals("/tracksync"))
                trackSyncModel.sendTrackSyncResponse(dp, requestHandler);
            if (dp.getUri().equals("/routesync"))
                routeSyncModel.handleRouteSyncRequest(dp, requestHandler);
            if (dp.getUri().equals("/trackcontroller"))
                trackSyncModel.handleCommand(dp, appContext, requestHandler);
            if (dp.getUri().equals("/tts_config_request"))
                ttsConfigModel.handleSettingsRequest(dp, appContext, requestHandler);
            if (dp.getUri().equals("/map_details_request")) {
                // Map details requests are handled on the main thread
                new Handler(Looper.getMainLooper()).post(() -> handleMapDetailsRequest(dp));
            }
            if (dp.getUri().equals("/init_request"))
                WearLoginHandler.handleLoginRequest(dp, requestHandler, appContext);
        }else{
            // Send models to the requesting node
            if (path.equals("/send_everything")){
                sendAllModels(messageEvent.getSourceNodeId());
            }else if (path.startsWith("/send_model_")){
                // 12 is the length of /send_model_, so a path /send_model_abc asks for the model
                // keyed abc.
                sendModel(path.substring(12),messageEvent.getSourceNodeId());
            }
        }
    }

    /**
     * Runs on the main thread through the posted handler and uses the static entry of
     * TileSnapshotHandler rather than the tile handler instance.
     */
    private void handleMapDetailsRequest(DataPackage dp) {
        TileSnapshotHandler.handleRequest(dp, requestHandler, appContext);
    }

    private RequestHandler requestHandler;
    /**
     * Built on first call; handleMessage calls this before the branches that read the
     * requestHandler field directly, so the field is set by then.
     */
    public RequestHandler getRequestHandler() {
        if (requestHandler==null)
            requestHandler=new RequestHandler(appContext,false);
        return requestHandler;
    }

    /**
     * Built lazily around the shared request handler.
     */
    public TileSnapshotHandler getTileHandler() {
        if (tileHandler==null)
            tileHandler=new TileSnapshotHandler(getRequestHandler());
        return tileHandler;
    }
}
