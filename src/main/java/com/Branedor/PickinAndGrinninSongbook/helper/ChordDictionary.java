package com.Branedor.PickinAndGrinninSongbook.helper;

import android.content.Context;

import com.Branedor.PickinAndGrinninSongbook.R;
import com.Branedor.PickinAndGrinninSongbook.chords.Chord;
import com.Branedor.PickinAndGrinninSongbook.util.UtilLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Guitar fingerings of common chords, read once from res/raw/guitar_chords: each line holds a
 * chord name and one fingering (low E to high e), a chord with several lines has variations.
 */
public class ChordDictionary {

    private static Map<String, List<String>> guitarChords = null;

    private static UtilLogger log = new UtilLogger(ChordDictionary.class);

    public static void initialize(Context context) {
        if (guitarChords != null) return;
        Map<String, List<String>> chords = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.guitar_chords), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2 && !parts[0].startsWith("#")) {
                    if (!chords.containsKey(parts[0])) chords.put(parts[0], new ArrayList<>());
                    chords.get(parts[0]).add(parts[1]);
                }
            }
            guitarChords = chords;
        } catch (IOException e) {
            log.e(e, "Reading the chord dictionary");
        }
    }

    public static boolean isInitialized() {
        return guitarChords != null;
    }

    /**
     * The fingerings of the chord without its bass note; empty when the chord is not listed.
     */
    public static List<String> getGuitarChordsForChord(Chord chord) {
        List<String> found = guitarChords.get(chord.getRoot().name() + chord.getSuffix());
        return found == null ? Collections.<String>emptyList() : found;
    }
}
