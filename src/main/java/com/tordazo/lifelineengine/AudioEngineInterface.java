package com.tordazo.lifelineengine;

/**
 * Told of every waypoint the engine enters, so the music can follow the story.
 */
public interface AudioEngineInterface {

    void playMusicForWaypoint(String waypointName);
}
