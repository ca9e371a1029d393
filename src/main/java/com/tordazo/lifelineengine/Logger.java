package com.tordazo.lifelineengine;

/**
 * Receives the engine's analytics calls.
 */
public interface Logger {

    void logCustomEvent(String event);

    void logLevelStart(String level);
}
