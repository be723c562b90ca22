/*
 * Serializes one model and sends the bytes on the /model_sync message path, either to a given node
 * or to every node connected at the time of the call. Creating a sender registers it on its model
 * and broadcasts at once, so the model can later trigger broadcast itself after a change. A model
 * whose serialize returns null sends nothing.
 */
package com.zendelix.showcase.wear;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.zendelix.showcase.wear.model.WearModel;

import java.util.List;

/**
 * Manages the syncing between a single model and the watch.
 */
public class ModelSyncSender {

    Context context;
    WearModel model;
    boolean pending = false;

    public ModelSyncSender(Context ctx, WearModel model) {
        this.context = ctx;
        this.model = model;
        model.setSender(this);
        // Runs inside the constructor, so the model is serialized before the caller even holds the
        // sender.
        broadcast();
    }

    public String getModelId() {
        return model.getKey();
    }

    public void broadcast() {
        send(null);
    }

    /**
     * A null node id means broadcast: the connected node list arrives asynchronously, and the same
     * byte array is then sent to each node in it.
     */
    public void send(String receiverNodeId) {
        pending = false;
        byte[] bytes = model.serialize(context);
        if (bytes == null)
            return;
        {
            final MessageClient client = Wearable.getMessageClient(context);

            if (receiverNodeId!=null){
                client.sendMessage(receiverNodeId,"/model_sync",bytes);
            }else{
                Task<List<Node>>nodes = Wearable.getNodeClient(context).getConnectedNodes();
                nodes.addOnSuccessListener((new OnSuccessListener<List<Node>>() {
                    @Override
                    public void onSuccess(List<Node> list) {
                    for (Node node : list) {
                        client.sendMessage(node.getId(), "/model_sync", bytes);
                    }
                    }
                }));
            }


        }
    }
}
