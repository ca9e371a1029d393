package com.telvator.lifeline2;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.NotificationSchedulerInterface;
import com.tordazo.lifelineengine.StoryData;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's side of the engine: it sets an alarm for each story line, which NotificationScheduler
 * receives, and runs the moves made from notifications on StoryData's executor.
 */
public class StoryDataPhone implements NotificationSchedulerInterface {

    private static StoryDataPhone sInstance;

    private Context mContext;
    private final List<NotificationScheduler.NotificationUpdateObject> mCurrentNotifications = new ArrayList<>();
    /**
     * Alarms set since the last cancel. Alarm n has request code, action and id n.
     */
    private int mAlarmCount;

    /**
     * The context is kept only from the first call. Every call registers the instance with
     * StoryData as its notification scheduler.
     */
    public static StoryDataPhone getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StoryDataPhone();
            sInstance.mContext = context.getApplicationContext();
        }

        StoryData.getInstance(context).setNotificationScheduler(sInstance);

        return sInstance;
    }

    /**
     * The lines the inbox-style notification shows, kept between broadcasts.
     */
    public List<NotificationScheduler.NotificationUpdateObject> getCurrentNotifications() {
        return mCurrentNotifications;
    }

    public void triggerWayPointFromNotification(final String waypoint) {
        StoryData.runWithExecutor(new Runnable() {
            @Override
            public void run() {
                StoryData.getInstance(mContext).triggerWayPoint(waypoint);
            }
        });
    }

    public void setTextInput(final String value, final String line) {
        StoryData.runWithExecutor(new Runnable() {
            @Override
            public void run() {
                StoryData.getInstance(mContext).setTextInput(value, line);
            }
        });
    }

    /**
     * CHOICE entries get no alarm: their question's line carries the reply buttons. A text input
     * line is announced by the "story_my_name_is" words, as the story screen shows it.
     */
    @Override
    public void scheduleNotifications(List<LifeLineNotification> notifications) {
        StoryData storyData = StoryData.getInstance(mContext);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        for (LifeLineNotification notification : notifications) {
            if (notification.alertBody.equals("CHOICE")) {
                continue;
            }

            Intent intent = alarmIntent(mAlarmCount);
            intent.putExtra("message", notification.alertBody.contains("textinput") ? storyData.lookUpWord("story_my_name_is") + "..." : notification.alertBody);
            intent.putExtra("identifier", notification.category);
            intent.putExtra("title", storyData.lookUpWord("story_incoming_message"));
            intent.putExtra("wearBody", notification.wearBody);
            intent.putExtra("id", mAlarmCount);

            alarmManager.set(AlarmManager.RTC_WAKEUP, notification.firetime, PendingIntent.getBroadcast(mContext, mAlarmCount, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            mAlarmCount++;
        }
    }

    @Override
    public void cancelAllAlarms() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        for (int i = 0; i < mAlarmCount; i++) {
            alarmManager.cancel(PendingIntent.getBroadcast(mContext, i, alarmIntent(i), 0));
        }
        mAlarmCount = 0;
    }

    @Override
    public void cancelAllNotifications() {
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    private Intent alarmIntent(int id) {
        Intent intent = new Intent(mContext, NotificationScheduler.class);
        intent.setAction(String.valueOf(id));
        return intent;
    }
}
