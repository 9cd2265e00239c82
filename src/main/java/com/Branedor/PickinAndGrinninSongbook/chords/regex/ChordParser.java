/*
 * Scans song text line by line and keeps the chords only from lines made entirely of chord words.
 * Each word is split by CHORD_PARTS, and toRoot maps it to a ChordRoot. Chord indexes are offsets
 * into the whole text, not into the line.
 */
package com.Branedor.PickinAndGrinninSongbook.chords.regex;

import com.Branedor.PickinAndGrinninSongbook.chords.Chord;
import com.Branedor.PickinAndGrinninSongbook.chords.ChordProUtil;
import com.Branedor.PickinAndGrinninSongbook.chords.ChordRoot;
import com.Branedor.PickinAndGrinninSongbook.chords.NoteNaming;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds chords on chord lines: lines whose every word is a chord by ChordProUtil.isAChord.
 * Chords inside lyric lines are left alone.
 */
public class ChordParser {

    private static final Pattern WORD = Pattern.compile("\\S+");
    // root letter, accidental, suffix, then an optional "/bass" that is a bare note
    private static final Pattern CHORD_PARTS = Pattern.compile("([A-Ga-g])([#b]?)(.*?)(?:/([A-Ga-g])([#b]?))?");
    // semitones above A of the natural notes A to G
    private static final int[] NATURAL_OFFSETS = {0, 2, 3, 5, 7, 8, 10};

    public static List<ChordInText> findChordsInText(String text, NoteNaming noteNaming) {
        List<ChordInText> result = new ArrayList<>();
        int lineStart = 0;
        // The <= bound means a last line without a trailing newline is still scanned, as is the
        // empty line after a final newline; that empty line adds nothing.
        while (lineStart <= text.length()) {
            int lineEnd = text.indexOf('\n', lineStart);
            if (lineEnd < 0) lineEnd = text.length();
            List<ChordInText> lineChords = new ArrayList<>();
            boolean chordLine = true;
            // A region keeps match positions absolute. A CR before the newline is whitespace, so
            // it never becomes part of a word.
            Matcher word = WORD.matcher(text).region(lineStart, lineEnd);
            while (chordLine && word.find()) {
                // The first word that is not a chord, or that CHORD_PARTS cannot split, ends the
                // line and drops every chord already collected from it.
                Chord chord = ChordProUtil.isAChord(word.group()) ? parseChord(word.group()) : null;
                if (chord == null) {
                    chordLine = false;
                } else {
                    lineChords.add(new ChordInText(chord, word.start(), word.end()));
                }
            }
            if (chordLine) result.addAll(lineChords);
            lineStart = lineEnd + 1;
        }
        return result;
    }

    static Chord parseChord(String chordText) {
        Matcher m = CHORD_PARTS.matcher(chordText);
        if (!m.matches()) return null;
        ChordRoot root = toRoot(m.group(1), m.group(2));
        ChordRoot bass = m.group(4) == null ? null : toRoot(m.group(4), m.group(5));
        return new Chord(root, m.group(3), bass);
    }

    private static ChordRoot toRoot(String letter, String accidental) {
        int semitones = NATURAL_OFFSETS[letter.toUpperCase(Locale.US).charAt(0) - 'A'];
        if ("#".equals(accidental)) semitones++;
        if ("b".equals(accidental)) semitones--;
        // Adding 12 before the modulo keeps flats below A in range: Ab gives 0 - 1 = -1, which
        // becomes index 11. B# gives 2 + 1 = 3, the same index as C.
        return ChordRoot.values()[(semitones + 12) % 12];
    }
}
