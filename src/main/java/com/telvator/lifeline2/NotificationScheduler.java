/*
 * Receives the game's notification broadcasts and turns story messages into Android notifications.
 * An action that parses as a number marks a new message, read from the intent extras. Any other
 * action is either a "dismissed:" broadcast from a deleted notification or the identifier of a
 * reply chosen from a notification button, which goes to StoryDataPhone to advance the story.
 * Messages arriving while the app is visible post nothing; in inbox mode up to four recent
 * messages share one notification listed from StoryDataPhone's current notifications, otherwise
 * each message gets its own grouped notification under its id. Both modes add two reply buttons
 * when the message asks for a response.
 */
package com.telvator.lifeline2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.MGMushParser;
import com.tordazo.lifelineengine.StoryData;

import java.util.List;
import java.util.regex.Pattern;

public class NotificationScheduler extends BroadcastReceiver {


    /**
     * Group key for the per-message notifications of the non-inbox mode.
     */
    final static String GROUP_KEY_TAYLOR = "group_taylor_communications";

    /**
     * Fetched from StoryDataPhone on each broadcast and then added to, trimmed or cleared in
     * place.
     */
    List<NotificationUpdateObject> currentIntents;
    /**
     * One line of the inbox notification: the message text shown and the id of the broadcast it
     * came from.
     */
    public static class NotificationUpdateObject {
        String message;
        int id;

        public NotificationUpdateObject(String message, int id) {
            this.message = message;
            this.id = id;
        }
    }

    final String Digits     = "(\\p{Digit}+)";
    final String HexDigits  = "(\\p{XDigit}+)";
    final String Exp        = "[eE][+-]?"+Digits;
    /**
     * Matches any string Java would accept as a floating-point literal, with optional surrounding
     * whitespace. That covers signed decimals with an optional fraction and exponent, hex forms
     * with a binary exponent, NaN and Infinity, and an optional f, F, d or D suffix. Example: "12"
     * and " 3.5e2 " match, while "dismissed:12" does not.
     */
    final String fpRegex    =
            ("[\\x00-\\x20]*"+  // Optional leading whitespace
                    "[+-]?" + // Optional sign character
                    "(NaN|" + // "NaN" string
                    "Infinity|" + // "Infinity" string

                    // Digits ._opt Digits_opt ExponentPart_opt FloatTypeSuffix_opt
                    "((("+Digits+"(\\.)?("+Digits+"?)("+Exp+")?)|"+

                    // . Digits ExponentPart_opt FloatTypeSuffix_opt
                    "(\\.("+Digits+")("+Exp+")?)|"+

                    // Hexadecimal strings
                    "((" +
                    // 0[xX] HexDigits ._opt BinaryExponent FloatTypeSuffix_opt
                    "(0[xX]" + HexDigits + "(\\.)?)|" +

                    // 0[xX] HexDigits_opt . HexDigits BinaryExponent FloatTypeSuffix_opt
                    "(0[xX]" + HexDigits + "?(\\.)" + HexDigits + ")" +

                    ")[pP][+-]?" + Digits + "))" +
                    "[fFdD]?))" +
                    "[\\x00-\\x20]*");// Optional trailing "whitespace"

