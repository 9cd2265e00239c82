/*
 * Holds a setlist's name, modification time, content hash and songs, and converts between a list
 * of song lines and one text block. setSetlistConents fills songsInList from text but leaves
 * setlistContents and the hash untouched. buildSetlistFileContents rebuilds the text from the list
 * and sets the hash from it, so it must run after the list changes before getSetlistContents or
 * getHash reflect the change.
 */
package com.Branedor.PickinAndGrinninSongbook.db;

import com.Branedor.PickinAndGrinninSongbook.ArrayList_String_Special;

import java.util.Arrays;

public class SetlistInfo {
    private String name;

    private long modifiedDate;

    // hash of the setlist contents, used to identify changes
    private int hash;

    // Songs in the setlist, one entry per line of the contents.
    private ArrayList_String_Special songsInList;

    //Stores the setlistContents
    private String setlistContents;

    /**
     * Contents start empty, not null, before any build; the song list stays null.
     */
    public SetlistInfo(){
        setlistContents = "";
    }

    public SetlistInfo(String name, int modifiedDate){
        this();
        this.name = name;
        this.modifiedDate = modifiedDate;
    }


    public String getName() {
        return name;
    }


    public long getModifiedDate() {
        return modifiedDate;
    }


    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void markModifiedDate() {
        this.modifiedDate = System.currentTimeMillis();
    }

    public int getHash() {
        return hash;
    }

    public void setHash(int hash) {
        this.hash = hash;
    }

    /**
     * Appends the platform line separator after every song, the last included, so on Linux songs A
     * and B give "A\nB\n"; a null or empty list returns false and keeps the old contents and hash.
     */
    public boolean buildSetlistFileContents(){
        if (songsInList != null && songsInList.size() > 0){
            StringBuilder stringBuilder = new StringBuilder();
            for (String item: songsInList) {
                stringBuilder.append(item).append(System.getProperty("line.separator"));
            }

            setlistContents = stringBuilder.toString();
            setHash(setlistContents.hashCode());
            return true;
        }
        return false;
    }

    public String getSetlistContents() {
        return setlistContents;
    }

    public boolean setSetlistConents(String contents) {
        if (contents != null) {
            // Splits on LF or CRLF; trailing empty lines are dropped, and an empty string still
            // gives one empty entry.
            String[] lines = contents.split("\r?\n");
            if (lines.length > 0) {
                // Update the songsInList based on the lines in the file.
                songsInList = new ArrayList_String_Special();
                songsInList.addAll(Arrays.asList(lines));
                return true;
            }
        }
        return false;
    }

    public ArrayList_String_Special getSongsInList() {
        return songsInList;
    }

    public void setSongsInList(ArrayList_String_Special songsInList) {
        this.songsInList = songsInList;
    }
}
