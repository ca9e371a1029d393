package com.tordazo.lifelineengine;

import java.util.List;

/**
 * Delivers the engine's timed lines to the player while the story is not on screen.
 */
public interface NotificationSchedulerInterface {

    void scheduleNotifications(List<LifeLineNotification> notifications);

    void cancelAllAlarms();

    void cancelAllNotifications();
}
