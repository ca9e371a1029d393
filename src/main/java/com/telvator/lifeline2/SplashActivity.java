/*
 * Opens the story once the engine has loaded: onCreate goes on at once if it has, or registers as
 * the load callback. execute then starts the story if the sequence is empty, opens the story
 * screen and finishes this activity. onResume and onPause keep the application's shared visibility
 * flag in step with this screen.
 */
package com.telvator.lifeline2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tordazo.lifelineengine.DataLoadedCallbackListener;
import com.tordazo.lifelineengine.StoryData;

/**
 * The launcher activity. It waits until the engine has loaded, begins the story on first launch,
 * and opens the story screen.
 */
public class SplashActivity extends Activity implements DataLoadedCallbackListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StoryData storyData = StoryData.getInstance(this);
        if (storyData.isDataLoaded()) {
            execute();
        } else {
            // StoryData calls execute later, once loading ends, and execute removes this listener
            // itself.
            storyData.setDataCallbackListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifeLineApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LifeLineApplication.activityPaused();
    }

    @Override
    public void execute() {
        final StoryData storyData = StoryData.getInstance(this);
        storyData.removeCallbackListener(this);

        // An empty sequence means nothing has been played yet. The Start waypoint runs on
        // StoryData's executor, and the story screen opens without waiting for it.
        if (storyData.getSequence().size() == 0) {
            StoryData.runWithExecutor(new Runnable() {
                @Override
                public void run() {
                    storyData.triggerWayPoint("Start");
                }
            });
        }

        startActivity(new Intent(this, StoryActivity.class));
        finish();
    }
}
