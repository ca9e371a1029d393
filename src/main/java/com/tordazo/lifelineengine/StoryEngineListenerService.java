/*
 * Receives Wearable messages and data changes for the story. A "watchLaunch" message is logged as
 * an event. A changed "/simpleSequence" data item carries settings and a serialized simple
 * sequence stored as an asset. onDataChanged connects a GoogleApiClient synchronously, parses the
 * asset through StoryData and checks whether the local or the incoming sequence is newer. For
 * items written by another node it applies the settings and may replace the local sequence, then
 * disconnects.
 */
package com.tordazo.lifelineengine;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StoryEngineListenerService extends WearableListenerService{

    private static final String TAG = "StoryEngineListenerService";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Matched ignoring case; every other message path is ignored.
        if(messageEvent.getPath().equalsIgnoreCase("watchLaunch")) {
            StoryData.getInstance(this).logEvent("watchLaunch");
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Frozen copies stay usable after the buffer is released, and the loop below runs after
        // blocking calls.
        final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();

        // Blocks for up to 30 seconds; if the connection fails, every event in this batch is
        // dropped.
        ConnectionResult connectionResult =
                googleApiClient.blockingConnect(30, TimeUnit.SECONDS);

        if (!connectionResult.isSuccess()) {
            return;
        }

        for (DataEvent event : events) {

            // Only changes at exactly this path are handled; deletions and other paths are
            // skipped.
            if (event.getType() == DataEvent.TYPE_CHANGED &&
                    event.getDataItem().getUri().getPath().equals("/simpleSequence")) {

                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                String playerName = dataMapItem.getDataMap().getString("playerName");
                boolean fastForward = dataMapItem.getDataMap().getBoolean("fastForward");
                boolean resetEnabled = dataMapItem.getDataMap().getBoolean("resetEnabled");
                boolean fastForwardEnabled = dataMapItem.getDataMap().getBoolean("fastForwardEnabled");
                boolean superFast = dataMapItem.getDataMap().getBoolean("superFast");

                String language = dataMapItem.getDataMap().getString("language");
                Asset profileAsset = dataMapItem.getDataMap().getAsset("simpleSequence");

                // Blocks until the asset's file descriptor is available.
                InputStream assetInputStream = Wearable.DataApi.getFdForAsset(
                        googleApiClient, profileAsset).await().getInputStream();


                ArrayList<SimpleSequenceNode> updateSequence = StoryData.getInstance(this).parseSimpleSequenceAsset(assetInputStream);
                // A copy, so the comparison below is unaffected by later changes to the stored
                // list.
                ArrayList<SimpleSequenceNode> currentSimpleSequence = new ArrayList<>(StoryData.getInstance(this).playerData.getSimpleSequence());
                String localId = getLocalNodeId(googleApiClient);
                boolean currentMoreRecent = true;
                // The URI host is the node that wrote the item; when it is this device, its own
                // settings are not applied back to it.
                boolean isThisHost = localId.equalsIgnoreCase(dataMapItem.getUri().getHost());

                // A local sequence of 0 or 1 nodes is always replaced. Otherwise an empty remote log
                // keeps it, or the last node times are compared, and on a tie the local sequence is
                // kept.
                if (currentSimpleSequence.size() <= 1) {
                    currentMoreRecent = false; //The current simple sequence only contains one item so it's most likely old.
                    Log.d("JRS", "SIZE 0 CURRENT MORE RECENT FALSE");
                } else if (updateSequence.isEmpty()) {
                    currentMoreRecent = true;
                } else {
                    // Example: a local last time of 1000 and an incoming 1200 give false, so the
                    // incoming sequence replaces the local one.
                    currentMoreRecent = currentSimpleSequence.get(currentSimpleSequence.size() - 1).time >= updateSequence.get(updateSequence.size() - 1).time;

                    Log.d("JRS", "CurrentSimpleSequence 1: " + currentSimpleSequence.get(currentSimpleSequence.size() - 1).time + " UpdateSequence 2: " + updateSequence.get(updateSequence.size() - 1).time);
                    Log.d("JRS", "CURRENT MORE RECENT IS : " + currentMoreRecent);
                }

                // Settings from another node are applied whichever sequence is newer; only the
                // sequence itself depends on the comparison.
                if (!isThisHost) {

                    if (!StoryData.getInstance(this).getPlayerLanguage().equalsIgnoreCase(language)) {
                        StoryData.getInstance(this).setLanguage(language); //Setting the language before we parse the tree!
                    }
                    StoryData.getInstance(this).setRewindEnabled(resetEnabled);
                    StoryData.getInstance(this).setSuperFast(superFast);
                    StoryData.getInstance(this).setFastForwardEnabled(fastForwardEnabled);
                    StoryData.getInstance(this).setFastState(fastForward);
                    // setPlayerName also queues a save of the player data.
                    StoryData.getInstance(this).playerData.setPlayerName(playerName);

                    if (!currentMoreRecent) {
                        Log.d("JRS", "CURRENT NOT MORE RECENT");
                        StoryData.getInstance(this).updateSimpleSequence(updateSequence);
                    }
                }
            }
        }
        // Runs only after every event has been processed.
        googleApiClient.disconnect();
    }

    /**
     * Blocks until the local node is known; its id is compared with the data item's host.
     */
    private String getLocalNodeId(GoogleApiClient googleApiClient) {

        NodeApi.GetLocalNodeResult getLocalNodeResult =
                Wearable.NodeApi.getLocalNode(googleApiClient).await();
        return getLocalNodeResult.getNode().getId();
    }
}
