package com.Branedor.PickinAndGrinninSongbook;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The song list view. It keeps the list of names it shows (the "cheese list"), which a drag
 * reorders.
 */
public class DynamicListView extends ListView {

    private ArrayList_String_Special mCheeseList;

    public DynamicListView(Context context) {
        super(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCheeseList(ArrayList_String_Special cheeseList) {
        mCheeseList = cheeseList;
    }
}
