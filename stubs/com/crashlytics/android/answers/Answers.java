/*
 * Stand-in for Crashlytics Answers, which no registry serves. It sends nothing anywhere: it logs
 * and keeps the events it is given, so a run can show them.
 */
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    /**
     * Every event logged so far, oldest first.
     */
    public final List<Object> events = new ArrayList<>();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        log(event);
    }

    public void logLevelStart(LevelStartEvent event) {
        log(event);
    }

    private synchronized void log(Object event) {
        events.add(event);
        Log.i("Answers", event.toString());
    }
}
