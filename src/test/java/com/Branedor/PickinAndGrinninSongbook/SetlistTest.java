/*
 * Drives setlists and song deletion through the started app's menus, dialogs, multi-choice mode
 * and drag gestures, then checks both what the list shows and what PNGDBHelper stores. Each test
 * starts MainActivity on a folder of Alpha, Beta and Gamma, which the list shows in that order.
 * The helpers open dialogs with menu items and click rows or buttons in the latest MaterialDialog.
 * They reach the list's multi-choice callback through reflection, because that callback is private
 * to AbsListView. Positions passed to the helpers are positions in the list as it is shown at that
 * moment, whether that is the full song list or a setlist.
 */
package com.Branedor.PickinAndGrinninSongbook;

import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.idle;
import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.songFolder;
import static com.Branedor.PickinAndGrinninSongbook.AppTestSupport.startMain;

import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.Branedor.PickinAndGrinninSongbook.db.PNGDBHelper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setlists and deleting songs, from the song list of the started app.
 */
@RunWith(RobolectricTestRunner.class)
public class SetlistTest {

    /**
     * Test folder holding Alpha.txt, Beta.txt and Gamma.txt, each one line with a trailing
     * newline.
     */
    private File folder;
    /**
     * Activity started on that folder, shared by the helpers below.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        folder = songFolder("Alpha.txt", "Alpha\n", "Beta.txt", "Beta\n", "Gamma.txt", "Gamma\n");
        activity = startMain(folder, null).get();
    }

    /**
     * The song list is a DynamicListView, the view that takes the drag gestures used below.
     */
    private DynamicListView list() {
        return activity.findViewById(R.id.songList);
    }

