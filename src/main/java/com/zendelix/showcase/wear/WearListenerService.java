/*
 * Receives messages from wearable nodes and hands each to the shared WearManager, building it on
 * first use; peer connect and disconnect events are ignored.
 */
package com.zendelix.showcase.wear;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

public class WearListenerService extends WearableListenerService {

  @Override
  public void onPeerConnected(Node peer) {
  }

  @Override
  public void onPeerDisconnected(Node peer) {
  }

  @Override
  public void onMessageReceived(MessageEvent messageEvent) {
    WearManager.getInstance(this).handleMessage(messageEvent);
  }
}
