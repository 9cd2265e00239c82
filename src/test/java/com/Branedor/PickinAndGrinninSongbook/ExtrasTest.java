/*
 * Covers features reached from the started main screen beyond the song list: the chord fingering
 * popup on a long press, printing through a WebView and the print manager, song and database
 * backups with restore and reset, the feedback and feature-vote intents, and the upgrade of a
 * version 4 database. setUp resets singletons and writes a folder of two songs. Most tests start
 * MainActivity on it and act through its menu with RoboMenuItem items. ShadowPrintManager records
 * print job names, which the print test reads.
 */
package com.Branedor.PickinAndGrinninSongbook;

import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.idle;
import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.idleUntil;
import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.songFolder;
import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.startMain;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.Layout;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.Branedor.PickinAndGrinninSongbook.db.PNGDBHelper;
import com.Branedor.PickinAndGrinninSongbook.db.SongInfo;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import stubs.ShadowPrintManager;

/**
 * The chord popup, printing, backups and the database, and feedback, from the started app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPrintManager.class})
public class ExtrasTest {

    private File folder;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        folder = songFolder("Amazing Grace.txt", SongViewTest.SONG, "Blue Moon.txt", "Blue Moon\nD\nblue\n");
    }

    /**
     * Presses on the character at offset of the song text until the long press fires; returns
     * where on the screen it pressed.
     */
    private static int[] longPress(SongViewFragment page, int offset) throws Exception {
        TextView text = page.getView().findViewById(R.id.songTextFragment);
        View scroll = page.getView().findViewById(R.id.songTextScrollView);
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        int[] scrollAt = new int[2];
        scroll.getLocationOnScreen(scrollAt);
        int[] at = {scrollAt[0] + Math.round(layout.getPrimaryHorizontal(offset) + 2 + text.getTotalPaddingLeft() + text.getLeft()),
                scrollAt[1] + Math.round((layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop() + text.getTop())};
        long now = SystemClock.uptimeMillis();
        // the event's raw position is on the screen, its own position in the scroll view
        MotionEvent press = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0);
        // Shifting by the scroll view's position turns the screen point into the view's own
        // coordinates. Continuing the example, y 150 becomes 50, while the raw position stays at
        // 150.
        press.offsetLocation(-scrollAt[0], -scrollAt[1]);
        page.onTouch(scroll, press);
        // Only a down event is sent; idling lets the long-press timeout fire on the main looper.
        idle();
        return at;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real text measuring, to find the chord under the touch
    public void aLongPressOnAChordShowsItsFingerings() throws Exception {
        activity = startMain(folder, null).get();
        SongViewFragment page = SongViewTest.openSong(activity, 0);
        longPress(page, SongViewTest.SONG.indexOf("Amazing grace"));
        // A press on the lyrics opens no popup; only a chord does.
        Assert.assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        // "C " finds the C chord on a chord line, and the popup lists its two fingerings.
        longPress(page, SongViewTest.SONG.indexOf("C "));
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Assert.assertTrue(popup.isShowing());
        Assert.assertEquals("C", ((TextView) popup.getContentView().findViewById(android.R.id.text1)).getText().toString());
        Assert.assertEquals("Variation 1: x32010\nVariation 2: x35553",
                ((TextView) popup.getContentView().findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theChordPopupSitsJustAboveThePress() throws Exception {
        activity = startMain(folder, null).get();
        int[] press = longPress(SongViewTest.openSong(activity, 0), SongViewTest.SONG.indexOf("C "));
        View popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's window y is its top. Its bottom, top plus height, must sit 24 sp above the
        // press. At a density of 1 that is 24 px, so a press at y 150 puts the bottom at 126.
        int top = ((WindowManager.LayoutParams) popup.getRootView().getLayoutParams()).y;
        float gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, activity.getResources().getDisplayMetrics());
        Assert.assertEquals(press[1] - Math.round(gap), top + popup.getRootView().getHeight());
    }

    @Test
    public void printingHandsTheSongAsHtmlToAPrintJob() throws Exception {
        activity = startMain(folder, null).get();
        SongViewTest.openSong(activity, 0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_print));
        // The main screen keeps its print WebView in a field; the HTML loaded into it carries the
        // lyrics and italic markup.
        android.webkit.WebView page = activity.printWebView;
        String html = Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data;
        Assert.assertTrue(html.contains("Amazing grace how sweet"));
        Assert.assertTrue(html.contains("<i>"));
        // the host reports the page loaded
        Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, null);
        // The print job is named from the song title followed by " Document".
        Assert.assertEquals("Amazing Grace Document", ShadowPrintManager.jobNames.get(ShadowPrintManager.jobNames.size() - 1));
    }

    @Test
    public void backupsRestoreAndAFreshDatabase() throws Exception {
        activity = startMain(folder, null).get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_backup_songs));
        // The song backup runs in the background and reports with a toast. The zip in Backup then
        // holds one entry per song, two here.
        idleUntil(() -> "Songs backed up.".equals(ShadowToast.getTextOfLatestToast()), "song backup");
        File[] zips = new File(folder, "Backup").listFiles();
        List<String> zipped = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zips[0])) {
            zip.stream().forEach(e -> zipped.add(e.getName()));
        }
        Assert.assertEquals(2, zipped.size());
        Assert.assertTrue(zipped.contains("Blue Moon.txt"));

        PNGDBHelper db = PNGDBHelper.getInstance(activity);
        SongInfo info = db.findSongInfoByFilename("Blue Moon.txt");
        // Transpose 2 is saved before the database backup, so the backup file under data/ holds 2.
        info.setTranspose(2);
        db.saveSongInfo(info);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_backup_database));
        Assert.assertTrue(new File(folder, "data/PicknNGrinnin.db").isFile());

        // Changing to 5 after the backup shows that restore replaced the live data: the same
        // helper reads 2 again.
        info.setTranspose(5);
        db.saveSongInfo(info);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_restore_database));
        Assert.assertEquals(2, db.findSongInfoByFilename("Blue Moon.txt").getTranspose());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_fresh_database));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Assert.assertEquals(0, db.findSongInfoByFilename("Blue Moon.txt").getTranspose());
    }

    @Test
    public void restoringWithNoBackupIsTold() throws Exception {
        activity = startMain(folder, null).get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_restore_database));
        Assert.assertEquals("No database backup found in this folder.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackOpensTheEmailChooserAndTheVoteNeedsAdvanced() throws Exception {
        activity = startMain(folder, null).get();
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
        // The feature-vote item stays hidden until the advanced flag is set, after which preparing
        // the menu shows it.
        activity.onPrepareOptionsMenu(menu);
        Assert.assertFalse(menu.findItem(R.id.action_feature_vote).isVisible());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_feedback));
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Assert.assertEquals(Intent.ACTION_SEND, email.getAction());
        Assert.assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("- Support Request"));
        Assert.assertEquals("feedback@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // from a context that is not an Activity, the chooser starts a new task
        FeedbackUtils.askForFeedback(RuntimeEnvironment.getApplication());
        FeedbackUtils.submitAFeatureVote(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 2; i++) {
            Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Assert.assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        com.Branedor.PickinAndGrinninSongbook.helper.PreferenceHelper.setAdvancedFlag(activity);
        activity.onPrepareOptionsMenu(menu);
        Assert.assertTrue(menu.findItem(R.id.action_feature_vote).isVisible());
    }

    @Test
    public void aVersion4DatabaseWithNoSetlistsIsUpgradedWithItsSongsKept() throws Exception {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("PicknNGrinnin.db");
        file.getParentFile().mkdirs();
        // A version 4 schema is written by hand before PNGDBHelper is first obtained, so
        // getInstance opens this file and upgrades it to version 7.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table Queries (_id integer primary key autoincrement, query text not null, timestamp int not null)");
        old.execSQL("create table SongInfo (_id integer primary key autoincrement, filename text not null, transpose int not null,"
                + " capo int not null, textSize real not null, duration int, author text, singer text, genre text, weblink text)");
        old.execSQL("create table Setlists (_id integer primary key autoincrement, SetlistName text not null)");
        old.execSQL("create table GenreList (_id integer primary key autoincrement, genreDesc text not null)");
        old.execSQL("insert into SongInfo (filename, transpose, capo, textSize) values ('Old Song.txt', 3, 1, 0)");
        old.setVersion(4);
        old.close();

        PNGDBHelper db = PNGDBHelper.getInstance(RuntimeEnvironment.getApplication());
        Assert.assertEquals("Database upgraded to V: 7.", ShadowToast.getTextOfLatestToast());
        Assert.assertEquals(3, db.findSongInfoByFilename("Old Song.txt").getTranspose());
        // the later steps added their columns
        db.getReadableDatabase().rawQuery("select contenthash, lastmodified, tempo from SongInfo", null).close();
    }
}
