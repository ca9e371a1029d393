package com.tordazo.lifelineengine;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * One entry of the story's sequence: a line, a question, or the CHOICE entry that follows a
 * question. firetime is when it is due, in ms since the epoch; time is when it was made.
 */
public class LifeLineNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    public String alertBody;
    /**
     * The line as the script gave it, before a question's "story_respond" word is added.
     */
    public String markupText;
    /**
     * "choice" for a CHOICE entry, "response" for the player's own line, "text" otherwise.
     */
    public String type = "text";
    public String category;
    public String waypoint;
    public String decision;
    public int seed;
    public long time;
    public long firetime;
    public List<Action> choices;
    public HashMap<String, Object> currentVariables;
    public String wearBody;

    public LifeLineNotification(String alertBody, double firetime) {
        this.alertBody = alertBody;
        this.markupText = alertBody;
        this.firetime = (long) firetime;
        this.time = System.currentTimeMillis();
    }

    public String getType() {
        return type;
    }

    /**
     * Takes the two actions of this entry's category.
     */
    public void updateChoices(Context context) {
        choices = StoryData.getInstance(context).getChoices(category);
    }
}
