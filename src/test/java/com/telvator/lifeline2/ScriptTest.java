/*
 * Feeds small inline scripts to the engine, empties the player's sequence and triggers a waypoint
 * on the executor with seed 7, then reads back each entry's alertBody and firetime. Because play
 * resets the sequence each time, one test can play the same script twice and compare. The tests
 * cover set and nested if, elseif and else, expressions that fail, seeded random picks and
 * visited(), the darken steps, links, display, delays and either, the silently, slow and fast
 * blocks with comments, and choices with their actions.
 */
package com.telvator.lifeline2;

import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.StoryData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The story script's macros, each played through StoryData as a move would play it.
 */
public class ScriptTest extends AppTest {

    /**
     * Loads the script and plays its waypoint from an empty story with a fixed seed.
     */
    private static List<LifeLineNotification> play(String waypoint, String... script) {
        // parse runs only once isDataLoaded reports true.
        waitFor(() -> engine().isDataLoaded());
        engine().parse(Arrays.asList(script));
        // An empty sequence on every call makes each play start from nothing, which the replay
        // test relies on.
        engine().playerData.setSequence(new ArrayList<>());
        StoryData.runWithExecutor(() -> engine().triggerWayPoint(waypoint, true, false, -1, 7));
        // Lets the executor's work finish before getSequence is read.
        drain();
        return engine().getSequence();
    }

    private static List<String> lines(List<LifeLineNotification> sequence) {
        List<String> lines = new ArrayList<>();
        for (LifeLineNotification line : sequence) {
            lines.add(line.alertBody);
        }
        return lines;
    }

    @Test
    public void conditionsChooseTheirBranchesAndBadValuesAreLeftOut() {
        // Trace: $n reads 14, so 3 + 4 * 2 is worked left to right as (3 + 4) * 2; 14 gt 10 and
        // "Jane" eq jane both hold, giving "big 14". $missing eq 1 fails, 14 lte 14 holds and the
        // nested $n eq 14 gives "nested". An unset $flag prints nothing, "1 + + 2" leaves $n at 14
        // for "still 14", and unshift puts "x" at $list[0].
        List<String> lines = lines(play("a", ":: a",
                "<<set $n = 3 + 4 * 2>>",
                "<<set $name = \"Jane\">>",
                "<<if $n gt 10 and $name eq jane>>",
                "big <<$n>>",
                "<<elseif $n gt 5>>",
                "mid",
                "<<else>>",
                "small",
                "<<endif>>",
                "<<if $missing eq 1>>",
                "never",
                "<<else if $n lte 14 or $n eq 0>>",
                "<<if $n eq 14>>",
                "nested",
                "<<endif>>",
                "<<endif>>",
                "<<if $flag>>",
                "flagged",
                "<<endif>>",
                "<<set $n = 1 + + 2>>",
                "<<set $list = []>>",
                "<<set $list.unshift(\"x\")>>",
                "still <<$n>>"));

        assertEquals(Arrays.asList("big 14", "nested", "still 14"), lines);
        assertEquals("x", engine().getVariable("$list[0]"));
        // A non-numeric index reads as null.
        assertNull(engine().getVariable("$list[first]"));
    }

    @Test
    public void aSeedGivesTheSameRandomPicksOnEveryReplay() {
        String[] script = {":: a",
                "<<set $r = random(1,6)>>",
                "roll <<$r>>",
                "<<print either (\"heads\", \"tails\") >>",
                "<<if visited() eq 1>>",
                "first visit",
                "<<endif>>"};
        List<String> first = lines(play("a", script));
        // Both plays use seed 7 and start from an empty sequence, so the picks must match.
        List<String> again = lines(play("a", script));

        assertEquals(first, again);
        int roll = Integer.parseInt(first.get(0).substring("roll ".length()));
        assertTrue(roll >= 1 && roll <= 6);
        assertTrue(first.get(1).equals("heads") || first.get(1).equals("tails"));
        // Since again must equal first, visited() still reads 1 on the second play.
        assertEquals("first visit", first.get(2));
    }

