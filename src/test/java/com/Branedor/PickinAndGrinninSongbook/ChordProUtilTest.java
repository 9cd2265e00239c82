package com.Branedor.PickinAndGrinninSongbook;

import com.Branedor.PickinAndGrinninSongbook.chords.ChordProUtil;

import org.junit.Assert;
import org.junit.Test;

public class ChordProUtilTest {
    @Test
    public void isAChord() {
        // Each accepted form is a root letter, optionally followed by an accidental and a chord
        // suffix.
        Assert.assertTrue(ChordProUtil.isAChord("A"));
        Assert.assertTrue(ChordProUtil.isAChord("Am"));
        Assert.assertTrue(ChordProUtil.isAChord("Bb"));
        Assert.assertTrue(ChordProUtil.isAChord("C#Mag"));
        Assert.assertTrue(ChordProUtil.isAChord("D7"));
        Assert.assertTrue(ChordProUtil.isAChord("Em"));
        Assert.assertTrue(ChordProUtil.isAChord("Fm#7"));
        Assert.assertTrue(ChordProUtil.isAChord("Gsus"));

        // Words that only begin with a note letter, or that contain spaces or hyphens, must be
        // rejected.
        Assert.assertFalse(ChordProUtil.isAChord("Amp"));
        Assert.assertFalse(ChordProUtil.isAChord("Be"));
        Assert.assertFalse(ChordProUtil.isAChord("Cat"));
        Assert.assertFalse(ChordProUtil.isAChord("D og"));
        Assert.assertFalse(ChordProUtil.isAChord("Eb-Games"));
        Assert.assertFalse(ChordProUtil.isAChord("FAT"));
        Assert.assertFalse(ChordProUtil.isAChord("G-A-T-O-R"));
        Assert.assertFalse(ChordProUtil.isAChord("E-mail"));
        Assert.assertFalse(ChordProUtil.isAChord("B-U-S-H"));
    }

    @Test
    public void handleChordProConversion() {
        // A title directive becomes its value, and inline chords move to a line of their own
        // above the lyric they were written in.
        Assert.assertEquals("My Song\r\n  G   C\r\nHello world\r\n",
                ChordProUtil.handleChordProConversion("{title: My Song}\nHe[G]llo [C]world"));
        // Text with no directive or bracketed chord comes back untouched.
        Assert.assertEquals("# note\nG C\nplain\n", ChordProUtil.handleChordProConversion("# note\nG C\nplain\n"));
        // A highlight with no end directive runs to the end of its line.
        Assert.assertEquals("Sing it loud\r\n", ChordProUtil.handleChordProConversion("{soh}Sing it loud"));
    }
}
