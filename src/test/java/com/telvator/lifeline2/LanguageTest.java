/*
 * Checks which language the story plays in: a French-qualified device gets French lines and player
 * language "fr", a Spanish-qualified one falls back to English "en", and switching to German
 * partway through keeps the same decisions and sequence length while the shown rows turn German.
 */
package com.telvator.lifeline2;


import com.tordazo.lifelineengine.StoryData;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The story in the player's language, and a change of language that replays it.
 */
public class LanguageTest extends AppTest {

    /**
     * Launches the app and gives the story's first line once it shows.
     */
    private String firstLineShown() {
        launch();
        // Waits until row 0 reports type -1 before the title is read, so the text comes from that
        // row state and not an earlier one.
        waitFor(() -> rowType(0) == -1);
        return text(row(0), R.id.title);
    }

    @Test
    @Config(qualifiers = "fr")
    public void aFrenchDeviceStartsInFrench() {
        assertEquals("Allô\u00a0? Ça marche, ce truc\u00a0? Ici Arika.", firstLineShown());
        assertEquals("fr", engine().getPlayerLanguage());
    }

    @Test
    @Config(qualifiers = "es")
    public void aDeviceInAnotherLanguagePlaysInEnglish() {
        assertEquals("Hello? Is this thing working? This is Arika.", firstLineShown());
        assertEquals("en", engine().getPlayerLanguage());
    }

    @Test
    public void aLanguageChangeReplaysTheSameDecisionsInTheNewLanguage() {
        launchFast();
        choose("barely");
        answerName("Ann");
        // The name line sits three rows after the "barely" choice-made row, so later rows are
        // addressed as input - 3, input and input + 1.
        int input = waitForRow(StoryListAdapter.TYPE_CHOICE_MADE) + 3;
        choose("ribbon", "key");
        passTime(1500);
        List<String> played = decisions();
        int lines = engine().getSequence().size();

        // setLanguage goes through StoryData.runWithExecutor, and drain() lets that work finish
        // before anything is read back.
        StoryData.runWithExecutor(() -> engine().setLanguage("de"));
        drain();

        // An equal decision list and an equal sequence size show the switch replayed the same run
        // rather than resetting or extending it.
        assertEquals(played, decisions());
        assertEquals(lines, engine().getSequence().size());
        assertEquals("Kaum. Wer ist da?", text(row(input - 3), R.id.buttonMadechoice1));
        assertEquals("ich heiße Ann.", text(row(input), R.id.title));
        assertEquals("Freut mich, Ann.", text(row(input + 1), R.id.title));
        assertEquals(StoryListAdapter.TYPE_BUTTONS, rowType(rowCount() - 1));
        assertEquals("Nehmen", text(row(rowCount() - 1), R.id.buttonchoice1));
    }
}