    @Test
    public void darkenMovesLessNearTheEnds() {
        waitFor(() -> engine().isDataLoaded());
        // Each case is start, step, expected: +5 from 85 moves 1 to 86, from 15 moves 3 to 18,
        // from 50 moves 6 to 56, and -5 from 50 lands on 45.
        int[][] cases = {{85, 5, 86}, {15, 5, 18}, {50, 5, 56}, {50, -5, 45}};
        for (int[] c : cases) {
            // $darkness is stored as a string in the variables map.
            engine().getVariables().put("$darkness", String.valueOf(c[0]));
            engine().darken(c[1]);
            assertEquals(String.valueOf(c[2]), engine().getVariable("$darkness"));
        }
    }

    @Test
    public void linksDisplaysDelaysAndEitherCarryTheStoryOn() {
        List<LifeLineNotification> sequence = play("a", ":: a",
                "first",
                "<<display \"b\">>",
                "[[go on|c]]",
                ":: b",
                "from b",
                ":: c",
                "<<if previous eq b>>",
                "after b",
                "<<endif>>",
                "[[delay 2h^Asleep|d]]",
                ":: d",
                "[[delay 30m|e]]",
                ":: e",
                "[[either(\"f\",\"g\")]]",
                ":: f",
                "in f",
                ":: g",
                "in g");
        List<String> lines = lines(sequence);

        // display inlines b's line, the link goes on to c where previous eq b holds, a delay with
        // ^text shows that text in brackets, and one without shows "[Arika is busy]".
        assertEquals(Arrays.asList("first", "from b", "after b", "[Asleep]", "[Arika is busy]"), lines.subList(0, 5));
        assertTrue(lines.get(5).equals("in f") || lines.get(5).equals("in g"));
        // The 2 h gap falls between "[Asleep]" and the next entry, and the 30 min gap after
        // "[Arika is busy]", each within 1 s.
        assertEquals(2 * 3600 * 1000, sequence.get(4).firetime - sequence.get(3).firetime, 1000);
        assertEquals(30 * 60 * 1000, sequence.get(5).firetime - sequence.get(4).firetime, 1000);
    }

    @Test
    public void silentlySlowFastAndCommentsShapeTheLines() {
        List<LifeLineNotification> sequence = play("a", ":: a",
                "// not a line",
                "one",
                "<<silently>>",
                "hidden",
                "<<endsilently>>",
                "<<slow>>",
                "slow line",
                "<<endslow>>",
                "<<fast>>",
                "fast line",
                "<<endfast>>",
                "last");

        // The // line and the silently block produce no entries.
        assertEquals(Arrays.asList("one", "slow line", "fast line", "last"), lines(sequence));
        // Each line is read in 1 s, 1 s more and 4 s for each 120 characters; slow triples that
        // and fast divides it by three.
        assertEquals(2100, sequence.get(1).firetime - sequence.get(0).firetime, 50);
        // "slow line" has 9 characters: 1 s + 1 s + 4 s × 9 / 120 = 2300 ms, tripled to 6900; the
        // gap after a line is its own reading time, as "one" gives 2000 + 100 = 2100.
        assertEquals(6900, sequence.get(2).firetime - sequence.get(1).firetime, 50);
        // "fast line" also costs 2300 ms, divided by three to about 767.
        assertEquals(767, sequence.get(3).firetime - sequence.get(2).firetime, 50);
    }

    @Test
    public void aChoiceAsksAndOnlyItsOptionsMoveTheStory() {
        List<LifeLineNotification> sequence = play("a", ":: a",
                "Left or right?",
                "<<choice [[Left^I go left.|l]]>> | <<choice [[Right|r]]>>",
                ":: l",
                "left",
                ":: r",
                "right");

        // The asking line gets " (Respond)" added.
        assertEquals("Left or right? (Respond)", sequence.get(0).alertBody);
        LifeLineNotification choice = sequence.get(1);
        assertEquals("choice", choice.type);
        Action left = choice.choices.get(0);
        // title keeps the whole link text with ^, while shorter keeps only the part before ^.
        assertEquals("Left^I go left.", left.title);
        assertEquals("Left", left.shorter);
        assertEquals("l", left.identifier);
        assertEquals("Right", choice.choices.get(1).shorter);

        // An unknown waypoint returns null and adds no entries.
        assertNull(engine().triggerWayPoint("nowhere"));
        assertEquals(2, engine().getSequence().size());
        // The one-argument call is checked right after with no drain: it records "r" on the choice
        // entry and appends the line "right".
        engine().triggerWayPoint("r");
        assertEquals("r", choice.decision);
        assertEquals("right", engine().getSequence().get(2).alertBody);
    }
}
