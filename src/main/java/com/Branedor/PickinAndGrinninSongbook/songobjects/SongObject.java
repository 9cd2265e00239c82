/*
 * Holds one song's text and its stored SongInfo record, and turns the text into styled display
 * text. The constructor looks up the record by filename. setSongText cleans incoming text and uses
 * a content hash to save the record when the text is new or changed. Transposing and text-size or
 * duration changes also save through saveThisSongInfoToDB. analyzeChordsAndShowChordView runs
 * BuildSongTextAsync, which parses chords, applies capo and transpose, and hands the Spannable to
 * the listener set beforehand.
 */
package com.Branedor.PickinAndGrinninSongbook.songobjects;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.Branedor.PickinAndGrinninSongbook.R;
import com.Branedor.PickinAndGrinninSongbook.SongFileTextView;
import com.Branedor.PickinAndGrinninSongbook.chords.Chord;
import com.Branedor.PickinAndGrinninSongbook.chords.ChordProUtil;
import com.Branedor.PickinAndGrinninSongbook.chords.NoteNaming;
import com.Branedor.PickinAndGrinninSongbook.chords.regex.ChordInText;
import com.Branedor.PickinAndGrinninSongbook.chords.regex.ChordParser;
import com.Branedor.PickinAndGrinninSongbook.db.PNGDBHelper;
import com.Branedor.PickinAndGrinninSongbook.db.SongInfo;
import com.Branedor.PickinAndGrinninSongbook.globals.globaldefines;
import com.Branedor.PickinAndGrinninSongbook.helper.ChordDictionary;
import com.Branedor.PickinAndGrinninSongbook.helper.PopupHelper;
import com.Branedor.PickinAndGrinninSongbook.helper.PreferenceHelper;
import com.Branedor.PickinAndGrinninSongbook.util.FileUtil;
import com.Branedor.PickinAndGrinninSongbook.util.StringUtil;
import com.Branedor.PickinAndGrinninSongbook.util.ThemeUtils;
import com.Branedor.PickinAndGrinninSongbook.util.UtilLogger;

import java.util.List;

public class SongObject
{
   private String         songText;
   private Context        theContext;
   private SongInfo       sInfo;
   private NoteNaming     noteNaming;
   private SongProcessingListener listener;
   private Boolean                isDirty = false;
   private Boolean         userIsPaid;
   /**
    * Passed to each BuildSongTextAsync, which parses the text itself when this is null and keeps
    * its result in its own field; invalidateChords resets this to null.
    */
   private List<ChordInText> chordsInText;

   /**
    * Modes for saveThisSongInfoToDB: keep the modified date, stamp the current time, or take the
    * date from the song file.
    */
   private static final int DONT_UPDATE_MODIFIED_DATE             = 0;
   private static final int UPDATE_MODIFIED_CURRENT_DATE          = 1;
   private static final int UPDATE_MODIFIED_FROM_FILE_DATE        = 2;

   // spacing calculations
   private static final int    CHORD_POPUP_Y_OFFSET_IN_SP= 24;

   private static UtilLogger log    = new UtilLogger(SongObject.class);

   public interface SongProcessingListener
   {
      void onSongTextReady(Spannable txt);
   }

   public SongObject(Context context, String filename, NoteNaming whichNoteNaming)
   {
      theContext = context;
      songText = "";
      chordsInText = null;
      listener = null;
      noteNaming = whichNoteNaming;
      // With a null filename sInfo stays null, and every method that needs the record then skips
      // its database work; getUserTextSize returns 0 and the task applies no capo or transpose.
      if(filename != null)
      {
         sInfo = PNGDBHelper.getInstance(theContext).findSongInfoByFilename(filename);
      }

      userIsPaid = PreferenceHelper.getAdvancedFlag(theContext);
   }

   public void setSongProcessingListener(SongProcessingListener songProcessingListener)
   {
      listener = songProcessingListener;
   }

   public String getSongText()
   {
      return songText;
   }

   public void setSongText(String text)
   {
      if(text != null)
      {
         // Text is treated as a not-found marker only when it has both the prefix and the suffix;
         // such text is dropped, and songText and the record stay as they were.
         if(!text.startsWith(globaldefines.NOT_FOUND_PREFIX) || !text.endsWith(globaldefines.NOT_FOUND_SUFFIX))
         {
            songText = StringUtil.CleanSongText(text);

            if(sInfo != null)
            {
               int oldHash = sInfo.getHash();
               int newHash = songText.hashCode();

               // A stored hash of 0 means the text was never hashed, so the first save takes its
               // modified date from the file details rather than the current time.
               if(oldHash == 0)
               {
                  sInfo.setHash(newHash);
                  saveThisSongInfoToDB(UPDATE_MODIFIED_FROM_FILE_DATE);
               }
               else if(oldHash != newHash)
               {
                  sInfo.setHash(newHash);
                  saveThisSongInfoToDB(UPDATE_MODIFIED_CURRENT_DATE);
               }
            }
         }
      }
   }

