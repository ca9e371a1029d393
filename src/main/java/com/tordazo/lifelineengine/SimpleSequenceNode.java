/*
 * Serializable record of one step in the simple sequence: either a text input with its line or a
 * waypoint with a seed and index, each with a time.
 */
package com.tordazo.lifelineengine;

import java.io.Serializable;

public class SimpleSequenceNode implements Serializable {
    String textInput;
    String line;

    String wayPoint;
    int seed;
    int i;
    long time;

    public SimpleSequenceNode(long time, String textInput, String line) {
        this.time = time;
        this.textInput = textInput;
        this.line = line;
    }

    public SimpleSequenceNode(String wayPoint, int seed, long time, int i) {
        this.wayPoint = wayPoint;
        this.seed = seed;
        this.time = time;
        this.i = i;
    }

    /**
     * Only wayPoint, seed, i and time are compared, so two text nodes with the same time are equal
     * even if their text differs, because both have a null wayPoint and zero seed and i.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimpleSequenceNode that = (SimpleSequenceNode) o;

        if (seed != that.seed) return false;
        if (time != that.time) return false;
        if (i != that.i) return false;
        return wayPoint != null ? wayPoint.equals(that.wayPoint) : that.wayPoint == null;
    }

    @Override
    public int hashCode() {
        int result = wayPoint != null ? wayPoint.hashCode() : 0;
        result = 31 * result + seed;
        result = 31 * result + i;
        // Folds the long time into an int by XORing its high and low 32 bits.
        result = 31 * result + (int) (time ^ (time >>> 32));
        return result;
    }
}
