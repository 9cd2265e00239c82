package com.Branedor.PickinAndGrinninSongbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.Branedor.PickinAndGrinninSongbook.adapter.SimpleAdapter;

import java.util.Collections;

/**
 * The song list view. It keeps the list of names it shows (the "cheese list"); when reordering
 * is on, a row dragged by its right edge moves through the list, and the adapter is told.
 */
public class DynamicListView extends ListView {

    // the share of a row's width, from its right edge, that starts a drag
    private static final float DRAG_HANDLE_WIDTH = 0.2f;

    private ArrayList_String_Special mCheeseList;
    private boolean mReorderEnabled = false;
    private int mDragPosition = INVALID_POSITION;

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

    public void setReorderEnabled(boolean enabled) {
        mReorderEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mReorderEnabled && mCheeseList != null) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (position != INVALID_POSITION && event.getX() > getWidth() * (1 - DRAG_HANDLE_WIDTH)) {
                        mDragPosition = position;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mDragPosition != INVALID_POSITION) {
                        if (position != INVALID_POSITION && position != mDragPosition) {
                            // the dragged song moves one row at a time towards the finger
                            int step = position > mDragPosition ? 1 : -1;
                            for (int p = mDragPosition; p != position; p += step) {
                                Collections.swap(mCheeseList, p, p + step);
                            }
                            mDragPosition = position;
                            ((SimpleAdapter) getAdapter()).notifyReordered();
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mDragPosition != INVALID_POSITION) {
                        mDragPosition = INVALID_POSITION;
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
