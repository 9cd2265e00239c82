/*
 * A plain holder of references: each Set method stores the given object and the matching Get
 * returns that same reference, with no copying or checks.
 */
package com.Branedor.PickinAndGrinninSongbook;

import com.Branedor.PickinAndGrinninSongbook.songobjects.MyAdapter;
import com.Branedor.PickinAndGrinninSongbook.songobjects.ViewPagerNoKeypadLR;

import java.util.ArrayList;

// Class for holding information across activity restarts
public class RetainedData {
    // data to be retained between activity instances
    ArrayList<SongListObject> savedLists = null;
    /**
     * Has no initializer, so it stays null until SetSavePagesAdapter is called, like savedLists
     * and savedSongPager.
     */
    MyAdapter savedSongPagesAdapter;
    ViewPagerNoKeypadLR savedSongPager = null;
    /**
     * The song strings start empty rather than null, so callers can read them before anything is
     * saved.
     */
    String savedSongText = "";
    String savedSongName = "";

    ArrayList<SongListObject> GetSavedLists() {
        return savedLists;
    }

    void SetSavedLists(ArrayList<SongListObject> newLists) {
        savedLists = newLists;
    }

    MyAdapter GetSavedPagesAdapter() {
        return savedSongPagesAdapter;
    }

    void SetSavePagesAdapter(MyAdapter adapter) {
        savedSongPagesAdapter = adapter;
    }

    ViewPagerNoKeypadLR GetSavedPager() {
        return savedSongPager;
    }

    void SetSavedSongPager(ViewPagerNoKeypadLR newPager) {
        savedSongPager = newPager;
    }

    String GetSavedSongText() {
        return savedSongText;
    }

    void SetSavedSongText(String text) {
        savedSongText = text;
    }

    String GetSavedSongName() {
        return savedSongName;
    }

    void SetSavedSongName(String name) {
        savedSongName = name;
    }
}
