/*
 * Opens songs from the list into the ViewPager of SongViewFragment pages and checks the formatted
 * text, the overlay's transpose and text size buttons, the scroll panel, and the key handling of
 * MainActivity. The static helpers currentPage, openSong and songText are also used by
 * SetlistTest. They wait for the pager to add a page and for that page's text to turn into a
 * Spanned before anything reads it. Per-song choices are checked twice: in PNGDBHelper's song
 * info, and again after going back to the list and reopening the song.
 */
package com.Branedor.PickinAndGrinninSongbook;

import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.idle;
import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.idleUntil;
import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.songFolder;
import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.startMain;

import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.Branedor.PickinAndGrinninSongbook.db.PNGDBHelper;
import com.Branedor.PickinAndGrinninSongbook.helper.PreferenceHelper;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The song pager opened from the list: the song shown, its overlay, and the page-turner keys.
 */
@RunWith(RobolectricTestRunner.class)
public class SongViewTest {

    /**
     * A title line, a chord line and a lyric line. The chord line has three chords.
     */
    static final String SONG = "Amazing Grace\nG     C   G\nAmazing grace how sweet\n";

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
    }

    private void start() throws Exception {
        // Two songs sort as Amazing Grace at position 0 and Blue Moon at position 1.
        activity = startMain(songFolder("Amazing Grace.txt", SONG, "Blue Moon.txt", "Blue Moon\nD\nblue\n"), null).get();
    }

    static SongViewFragment currentPage(MainActivity activity) throws Exception {
        ViewPager pager = activity.findViewById(R.id.songPager);
        // The pager adds its pages asynchronously, so the test waits for a child before looking up
        // fragments.
        idleUntil(() -> pager.getChildCount() > 0, "song page");
        SongViewFragment fragment = (SongViewFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments().getInt("num") == pager.getCurrentItem()).findFirst().get();
        // The text is plain until formatting has been applied, so the test waits for a Spanned.
        idleUntil(() -> songText(fragment) instanceof Spanned, "song text");
        return fragment;
    }

    static SongViewFragment openSong(MainActivity activity, int position) throws Exception {
        ListView list = activity.findViewById(R.id.songList);
        // performItemClick with no view and the position as the id is enough for the activity to
        // open the pager at that song.
        list.performItemClick(null, position, position);
        return currentPage(activity);
    }

    static CharSequence songText(SongViewFragment fragment) {
        return ((TextView) fragment.getView().findViewById(R.id.songTextFragment)).getText();
    }

    private static void tap(SongViewFragment fragment) throws Exception {
        View scroll = fragment.getView().findViewById(R.id.songTextScrollView);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot 50 ms apart count as a tap. The tests tap before using
        // the overlay's buttons and scroll panel.
        fragment.onTouch(scroll, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        fragment.onTouch(scroll, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        idle();
    }

    @Test
    public void aSongOpensWithItsChordsColouredAndItsTitleEnlarged() throws Exception {
        start();
        Spanned text = (Spanned) songText(openSong(activity, 0));
        Assert.assertEquals(SONG, text.toString());
        ForegroundColorSpan[] chords = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Each chord on the G C G line gets its own colour span, and the second span covers
        // exactly "C".
        Assert.assertEquals(3, chords.length);
        Assert.assertEquals("C", text.subSequence(text.getSpanStart(chords[1]), text.getSpanEnd(chords[1])).toString());
        Assert.assertEquals(3, text.getSpans(0, text.length(), StyleSpan.class).length);
        // Only the title line gets a relative size span.
        Assert.assertEquals(1, text.getSpans(0, text.length(), RelativeSizeSpan.class).length);

        // back returns to the list
        activity.onBackPressed();
        Assert.assertEquals(View.GONE, activity.findViewById(R.id.songPager).getVisibility());
        Assert.assertEquals(View.VISIBLE, activity.findViewById(R.id.songList).getVisibility());
    }

    @Test
    public void transposeUpIsShownAndKeptForTheSong() throws Exception {
        start();
        SongViewFragment page = openSong(activity, 0);
        tap(page);
        page.getView().findViewById(R.id.ovl_transpose_up).performClick();
        // Transposing up one step turns G into Ab and C into Db. The runs of five and three spaces
        // between chords stay the same length.
        idleUntil(() -> songText(page).toString().contains("Ab     Db   Ab"), "transposed text");
        // The transpose is stored as 1 in the song info, and the song reopens already transposed.
        Assert.assertEquals(1, PNGDBHelper.getInstance(activity).findSongInfoByFilename("Amazing Grace.txt").getTranspose());

        activity.onBackPressed();
        Assert.assertTrue(songText(openSong(activity, 0)).toString().contains("Ab     Db   Ab"));
    }

    @Test
    public void theScrollPanelShowsForAdvancedUsersOnly() throws Exception {
        start();
        tap(openSong(activity, 0));
        // Without the advanced flag, the scroll panel stays hidden even after a tap.
        Assert.assertEquals(View.GONE, activity.findViewById(R.id.scrollpanel).getVisibility());
        activity.onBackPressed();

        // The flag is set while the app is running. The next page that is opened and tapped shows
        // the panel, with a scroll time of 03:00.
        PreferenceHelper.setAdvancedFlag(RuntimeEnvironment.getApplication());
        SongViewFragment page = openSong(activity, 1);
        tap(page);
        Assert.assertEquals(View.VISIBLE, page.getView().findViewById(R.id.scrollpanel).getVisibility());
        Assert.assertEquals("03:00", ((TextView) page.getView().findViewById(R.id.scrollTime)).getText().toString());
    }

    @Test
    public void aMappedKeyMovesToTheNextSong() throws Exception {
        start();
        openSong(activity, 0);
        // onKeyDown returns true for keys it handles. DPAD_DOWN turns to the next song and DPAD_UP
        // turns back.
        Assert.assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        Assert.assertEquals("Blue Moon\nD\nblue\n", songText(currentPage(activity)).toString());
        Assert.assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        Assert.assertEquals(SONG, songText(currentPage(activity)).toString());
        // an unmapped key is left to the system
        Assert.assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void theAutoScrollKeysActForAdvancedUsersOnly() throws Exception {
        start();
        openSong(activity, 0);
        KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Without the advanced flag, volume up and enter are not handled and go to the system.
        // Once the flag is set, volume up is taken.
        Assert.assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volumeUp));
        Assert.assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        PreferenceHelper.setAdvancedFlag(RuntimeEnvironment.getApplication());
        Assert.assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volumeUp));
    }

    @Test
    public void aTextSizeChosenInTheOverlayIsKeptForTheSong() throws Exception {
        start();
        SongViewFragment page = openSong(activity, 0);
        tap(page);
        page.getView().findViewById(R.id.ovl_text_increase).performClick();
        page.getView().findViewById(R.id.ovl_text_increase).performClick();
        // The size is read after two increases. The test then waits for the stored value to match
        // exactly, because saving is asynchronous.
        float size = ((TextView) page.getView().findViewById(R.id.songTextFragment)).getTextSize();
        idleUntil(() -> PNGDBHelper.getInstance(activity).findSongInfoByFilename("Amazing Grace.txt").getTextSize() == size, "stored text size");

        activity.onBackPressed();
        // The reopened song has to show the stored size exactly, with zero tolerance.
        Assert.assertEquals(size, ((TextView) openSong(activity, 0).getView().findViewById(R.id.songTextFragment)).getTextSize(), 0f);
    }

    @Test
    public void aPageWhoseSongIsNotFoundTakesTouchesAndIsSaved() throws Exception {
        ActivityController<MainActivity> controller = startMain(songFolder("Blue Moon.txt", "Blue Moon\n"), null);
        // The folder holds one song, so page 5 has no song behind it. The fragment is added
        // without a container.
        SongViewFragment missing = SongViewFragment.newInstance(5);
        controller.get().getSupportFragmentManager().beginTransaction().add(missing, null).commitNow();
        Assert.assertEquals("Song 5 not found.", songText(missing).toString());
        tap(missing);
        // A tap on the not-found page and saving the activity state must both finish without
        // throwing.
        controller.saveInstanceState(new android.os.Bundle());
    }
}
