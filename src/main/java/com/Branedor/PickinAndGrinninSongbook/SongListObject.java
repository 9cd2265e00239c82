package com.Branedor.PickinAndGrinninSongbook;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.Branedor.PickinAndGrinninSongbook.adapter.SimpleAdapter;
import com.Branedor.PickinAndGrinninSongbook.util.SmarterListSort;

import java.util.Collections;

/**
 * Holds the song names behind one DynamicListView, the adapter built from them, and a pending song
 * to scroll to. Plain lists are sorted alphabetically; set lists are shown in stored order.
 */
public class SongListObject
{

    // SongListObject
    //
    // PURPOSE: Encapsulation of data for song list display. Deals with showing list of
    // songs on screen and actions of setting selected value
    //
    // PUBLIC METHODS:
    //  - updateViews: Refreshes pointer to list view object and empty text view
    //  - setFilesList: Sets list of files
    //  - getFilesList: Gets list of files
    //  - setListAdapter: Sets adapter to list view
    //  - getListAdapter: Gets  adapter for view
    //  - getListView: Returns pointer for list view
    //  - getListCount: Returns count of items in list
    //  - setListViewVisible: Sets visibility of list view (visible or hidden)
    //  - getSongName: Returns name of song at index from list view adapter
    //  - getRequestedSong: Gets name of song requested to be opened
    //  - setRequestedSong: Sets name of song to be opened
    //  - getLastViewedSong: Returns index of song viewed by user
    //  - setLastViewedSong: Sets index of song viewed by user
    //  - getWasShowingSong: Gets flag indicating if user was viewing a song
    //  - setWasShowingSong: Sets flag indicating if user was viewing song
    //  - addToSongList: Adds song to list
    //  - removeFromSongList: Removes song from list
    //  - updateSongList: Builds or rebuilds song list
    //  - getSongIndex: Returns index of song in list
    //  - enforceRequestedSong: If song has been requested to be opened, selects if in list

    // Constructor #1
    public SongListObject(Context ctx, DynamicListView list, View emptyView, boolean inIsSetList)
    {
        songLV = list;
        this.emptyView = emptyView;
        isSetList = inIsSetList;

        SetupListViewAdapter();
    }

    // Constructor #2
    public SongListObject(Context ctx, DynamicListView list, ArrayList_String_Special filesInList)
    {
        // This form leaves emptyView null and isSetList false, so updateSongList sorts the names.
        songLV = list;
        this.filesInList = filesInList;

        SetupListViewAdapter();
    }

    // Constructor #3
    public SongListObject(Context ctx, DynamicListView list, ArrayList_String_Special filesInList, boolean inIsSetList)
    {
        songLV = list;
        this.filesInList = filesInList;

        SetupListViewAdapter();

        isSetList = inIsSetList;
    }

    // Constructor #4
    public SongListObject(Context ctx)
    {
    }

    // Constructor #5
    public SongListObject(Context ctx, DynamicListView list)
    {
        // Constructors #4 and #5 leave the names list and adapter null. Methods that read the
        // adapter without a null check must wait until updateSongList has built one.
        songLV = list;
    }

    public void updateViews(Context ctx, DynamicListView list, View emptyView)
    {
        songListAdapter = null;

        songLV = list;
        this.emptyView = emptyView;

        SetupListViewAdapter();
    }

    public void setFilesList(ArrayList_String_Special list)
    {
        filesInList = list;
    }

    public ArrayList_String_Special getFilesList()
    {
        return filesInList;
    }

    public void setListAdapter(SimpleAdapter adapter)
    {
        songListAdapter = adapter;
    }

    public SimpleAdapter getListAdapter()
    {
        return songListAdapter;
    }

    public DynamicListView getListView()
    {
        return songLV;
    }

    public int getListCount()
    {
        return songLV.getCount();
    }