   public float getUserTextSize()
   {
      float resultSize = 0.0f;

      if(sInfo != null)
      {
         resultSize = sInfo.getTextSize();
      }

      return resultSize;
   }

   public SongInfo getSongInfo()
   {
      return sInfo;
   }

   /**
    * Saves only on a change. A new text size (0 for fitting) leaves the modified date alone; a new
    * duration also stamps the current date.
    */
   public void notifyUserChangedStuff(float calculatedTextSize, int songDurationSecs)
   {
      boolean dbNeedsUpdate = false;
      int updateMode = DONT_UPDATE_MODIFIED_DATE;

      if( sInfo != null )
      {
         float existingTextSize = sInfo.getTextSize();

         // Exact comparison, so any difference in size, however small, triggers a save.
         if (existingTextSize != calculatedTextSize)
         {
            sInfo.setTextSize(calculatedTextSize);
            dbNeedsUpdate = true;
         }

         if( sInfo.getSongDuration() != songDurationSecs)
         {
            sInfo.setSongDuration(songDurationSecs);
            dbNeedsUpdate = true;
            updateMode = UPDATE_MODIFIED_CURRENT_DATE;
         }

         if (dbNeedsUpdate)
         {
            saveThisSongInfoToDB(updateMode);
         }
      }
   }

   private void saveThisSongInfoToDB(int updateMode)
   {
      if( sInfo != null )
      {
         // DONT_UPDATE_MODIFIED_DATE matches no case, so the record is saved with its date
         // untouched.
         switch(updateMode)
         {
            case UPDATE_MODIFIED_FROM_FILE_DATE:
               // The file path is the working folder, with a trailing slash ensured, followed by
               // the stored filename.
               sInfo.setModifiedFromFileDetails(FileUtil.ensurePathHasEndingSlash(PreferenceHelper.getWorkingFolder(theContext)) + sInfo.getFilename());
               break;

            case UPDATE_MODIFIED_CURRENT_DATE:
               sInfo.markModifiedDate();
               break;
         }

         PNGDBHelper pngdbHelper = PNGDBHelper.getInstance(theContext);
         pngdbHelper.saveSongInfo(sInfo);
      }
   }

   public void transpose(int semitoneDelta)
   {
      // A zero delta saves nothing and starts no rebuild.
      if( semitoneDelta != 0 )
      {
         if( sInfo != null )
         {
            int transposeAmt = sInfo.getTranspose();
            // The stored transpose accumulates across calls: +2 and then -1 leaves 1.
            transposeAmt += semitoneDelta;
            sInfo.setTranspose(transposeAmt);
            saveThisSongInfoToDB(UPDATE_MODIFIED_CURRENT_DATE);

            analyzeChordsAndShowChordView();       // This constructs a new Async Task to update views
         }
      }
   }

   public void invalidateChords()
   {
      chordsInText = null;
   }

   public void analyzeChordsAndShowChordView()
   {
      // The chord color is resolved here because the static task holds no Context.
      int chordColor = ThemeUtils.fetchThemeColor(theContext, R.attr.theme_dependent_chord_color);
      BuildSongTextAsync bsta = new BuildSongTextAsync(this, chordsInText, userIsPaid, chordColor);
      // The listener is copied into the task now, so setting it later does not reach a task
      // already started.
      if(listener != null)
      {
         bsta.setListener(listener);
      }
      // AsyncTask.execute must be called on the main thread; the result then comes back there
      // through onPostExecute.
      bsta.execute((Void) null);
   }

