/*
 * Bridges the story engine's audio callbacks to AudioEngine. getInstance keeps one listener
 * holding the first context it was given, and it registers that listener with StoryData on every
 * call. When the engine reports a waypoint, four chapter waypoints are also logged as level starts
 * through LOGGER before the music change goes to the shared AudioEngine.
 */
package com.telvator.lifeline2;

import android.content.Context;

import com.tordazo.lifelineengine.AudioEngineInterface;
import com.tordazo.lifelineengine.Logger;
import com.tordazo.lifelineengine.StoryData;

import timber.log.Timber;

public class AudioEngineListener implements AudioEngineInterface {

    Context mContext;
    static AudioEngineListener audioEngineListener;

    /**
     * This is an AnswersLogger by default; because it is public and non-final, another Logger can
     * be put in its place.
     */
    public static Logger LOGGER = new AnswersLogger();

    public static AudioEngineListener getInstance(Context context) {

        if (audioEngineListener == null) {
            audioEngineListener = new AudioEngineListener();
            audioEngineListener.mContext = context;
        }

        StoryData.getInstance(context).setAudioEngineListener(audioEngineListener);

        return audioEngineListener;
    }

    @Override
    public void playMusicForWaypoint(String waypointName) {
        Timber.d("playMusicForWaypoint from listener: " + waypointName);
        switch (waypointName) {
            case "lantern":
                LOGGER.logLevelStart("lantern");
                break;
            case "key":
                LOGGER.logLevelStart("key");
                break;
            case "ribbon":
                LOGGER.logLevelStart("ribbon");
                break;
            case "finalfight":
                LOGGER.logLevelStart("finalfight");
                break;
        }

        if (waypointName != null) {
            AudioEngine.sharedInstance(mContext).playMusicForWaypoint(waypointName, mContext);
        }
    }
}
