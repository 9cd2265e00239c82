/*
 * Checks, under Robolectric so Android's span classes work on the JVM, the path from chord parsing
 * through transposition to the displayed text: chord names are rewritten in place, each chord gets
 * the given colour, and the opening line gets a relative size span.
 */
package com.Branedor.PickinAndGrinninSongbook.songobjects;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.Branedor.PickinAndGrinninSongbook.chords.NoteNaming;
import com.Branedor.PickinAndGrinninSongbook.chords.regex.ChordInText;
import com.Branedor.PickinAndGrinninSongbook.chords.regex.ChordParser;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongObjectTest
{
   @Test
   public void processSongText()
   {
      // The first line acts as the title, the second holds a plain chord and a slash chord, and
      // the third is lyrics without chords.
      String song = "My Song\nG   C#m/G#\nsing a song\n";
      List<ChordInText> chords = ChordParser.findChordsInText(song, NoteNaming.English);
      // transposed up two with a capo on fret 1: one semitone up in all
      SongTextProcessing.updateChordsInTextForTransposition(chords, 2, 1);
      Spannable text = SongTextProcessing.buildSongTextToDisplay(song, chords, 0xFFFF0000);

      // G becomes Ab and C#m/G# becomes Dm/A, while the three spaces between them are kept.
      Assert.assertEquals("My Song\nAb   Dm/A\nsing a song\n", text.toString());
      ForegroundColorSpan[] colours = text.getSpans(0, text.length(), ForegroundColorSpan.class);
      // Two colour spans, one per chord.
      Assert.assertEquals(2, colours.length);
      Assert.assertEquals("Dm/A", text.subSequence(text.getSpanStart(colours[1]), text.getSpanEnd(colours[1])).toString());
      Assert.assertEquals(0xFFFF0000, colours[0].getForegroundColor());
      StyleSpan[] styles = text.getSpans(0, text.length(), StyleSpan.class);
      Assert.assertEquals(Typeface.ITALIC, styles[0].getStyle());
      RelativeSizeSpan[] title = text.getSpans(0, text.length(), RelativeSizeSpan.class);
      Assert.assertEquals(1, title.length);
      // "My Song" has 7 characters, so the size span covers the title and stops before its
      // newline.
      Assert.assertEquals(7, text.getSpanEnd(title[0]));
   }
}