    @Override
    public void onReceive(Context context, android.content.Intent intent) {

        // Read before the branch so the dismissal and reply paths below can clear it too.
        currentIntents = StoryDataPhone.getInstance(context).getCurrentNotifications();
        boolean inboxStyleNotifications = StoryData.getInstance(context).getInboxStyleNotifications();

        // Numeric actions carry a story message; any other action is a dismissal or a chosen reply
        boolean numericAction = Pattern.matches(fpRegex, intent.getAction());

        if (numericAction) {

            String message = intent.getStringExtra("message");
            String identifer = intent.getStringExtra("identifier");
            String titleString = intent.getStringExtra("title");
            String fullBoddy = intent.getStringExtra("wearBody");
            // Defaults to 0 when absent; it names the per-message notification and is carried in
            // the dismissal action.
            int id = intent.getIntExtra("id",0);

            if (fullBoddy == null) {
                fullBoddy = StoryData.getInstance(context).lookUpWord("story_incoming_communication");
            }
            // An empty message posts nothing and leaves the list as it is.
            if (!message.isEmpty()) {

                // With the app on screen no notification is posted and the inbox list starts over.
                if (LifeLineApplication.isActivityVisible()) {
                    currentIntents.clear();
                } else {

                    if (inboxStyleNotifications) {

                        // Choices for the message's identifier; this list must hold at least two
                        // entries whenever the message asks for a response, since the first two
                        // are read below.
                        List<Action> choices = StoryData.getInstance(context).getChoices(identifer);
                        PendingIntent pendingIntent1 = null;
                        PendingIntent pendingIntent2 = null;

                        // A message asks for a response when it contains the looked-up
                        // "story_respond" text and not the "story_my_name_is" text; the same test
                        // later decides whether the buttons are shown.
                        if (message.contains(StoryData.getInstance(context).lookUpWord("story_respond")) && !message.contains(StoryData.getInstance(context).lookUpWord("story_my_name_is"))) {
                            Intent localIntent = new Intent(context, NotificationScheduler.class);
                            localIntent.setAction(choices.get(0).identifier);
                            // Each reply button broadcasts back to this receiver with the choice
                            // identifier as its action. The two intents differ only by action,
                            // which is enough to keep two separate pending intents despite the
                            // shared request code 0. A choice identifier that looked numeric would
                            // be read as a new message instead.
                            pendingIntent1 = PendingIntent.getBroadcast(context, 0, localIntent, 0);

                            Intent localIntent2 = new Intent(context, NotificationScheduler.class);
                            localIntent2.setAction(choices.get(1).identifier);
                            pendingIntent2 = PendingIntent.getBroadcast(context, 0, localIntent2, 0);
                        }

                        Intent resultIntent = new Intent(context, SplashActivity.class);
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                        stackBuilder.addParentStack(SplashActivity.class);
                        stackBuilder.addNextIntent(resultIntent);

                        // Tapping opens SplashActivity over its parent stack; FLAG_CANCEL_CURRENT
                        // replaces any earlier pending intent of this kind rather than updating
                        // it.
                        PendingIntent resultPendingIntent =
                                stackBuilder.getPendingIntent(
                                        0,
                                        PendingIntent.FLAG_CANCEL_CURRENT
                                );

                        Intent intentDismiss = new Intent(context, NotificationScheduler.class);
                        // Swiping the notification away broadcasts this action, which the final
                        // branch treats as a dismissal, emptying the inbox list.
                        intentDismiss.setAction("dismissed:"+id);
                        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 0, intentDismiss, 0);

                        // custom expanded notification view
                        RemoteViews bigView = new RemoteViews(context.getPackageName(),
                                R.layout.notification_action_layout);

                        // setNumber takes the list size before this message is added, plus one, so
                        // it counts the message being posted. Example: three stored lines give 4.
                        Notification notificationPrism = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_stat_notification_icon_hand)
                                .setAutoCancel(true)
                                .setContentTitle(titleString)
                                .setDeleteIntent(dismissIntent)
                                .setStyle(new NotificationCompat.BigTextStyle())
                                .setColor(context.getResources().getColor(R.color.black))
                                .setContentText(Html.fromHtml(message))
                                .setNumber(currentIntents.size()+1)
                                    .setPriority(Notification.PRIORITY_MAX)
                                .setVisibility(Notification.VISIBILITY_PUBLIC)
                                .setLocalOnly(true)
                                .setContentIntent(resultPendingIntent)
                                .build();

                        // The assignment replaces every flag the builder set, leaving only
                        // auto-cancel.
                        notificationPrism.flags = Notification.FLAG_AUTO_CANCEL;

                        // bigContentView exists from Jelly Bean on; older devices show only the
                        // collapsed view.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            notificationPrism.bigContentView = bigView;
                        }

                        // The collapsed view uses the same layout but shows only the newest
                        // message, in the small text field.
                        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                                R.layout.notification_action_layout);

                        contentView.setImageViewResource(R.id.nfImage, R.drawable.android_notification_icon);
                        contentView.setTextViewText(R.id.notificationTitle, context.getString(R.string.taylor));

                        // Lines are tinted with the speaking character's color taken from the
                        // message, except for the one character this test excludes, whose lines
                        // keep the layout's color.
                        if (!MGMushParser.returnCharacterName(message).equalsIgnoreCase("Arika")) {
                            contentView.setTextColor(R.id.notificationSmallText, MGMushParser.getCharacterColorFromLine(message));
                        }

                        contentView.setTextViewText(R.id.notificationSmallText, Html.fromHtml(message));
                        contentView.setViewVisibility(R.id.notificationSmallText, View.VISIBLE);

                        notificationPrism.contentView = contentView;

                        bigView.setImageViewResource(R.id.nfImage, R.drawable.android_notification_icon);
                        bigView.setTextViewText(R.id.notificationTitle, context.getString(R.string.taylor));

                        // A message without the name text is stored with the respond text
                        // stripped, so reply prompts read as plain lines in the list. A name
                        // message is stored only if no case-insensitively equal message is already
                        // there, so a repeated one does not fill the list twice.
                        if (!message.contains(StoryData.getInstance(context).lookUpWord("story_my_name_is"))) {
                            currentIntents.add(new NotificationUpdateObject(message.replace(StoryData.getInstance(context).lookUpWord("story_respond"), ""), id));
                        } else {
                            boolean add = true;

                            for (int x = 0; x < currentIntents.size(); x++) {
                                if (currentIntents.get(x).message.equalsIgnoreCase(message)) {
                                    add = false;
                                }
                            }

                            if (add) {
                                currentIntents.add(new NotificationUpdateObject(message, id));
                            }
                        }

                        // Slots run from top to bottom, with the oldest stored message first and
                        // the newest last.
                        int[] textboxes = {R.id.notificationText, R.id.inbox_text2, R.id.inbox_text3, R.id.inbox_text4};

                        // One entry is added per broadcast, so dropping only the oldest keeps the
                        // list at four or fewer, as long as it held four or fewer before. Example:
                        // four stored plus the new one makes five, and the first is removed.
                        if (currentIntents.size() > 4) {
                            currentIntents.remove(0);
                        }

                        int x = 0;

                        // x counts every entry, but only the first four fill slots, matching the
                        // four text views.
                        for (NotificationUpdateObject obj : currentIntents) {
                            if (x < 4) {

                                if (!MGMushParser.returnCharacterName(obj.message).equalsIgnoreCase("Arika")) {
                                    bigView.setTextColor(textboxes[x], MGMushParser.getCharacterColorFromLine(obj.message));
                                }

                                bigView.setTextViewText(textboxes[x], Html.fromHtml(obj.message));
                                bigView.setViewVisibility(textboxes[x], View.VISIBLE);
                            }

                            x++;
                        }

                        // With four lines plus the buttons, the top line is hidden to leave room,
                        // so the three newest remain above the choices.
                        if (message.contains(StoryData.getInstance(context).lookUpWord("story_respond")) && !message.contains(StoryData.getInstance(context).lookUpWord("story_my_name_is"))) {

                            if (currentIntents.size() > 3) {
                                bigView.setViewVisibility(R.id.notificationText, View.GONE);
                            }

                            bigView.setViewVisibility(R.id.choices, View.VISIBLE);

                            // The buttons show each choice's shorter text.
                            bigView.setTextViewText(R.id.choiceOne, Html.fromHtml(choices.get(0).shorter));
                            bigView.setOnClickPendingIntent(R.id.choiceOne, pendingIntent1);

                            bigView.setTextViewText(R.id.choiceTwo, Html.fromHtml(choices.get(1).shorter));
                            bigView.setOnClickPendingIntent(R.id.choiceTwo, pendingIntent2);

                            bigView.setViewVisibility(R.id.action_divider, View.VISIBLE);
                        }

                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Posted under id 0, so each inbox update replaces the single inbox
                        // notification instead of adding another.
                        mNotificationManager.notify(0, notificationPrism);
                    } else {

                        // Regular mode builds a notification for this message alone and does not
                        // add it to the inbox list.
                        Intent intentDismiss = new Intent(context, NotificationScheduler.class);
                        intentDismiss.setAction("dismissed:"+id);
                        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 0, intentDismiss, 0);

