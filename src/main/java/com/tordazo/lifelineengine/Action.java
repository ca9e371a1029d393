package com.tordazo.lifelineengine;

import java.io.Serializable;

/**
 * One option of a two-option choice. The title may hold "button^made choice" text, shorter is the
 * button text alone, and identifier is the waypoint the option leads to. longer and destructive are
 * not kept: the list reads the made-choice text from the title, after "^".
 */
public class Action implements Serializable {

    private static final long serialVersionUID = 1L;

    public String title;
    public String shorter;
    public String identifier;

    public Action(String title, String shorter, String longer, String identifier, boolean destructive) {
        this.title = title;
        this.shorter = shorter;
        this.identifier = identifier;
    }

    /**
     * Posted on the bus once the engine has loaded.
     */
    public static class DataLoaded {
    }

    /**
     * Posted on the bus whenever the story's sequence changes.
     */
    public static class StoryDataUpdated {
    }
}