    public void setListViewVisible(boolean visible)
    {
        if(songLV != null) {
            if (visible) {
            songLV.setVisibility(View.VISIBLE);
            } else {
                songLV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns null when there is no adapter or the index lies outside 0..count-1.
     */
    public String getSongName(int index)
    {
        if (songListAdapter == null)
        {
            return null;
        }

        if (index < 0 || songListAdapter.getCount() <= index)
        {
            return null;

        }

        return songListAdapter.getItem(index);
    }

    public String getRequestedSong()
    {
        return requestedSong;
    }

    public void setRequestedSong(String currentSong)
    {
        // A name not in the list, or no list at all, is ignored and any earlier request stays. The
        // match is case-sensitive.
        if (filesInList != null)
        {

            if (filesInList.contains(currentSong))
            {
                requestedSong = currentSong;
            }
        }
    }

    public int getLastViewedSong()
    {
        return lastSongViewed;
    }

    public void setLastViewedSong(int index)
    {
        // Needs an adapter. An index at or past its count is ignored.
        if (index < songListAdapter.getCount())
        {
            lastSongViewed = index;
        }
    }

    public Boolean getWasShowingSong()
    {
        return wasShowingSong;
    }

    public void setWasShowingSong(Boolean wasShowing)
    {
        this.wasShowingSong = wasShowing;
    }

    public boolean addToSongList(String songName)
    {
        try
        {
            if ((songName != null) && !songName.isEmpty())
            {

                //Lazy initialization
                if (filesInList == null)
                {
                    filesInList = new ArrayList_String_Special();
                }

                //Check for duplicates
                if (filesInList.notInList_IgnoreCase(songName))
                {
                    filesInList.add(songName);
                }

                requestedSong = songName;

                return true;
            }
        }
        catch (Exception e)
        {
            Log.e(Module_ID, e.getLocalizedMessage());
        }

        return false;
    }

    public boolean removeFromSongList(String songName)
    {

        if (filesInList != null)
        {
            // Removal matches case-sensitively and drops any pending request.
            if (filesInList.contains(songName))
            {
                filesInList.remove(songName);
                requestedSong = null;

                if (filesInList.isEmpty())
                {
                    // An empty list drops the adapter so nothing is notified. updateSongList then
                    // takes its empty path.
                    songListAdapter = null;
                }

                if (songListAdapter != null)
                {
                    songListAdapter.notifyDataSetChanged();
                }

                return true;
            }
        }

        return false;
    }

    public Integer updateSongList(Context ctx)
    {

        // Returns 0 when there are no songs, -1 when there is no list view, and otherwise the item
        // count of the new adapter.
        if (filesInList == null || filesInList.isEmpty())
        {
            if ((songListAdapter != null) && !songListAdapter.isEmpty())
            {
                songListAdapter.clear();
            }

            if (songLV != null)
            {
                songLV.setVisibility(View.GONE);
            }

            if (emptyView != null)
            {
                emptyView.setVisibility(View.VISIBLE);
            }

            return 0;
        }

        if (emptyView != null)
        {
            emptyView.setVisibility(View.GONE);
        }

        if (songLV != null)
        {
            songLV.setVisibility(View.VISIBLE);

            // Set lists are not sorted; their stored order is shown as is.
            if (!isSetList)
            {
                //Sort alpha
                Collections.sort(filesInList, new SmarterListSort());
            }

            //We need a new adapter
            songListAdapter = new SimpleAdapter(filesInList, ctx);

            //Set list view adapter
            songLV.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            songLV.setAdapter(songListAdapter);
            songLV.setCheeseList(filesInList);
            // Runs after setAdapter so positions and the visible range refer to the new adapter.
            enforceRequestedSong();
            songListAdapter.notifyDataSetChanged();

            return songListAdapter.getCount();
        }

        return -1;
    }

    public int getSongIndex(String currentSong)
    {

        // Case-sensitive, giving -1 when absent. Needs a non-null names list.
        return filesInList.indexOf(currentSong);
    }

    /**
     * Needs an adapter. Returns the position scrolled to, or -1. The request is cleared only when
     * found, so an unmatched one waits for the next call.
     */
    public Integer enforceRequestedSong()
    {
        int count = songListAdapter.getCount();

        if (requestedSong != null)
        {

            int x = 0;
            // If a song was requested, scroll to it
            for (x = 0; x < count; x++)
            {
                if (songListAdapter.getItem(x).equals(requestedSong))
                {

                    //Check range - only scroll to it if it is outside the current view range
                    if ((x < songLV.getFirstVisiblePosition()) || (x > songLV.getLastVisiblePosition()))
                    {
                        songLV.setSelection(x);
                    }

                    requestedSong = null;
                    return x;
                }
            }
        }

        return -1;
    }

    private void SetupListViewAdapter()
    {
    }

    // DATA MEMBERS
    DynamicListView songLV;
    private ArrayList_String_Special filesInList;
    private SimpleAdapter songListAdapter;
    private String requestedSong;
    private int lastSongViewed = 0;
    Boolean wasShowingSong = false;
    View emptyView;
    Boolean isSetList = false;
    private final String Module_ID = "SongListObject";
}
