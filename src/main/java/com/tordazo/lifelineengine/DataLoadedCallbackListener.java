package com.tordazo.lifelineengine;

/**
 * Run by StoryData once the player's data and the story are loaded.
 */
public interface DataLoadedCallbackListener {

    void execute();
}
