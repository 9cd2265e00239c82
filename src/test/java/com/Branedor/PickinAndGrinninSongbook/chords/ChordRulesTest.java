/*
 * Checks chord parsing and transposition with English note naming: ChordParser.findChordsInText
 * picks chords and their positions out of song text, toPrintableString renders a chord back to
 * text, and TransposeHelper.transposeChord shifts root and bass together.
 */
package com.Branedor.PickinAndGrinninSongbook.chords;

import com.Branedor.PickinAndGrinninSongbook.chords.regex.ChordInText;
import com.Branedor.PickinAndGrinninSongbook.chords.regex.ChordParser;
import com.Branedor.PickinAndGrinninSongbook.helper.TransposeHelper;

import org.junit.Assert;
import org.junit.Test;

import java.util.List;

public class ChordRulesTest {

    @Test
    public void chordsAreFoundOnChordLinesOnly() {
        String song = "Am  F\nA day in the life\nG/B\n";
        List<ChordInText> chords = ChordParser.findChordsInText(song, NoteNaming.English);
        // Three hits: Am and F from the first line and G/B from the third; the lyric line gives
        // none, though it starts with the note letter A.
        Assert.assertEquals(3, chords.size());
        Assert.assertEquals("Am", chords.get(0).getChord().toPrintableString(NoteNaming.English));
        Assert.assertEquals(4, chords.get(1).getStartIndex());
        Assert.assertEquals(5, chords.get(1).getEndIndex());
        Assert.assertEquals(ChordRoot.B, chords.get(2).getChord().getBass());
    }

    @Test
    public void sharpsAreNamedAsFlats() {
        Chord chord = ChordParser.findChordsInText("F#7", NoteNaming.English).get(0).getChord();
        Assert.assertEquals("Gb7", chord.toPrintableString(NoteNaming.English));
    }

    @Test
    public void transposeWrapsAroundAndMovesTheBass() {
        // Worked: G up two semitones is A and its Ab bass becomes Bb; down three, G is E and Ab is
        // F.
        Chord chord = new Chord(ChordRoot.G, "m", ChordRoot.Ab);
        // as the song view calls it: capo and transpose negated; transpose +2, capo 0
        Assert.assertEquals("Am/Bb", TransposeHelper.transposeChord(chord, 0, -2).toPrintableString(NoteNaming.English));
        // a capo on fret 3 lowers the shape played
        Assert.assertEquals("Em/F", TransposeHelper.transposeChord(chord, -3, 0).toPrintableString(NoteNaming.English));
    }
}
