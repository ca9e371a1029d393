/*
 * Drives the story screen through the adapter and engine of the shared base class: lines appearing
 * with a spinner, fade and sound, speaker colours and bold, delays, tapped choices, the name
 * dialog, a confirmed rewind, game over with its rewind options, and which seal image the adapter
 * picks. Rows are read by position, and positions line up with indexes into the engine's sequence,
 * so tests mix row(i) and getSequence().get(i). passTime, drain and waitFor move time and queued
 * work on between taps and asserts.
 */
package com.telvator.lifeline2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.SoundPool;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordazo.lifelineengine.LifeLineNotification;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.telvator.lifeline2.StoryListAdapter.TYPE_BUTTONS;
import static com.telvator.lifeline2.StoryListAdapter.TYPE_CHOICE_MADE;
import static com.telvator.lifeline2.StoryListAdapter.TYPE_SEAL;
import static com.telvator.lifeline2.StoryListAdapter.TYPE_SPINNER;
import static com.telvator.lifeline2.StoryListAdapter.TYPE_SYSTEM_MESSAGE;
import static com.telvator.lifeline2.StoryListAdapter.TYPE_TEXT_INPUT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The story screen's jobs: reading, choosing, naming, rewinding, game over and the seal.
 */
public class StoryScreenTest extends AppTest {

    /**
     * True if any StyleSpan covers the text; the cast throws when the text is not Spanned.
     */
    private static boolean bold(TextView view) {
        Spanned text = (Spanned) view.getText();
        return text.getSpans(0, text.length(), StyleSpan.class).length > 0;
    }

    private List<LifeLineNotification> rows() {
        List<LifeLineNotification> rows = new ArrayList<>();
        for (int i = 0; i < rowCount(); i++) {
            // Builds the screen's items as LifeLineNotification in row order, so positions found
            // in it are row positions.
            rows.add((LifeLineNotification) list().getAdapter().getItem(i));
        }
        return rows;
    }

