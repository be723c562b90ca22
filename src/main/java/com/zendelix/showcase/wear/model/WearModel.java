/*
 * Base for a model synced to the watch: a key that routes sends, an optional sender, and a
 * serialize hook whose default null means nothing to send. Subclasses call notifySenderChanged to
 * rebroadcast.
 */
package com.zendelix.showcase.wear.model;

import android.content.Context;

import com.zendelix.showcase.wear.ModelSyncSender;

public abstract class WearModel {
    protected String key;
    protected com.zendelix.showcase.wear.ModelSyncSender sender=null;

    public WearModel(String key){
        this.key=key;
    }
    public String getKey(){
        return key;
    }

    public void setSender(ModelSyncSender sender){
        this.sender=sender;
    }

    public byte[] serialize(Context ctx){
        return null;
    }
    protected void notifySenderChanged(){
        if (sender!=null) {
            sender.broadcast();
        }
    }
}