                        Intent resultIntent = new Intent(context, SplashActivity.class);

                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                        stackBuilder.addParentStack(SplashActivity.class);
                        stackBuilder.addNextIntent(resultIntent);

                        // FLAG_UPDATE_CURRENT keeps any existing pending intent and refreshes its
                        // extras, unlike the inbox branch, which cancels and replaces it.
                        PendingIntent resultPendingIntent =
                                stackBuilder.getPendingIntent(
                                        0,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                );

                        List<Action> choices = StoryData.getInstance(context).getChoices(identifer);
                        PendingIntent pendingIntent1 = null;
                        PendingIntent pendingIntent2 = null;

                        if (message.contains(StoryData.getInstance(context).lookUpWord("story_respond")) && !message.contains(StoryData.getInstance(context).lookUpWord("story_my_name_is"))) {
                            Intent localIntent = new Intent(context, NotificationScheduler.class);
                            localIntent.setAction(choices.get(0).identifier);
                            pendingIntent1 = PendingIntent.getBroadcast(context, 0, localIntent, 0);

                            Intent localIntent2 = new Intent(context, NotificationScheduler.class);
                            localIntent2.setAction(choices.get(1).identifier);
                            pendingIntent2 = PendingIntent.getBroadcast(context, 0, localIntent2, 0);
                        }

