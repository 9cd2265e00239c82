/*
 * Holds one key function for BluetoothKeyhelper: its numeric id, the preference key text read from
 * a string resource, and, with the four-argument constructor, a suggested default key code.
 */
package com.Branedor.PickinAndGrinninSongbook.helper;

import android.content.Context;

public class BT_Func {
    /**
     * Stays false after the three-argument constructor, so defaultKey is left unset and must not
     * be read.
     */
    boolean hasDefault = false;
    int defaultKey;
    public int id;
    public String prefstring;

    BT_Func(Context context, int theID, int prefStringResID) {
        id = theID;
        prefstring = context.getString(prefStringResID);
    }

    BT_Func(Context context, int theID, int prefStringResID, int suggestedDefaultKey) {
        defaultKey = suggestedDefaultKey;
        hasDefault = true;
        id = theID;
        prefstring = context.getString(prefStringResID);
        defaultKey = suggestedDefaultKey;
    }

    String getPrefString() {
        return prefstring;
    }

    int getFunctionId() {
        return id;
    }
}
