package com.telvator.lifeline2;

import android.app.Application;

import com.tordazo.lifelineengine.StoryData;

/**
 * Joins the story engine to the phone at start: notifications, music and analytics. It also
 * knows whether the story is on screen.
 */
public class LifeLineApplication extends Application {

    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        StoryDataPhone.getInstance(this);
        AudioEngineListener.getInstance(this);
        StoryData.getInstance(this).setLogger(AudioEngineListener.LOGGER);
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