    /**
     * Builds a list of the names the adapter currently holds, in display order, so a whole list
     * can be compared with one assertion.
     */
    private List<String> shown() {
        ListAdapter adapter = list().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add((String) adapter.getItem(i));
        return names;
    }

    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the setlist picker and picks the setlist with that name. */
    private void pickSetlist(String name) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_setlists));
        idle();
        RecyclerView setlists = latestDialog().getRecyclerView();
        // Only the rows the RecyclerView has laid out are children, so the loop finds a setlist
        // only if its row has been bound.
        for (int i = 0; i < setlists.getChildCount(); i++) {
            View row = setlists.getChildAt(i);
            if (((android.widget.TextView) row.findViewById(R.id.theTextView)).getText().toString().equals(name)) {
                row.performClick();
                idle();
                return;
            }
        }
        // Fails the test if no laid-out row has that name, rather than going on with the wrong
        // list.
        Assert.fail("no setlist " + name);
    }

    private void createSetlist(String name) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_setlists));
        // The positive button of the setlist picker opens a second dialog that asks for a name.
        // latestDialog then refers to that new dialog.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        latestDialog().getInputEditText().setText(name);
        // Confirming the name creates the setlist, and the tests expect that new setlist to be
        // shown right away.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Checks the rows in the list's multi-choice mode and picks an item of its menu. */
    private void chooseAndAct(int menuId, int... positions) throws Exception {
        // Checking a row starts the list's multi-choice action mode, which has to exist before the
        // reflective reads below.
        for (int p : positions) list().setItemChecked(p, true);
        // mChoiceActionMode and mMultiChoiceModeCallback are private fields of AbsListView.
        // Reading them calls the menu handler directly, without going through a real action bar.
        ActionMode mode = (ActionMode) field("mChoiceActionMode").get(list());
        ((AbsListView.MultiChoiceModeListener) field("mMultiChoiceModeCallback").get(list()))
                .onActionItemClicked(mode, mode.getMenu().findItem(menuId));
        idle();
    }

    private static Field field(String name) throws Exception {
        Field f = AbsListView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Drags a row by its right edge from one position to another. */
    private void drag(int from, int to) {
        DynamicListView list = list();
        // The touch x lies 5 pixels inside the right edge, where the list starts a drag. Each y
        // lies 5 pixels below the top of its row.
        float x = list.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        // Down, move and up events 10 ms apart make one drag. getChildAt only works for rows that
        // are laid out, so both positions have to be on screen.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, list.getChildAt(from).getTop() + 5, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, list.getChildAt(to).getTop() + 5, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, list.getChildAt(to).getTop() + 5, 0));
    }

    private void addToSetlist(String setlist, int position) throws Exception {
        chooseAndAct(R.id.action_add_to_setlist, position);
        MaterialDialog choose = latestDialog();
        // The dialog item at the setlist's index is clicked. This relies on every row of the
        // chooser being laid out, so that child index and item index match.
        choose.getRecyclerView().getChildAt(choose.getItems().indexOf(setlist)).performClick();
        idle();
    }

    @Test
    public void aNewSetlistShowsItsSongsInStoredOrder() throws Exception {
        createSetlist("Gig");
        Assert.assertEquals("Gig", activity.getTitle().toString());
        Assert.assertEquals(View.VISIBLE, activity.findViewById(R.id.emptySongList).getVisibility());
        activity.onBackPressed();
        // Gamma at position 2 is added before Alpha at position 0. The setlist shows that order of
        // adding, not the alphabetical order.
        addToSetlist("Gig", 2);
        addToSetlist("Gig", 0);
        pickSetlist("Gig");
        Assert.assertEquals(Arrays.asList("Gamma.txt", "Alpha.txt"), shown());
        // a song opened from the setlist pages through the setlist
        Assert.assertEquals("Alpha\n", SongViewTest.songText(SongViewTest.openSong(activity, 1)).toString());
        // the default setlist is offered too
        Assert.assertTrue(PNGDBHelper.getInstance(activity).getListOfSetlists().contains("SetList"));
        // The default SetList comes first in the detailed list of setlists.
        Assert.assertEquals("SetList", PNGDBHelper.getInstance(activity).getSetlistsWithDetail().get(0).getName());
    }

    @Test
    public void aSetlistIsRenamedAndDeleted() throws Exception {
        createSetlist("Gig");
        // The rename and delete menu items act on the setlist that is currently shown, here Gig.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_rename_setlist));
        latestDialog().getInputEditText().setText("Show");
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        Assert.assertEquals("Show", activity.getTitle().toString());
        Assert.assertFalse(PNGDBHelper.getInstance(activity).getListOfSetlists().contains("Gig"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_setlist));
        // Once Show is deleted, the screen falls back to the full song list of three songs.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        Assert.assertFalse(PNGDBHelper.getInstance(activity).getListOfSetlists().contains("Show"));
        Assert.assertEquals(3, shown().size());
    }

    @Test
    public void anEmptyOrOverlongSetlistNameIsRefused() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_setlists));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The name dialog starts with an empty input, and the OK button stays disabled while the
        // name is empty.
        MaterialDialog name = latestDialog();
        View ok = name.getActionButton(DialogAction.POSITIVE);
        Assert.assertFalse(ok.isEnabled());
        // "Thirteen char" has 13 characters and is refused. "Twelve chars" has 12 and is accepted,
        // so 12 is the longest name allowed.
        name.getInputEditText().setText("Thirteen char");
        Assert.assertFalse(ok.isEnabled());
        name.getInputEditText().setText("Twelve chars");
        Assert.assertTrue(ok.isEnabled());
    }

    @Test
    public void aSongIsRemovedFromTheSetlistShown() throws Exception {
        // The ArrayList_String_Special is filled in an instance initializer block, which seeds
        // SetList straight in the database.
        PNGDBHelper.getInstance(activity).addSongsToSetlist("SetList", new ArrayList_String_Special() {{ add("Alpha.txt"); add("Beta.txt"); }});
        pickSetlist("SetList");
        // Removing from a setlist takes out only the entry, so Alpha.txt is still in the folder
        // afterwards.
        chooseAndAct(R.id.action_remove_from_setlist, 0);
        Assert.assertEquals(Arrays.asList("Beta.txt"), shown());
        Assert.assertTrue(new File(folder, "Alpha.txt").exists());
    }

    @Test
    public void aDraggedSetlistKeepsItsNewOrder() throws Exception {
        PNGDBHelper.getInstance(activity).addSongsToSetlist("SetList", new ArrayList_String_Special() {{ add("Alpha.txt"); add("Beta.txt"); add("Gamma.txt"); }});
        pickSetlist("SetList");
        // Dragging the first row onto the third gives Beta, Gamma, Alpha. The test then leaves the
        // setlist and picks it again to check that this order was stored.
        drag(0, 2);
        Assert.assertEquals(Arrays.asList("Beta.txt", "Gamma.txt", "Alpha.txt"), shown());
        activity.onBackPressed();
        pickSetlist("SetList");
        Assert.assertEquals(Arrays.asList("Beta.txt", "Gamma.txt", "Alpha.txt"), shown());
    }

    @Test
    public void aDragIsKeptWhenSongsAreThenRemoved() throws Exception {
        PNGDBHelper db = PNGDBHelper.getInstance(activity);
        db.addSongsToSetlist("SetList", new ArrayList_String_Special() {{ add("Alpha.txt"); add("Beta.txt"); add("Gamma.txt"); }});
        pickSetlist("SetList");
        drag(0, 2);
        // After the drag, position 1 is Gamma. Removing it leaves Beta, Alpha both on screen and
        // in the database, so the removal did not bring back the old order.
        chooseAndAct(R.id.action_remove_from_setlist, 1);
        Assert.assertEquals(Arrays.asList("Beta.txt", "Alpha.txt"), shown());
        Assert.assertEquals(Arrays.asList("Beta.txt", "Alpha.txt"), db.getSetlistSongs("SetList"));
    }

    @Test
    public void reorderingWithAListOfAnotherLengthChangesNothing() throws Exception {
        PNGDBHelper db = PNGDBHelper.getInstance(activity);
        db.addSongsToSetlist("SetList", new ArrayList_String_Special() {{ add("Alpha.txt"); add("Beta.txt"); }});
        // The new order has a different length, so reorderSetlist returns -1 and leaves the stored
        // order as it was.
        Assert.assertEquals(-1, (int) db.reorderSetlist("SetList", new ArrayList_String_Special() {{ add("Beta.txt"); }}));
        Assert.assertEquals(Arrays.asList("Alpha.txt", "Beta.txt"), db.getSetlistSongs("SetList"));
    }

    @Test
    public void aDeletedSongGoesToTrashAndLeavesTheListAndSetlists() throws Exception {
        PNGDBHelper db = PNGDBHelper.getInstance(activity);
        db.addSongsToSetlist("SetList", new ArrayList_String_Special() {{ add("Beta.txt"); }});
        // In the sorted full list, position 1 is Beta.
        chooseAndAct(R.id.action_delete_songs, 1);
        Assert.assertFalse(new File(folder, "Beta.txt").exists());
        // The deleted file is moved unchanged into a Trash subfolder of the song folder.
        Assert.assertEquals("Beta\n", AppTestSupport.read(new File(folder, "Trash/Beta.txt")));
        Assert.assertEquals(Arrays.asList("Alpha.txt", "Gamma.txt"), shown());
        // Deleting the file also drops Beta from SetList, which then has no songs.
        Assert.assertTrue(db.getSetlistSongs("SetList").isEmpty());
    }
}
