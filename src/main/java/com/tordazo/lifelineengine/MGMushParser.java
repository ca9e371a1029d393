package com.tordazo.lifelineengine;

import android.graphics.Color;

/**
 * Reads who speaks a story line. A line that starts with a known speaker's name and a colon, such
 * as "Orrin: Hold on.", is that speaker's; any other line is Arika's.
 */
public class MGMushParser {

    private static final String[] SPEAKERS = {"Arika", "Orrin"};
    private static final int[] COLORS = {Color.rgb(242, 242, 242), Color.rgb(127, 212, 255)};

    private static int speakerIndex(String line) {
        String text = line.trim();
        for (int i = 1; i < SPEAKERS.length; i++) {
            if (text.startsWith(SPEAKERS[i] + ":")) {
                return i;
            }
        }
        return 0;
    }

    public static String returnCharacterName(String line) {
        return SPEAKERS[speakerIndex(line)];
    }

    public static int getCharacterColorFromLine(String line) {
        return COLORS[speakerIndex(line)];
    }
}
