/*
 * Drives the story engine through the running app and a restart of the process. Each test plays
 * moves, changes settings or sends watch command strings to handleMessage. Where saving matters,
 * it then closes the app, starts the process again and relaunches. Timing checks call
 * parseWayPoint directly and compare firetimes with the wall clock. Sync-log checks read the
 * simple-sequence asset back through its parser and replay it.
 */
package com.telvator.lifeline2;

import android.content.Context;

import com.google.gson.Gson;
import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.PlayerData;
import com.tordazo.lifelineengine.SimpleSequenceNode;
import com.tordazo.lifelineengine.StoryData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The engine's own jobs, run as the app starts and joins it: saving, settings, watch commands,
 * days and the sync log.
 */
public class EngineTest extends AppTest {

    /**
     * The application context, used to write and read save.bin directly.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void progressVariablesAndSettingsSurviveARestart() throws Exception {
        toQuestionAfterName();
        engine().setRewindEnabled(true);
        engine().setInboxStyleNotifications(false);
        engine().setSoundState(false);
        engine().setFastForwardEnabled(true);
        choose("ribbon");
        // Recorded before the restart and compared after it, together with the sequence length.
        List<String> played = decisions();
        int lines = engine().getSequence().size();

        closeApp();
        startProcess();
        launch();

        assertEquals(played, decisions());
        assertEquals(lines, engine().getSequence().size());
        assertEquals("Ann", engine().getVariable("$playername"));
        assertTrue(engine().getRewindEnabled());
        assertFalse(engine().getInboxStyleNotifications());
        assertFalse(engine().getSoundState());
        assertTrue(engine().getFastForwardEnabled());
        assertTrue(engine().getFastState());
        assertTrue(engine().isSuperFast());
    }

    @Test
    public void aStoryLeftHangingRewindsToItsLastChoiceOnLoad() throws Exception {
        toQuestionAfterName();
        // The edits run on StoryData's executor so they do not overlap the engine's own work on
        // PlayerData.
        StoryData.runWithExecutor(() -> {
            // The story stops after "Nice to meet you, Ann.", with nothing to answer.
            engine().playerData.removeFromSequence(engine().getSequence().size() - 1);
            engine().playerData.removeFromSequence(engine().getSequence().size() - 1);
            engine().playerData.save();
        });
        closeApp();
        startProcess();
        launch();

        // After loading, the sequence ends at index 3 with the unanswered choice, shown as a
        // buttons row.
        assertEquals(4, engine().getSequence().size());
        assertEquals("choice", engine().playerData.getSequenceLastItem().type);
        assertNull(engine().playerData.getSequenceLastItem().decision);
        assertEquals(StoryListAdapter.TYPE_BUTTONS, rowType(3));
    }

    @Test
    public void anUnreadableSaveStartsTheStoryAfresh() throws Exception {
        closeApp();
        // Overwrites the save with bytes that are not a serialized object before the process
        // starts again.
        try (FileOutputStream save = context.openFileOutput("save.bin", Context.MODE_PRIVATE)) {
            save.write("not a save".getBytes("UTF-8"));
        }
        startProcess();
        launch();

        // Loading falls back to a fresh story that begins at the Start waypoint. The read below
        // shows that a readable PlayerData was written back.
        assertEquals("Start", engine().getSequence().get(0).waypoint);
        closeApp();
        try (ObjectInputStream save = new ObjectInputStream(context.openFileInput("save.bin"))) {
            assertEquals("en", ((PlayerData) save.readObject()).getLanguage());
        }
    }

    /**
     * When leavekey's first line is due, less the time of the call, then the gaps to its delay
     * link's busy line and to the line after the delay, in ms.
     */
    private static long[] timings(long firstLine) {
        // before and after bracket the parse, so the first firetime must lie within that window,
        // shifted by firstLine ms.
        long before = System.currentTimeMillis();
        List<LifeLineNotification> lines = engine().parseWayPoint("leavekey");
        long after = System.currentTimeMillis();
        long first = lines.get(0).firetime;
        assertTrue(first >= before + firstLine && first <= after + firstLine);
        // The gaps returned are first to second entry, then second to third.
        return new long[]{lines.get(1).firetime - first, lines.get(2).firetime - lines.get(1).firetime};
    }

    @Test
    public void fastForwardAndSuperFastChangeTheTimings() {
        waitFor(() -> engine().isDataLoaded());
        long[] normal = timings(2500);
        // 1 s, 1 s more, and 4 s for each 120 characters of "I leave it. Something about it felt wrong."
        assertEquals(3400, normal[0], 50);
        // At normal speed the delay link holds the next line for five minutes.
        assertEquals(5 * 60 * 1000, normal[1], 50);

        engine().setFastForwardEnabled(true);
        // With fast-forward enabled, the first line comes after 1000 ms; the gaps are not checked
        // here.
        timings(1000);

        engine().setFastState(true);
        // With the fast state on, the busy-line gap shrinks to 1000 ms and the delay to 3000 ms.
        long[] fast = timings(1000);
        assertEquals(1000, fast[0], 50);
        assertEquals(3000, fast[1], 50);

        engine().setSuperFast(true);
        // With super-fast added, both the lead and the first gap drop to 100 ms.
        assertEquals(100, timings(100)[0], 50);
    }

