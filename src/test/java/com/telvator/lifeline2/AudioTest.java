/*
 * Checks music, message sounds and analytics on the running app. Each test starts through
 * AppTest's launch helpers, plays moves or pauses and resumes the story screen. It then reads the
 * shadow media player, the shadow sound pool or the Answers event list. Track changes and fades
 * finish later, so those checks poll the main looper until they hold.
 */
package com.telvator.lifeline2;

import android.media.MediaPlayer;
import android.media.SoundPool;

import com.crashlytics.android.answers.Answers;
import com.google.android.gms.wearable.MessageEvent;
import com.tordazo.lifelineengine.StoryEngineListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Music, sounds and analytics, joined to the running app.
 */
public class AudioTest extends AppTest {

    /**
     * Read on each call rather than kept, so a check sees whichever player the engine holds at
     * that moment.
     */
    private MediaPlayer player() {
        return AudioEngine.sharedInstance(story).mMediaPlayer;
    }

    @Test
    public void musicLoopsFromTheStartAndFadesToTheTrackOfAWaypoint() {
        toQuestionAfterName();
        assertTrue(player().isPlaying());
        assertTrue(player().isLooping());
        assertEquals(R.raw.ambience, shadowOf(player()).getSourceResId());

        choose("lantern");

        // The new track arrives after a fade, so the test polls instead of checking at once.
        waitFor(() -> shadowOf(player()).getSourceResId() == R.raw.travel && player().isPlaying());
        assertTrue(player().isLooping());
    }

    @Test
    public void leavingPausesTheMusicAndComingBackResumesWhereItWas() {
        launch();
        passTime(500);
        storyScreen.pause();
        assertFalse(player().isPlaying());
        // The playback position after half a second of play; resuming must not go back below it.
        int position = player().getCurrentPosition();
        assertTrue(position > 0);

        storyScreen.resume();
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentPosition() >= position);
    }

    @Test
    public void leavingDuringAFadeKeepsTheNextTrackQuietUntilComingBack() {
        toQuestionAfterName();
        choose("lantern");
        // Paused right after the choice, while the fade to the next track is still under way.
        storyScreen.pause();

        waitFor(() -> shadowOf(player()).getSourceResId() == R.raw.travel);
        passTime(500);
        assertFalse(player().isPlaying());

        storyScreen.resume();
        assertTrue(player().isPlaying());
        assertEquals(R.raw.travel, shadowOf(player()).getSourceResId());
    }

    @Test
    public void messageSoundsPlayOnlyWithSoundOn() {
        engine().setFastState(true);
        engine().setSoundState(false);
        launch();
        SoundPool sounds = AudioEngine.sharedInstance(story).mSoundPool;
        waitFor(() -> rowType(0) == -1);
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.message_incoming_a));

        // With sound turned on mid-story, the next row to appear must play one of the
        // incoming-message sounds.
        engine().setSoundState(true);
        int shown = rowCount();
        waitFor(() -> rowCount() > shown);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.message_incoming_a)
                || shadowOf(sounds).wasResourcePlayed(R.raw.message_incoming_c));
    }

    @Test
    public void musicTurnedOffStaysOffAfterARestart() throws Exception {
        launch();
        // The true flag differs from the false pause the story screen uses on leaving; the restart
        // below checks that music off was saved.
        AudioEngine.sharedInstance(story).pauseMusic(story, true);
        assertFalse(player().isPlaying());

        closeApp();
        startProcess();
        launch();

        assertFalse(engine().getMusicState());
        assertFalse(player().isPlaying());
    }

    @Test
    public void aLevelStartAndTheWatchsLaunchReachAnswers() {
        Answers.getInstance().events.clear();
        toQuestionAfterName();
        choose("lantern");
        // Index 0, because the list was cleared at the start of the test; the watch launch then
        // lands at index 1.
        assertEquals("level start: lantern", Answers.getInstance().events.get(0).toString());

        StoryEngineListenerService service = Robolectric.setupService(StoryEngineListenerService.class);
        // The service gets a message whose path is watchLaunch and whose data is empty; only the
        // path is checked.
        service.onMessageReceived(new MessageEvent() {
            public int getRequestId() {
                return 0;
            }

            public String getPath() {
                return "watchLaunch";
            }

            public byte[] getData() {
                return new byte[0];
            }

            public String getSourceNodeId() {
                return "watch";
            }
        });
        assertEquals("custom: watchLaunch", Answers.getInstance().events.get(1).toString());
    }
}
