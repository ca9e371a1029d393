/*
 * Forwards the story engine's Logger calls to the Answers analytics singleton: a custom event is
 * sent under its name, and a level start is sent as a level-start event carrying the level name.
 */
package com.telvator.lifeline2;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LevelStartEvent;
import com.tordazo.lifelineengine.Logger;

public class AnswersLogger implements Logger {

    @Override
    public void logCustomEvent(String event) {
        Answers.getInstance().logCustom(new CustomEvent(event));
    }

    @Override
    public void logLevelStart(String level) {
        LevelStartEvent event = new LevelStartEvent()
                .putLevelName(level);
        Answers.getInstance().logLevelStart(event);
    }

}