    @Test
    public void linesShowInTheirSpeakersColourFadingInOnceAndDelaysHoldTheRest() {
        engine().setFastState(true);
        launch();
        choose("hearyou");
        answerName("Ann");
        choose("lantern", "forcedoor");
        int orrin = positionOf(engine().getSequence(), "Orrin: Who's there? Stay where you are!");
        long due = 0;
        // Takes the latest firetime among the lines up to Orrin's, so after sleeping past it every
        // one of them is due.
        for (int i = 0; i <= orrin; i++) {
            due = Math.max(due, engine().getSequence().get(i).firetime);
        }
        // The looper is left alone while the line is on its way, so that the screen shows it only
        // at this refresh.
        sleep(due - System.currentTimeMillis() + 10);
        story.refresh();
        // More lines are still pending, so the last row is a running spinner.
        assertEquals(TYPE_SPINNER, rowType(rowCount() - 1));
        AnimationDrawable spinner = (AnimationDrawable) ((ImageView) row(rowCount() - 1).findViewById(R.id.spinner_anim)).getDrawable();
        assertTrue(spinner.isRunning());

        SoundPool sounds = AudioEngine.sharedInstance(story).mSoundPool;
        shadowOf(sounds).clearPlayed();
        // Straight after the refresh Orrin's row starts at alpha 0 with the incoming sound; 300 ms
        // later it is fully shown and no new sound plays, so the fade and sound happen once.
        assertEquals(0f, row(orrin).getAlpha(), 0f);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.message_incoming_a));
        passTime(300);
        shadowOf(sounds).clearPlayed();
        assertEquals(1f, row(orrin).getAlpha(), 0f);
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.message_incoming_a));

        TextView orrinLine = row(orrin).findViewById(R.id.title);
        TextView arikaLine = row(orrin - 1).findViewById(R.id.title);
        assertEquals("The door gives way with a crash.", arikaLine.getText().toString());
        TypedValue background = new TypedValue();
        story.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertTrue(story.getActionBar().isShowing());
        // On the dark theme (background luminance under 0.2) Arika's plain line is light, while
        // Orrin's line is bold and in another colour.
        assertTrue(Color.luminance(background.data) < 0.2f);
        assertTrue(Color.luminance(arikaLine.getCurrentTextColor()) > 0.8f);
        assertTrue(bold(orrinLine));
        assertFalse(bold(arikaLine));
        assertNotEquals(arikaLine.getCurrentTextColor(), orrinLine.getCurrentTextColor());

        waitFor(() -> positionOf(rows(), "[Resting]") >= 0);
        int busy = positionOf(rows(), "[Resting]");
        LifeLineNotification next = engine().getSequence().get(busy + 1);
        // The line after "[Resting]" is due at least 3 s later, so the screen stops at busy + 1
        // with a spinner and shows nothing past it.
        assertTrue(next.firetime >= engine().getSequence().get(busy).firetime + 3000);
        assertEquals(busy + 2, rowCount());
        assertEquals(TYPE_SPINNER, rowType(busy + 1));
    }

    @Test
    public void aTappedChoiceMovesTheStoryToItsWaypointAndShowsTheChoiceMade() {
        launchFast();
        int choice = waitForRow(TYPE_BUTTONS);

        View buttons = row(choice);
        assertEquals("Barely", text(buttons, R.id.buttonchoice2));
        SoundPool sounds = AudioEngine.sharedInstance(story).mSoundPool;
        // A tap plays the button sound, and passTime(1000) lets the choice's fade and the next
        // lines go through.
        buttons.findViewById(R.id.buttonchoice2).performClick();
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.button_tap));
        passTime(1000);

        // The choice row's position also indexes its sequence entry, which records "barely", while
        // the next entry comes from waypoint "hearyou".
        LifeLineNotification made = engine().getSequence().get(choice);
        assertEquals("barely", made.decision);
        assertEquals("hearyou", engine().getSequence().get(choice + 1).waypoint);
        assertEquals(TYPE_CHOICE_MADE, rowType(choice));
        assertEquals("Barely. Who is this?", text(row(choice), R.id.buttonMadechoice1));
    }

    @Test
    public void aTapOnTheOtherButtonWhileTheChoiceFadesIsNotTakenToo() {
        toQuestionAfterName();
        choose("lantern", "climb");
        View buttons = row(waitForRow(TYPE_BUTTONS));
        assertEquals("Rest", text(buttons, R.id.buttonchoice2));

        buttons.findViewById(R.id.buttonchoice2).performClick();
        // The second tap lands while the first choice is fading; only daytworest must be recorded
        // after the earlier decisions.
        buttons.findViewById(R.id.buttonchoice1).performClick();
        passTime(1000);

        assertEquals("[hearyou, named, lantern, climb, daytworest]", decisions().toString());
    }

    @Test
    public void okWithANameSaysMyNameIsAndGoesOnWhileCancelLeavesThePrompt() {
        launchFast();
        choose("hearyou");
        int input = waitForRow(TYPE_TEXT_INPUT);

        row(input).findViewById(R.id.name_view).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog and, after drain, the row is still a text input, so the prompt
        // can be tapped again.
        dialog.findViewById(R.id.name_dialog_cancel_button).performClick();
        assertFalse(dialog.isShowing());
        drain();
        assertEquals(TYPE_TEXT_INPUT, rowType(input));

        row(input).findViewById(R.id.name_view).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("Ann");
        dialog.findViewById(R.id.name_dialog_ok_button).performClick();
        drain();

        // OK turns the input row into the "my name is" line, sets $playername, and the greeting
        // must follow in the very next row.
        assertEquals("my name is Ann.", text(row(input), R.id.title));
        assertEquals("Ann", engine().getVariable("$playername"));
        waitFor(() -> positionOf(rows(), "Nice to meet you, Ann.") == input + 1);
    }

    @Test
    public void aConfirmedRewindReopensAMadeChoiceWithItsVariables() {
        // Rewind is turned on before the story starts so made choices get the rewind mark.
        engine().setRewindEnabled(true);
        toQuestionAfterName();
        choose("lantern");
        int lantern = waitForRow(TYPE_BUTTONS);
        choose("forcedoor");
        // forcedoor leaves $darkness at 61; the rewind must bring back the 50 it had before.
        assertEquals("61", engine().getVariable("$darkness"));
        passTime(1600);
        assertEquals(TYPE_CHOICE_MADE, rowType(lantern));
        View mark = row(lantern).findViewById(R.id.icon_rewind_in_game);
        assertEquals(View.VISIBLE, mark.getVisibility());
        // The rewind mark is drawn above the made-choice button by its Z value.
        assertTrue(mark.getZ() > row(lantern).findViewById(R.id.buttonMadechoice1).getZ());

        row(lantern).findViewById(R.id.buttonMadechoice1).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drain();

        // After confirming, the sequence and the rows are cut to lantern + 1 and the choice shows
        // its buttons again.
        assertEquals(lantern + 1, engine().getSequence().size());
        assertEquals(lantern + 1, rowCount());
        assertEquals(TYPE_BUTTONS, rowType(lantern));
        assertEquals("50", engine().getVariable("$darkness"));
    }

    @Test
    public void gameOverShowsTheSealAndRestartsFromTheRewindOptionPicked() {
        toQuestionAfterName();
        choose("ribbon", "key", "takekey", "dawnofdaytwo", "daytwo", "dawnofdaythree", "finalfight", "goodbyeloser");
        int gameOver = waitForRow(TYPE_SYSTEM_MESSAGE);

        View seal = row(waitForRow(TYPE_SEAL));
        // getCreatedFromResId checks which drawable resource the seal image was made from.
        assertEquals(R.drawable.seal_death, shadowOf(((ImageView) seal.findViewById(R.id.list_seal)).getDrawable()).getCreatedFromResId());
        assertEquals("The storm took everything.", text(seal, R.id.seal_text_view).trim());

        row(gameOver).findViewById(R.id.buttonSystemMessage).performClick();
        ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = options.getItems();
        assertEquals(4, items.length);
        assertEquals("Go back to the ribbon market", items[1].toString());
        assertEquals("Go back to the key", items[2].toString());
        // Item 2 is the rewind to the key choice; after drain the last row offers "Take it" and
        // the entry before it is from waypoint "key".
        options.clickOnItem(2);
        drain();

        int key = rowCount() - 1;
        assertEquals(TYPE_BUTTONS, rowType(key));
        assertEquals("Take it", text(row(key), R.id.buttonchoice1));
        assertEquals("key", engine().getSequence().get(key - 1).waypoint);
    }

    @Test
    public void theSealFollowsTurnedGreenThenDiedThenDarkness() {
        launchFast();
        StoryListAdapter adapter = (StoryListAdapter) list().getAdapter();
        // Each case is $turnedgreen, $died, $darkness: turned green wins even with died set, died
        // comes next, then darkness 67 gives black, 66 and 34 give neutral, and 33 gives light.
        String[][] cases = {
                {"1", "1", "90"}, {"0", "1", "90"}, {"0", "0", "67"}, {"0", "0", "66"}, {"0", "0", "34"}, {"0", "0", "33"}};
        int[] seals = {R.drawable.seal_green, R.drawable.seal_death, R.drawable.seal_black, R.drawable.seal_neutral,
                R.drawable.seal_neutral, R.drawable.seal_light};
        for (int i = 0; i < cases.length; i++) {
            engine().getVariables().put("$turnedgreen", cases[i][0]);
            engine().getVariables().put("$died", cases[i][1]);
            engine().getVariables().put("$darkness", cases[i][2]);
            assertEquals((Integer) seals[i], adapter.getSealImageResource());
        }
    }
}
