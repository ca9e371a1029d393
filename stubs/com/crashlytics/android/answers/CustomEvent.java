/*
 * Stand-in for Crashlytics Answers' custom event (see Answers.java): it keeps its name.
 */
package com.crashlytics.android.answers;

public class CustomEvent {

    private final String name;

    public CustomEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "custom: " + name;
    }
}
