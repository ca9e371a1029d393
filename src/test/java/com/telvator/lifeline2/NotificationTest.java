/*
 * Plays the story while the story screen is paused and stopped, firing AlarmManager alarms through
 * Robolectric shadows and checking both the posted notifications and the line list StoryDataPhone
 * collects. Alarms are found by the "message" extra in their saved intents, and drain() runs the
 * receiver's work before each assert. The tests cover inbox versus separate notifications, reply
 * buttons on a question, dismissal, nothing being posted while on screen, reminder alarms, and
 * trimming of the collected lines.
 */
package com.telvator.lifeline2;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.tordazo.lifelineengine.LifeLineNotification;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The story goes on in notifications while the app is not on screen.
 */
public class NotificationTest extends AppTest {

    /**
     * The story's second line; fire matches alarms on the exact text, so this must equal the line
     * character for character.
     */
    private static final String SKIFF = "My skiff went down at the edge of the floodlands, and you are the only one answering.";

    private final Context context = RuntimeEnvironment.getApplication();

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Fires the alarm that is due for a line of the sequence, as the system does at its time.
     */
    private void fire(String line) throws Exception {
        for (ScheduledAlarm alarm : alarms()) {
            // Each alarm is matched on the "message" extra of its saved intent; only the first
            // match is sent, so of two alarms with the same text only the one listed first fires.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (line.equals(intent.getStringExtra("message"))) {
                alarm.operation.send();
                // Lets the broadcast's work run before the caller asserts on notifications.
                drain();
                return;
            }
        }
        // With no matching alarm the test fails here instead of passing without firing anything.
        throw new AssertionError("no alarm for " + line);
    }

    private void leaveApp() {
        // Lines fired while the screen is resumed are not posted, as
        // nothingIsPostedWhileTheAppIsOnScreen checks, so tests leave the app before firing.
        storyScreen.pause().stop();
    }

    private static LifeLineNotification question() {
        List<LifeLineNotification> sequence = engine().getSequence();
        // Takes the entry before last, which holds the asking line when the sequence ends with
        // that line and then one choice entry, as ScriptTest's choice test shows; with fewer than
        // two entries get throws.
        return sequence.get(sequence.size() - 2);
    }

    @Test
    public void eachLineGetsAnAlarmAndArrivesInTheInboxNotification() throws Exception {
        launch();
        // The alarms are counted right after launch, before leaving the app, so they are set while
        // the screen is still showing.
        assertEquals(3 + 3, alarms().size());
        leaveApp();

        fire("Hello? Is this thing working? This is Arika.");
        fire(SKIFF);

        Notification inbox = notifications().getNotification(0);
        // Two fired lines make one inbox notification whose text is the later line, while
        // StoryDataPhone keeps both lines.
        assertEquals(1, notifications().size());
        assertEquals("Incoming message", shadowOf(inbox).getContentTitle().toString());
        assertEquals(SKIFF, shadowOf(inbox).getContentText().toString());
        assertEquals(2, StoryDataPhone.getInstance(context).getCurrentNotifications().size());
    }

    @Test
    public void withInboxStyleOffEachLineHasItsOwnNotification() throws Exception {
        // Set before launch so it applies from the first fired line.
        engine().setInboxStyleNotifications(false);
        launch();
        leaveApp();

        fire("Hello? Is this thing working? This is Arika.");
        fire(SKIFF);

        // One notification per line, so index 1 holds the second line.
        assertEquals(2, notifications().size());
        assertEquals(SKIFF, shadowOf(notifications().getNotification(1)).getContentText().toString());
    }

    @Test
    public void aQuestionCarriesItsRepliesAndAReplyMovesTheStory() throws Exception {
        toQuestionAfterName();
        leaveApp();
        fire(question().alertBody);

        Notification notification = notifications().getNotification(0);
        View big = notification.bigContentView.apply(context, new FrameLayout(context));
        assertEquals(View.VISIBLE, big.findViewById(R.id.choices).getVisibility());
        assertEquals("The tower", text(big, R.id.choiceOne));
        assertEquals("The market", text(big, R.id.choiceTwo));

        // FLAG_NO_CREATE returns an existing matching PendingIntent or null, so assertNotNull
        // proves the notification registered a broadcast to NotificationScheduler with action
        // "ribbon" and request code 0.
        PendingIntent reply = PendingIntent.getBroadcast(context, 0,
                new Intent(context, NotificationScheduler.class).setAction("ribbon"), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(reply);
        reply.send();
        drain();
        drain();

        // Once the reply has played on, the choice entry is expected third from the end and to
        // carry "ribbon" as its decision.
        assertEquals("ribbon", engine().getSequence().get(engine().getSequence().size() - 3).decision);
        // The reply empties the collected lines and removes the posted notification.
        assertTrue(StoryDataPhone.getInstance(context).getCurrentNotifications().isEmpty());
        assertNull(notifications().getNotification(0));
    }

    @Test
    public void dismissingClearsTheCollectedLines() throws Exception {
        launch();
        leaveApp();
        fire("Hello? Is this thing working? This is Arika.");

        // deleteIntent is what the system sends when the user swipes the notification away;
        // sending it must empty the collected lines.
        notifications().getNotification(0).deleteIntent.send();
        drain();

        assertTrue(StoryDataPhone.getInstance(context).getCurrentNotifications().isEmpty());
    }

    @Test
    public void nothingIsPostedWhileTheAppIsOnScreen() throws Exception {
        launch();
        // The app stays resumed here, so the fired line is neither posted nor collected.
        fire("Hello? Is this thing working? This is Arika.");

        assertEquals(0, notifications().size());
        assertTrue(StoryDataPhone.getInstance(context).getCurrentNotifications().isEmpty());
    }

    @Test
    public void remindersFollowAQuestionAfterOneTwentyFourAndFortyEightHours() throws Exception {
        toQuestionAfterName();
        long asked = question().firetime;
        int reminders = 0;
        for (ScheduledAlarm alarm : alarms()) {
            if ("Arika is waiting for you.".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"))) {
                // Integer division by 3,600,000 ms per hour truncates, so an alarm 90 minutes
                // after the question counts as 1 hour.
                long hours = (alarm.triggerAtTime - asked) / 3600000;
                assertTrue(hours == 1 || hours == 24 || hours == 48);
                reminders++;
            }
        }
        // Exactly three alarms carry the reminder text, each falling in hour 1, 24 or 48 after the
        // question.
        assertEquals(3, reminders);

        leaveApp();
        fire("Arika is waiting for you.");
        assertEquals("Arika is waiting for you.", shadowOf(notifications().getNotification(0)).getContentText().toString());
    }

    /**
     * The inbox keeps the last four lines, and a "my name is" line only once.
     */
    @Test
    public void theInboxKeepsFourLinesAndNoRepeatedNameLine() {
        launch();
        leaveApp();
        // Calls onReceive directly instead of through alarms, giving each intent its own action
        // and id i.
        NotificationScheduler receiver = new NotificationScheduler();
        String[] lines = {"one", "my name is...", "two", "my name is...", "three", "four", "five"};
        for (int i = 0; i < lines.length; i++) {
            receiver.onReceive(context, new Intent(context, NotificationScheduler.class)
                    .setAction(String.valueOf(i)).putExtra("message", lines[i]).putExtra("id", i));
        }

        List<NotificationScheduler.NotificationUpdateObject> kept = StoryDataPhone.getInstance(context).getCurrentNotifications();
        // Of the seven lines, dropping the repeated "my name is..." leaves one, my name is...,
        // two, three, four, five, and the last four are two to five; without the drop the first
        // kept line would be "my name is...", not "two".
        assertEquals(4, kept.size());
        assertEquals("two", kept.get(0).message);
        assertEquals("five", kept.get(3).message);
    }
}