    @Test
    public void aWatchCommandSentBeforeTheDataIsLoadedRunsOnceItIs() {
        // Runs before anything has waited, so the engine is still loading when the command
        // arrives. The command is kept and runs once loading ends.
        assertFalse(engine().isDataLoaded());
        engine().handleMessage("/setRewindEnabled/true");
        assertFalse(engine().getRewindEnabled());

        waitFor(() -> engine().getRewindEnabled());
    }

    @Test
    public void eachWatchCommandDoesItsJob() {
        waitFor(() -> engine().isDataLoaded());
        StoryData engine = engine();

        engine.handleMessage("/firstLaunch/true");
        LifeLineNotification first = engine.getSequence().get(0);
        assertEquals("Start", first.waypoint);
        // A second firstLaunch keeps the very same first entry, checked by identity, rather than
        // starting the story again.
        engine.handleMessage("/firstLaunch/true");
        assertTrue(first == engine.getSequence().get(0));

        engine.handleMessage("/triggerWayPoint/hearyou");
        assertEquals("[hearyou]", decisions().toString());
        // resetToIndex 0 and resetToDay 1 each clear every decision.
        engine.handleMessage("/resetToIndex/0");
        assertTrue(decisions().isEmpty());
        engine.handleMessage("/triggerWayPoint/hearyou");
        engine.handleMessage("/resetToDay/1");
        assertTrue(decisions().isEmpty());

        engine.handleMessage("/setFast/true");
        engine.handleMessage("/setFastEnabled/true");
        engine.handleMessage("/setRewindEnabled/true");
        // Without a value, setSuperFast leaves super-fast off.
        engine.handleMessage("/setSuperFast");
        assertTrue(engine.getFastState());
        assertTrue(engine.getFastForwardEnabled());
        assertTrue(engine.getRewindEnabled());
        assertFalse(engine.isSuperFast());
    }

    @Test
    public void daysFollowTheDawnWaypointsAndResetToThem() {
        toQuestionAfterName();
        assertEquals(1, engine().daysPlayed());
        choose("ribbon", "key", "leavekey");
        // Waits for the lines leading to the next dawn waypoint to fire at super-fast timing
        // before counting days.
        passTime(1500);
        assertEquals(2, engine().daysPlayed());
        choose("daytwo");
        passTime(1500);
        assertEquals(3, engine().daysPlayed());

        StoryData.runWithExecutor(() -> engine().resetToDay(2));
        drain();
        assertEquals(2, engine().daysPlayed());
        assertNull(engine().playerData.getSequenceLastItem().decision);
        // The entry before last is the day-two dawn waypoint; the last entry is still undecided.
        assertEquals("dawnofdaytwo", engine().getSequence().get(engine().getSequence().size() - 2).waypoint);

        StoryData.runWithExecutor(() -> engine().resetToDay(1));
        drain();
        assertEquals(1, engine().daysPlayed());
        assertTrue(decisions().isEmpty());
    }

    @Test
    public void theSyncLogReadsBackAndANewerLogIsReplayed() {
        toQuestionAfterName();
        choose("ribbon");
        List<String> played = decisions();

        // play-services-wearable 17.1.0 keeps an asset's bytes behind zza().
        byte[] sent = engine().getSimpleSequenceAsset().zza();
        ArrayList<SimpleSequenceNode> log = engine().parseSimpleSequenceAsset(new ByteArrayInputStream(sent));
        // Compared as JSON for order and fields, and as sets for element equality.
        assertEquals(new Gson().toJson(engine().playerData.getSimpleSequence()), new Gson().toJson(log));
        assertEquals(new HashSet<>(engine().playerData.getSimpleSequence()), new HashSet<>(log));

        StoryData.runWithExecutor(() -> {
            // Replaying the parsed log after a rewind to index 0 must rebuild the same decisions,
            // the name variable and the player's name line.
            engine().resetToIndex(0);
            engine().updateSimpleSequence(log);
        });
        drain();

        assertEquals(played, decisions());
        assertEquals("Ann", engine().getVariable("$playername"));
        // Index 6 is where the player's name line sits in this play-through.
        assertEquals("my name is Ann.", engine().getSequence().get(6).alertBody);
    }

    @Test
    public void aWatchsRewindToTheLineAfterAChoiceKeepsThatDecisionInTheSyncLog() {
        toQuestionAfterName();
        choose("lantern", "forcedoor");
        int door = positionOf(engine().getSequence(), "The door gives way with a crash.");

        // The story now ends with the forcedoor choice and the one line after it.
        engine().handleMessage("/resetToIndex/" + (door + 1));

        assertEquals(door + 1, engine().getSequence().size());
        List<SimpleSequenceNode> log = engine().playerData.getSimpleSequence();
        // Reads the wayPoint field of the last log node through Gson's JSON tree.
        assertEquals("forcedoor", new Gson().toJsonTree(log.get(log.size() - 1)).getAsJsonObject().get("wayPoint").getAsString());
    }

    @Test
    public void setPlayerNameNamesThePlayerAndMovesOn() {
        launchFast();
        // Naming the player and moving on to hearyou both happen in this one call on the executor.
        StoryData.runWithExecutor(() -> engine().setPlayerName("Bo", "hearyou"));
        drain();

        assertEquals("Bo", engine().getVariable("$playername"));
        assertEquals("[hearyou]", decisions().toString());
    }
}
