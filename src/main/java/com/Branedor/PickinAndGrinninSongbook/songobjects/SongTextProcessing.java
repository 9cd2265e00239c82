package com.Branedor.PickinAndGrinninSongbook.songobjects;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import androidx.core.text.HtmlCompat;

import com.Branedor.PickinAndGrinninSongbook.chords.Chord;
import com.Branedor.PickinAndGrinninSongbook.chords.ChordProUtil;
import com.Branedor.PickinAndGrinninSongbook.chords.NoteNaming;
import com.Branedor.PickinAndGrinninSongbook.chords.regex.ChordInText;
import com.Branedor.PickinAndGrinninSongbook.chords.regex.ChordParser;
import com.Branedor.PickinAndGrinninSongbook.db.SongInfo;
import com.Branedor.PickinAndGrinninSongbook.globals.globaldefines;
import com.Branedor.PickinAndGrinninSongbook.globals.operationResultString;
import com.Branedor.PickinAndGrinninSongbook.helper.SaveFileHelper;
import com.Branedor.PickinAndGrinninSongbook.helper.TransposeHelper;
import com.Branedor.PickinAndGrinninSongbook.util.Pair;
import com.Branedor.PickinAndGrinninSongbook.util.StringUtil;
import com.Branedor.PickinAndGrinninSongbook.util.UtilLogger;

import java.util.ArrayList;
import java.util.List;

public class SongTextProcessing
{
   private static UtilLogger log    = new UtilLogger(SongTextProcessing.class);


   /**
    * Replaces each chord in place; capo and transpose are both passed negated to the transposer.
    */
   static void updateChordsInTextForTransposition(List<ChordInText> chordsInText, int transposeDiff,
                                                  int capoDiff)
   {
      for (ChordInText chordInText : chordsInText)
      {
         Chord beforeTransform = chordInText.getChord();
         Chord afterTransform = TransposeHelper
            .transposeChord(beforeTransform, -capoDiff, -transposeDiff);
         chordInText.setChord(afterTransform);
      }
   }

   /**
    * Loops through the chordsInText list and builds a new version of the song text with each
    * chord replaced by its printable name, styled and colored.
    *
    * @param songText     - The current song text
    * @param chordsInText - a list of ChordInText objects
    * @param chordColor   - the color applied to chord names
    * @return - a Spannable with the modified text, which can be displayed on screen
    */
   static Spannable buildSongTextToDisplay(String songText, List<ChordInText> chordsInText, int chordColor)
   {
      // Our string builder has to hold the excess characters of each chord's display name, plus the text
      final StringBuilder sb = new StringBuilder(songText.length() * 2);
      // Chord spans in the new text, since a display name can differ in length from the chord as
      // written.
      final List<Pair<Integer, Integer>> startAndEndPositions =
         new ArrayList<Pair<Integer, Integer>>(chordsInText.size());

      int currentTextPos = 0;
      // Chords must be in ascending, non-overlapping order; otherwise substring gets a start past
      // its end and throws.
      for (ChordInText cit : chordsInText)
      {
         log.d("chordInText is %s", cit);
         // add all text up to the chord
         sb.append(songText.substring(currentTextPos, cit.getStartIndex()));
         Chord chord = cit.getChord();
         String printableChordName = chord.toPrintableString(NoteNaming.valueOf(globaldefines.NOTENAMING_ENGLISH));
         // E.g. a chord written "Bb" at 10..12 and printed as three characters, with no earlier
         // chords, gives pair (10,13), and later text shifts right by 1.
         sb.append(printableChordName);
         // record it's new start and end positions
         startAndEndPositions
            .add(new Pair<Integer, Integer>(sb.length() - printableChordName.length(), sb.length()));

         currentTextPos = cit.getEndIndex();
      }
      // add rest of text
      sb.append(songText.substring(currentTextPos));

      // Spans are applied to a fresh Spannable of the finished text.
      Spannable spannable = new Spannable.Factory().newSpannable(sb.toString());

      log.d("new start and end positions are: %s", startAndEndPositions);

      for (int i = 0; i < startAndEndPositions.size(); ++i)
      {
         Pair<Integer, Integer> p = startAndEndPositions.get(i);
         log.d("pair is %s", p);
         log.d("substr is '%s'", sb.substring(p.getFirst(), p.getSecond()));

         spannable.setSpan(new StyleSpan(Typeface.ITALIC), p.getFirst(), p.getSecond(),
                           Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         spannable
            .setSpan(new ForegroundColorSpan(chordColor), p.getFirst(), p.getSecond(),
                     Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      // The first line is treated as the title and enlarged 1.5 times; no title span when the text
      // starts with a newline or has none.
      int songTitleEnd=spannable.toString().indexOf("\n");

      if(songTitleEnd > 0)
      {
         spannable.setSpan(new RelativeSizeSpan(1.5f), 0, songTitleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      return spannable;
   }


   // Reads a song file and formats it as HTML, applying capo/transpose from sInfo when given
   public static String readSongAndFormatToHtml(String filename, int chordColor, SongInfo sInfo,
                                                boolean userIsPaid)
   {
      // Stays empty when the file can't be read.
      String resultHtml = "";

      int capoValue = 0;
      int transposeValue = 0;

      if (sInfo != null)
      {
         capoValue = sInfo.getCapo();
         transposeValue = sInfo.getTranspose();
      }

      operationResultString fileReadResult = SaveFileHelper.readFile(filename);

      if (fileReadResult.isWasSuccessful())
      {
         String songText = fileReadResult.getResultString();

         songText = StringUtil.CleanSongText(songText);

         if (userIsPaid)
         {
            songText = ChordProUtil.handleChordProConversion(songText);
         }

         List<ChordInText> chordsInText = ChordParser.findChordsInText(songText, NoteNaming.valueOf(globaldefines.NOTENAMING_ENGLISH));

         log.d("found %d chords", chordsInText.size());

         if (capoValue != 0 || transposeValue != 0)
         {
            updateChordsInTextForTransposition(chordsInText, transposeValue, capoValue);
         }

         Spannable tempSongText = buildSongTextToDisplay(songText, chordsInText, chordColor);

         // Each line becomes its own paragraph, so raw newlines are dropped afterwards; the markup
         // already carries the line breaks.
         resultHtml = HtmlCompat.toHtml(tempSongText, HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL);
         resultHtml = resultHtml.replace("\n", "");
      }

      return resultHtml;
   }
}
