/*
 * Runs the Drive sync screen end to end under Robolectric. Each test seeds a local song folder and
 * a LocalDriveServer, starts GoogleDriveRestActivity with the list of local songs and the work
 * folder, and waits for the analysis to enable the sync button. It then clicks the button, waits
 * for the "Sync complete." toast and checks file texts and Drive properties on both sides. setUp
 * points the "drive_root_url" preference at the server, signs an account in through the sign-in
 * shadow and builds the Drive tree (the song folder with "My Songs" inside it). tearDown closes
 * the server and signs out again.
 */
package com.Branedor.PickinAndGrinninSongbook;

import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.idleUntil;
import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.read;
import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.songFolder;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.Branedor.PickinAndGrinninSongbook.db.PNGDBHelper;
import com.Branedor.PickinAndGrinninSongbook.db.SongInfo;
import com.Branedor.PickinAndGrinninSongbook.drive.GoogleDriveRestActivity;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubs.LocalDriveServer;
import stubs.ShadowGoogleAuthUtil;
import stubs.ShadowGoogleSignIn;

/**
 * Cloud sync against the Drive stand-in, signed in through the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleSignIn.class, ShadowGoogleAuthUtil.class})
public class CloudSyncTest {

    // Rebuilt for every test, with the token ShadowGoogleAuthUtil supplies to the app, so the
    // server and the app use one token.
    private LocalDriveServer server;
    // Local "My Songs" folder. Its path, with a trailing slash, is the work folder the sync screen
    // is given.
    private File folder;
    // Id that addFolder returned for the Drive "My Songs" folder; driveSong adds into it and
    // onDrive searches it.
    private String songsOnDrive;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The reset comes first, before this test writes preferences or touches the database.
        AppTestSupport.resetSingletons();
        server = new LocalDriveServer(ShadowGoogleAuthUtil.TOKEN);
        // commit() writes synchronously, so the server address is stored before any activity reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("drive_root_url", server.rootUrl()).commit();
        ShadowGoogleSignIn.setSignedInEmail("singer@local.test");
        folder = new File(songFolder(), "My Songs");
        folder.mkdirs();
        // A null parent puts the top song folder at the Drive root. "My Songs" goes beneath it,
        // with the same name as the local folder.
        String top = server.addFolder(GoogleDriveRestActivity.GOOGLE_DRIVE_SONG_FOLDER, null);
        songsOnDrive = server.addFolder("My Songs", top);
    }

    @After
    public void tearDown() {
        server.close();
        // The shadow's signed-in email is static state, so it is cleared here rather than left for
        // the next test.
        ShadowGoogleSignIn.setSignedInEmail(null);
    }

    // Stores a song under its upper-cased name with the properties the sync compares: the real
    // file name, the given modification time and the text's String.hashCode. localSong records the
    // same hash, so equal texts give equal hashes. Returns the id addFile gives back.
    private String driveSong(String name, String text, long lastModified) {
        Map<String, String> props = new HashMap<>();
        props.put("SONG.FILENAME", name);
        props.put("SONG.LAST_MOD", Long.toString(lastModified));
        props.put("SONG.HASH", Integer.toString(text.hashCode()));
        return server.addFile(name.toUpperCase(), songsOnDrive, text, props);
    }

    private LocalDriveServer.StoredFile onDrive(String name) {
        // Matches the upper-cased name driveSong stored. get() throws when there is no such file,
        // which fails the test.
        return server.children(songsOnDrive).stream().filter(f -> f.name.equals(name.toUpperCase())).findFirst().get();
    }

    // Writes the file, then updates its database row with the text's hash and the given
    // modification time. These are the local side's recorded state that the sync tests below set
    // against the Drive properties.
    private void localSong(String name, String text, long modified) throws Exception {
        AppTestSupport.write(new File(folder, name), text);
        PNGDBHelper db = PNGDBHelper.getInstance(app);
        SongInfo info = db.findSongInfoByFilename(name);
        info.setHash(text.hashCode());
        info.setModifiedDate(modified);
        db.saveSongInfo(info);
    }

    // Builds the two extras the sync screen is started with: the song names under "ListOfSongs"
    // and the work folder path ending in "/".
    private Intent syncIntent(String... localSongs) {
        return new Intent(app, GoogleDriveRestActivity.class)
                .putStringArrayListExtra("ListOfSongs", new ArrayList<>(Arrays.asList(localSongs)))
                .putExtra("com.SILVERDRAGONSTUDIOS.WORKFOLDER", folder.getAbsolutePath() + "/");
    }

    private GoogleDriveRestActivity startSync(String... localSongs) {
        // setup() runs the activity through create, start and resume, so its analysis begins at
        // once.
        return Robolectric.buildActivity(GoogleDriveRestActivity.class, syncIntent(localSongs)).setup().get();
    }

    // Waits twice: first until the analysis enables the button, then after the click until the
    // completion toast appears. The label names the stage in a timeout message.
    private static void syncAndWait(GoogleDriveRestActivity sync) throws Exception {
        idleUntil(() -> sync.findViewById(R.id.btnSyncFiles).isEnabled(), "analysis");
        sync.findViewById(R.id.btnSyncFiles).performClick();
        idleUntil(() -> "Sync complete.".equals(ShadowToast.getTextOfLatestToast()), "sync");
    }

    @Test
    public void syncFromTheStartedAppBacksUpAndRestores() throws Exception {
        // Two songs exist only locally and one only on Drive, so the run must both upload and
        // download.
        AppTestSupport.write(new File(folder, "Alpha.txt"), "Alpha\nC\n");
        AppTestSupport.write(new File(folder, "Beta.txt"), "Beta\nD\n");
        driveSong("Cloud Song.txt", "Cloud\nG\n", 1700000000000L);
        MainActivity main = AppTestSupport.startMain(folder, null).get();

        // The menu item starts the sync for a result. The intent MainActivity built is reused
        // below, so the test covers the extras the main screen supplies.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_cloud_sync));
        AppTestSupport.idle();
        Intent started = Shadows.shadowOf(main).peekNextStartedActivityForResult().intent;
        GoogleDriveRestActivity sync = Robolectric.buildActivity(GoogleDriveRestActivity.class, started).setup().get();
        idleUntil(() -> sync.findViewById(R.id.btnSyncFiles).isEnabled(), "analysis");
        // Two local files and one Drive file are counted, and both local songs are new to Drive.
        Assert.assertEquals("(2)", ((TextView) sync.findViewById(R.id.localSongCount)).getText().toString());
        Assert.assertEquals("(1)", ((TextView) sync.findViewById(R.id.driveSongCount)).getText().toString());
        Assert.assertEquals("New: 2", ((TextView) sync.findViewById(R.id.newSongsLocal)).getText().toString());
        // the info buttons and the account dialog open
        sync.findViewById(R.id.imgBut_seeNewSongsLocal).performClick();
        Assert.assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        sync.onOptionsItemSelected(new RoboMenuItem(R.id.selectAccount));
        Assert.assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        syncAndWait(sync);

        // Both local songs were uploaded with their text and their real name in SONG.FILENAME, and
        // the Drive song was downloaded.
        Assert.assertEquals("Alpha\nC\n", onDrive("Alpha.txt").text());
        Assert.assertEquals("Beta.txt", onDrive("Beta.txt").properties.get("SONG.FILENAME"));
        Assert.assertEquals("Cloud\nG\n", read(new File(folder, "Cloud Song.txt")));
        // The sync screen finishes with result code 1. Handing that back makes the main list grow
        // to 3: the two local songs plus the downloaded one.
        Assert.assertEquals(1, Shadows.shadowOf(sync).getResultCode());

        Shadows.shadowOf(main).receiveResult(started, 1, null);
        AppTestSupport.idle();
        Assert.assertEquals(3, ((ListView) main.findViewById(R.id.songList)).getAdapter().getCount());
    }

    @Test
    public void syncCarriesChangesAndDeletionsBothWays() throws Exception {
        // Only the order of the two times matters: every "after" is later than every "before".
        long before = 1700000000000L, after = 1800000000000L;
        // changed here since the last sync
        localSong("Alpha.txt", "Alpha\nC new\n", after);
        // The Drive copy is older than the local change, so the expectation below is an upload of
        // the new text.
        driveSong("Alpha.txt", "Alpha\nC\n", before);
        // changed on Drive since the last sync
        localSong("Beta.txt", "Beta\nD\n", before);
        // Here the Drive copy is the newer one, so the local file must be overwritten by the
        // download.
        driveSong("Beta.txt", "Beta\nD new\n", after);
        // deleted here: its copy in Trash/ is newer than the Drive copy
        new File(folder, "Trash").mkdirs();
        AppTestSupport.write(new File(folder, "Trash/Gamma.txt"), "Gamma\n");
        driveSong("Gamma.txt", "Gamma\n", before);
        // trashed on Drive after the local file was last written
        localSong("Delta.txt", "Delta\n", before);
        // Setting the file time to "before" makes the Drive trashing count as later than the last
        // local write. The local file is therefore expected to be deleted.
        new File(folder, "Delta.txt").setLastModified(before);
        driveSong("Delta.txt", "Delta\n", before);
        onDrive("Delta.txt").trashed = true;

        // Gamma is not in the song list; it reaches the sync only through the Trash folder.
        syncAndWait(startSync("Alpha.txt", "Beta.txt", "Delta.txt"));

        Assert.assertEquals("Alpha\nC new\n", onDrive("Alpha.txt").text());
        Assert.assertEquals("Beta\nD new\n", read(new File(folder, "Beta.txt")));
        Assert.assertTrue(onDrive("Gamma.txt").trashed);
        Assert.assertFalse(new File(folder, "Delta.txt").exists());
    }

    @Test
    public void eachLocalSongIsComparedWithTheDriveSongOfItsName() throws Exception {
        long before = 1700000000000L, after = 1800000000000L;
        // Aaa.txt is an unrelated Drive song. The test checks that neither local spelling of
        // "Song" overwrites it.
        driveSong("Aaa.txt", "Aaa\n", before);
        driveSong("Song.txt", "Song\n", before);
        // two local spellings of one Drive song
        localSong("Song.txt", "Song new\n", after);
        // Written without a database row, so only its name ties it to the Drive song SONG.TXT.
        AppTestSupport.write(new File(folder, "song.txt"), "song new\n");
        syncAndWait(startSync("Song.txt", "song.txt"));
        Assert.assertEquals("Aaa\n", onDrive("Aaa.txt").text());
    }

    @Test
    public void aTrashEntryWithoutItsDriveSongLeavesTheNextOneToBeTrashed() throws Exception {
        new File(folder, "Trash").mkdirs();
        // spelled otherwise than its Drive song, so that one is not found
        AppTestSupport.write(new File(folder, "Trash/gamma.txt"), "Gamma\n");
        AppTestSupport.write(new File(folder, "Trash/Zeta.txt"), "Zeta\n");
        driveSong("Gamma.txt", "Gamma\n", 1700000000000L);
        driveSong("Zeta.txt", "Zeta\n", 1700000000000L);
        // No local songs are listed, so only the two Trash entries give the run anything to do.
        syncAndWait(startSync());
        Assert.assertTrue(onDrive("Zeta.txt").trashed);
    }

    @Test
    public void aSyncCancelledAfterALocalDeletionUploadsTheRightSongsWhenStartedAgain() throws Exception {
        // trashed on Drive after the local file was last written
        localSong("Alpha.txt", "Alpha\n", 1700000000000L);
        new File(folder, "Alpha.txt").setLastModified(1700000000000L);
        // The Drive copy is trashed and the local file is old, so the first run deletes Alpha
        // locally before it uploads Beta and Gamma.
        driveSong("Alpha.txt", "Alpha\n", 1700000000000L);
        onDrive("Alpha.txt").trashed = true;
        AppTestSupport.write(new File(folder, "Beta.txt"), "Beta\n");
        AppTestSupport.write(new File(folder, "Gamma.txt"), "Gamma\n");
        GoogleDriveRestActivity sync = startSync("Alpha.txt", "Beta.txt", "Gamma.txt");
        idleUntil(() -> sync.findViewById(R.id.btnSyncFiles).isEnabled(), "analysis");
        sync.findViewById(R.id.btnSyncFiles).performClick();
        // Waits only for the deletion step; the cancel below then stops the run partway.
        idleUntil(() -> !new File(folder, "Alpha.txt").exists(), "local deletion");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();

        // The same activity is synced again; the checks show that the earlier deletion did not
        // throw off which songs upload.
        syncAndWait(sync);
        Assert.assertEquals("Beta\n", onDrive("Beta.txt").text());
        Assert.assertEquals("Gamma\n", onDrive("Gamma.txt").text());
    }

    @Test
    public void aSyncInterruptedByRecreationResumes() throws Exception {
        AppTestSupport.write(new File(folder, "Alpha.txt"), "Alpha\n");
        AppTestSupport.write(new File(folder, "Beta.txt"), "Beta\n");
        ActivityController<GoogleDriveRestActivity> first = Robolectric.buildActivity(GoogleDriveRestActivity.class,
                syncIntent("Alpha.txt", "Beta.txt")).setup();
        idleUntil(() -> first.get().findViewById(R.id.btnSyncFiles).isEnabled(), "analysis");
        first.get().findViewById(R.id.btnSyncFiles).performClick();
        // the first step starts
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // The Bundle carries the running sync into the new instance. The first instance is fully
        // destroyed before the second is built.
        Bundle state = new Bundle();
        first.pause().saveInstanceState(state).stop().destroy();

        // No click here: the rebuilt activity continues from the saved state alone and still
        // reaches completion.
        Robolectric.buildActivity(GoogleDriveRestActivity.class, syncIntent("Alpha.txt", "Beta.txt")).setup(state);
        idleUntil(() -> "Sync complete.".equals(ShadowToast.getTextOfLatestToast()), "resumed sync");
        Assert.assertEquals("Beta\n", onDrive("Beta.txt").text());
    }

    @Test
    public void aDriveThatCannotBeReachedLeavesRefreshToRetry() throws Exception {
        // The server is closed before the screen starts, so every Drive request fails. The screen
        // must enable btnForceSync for a retry and show the connection message.
        server.close();
        GoogleDriveRestActivity sync = startSync();
        idleUntil(() -> sync.findViewById(R.id.btnForceSync).isEnabled(), "refresh");
        Assert.assertEquals("Can't connect to Google Drive.", ((TextView) sync.findViewById(R.id.newSongsOnDrive)).getText().toString());
    }

    @Test
    public void withNobodySignedInSignInIsRequestedAndDriveIsNotAsked() throws Exception {
        // Overrides the sign-in from setUp. The screen must start a sign-in activity and send no
        // request to the server.
        ShadowGoogleSignIn.setSignedInEmail(null);
        GoogleDriveRestActivity sync = startSync();
        Intent started = Shadows.shadowOf(sync).getNextStartedActivityForResult().intent;
        Assert.assertTrue(started.getComponent().getClassName().contains("SignIn"));
        Assert.assertTrue(server.requests().isEmpty());
    }

    @Test
    public void withoutANetworkTheNotConnectedMessageShows() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen stop at the network check: only the toast shows
        // and the server receives nothing.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        startSync();
        Assert.assertEquals("Not connected to the network.", ShadowToast.getTextOfLatestToast());
        Assert.assertTrue(server.requests().isEmpty());
    }
}
