/*
 * Pairs a parsed chord with the span of its word in the whole song text; setChord replaces the
 * chord while start and end stay fixed.
 */
package com.Branedor.PickinAndGrinninSongbook.chords.regex;

import com.Branedor.PickinAndGrinninSongbook.chords.Chord;

/**
 * A chord and where it was written in the song text: start inclusive, end exclusive.
 */
public class ChordInText {
    private Chord chord;
    private final int startIndex;
    private final int endIndex;

    public ChordInText(Chord chord, int startIndex, int endIndex) {
        this.chord = chord;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public Chord getChord() {
        return chord;
    }

    public void setChord(Chord chord) {
        this.chord = chord;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    @Override
    public String toString() {
        // Prints as chord@start-end, for instance Am@4-6 for a two-letter chord written at index
        // 4.
        return chord + "@" + startIndex + "-" + endIndex;
    }
}
