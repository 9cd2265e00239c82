package com.Branedor.PickinAndGrinninSongbook.chords;

/**
 * How note names are written. English names the roots as ChordRoot does (A, Bb, B, C ...).
 */
public enum NoteNaming {
    English
}
