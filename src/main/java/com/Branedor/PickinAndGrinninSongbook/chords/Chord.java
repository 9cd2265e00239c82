package com.Branedor.PickinAndGrinninSongbook.chords;

/**
 * A chord as found in song text: its root, the suffix after the root (such as "m7") and an
 * optional bass note written after a slash.
 */
public class Chord {
    private final ChordRoot root;
    private final String suffix;
    private final ChordRoot bass;

    public Chord(ChordRoot root, String suffix, ChordRoot bass) {
        this.root = root;
        this.suffix = suffix;
        this.bass = bass;
    }

    public ChordRoot getRoot() {
        return root;
    }

    public String getSuffix() {
        return suffix;
    }

    public ChordRoot getBass() {
        return bass;
    }

    /**
     * Only English naming exists, which names the notes as ChordRoot does, flats for accidentals.
     */
    public String toPrintableString(NoteNaming noteNaming) {
        return root.name() + suffix + (bass == null ? "" : "/" + bass.name());
    }

    @Override
    public String toString() {
        return toPrintableString(NoteNaming.English);
    }
}
