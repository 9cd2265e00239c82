/*
 * Adds a case-insensitive check for whether a string is absent from the list.
 */
package com.Branedor.PickinAndGrinninSongbook;

import java.util.ArrayList;

public class ArrayList_String_Special extends ArrayList<String> {
    private static final long serialVersionUID = 1L;

    public boolean notInList_IgnoreCase(Object object) {
        boolean result = true;
        // The argument is cast to String before the loop; the result stays true for an empty list
        // and turns false at the first element equal to it ignoring case.
        String Title = (String) object;
        for (String Entry : this) {
            if (Title.equalsIgnoreCase(Entry)) {
                result = false;
                break;
            }
        }

        return result;

    }

}
