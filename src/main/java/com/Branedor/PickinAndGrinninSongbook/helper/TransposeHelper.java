package com.Branedor.PickinAndGrinninSongbook.helper;

import com.Branedor.PickinAndGrinninSongbook.chords.Chord;
import com.Branedor.PickinAndGrinninSongbook.chords.ChordRoot;

/**
 * Moves chords by semitones over ChordRoot.
 */
public class TransposeHelper {

    /**
     * Moves the chord (root and bass) by capoDelta - transposeDelta semitones. Callers hand in the
     * song's capo and transpose negated, so a transpose of +1 raises the chord one semitone and a
     * capo on fret 2 lowers it two, to the shape that is played.
     */
    public static Chord transposeChord(Chord chord, int capoDelta, int transposeDelta) {
        int shift = capoDelta - transposeDelta;
        ChordRoot bass = chord.getBass() == null ? null : shift(chord.getBass(), shift);
        return new Chord(shift(chord.getRoot(), shift), chord.getSuffix(), bass);
    }

    private static ChordRoot shift(ChordRoot root, int semitones) {
        return ChordRoot.values()[((root.ordinal() + semitones) % 12 + 12) % 12];
    }
}
