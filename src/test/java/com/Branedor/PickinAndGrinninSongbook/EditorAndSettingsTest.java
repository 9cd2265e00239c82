/*
 * Drives MainActivity through the screens it starts for a result and checks how it applies what
 * comes back: the song editor, Settings, the folder chooser and the import screen. Every test
 * starts on a folder holding one song, "Amazing Grace.txt", so list counts begin at 1. Editor
 * tests take the intent the main screen started, build EditSongActivity from it in runEditor, save
 * through the dialog or the menu, and hand the editor's result back with returnResult. Settings
 * tests open Settings from the menu, change a preference and pass the result code back. The other
 * tests cover shared text and files, screen-on flags, key assignment and toolbar visibility.
 */
package com.Branedor.PickinAndGrinninSongbook;

import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.idle;
import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.read;
import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.songFolder;
import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.startMain;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.Branedor.PickinAndGrinninSongbook.importSongs.ImportSongActivity;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;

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

/**
 * The screens MainActivity opens and what it does with their results: the editor (new, edited
 * and shared songs) and the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorAndSettingsTest {

    private File folder;
    /**
     * Assigned by each test that starts the main screen; the helpers below read it, so they must
     * run after that start.
     */
    private MainActivity activity;
    /**
     * Set by runEditor and reused by returnResult, so the result is delivered against the intent
     * that started the editor.
     */
    private Intent editorIntent;
    /**
     * Set by openSettings so a test can deliver the Settings result against the intent the main
     * screen actually started.
     */
    private ShadowActivity.IntentForResult settingsStart;
    /**
     * A key-down event for Back, passed to the editor's onKeyDown to leave it as a user would.
     */
    private static final android.view.KeyEvent BACK = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK);

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        // songFolder takes name and text pairs and returns the folder holding those files.
        folder = songFolder("Amazing Grace.txt", SongViewTest.SONG);
    }

    private ListView list() {
        return activity.findViewById(R.id.songList);
    }

    /** Runs the editor the main screen started and hands its result back. */
    private EditSongActivity runEditor(String text) throws Exception {
        // Peeking leaves the start recorded; the assertion fails the test if the main screen
        // started anything other than the editor.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).peekNextStartedActivityForResult();
        editorIntent = started.intent;
        Assert.assertEquals(EditSongActivity.class.getName(), started.intent.getComponent().getClassName());
        EditSongActivity editor = Robolectric.buildActivity(EditSongActivity.class, started.intent).setup().get();
        // A null text keeps whatever the editor loaded, such as the open song or shared content.
        if (text != null) ((EditText) editor.findViewById(R.id.editSongText)).setText(text);
        return editor;
    }

    private void returnResult(EditSongActivity editor) throws Exception {
        ShadowActivity shadow = Shadows.shadowOf(editor);
        // Passes the editor's own result code and intent, then idles so the main screen finishes
        // handling them before the checks.
        Shadows.shadowOf(activity).receiveResult(editorIntent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Opens Settings from the main screen's menu, as the app starts it. */
    private SettingsActivity openSettings() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // getNext consumes the recorded start, so a later peek sees only what comes after
        // Settings.
        settingsStart = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        return Robolectric.buildActivity(SettingsActivity.class, settingsStart.intent).setup().get();
    }

    private static android.preference.Preference preference(SettingsActivity settings, String key) {
        // Preferences live in the platform fragment manager, in the myPreferenceFragment placed at
        // settings_fragment, not in the support manager.
        return ((myPreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment)).findPreference(key);
    }

    private static void closeSettings(SettingsActivity settings) {
        // Back is sent as a key-up event. The colour-scheme test reads the result code Settings
        // sets on this close.
        settings.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
    }

    private static MaterialDialog saveDialog() {
        // Returns the most recent dialog, cast to MaterialDialog. If another kind of dialog was
        // shown last, the cast throws.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aNewSongSavedInTheEditorAppearsInTheList() throws Exception {
        activity = startMain(folder, null).get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_song));
        EditSongActivity editor = runEditor("{title: blue moon}\nD\nblue\n");
        Assert.assertTrue(editor.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, BACK));
        MaterialDialog dialog = saveDialog();
        // With a {title:} line the proposed name is the capitalised title with .chordpro. A plain
        // first line gives "Blue Moon.txt" instead, as the setlist test shows.
        Assert.assertEquals("Blue Moon.chordpro", dialog.getInputEditText().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the dialog both writes the file and finishes the editor, because it was
        // opened by leaving.
        Assert.assertTrue(editor.isFinishing());
        Assert.assertEquals("{title: blue moon}\nD\nblue\n", read(new File(folder, "Blue Moon.chordpro")));
        returnResult(editor);
        Assert.assertEquals(2, list().getAdapter().getCount());
        // The new song is the second entry, after the one already in the folder.
        Assert.assertEquals("Blue Moon.chordpro", list().getAdapter().getItem(1));
    }

    @Test
    public void aNewSongSavedWhileASetlistShowsJoinsTheFolderList() throws Exception {
        activity = startMain(folder, null).get();
        // Puts the existing song in a setlist so the main screen can show that setlist instead of
        // the folder.
        com.Branedor.PickinAndGrinninSongbook.db.PNGDBHelper.getInstance(activity).addSongsToSetlist("SetList",
                new ArrayList_String_Special() {{ add("Amazing Grace.txt"); }});
        activity.showSetlist("SetList");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_song));
        EditSongActivity editor = runEditor("Blue Moon\nD\nblue\n");
        editor.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, BACK);
        saveDialog().getActionButton(DialogAction.POSITIVE).performClick();
        returnResult(editor);
        // The setlist still shows only its one song. Going back to the folder list shows both
        // songs, with the new one second.
        Assert.assertEquals(1, list().getAdapter().getCount());
        activity.onBackPressed();
        Assert.assertEquals(2, list().getAdapter().getCount());
        Assert.assertEquals("Blue Moon.txt", list().getAdapter().getItem(1));
    }

    @Test
    public void anInvalidNameKeepsTheSaveDialogOpen() throws Exception {
        activity = startMain(folder, null).get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_song));
        EditSongActivity editor = runEditor("some text");
        editor.showFileAndSaveDialog();
        MaterialDialog dialog = saveDialog();
        // A slash makes the name invalid: the positive button is disabled, a click changes
        // nothing, and the folder still holds only its one file.
        dialog.getInputEditText().setText("a/b");
        Assert.assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Assert.assertTrue(dialog.isShowing());
        Assert.assertEquals(1, folder.list().length);
    }

    @Test
    public void aSavedEditRefreshesTheSongShown() throws Exception {
        activity = startMain(folder, null).get();
        SongViewFragment page = SongViewTest.openSong(activity, 0);
        // Action 4 is followed by the start of the editor for the open song, which runEditor
        // asserts.
        activity.onTouchActionRequested(4);
        EditSongActivity editor = runEditor(null);
        Assert.assertEquals(SongViewTest.SONG, ((EditText) editor.findViewById(R.id.editSongText)).getText().toString());
        ((EditText) editor.findViewById(R.id.editSongText)).setText("Amazing Grace\nD\nchanged\n");
        // Saving from the menu writes at once, with no dialog, because the song already has a file
        // name.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        Assert.assertEquals("Amazing Grace\nD\nchanged\n", read(new File(folder, "Amazing Grace.txt")));
        editor.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, BACK);
        // Leaving after a successful save reports RESULT_OK. The returned result makes the open
        // page reload, which happens asynchronously, hence the wait.
        Assert.assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
        returnResult(editor);
        AppTestSupport.idleUntil(() -> SongViewTest.songText(page).toString().contains("changed"), "refreshed song");
    }

    @Test
    public void aSaveFromTheMenuThatFailsLeavesTheEditUnsaved() throws Exception {
        activity = startMain(folder, null).get();
        SongViewTest.openSong(activity, 0);
        activity.onTouchActionRequested(4);
        EditSongActivity editor = runEditor("Amazing Grace\nD\nchanged\n");
        File song = new File(folder, "Amazing Grace.txt");
        // the storage refuses the write: a folder stands where the file was
        Assert.assertTrue(song.delete() && song.mkdir());
        // The save fails, so the edit still counts as unsaved.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // leaving still offers to save
        editor.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, BACK);
        Assert.assertTrue(saveDialog().isShowing());
    }

    @Test
    public void aSaveAfterACancelledLeavingKeepsTheEditorOpen() throws Exception {
        activity = startMain(folder, null).get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_song));
        EditSongActivity editor = runEditor("Blue Moon\nD\nblue\n");
        editor.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, BACK);
        // The negative button cancels leaving. A later menu save of the new song still needs the
        // name dialog, and after it the editor stays open because leaving was cancelled.
        saveDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        saveDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Assert.assertTrue(new File(folder, "Blue Moon.txt").isFile());
        Assert.assertFalse(editor.isFinishing());
    }

    @Test
    public void sharedTextIsSavedAsANewSong() throws Exception {
        // Shared plain text makes the main screen open the editor with an EDIT_FROM_SHARE extra.
        // The song is named from its first line, "Shared Tune".
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared Tune\nG\nla\n");
        activity = startMain(folder, share).get();
        EditSongActivity editor = runEditor(null);
        Assert.assertTrue(editor.getIntent().hasExtra("EDIT_FROM_SHARE"));
        editor.showFileAndSaveDialog();
        saveDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Assert.assertEquals("Shared Tune\nG\nla\n", read(new File(folder, "Shared Tune.txt")));
    }

    @Test
    public void aSharedSongFileIsReadAndNamedFromItsUri() throws Exception {
        // The shared file sits in its own folder, apart from the song folder the main screen
        // lists.
        File shared = new File(songFolder("Road Song.txt", "Road Song\nA\ngo\n"), "Road Song.txt");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        activity = startMain(folder, share).get();
        EditSongActivity editor = runEditor(null);
        Assert.assertEquals("Road Song\nA\ngo\n", ((EditText) editor.findViewById(R.id.editSongText)).getText().toString());
        // The file name extra comes from the last part of the shared Uri.
        Assert.assertEquals("Road Song.txt", editor.getIntent().getStringExtra("com.SILVERDRAGONSTUDIOS.FILENAME"));

        // a content stream that tells only part of its length as available is read whole
        Uri content = Uri.parse("content://songs.example/road");
        // SequenceInputStream.available() reports only the current part, here 10 of the 15 bytes.
        // A reader that trusted it would stop after "Road Song\n".
        Shadows.shadowOf(activity.getContentResolver()).registerInputStream(content, new java.io.SequenceInputStream(
                new java.io.ByteArrayInputStream("Road Song\n".getBytes()), new java.io.ByteArrayInputStream("A\ngo\n".getBytes())));
        // A second main screen is started in the same test, this time sharing the content Uri.
        activity = startMain(folder, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, content)).get();
        editor = runEditor(null);
        Assert.assertEquals("Road Song\nA\ngo\n", ((EditText) editor.findViewById(R.id.editSongText)).getText().toString());
    }

    @Test
    public void aColourSchemeChangeRecreatesWithTheNewTheme() throws Exception {
        ActivityController<MainActivity> controller = startMain(folder, null);
        activity = controller.get();
        SettingsActivity settings = openSettings();
        android.preference.ListPreference scheme = (android.preference.ListPreference) preference(settings, "pref_scheme");
        // setValue does not fire the change listener, so the test calls the listener itself, as a
        // user's choice would.
        scheme.setValue("Dark");
        scheme.getOnPreferenceChangeListener().onPreferenceChange(scheme, "Dark");
        closeSettings(settings);
        // Settings closes with code 2 after a scheme change. Passing 2 back makes the main screen
        // recreate itself, and controller.get() then returns the new instance. That instance has
        // the Dark chord colour and the same single song.
        Assert.assertEquals(2, Shadows.shadowOf(settings).getResultCode());
        Shadows.shadowOf(activity).receiveResult(settingsStart.intent, 2, null);
        idle();
        MainActivity recreated = controller.get();
        Assert.assertEquals(0xFFFFB74D, com.Branedor.PickinAndGrinninSongbook.util.ThemeUtils.fetchThemeColor(recreated, R.attr.theme_dependent_chord_color));
        Assert.assertEquals(1, ((ListView) recreated.findViewById(R.id.songList)).getAdapter().getCount());
    }

    @Test
    public void theChosenSongFolderIsListed() throws Exception {
        activity = startMain(folder, null).get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // Result code 3 from Settings makes the main screen show a FolderChooserDialog. The test
        // then calls onFolderSelection itself with a new folder of two songs.
        Shadows.shadowOf(activity).receiveResult(new Intent(activity, SettingsActivity.class), 3, null);
        idle();
        Fragment chooser = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FolderChooserDialog).findFirst().get();
        File other = songFolder("One.txt", "x", "Two.txt", "y");
        activity.onFolderSelection((FolderChooserDialog) chooser, other);
        idle();
        Assert.assertEquals(2, list().getAdapter().getCount());
        Assert.assertEquals("One.txt", list().getAdapter().getItem(0));
    }

    @Test
    public void preventSleepKeepsTheScreenOnAsSet() throws Exception {
        // With "SongView" the screen is kept on only while a song is shown, not on the list.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_prevent_sleep_setting", "SongView").commit();
        activity = startMain(folder, null).get();
        int flags = activity.getWindow().getAttributes().flags;
        Assert.assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SongViewTest.openSong(activity, 0);
        flags = activity.getWindow().getAttributes().flags;
        Assert.assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void preventSleepFollowsTheSettingAsSoonAsSettingsReturns() throws Exception {
        activity = startMain(folder, null).get();
        SettingsActivity settings = openSettings();
        ((android.preference.ListPreference) preference(settings, "pref_prevent_sleep_setting")).setValue("Always");
        closeSettings(settings);
        // the result arrives while Settings is not yet destroyed, as on a device
        Shadows.shadowOf(activity).receiveResult(settingsStart.intent, Shadows.shadowOf(settings).getResultCode(), null);
        Assert.assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void theImportScreenListsTheDownloadFolder() throws Exception {
        activity = startMain(folder, null).get();
        // The import screen lists the external storage Download folder. Its one text file must
        // show under the screen's three tabs.
        File download = new File(android.os.Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        AppTestSupport.write(new File(download, "Got It.txt"), "x");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_import));
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        ImportSongActivity importer = Robolectric.buildActivity(ImportSongActivity.class, started).setup().get();
        idle();
        androidx.recyclerview.widget.RecyclerView songs = importer.findViewById(R.id.songsInFolder);
        Assert.assertEquals(3, ((com.google.android.material.tabs.TabLayout) importer.findViewById(R.id.sliding_tabs)).getTabCount());
        Assert.assertEquals(1, songs.getAdapter().getItemCount());
    }

    @Test
    public void aKeyTakenFromAnotherFunctionClearsThatOne() throws Exception {
        // Settings is built on its own; key assignment does not need the main screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        android.preference.Preference next = preference(settings, "pref_key_next_page");
        // Clicking the next-page preference opens the dialog that captures a key.
        next.getOnPreferenceClickListener().onPreferenceClick(next);
        MaterialDialog dialog = saveDialog();
        // the key pressed is shown in the dialog; DPAD_UP is the previous-song default
        dialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_UP));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // the host names keys as KeyEvent does ("KEYCODE_DPAD_UP" on a device)
        Assert.assertEquals(android.view.KeyEvent.keyCodeToString(android.view.KeyEvent.KEYCODE_DPAD_UP), prefs.getString("pref_key_next_page", ""));
        // DPAD_UP held the previous-page function by default. Giving it to next-page leaves
        // previous-page "Not assigned", so one key never drives two functions.
        Assert.assertEquals("Not assigned", prefs.getString("pref_key_prev_page", ""));
    }

    @Test
    public void theToolbarHidesWithTheOverlayOnlyInFullScreen() throws Exception {
        activity = startMain(folder, null).get();
        // Action 7 hides the toolbar and 8 shows it again, but only while full screen is on. With
        // full screen off, 7 leaves the toolbar showing.
        activity.onTouchActionRequested(7);
        Assert.assertFalse(activity.getSupportActionBar().isShowing());
        activity.onTouchActionRequested(8);
        Assert.assertTrue(activity.getSupportActionBar().isShowing());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_full_screen_setting", false).commit();
        activity.onTouchActionRequested(7);
        Assert.assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void aListFormatChangeRedrawsTheList() throws Exception {
        activity = startMain(folder, null).get();
        // The file-type label is hidden while pref_show_file_type_setting is off.
        Assert.assertEquals(android.view.View.GONE, list().getChildAt(0).findViewById(R.id.type).getVisibility());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_show_file_type_setting", true).commit();
        // The list-format flag is set so that the RESULT_OK (-1) from Settings makes the main
        // screen redraw its rows. The label then shows the extension "txt".
        com.Branedor.PickinAndGrinninSongbook.helper.PreferenceHelper.setListFormatChanged();
        Shadows.shadowOf(activity).receiveResult(new Intent(activity, SettingsActivity.class), -1, null);
        idle();
        TextView type = list().getChildAt(0).findViewById(R.id.type);
        Assert.assertEquals(android.view.View.VISIBLE, type.getVisibility());
        Assert.assertEquals("txt", type.getText().toString());
    }
}
