/*
 * Checks the song list screen that MainActivity builds from the working folder, with each test
 * starting the app on a fresh folder after the shared singletons are reset. It covers which files
 * are listed and in what order, the empty-folder view, the default folder made on first start, and
 * the storage permission request that has to be answered before the folder is read. It also covers
 * the search box, which filters the list and saves queries, and checks that cloud sync and backup
 * still use every song while a search is active.
 */
package com.Branedor.PickinAndGrinninSongbook;

import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.idle;
import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.idleUntil;
import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.songFolder;
import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.startMain;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.Branedor.PickinAndGrinninSongbook.db.PNGDBHelper;
import com.Branedor.PickinAndGrinninSongbook.helper.PreferenceHelper;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SONG = SongViewTest.SONG;

    @Before
    public void setUp() throws Exception {
        // The database helper and other singletons keep their state between tests, so they are
        // reset before each test builds its own folder.
        AppTestSupport.resetSingletons();
    }

    /**
     * songList is the ListView the activity fills with the song file names of the working folder.
     */
    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.songList);
    }

    @Test
    public void listsTheSongFilesOfTheFolderInOrder() throws Exception {
        // songFolder is given file name and content pairs. The test expects notes.pdf to be left
        // out, so three of the four files are listed.
        File folder = songFolder("song 10.txt", SONG, "Song 2.chordpro", SONG, "apple.txt", SONG, "notes.pdf", "x");
        MainActivity activity = startMain(folder, null).get();
        ListView list = list(activity);
        // The last name has to be song 10.txt, so Song 2 sorts before song 10. If names were
        // compared character by character, song 10 would come first because "1" sorts before "2".
        Assert.assertEquals(3, list.getAdapter().getCount());
        Assert.assertEquals("apple.txt", list.getAdapter().getItem(0));
        Assert.assertEquals("song 10.txt", list.getAdapter().getItem(2));
        Assert.assertEquals(View.GONE, activity.findViewById(R.id.emptySongList).getVisibility());
        // each listed song gets its stored hash and date for Cloud sync
        idleUntil(() -> PNGDBHelper.getInstance(activity).findSongInfoByFilename("apple.txt").getHash() == SONG.hashCode(), "song info");
    }

    @Test
    public void anEmptyFolderShowsTheEmptyText() throws Exception {
        // songFolder with no pairs gives an empty folder. The list is then hidden and the
        // empty-text view is shown in its place.
        MainActivity activity = startMain(songFolder(), null).get();
        Assert.assertEquals(View.VISIBLE, activity.findViewById(R.id.emptySongList).getVisibility());
        Assert.assertEquals(View.GONE, list(activity).getVisibility());
    }

    @Test
    public void theFirstRunSetsAndCreatesADefaultFolder() throws Exception {
        // No working folder or first-run preference is set beforehand, so this setup runs the
        // first-start path. It is not routed through startMain.
        ActivityController<MainActivity> controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        String folder = PreferenceHelper.getWorkingFolder(controller.get());
        // The default folder has to sit under external storage and must already exist on disk once
        // setup returns.
        Assert.assertTrue(folder.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()));
        Assert.assertTrue(new File(folder).isDirectory());
        Assert.assertFalse(PreferenceHelper.getFirstRunPreference(controller.get()));
    }

    @Test
    public void theStoragePermissionsAreAskedForBeforeTheFolderIsRead() throws Exception {
        File folder = songFolder("Amazing Grace.txt", SONG);
        new File(folder, "Old Songs").mkdir();
        // First run is marked done and the folder is set by hand, but no permission is granted, so
        // the activity has to ask before it lists anything.
        PreferenceHelper.setFirstRunPreference(RuntimeEnvironment.getApplication());
        PreferenceHelper.setWorkingFolder(RuntimeEnvironment.getApplication(), folder.getAbsolutePath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        Assert.assertTrue(Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.READ_EXTERNAL_STORAGE));
        // Until the request is answered, the list has no adapter at all, not just an empty one.
        Assert.assertNull(list(activity).getAdapter());

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // There is one grant result for each of the two permissions the activity asked for.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        Assert.assertEquals(1, list(activity).getAdapter().getCount());
        // the song folder chooser lists the folder
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // This delivers a result for request code 3 with no data, as though the settings screen
        // had closed, and the activity then opens the folder chooser dialog.
        Shadows.shadowOf(activity).receiveResult(new Intent(activity, SettingsActivity.class), 3, null);
        idle();
        // The chooser's items are the subfolders of the working folder, so the Old Songs folder
        // made above has to appear among them.
        Assert.assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().contains("Old Songs"));
    }

    private static SearchView search(MainActivity activity) {
        // The SearchView is the action view of the search item in the toolbar menu, not a view in
        // the layout.
        return (SearchView) ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.action_search).getActionView();
    }

    @Test
    public void searchFiltersTheListAndSavesTheQuery() throws Exception {
        File folder = songFolder("Amazing Grace.txt", SONG, "Blue Moon.txt", SONG);
        ActivityController<MainActivity> controller = startMain(folder, null);
        MainActivity activity = controller.get();
        SearchView search = search(activity);
        // Submitting the query filters the list to one row and also saves the query in the
        // database.
        search.setQuery("moon", true);
        idle();
        Assert.assertEquals(1, list(activity).getAdapter().getCount());
        Assert.assertEquals("Blue Moon.txt", list(activity).getAdapter().getItem(0));
        // findAllQueries with the prefix "mo" returns the saved "moon" as its first match.
        Assert.assertEquals("moon", PNGDBHelper.getInstance(activity).findAllQueries(0, "mo").get(0));
        // Typing "mo" without submitting only fills the suggestions adapter, here with the one
        // saved query.
        search.setQuery("mo", false);
        Assert.assertEquals(1, search.getSuggestionsAdapter().getCount());
    }

    @Test
    public void syncAndBackupGetEverySongWhileASearchFiltersTheList() throws Exception {
        MainActivity activity = startMain(songFolder("Amazing Grace.txt", SONG, "Blue Moon.txt", SONG), null).get();
        search(activity).setQuery("moon", true);
        idle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_cloud_sync));
        idle();
        Intent sync = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        // Sync is given both song names through the ListOfSongs extra, even though the filtered
        // list shows only Blue Moon.
        Assert.assertEquals(Arrays.asList("Amazing Grace.txt", "Blue Moon.txt"), sync.getStringArrayListExtra("ListOfSongs"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_backup_songs));
        idle();
        // The backup progress dialog counts both songs, and the list stays filtered to one row
        // afterwards.
        Assert.assertEquals(2, ((MaterialDialog) ShadowDialog.getLatestDialog()).getMaxProgress());
        Assert.assertEquals(1, list(activity).getAdapter().getCount());
    }
}