   public void showChordPopup(Chord chord, int[] where, SongFileTextView sftView)
   {
      // Without a loaded chord dictionary, no popup is shown at all.
      if (!ChordDictionary.isInitialized())
      {
         return;
      }

      PopupWindow window = PopupHelper.newBasicPopupWindow(theContext);

      // Inflate the chord popup layout
      LayoutInflater inflater = (LayoutInflater) theContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

      View layout = null;

      if (inflater != null)
      {
         // Inflated with no parent, because the popup window hosts the layout.
         layout = inflater.inflate(R.layout.chord_popup, null);
      }

      if (layout != null)
      {
         SongFileTextView sftPopupTitle = layout.findViewById(android.R.id.text1);
         sftPopupTitle.setText(chord.toPrintableString(noteNaming));

         SongFileTextView sftPopupBody = layout.findViewById(android.R.id.text2);
         sftPopupBody.setText(createGuitarChordText(chord));

         window.setContentView(layout);

         int[] loc = new int[2];
         sftView.getLocationOnScreen(loc);
         // Converts the sp offset to pixels for the current density and font scale; for example,
         // 24sp is 72px at a scale of 3.
         int yOffset = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, CHORD_POPUP_Y_OFFSET_IN_SP, theContext.getResources().getDisplayMetrics()));
         // where is a screen position, and subtracting the view's screen location makes it
         // relative to sftView. The y value is then lifted by the offset but never below 0; for
         // example, a tap at y 500 with the view at 300 and a 72px offset gives 128.
         PopupHelper.showLikeQuickAction(window, layout, sftView, Math.round(where[0] - loc[0]), Math.max(0, Math.round(where[1] - loc[1]) - yOffset), theContext.getResources().getDimensionPixelSize(R.dimen.popup_height));
      }
   }

   private CharSequence createGuitarChordText(Chord chord)
   {
      List<String> chordInfo = ChordDictionary.getGuitarChordsForChord(chord);
      // An empty list yields a fixed message, and a single variation is shown bare. Several
      // variations are numbered one per line, such as "<variation> 1: ..." and "<variation> 2:
      // ...".
      if (chordInfo.size() == 0)
      {
         return "No Chord Avail";
      }
      else if (chordInfo.size() == 1)
      {
         return chordInfo.get(0);
      }
      else
      {
         StringBuilder sb = new StringBuilder();

         for (int i = 0; i < chordInfo.size(); ++i)
         {
            sb.append(theContext.getString(R.string.variation)).append(' ').append(i + 1).append(": ").append(chordInfo.get(i)).append('\n');
         }

         // Removes the trailing newline; this branch has at least two entries, so the builder is
         // never empty here.
         return sb.substring(0, sb.length() - 1); // trim off last '\n'
      }
   }

   public Boolean getIsDirty()
   {
      return isDirty;
   }

   public void setIsDirty(Boolean value)
   {
      isDirty = value;
   }

   /**
    * The task is static and copies the text, capo and transpose when it is constructed, so later
    * changes to the SongObject do not affect a task that is already running.
    */
   static class BuildSongTextAsync extends AsyncTask<Void, Void, Spannable>
   {
      private int capoDiff = 0;
      private int transposeDiff = 0;
      private String songText;
      List<ChordInText> chordsInText;
      private boolean userIsPaid;
      private int chordColor;

      SongProcessingListener listener;

      BuildSongTextAsync(SongObject so, List<ChordInText> chordsInText, boolean userIsPaid, int chordColor)
      {
         songText = so.getSongText();
         this.chordsInText = chordsInText;
         this.userIsPaid = userIsPaid;
         this.chordColor = chordColor;

         SongInfo sInfo = so.getSongInfo();
         if( sInfo != null )
         {
            capoDiff = sInfo.getCapo();
            transposeDiff = sInfo.getTranspose();
         }
      }

      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();
      }

      @Override
      protected Spannable doInBackground(Void... voids)
      {
         // ChordPro conversion runs only when the advanced flag is set, and it runs before parsing
         // so chord positions match the converted text.
         if (userIsPaid)
         {
            songText = ChordProUtil.handleChordProConversion(songText);
         }

         if( chordsInText == null )
         {
            // Chords are parsed with English note names here, whatever noteNaming the SongObject
            // holds.
            chordsInText = ChordParser.findChordsInText(songText, NoteNaming.valueOf(globaldefines.NOTENAMING_ENGLISH));
         }

         log.d("found %d chords", chordsInText.size());

         // Skipped when both values are 0, leaving the parsed chords as written; otherwise the
         // chords in the list are replaced in place.
         if (capoDiff != 0 || transposeDiff != 0)
         {
            SongTextProcessing.updateChordsInTextForTransposition(chordsInText, transposeDiff, capoDiff);
         }

         return SongTextProcessing.buildSongTextToDisplay(songText, chordsInText, chordColor);
      }

      @Override
      protected void onPostExecute(Spannable spannable)
      {
         super.onPostExecute(spannable);
         // Runs on the main thread, so the listener can update views directly.
         if(listener != null)
         {
            listener.onSongTextReady(spannable);
         }
      }

      void setListener(SongProcessingListener listener)
      {
         this.listener = listener;
      }
   }
}
