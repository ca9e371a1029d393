package com.telvator.lifeline2;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The start: the app opens from its launcher activity, and the story's first line shows once its
 * time has come. Run alone with -Dstory.seconds=N, it lets N seconds of story pass and prints the
 * story screen row by row.
 */
public class StartTest extends AppTest {

    @Test
    public void theFirstStartLineShowsAfterItsTime() {
        launch();
        assertEquals("Start", engine().getSequence().get(0).waypoint);
        if (System.currentTimeMillis() < engine().getSequence().get(0).firetime) {
            assertEquals(StoryListAdapter.TYPE_SPINNER, rowType(0));
        }

        passTime(Long.getLong("story.seconds", 2) * 1000);

        assertEquals("Hello? Is this thing working? This is Arika.", text(row(0), R.id.title));
        for (int i = 0; i < rowCount(); i++) {
            System.out.println(i + ": " + describe(row(i)));
        }
    }

    private static String describe(View row) {
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (row instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = describe(group.getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.length() > 0 ? text.toString() : "(" + row.getClass().getSimpleName() + ")";
    }
}
