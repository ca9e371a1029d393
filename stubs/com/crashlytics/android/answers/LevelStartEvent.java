/*
 * Stand-in for Crashlytics Answers' level start event (see Answers.java): it keeps its level name.
 */
package com.crashlytics.android.answers;

public class LevelStartEvent {

    private String levelName;

    public LevelStartEvent putLevelName(String levelName) {
        this.levelName = levelName;
        return this;
    }

    @Override
    public String toString() {
        return "level start: " + levelName;
    }
}