                        // Grouped under GROUP_KEY_TAYLOR so several per-message notifications can
                        // be bundled together.
                        Notification notificationPrism = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_stat_notification_icon_hand)
                                .setAutoCancel(true)
                                .setContentTitle(titleString)
                                .setDeleteIntent(dismissIntent)
                                .setColor(context.getResources().getColor(R.color.black))
                                .setContentText(Html.fromHtml(message))
                                .setLocalOnly(true)
                                .setGroup(GROUP_KEY_TAYLOR)
                                .setStyle(
                                        new NotificationCompat.BigTextStyle())
                                .setVisibility(Notification.VISIBILITY_PUBLIC)
                                .setContentIntent(resultPendingIntent)
                                .build();

                        notificationPrism.flags = Notification.FLAG_AUTO_CANCEL;

                        // custom expanded notification view

                        RemoteViews bigView = new RemoteViews(context.getPackageName(),
                                R.layout.notification_action_layout);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            notificationPrism.bigContentView = bigView;
                        }

                        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                                R.layout.notification_action_layout);

                        contentView.setImageViewResource(R.id.nfImage, R.drawable.android_notification_icon);
                        contentView.setTextViewText(R.id.notificationTitle, context.getString(R.string.taylor));

                        if (!MGMushParser.returnCharacterName(message).equalsIgnoreCase("Arika")) {
                            contentView.setTextColor(R.id.notificationSmallText, MGMushParser.getCharacterColorFromLine(message));
                        }

                        contentView.setTextViewText(R.id.notificationSmallText, Html.fromHtml(message));
                        contentView.setViewVisibility(R.id.notificationSmallText, View.VISIBLE);

                        bigView.setImageViewResource(R.id.nfImage, R.drawable.android_notification_icon);
                        bigView.setTextViewText(R.id.notificationTitle, context.getString(R.string.taylor));

                        // The expanded view shows only this message, in the first text slot,
                        // tinted like the collapsed text.
                        if (!MGMushParser.returnCharacterName(message).equalsIgnoreCase("Arika")) {
                            bigView.setTextColor(R.id.notificationText, MGMushParser.getCharacterColorFromLine(message));
                        }

                        bigView.setTextViewText(R.id.notificationText, Html.fromHtml(message));
                        bigView.setViewVisibility(R.id.notificationText, View.VISIBLE);

                        notificationPrism.contentView = contentView;

                        if (message.contains(StoryData.getInstance(context).lookUpWord("story_respond")) && !message.contains(StoryData.getInstance(context).lookUpWord("story_my_name_is"))) {
                            bigView.setViewVisibility(R.id.choices, View.VISIBLE);

                            bigView.setTextViewText(R.id.choiceOne, Html.fromHtml(choices.get(0).shorter));
                            bigView.setOnClickPendingIntent(R.id.choiceOne, pendingIntent1);

                            bigView.setTextViewText(R.id.choiceTwo, Html.fromHtml(choices.get(1).shorter));
                            bigView.setOnClickPendingIntent(R.id.choiceTwo, pendingIntent2);

                            bigView.setViewVisibility(R.id.action_divider, View.VISIBLE);

                            // When replies are offered, the expanded text is rewritten without the
                            // respond text, leaving the prompt to the buttons.
                            bigView.setTextViewText(R.id.notificationText, Html.fromHtml(message.replace(StoryData.getInstance(context).lookUpWord("story_respond"), "")));
                        }

                        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Posted under the message id, so messages with distinct ids stack as
                        // separate notifications while a repeated id replaces the earlier one.
                        mNotificationManager.notify(id, notificationPrism);
                    }// regular notification ends
                }

            }//message has text in it ends
        } else {
            // A dismissal from either mode clears the inbox list, so the next inbox notification
            // starts fresh.
            if (intent.getAction().contains("dismissed:")) {
                currentIntents.clear();
            } else {
                // Any other action is a chosen reply: the story advances through StoryDataPhone
                // and the inbox list is cleared.
                StoryDataPhone.getInstance(context).triggerWayPointFromNotification(intent.getAction());
                currentIntents.clear();
            }
        }
    }

    /**
     * Picks the status-bar icon by API level: the hand icon from Lollipop on, and the other icon
     * before that.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_stat_notification_icon_hand : R.drawable.android_notification_icon;
    }
}
