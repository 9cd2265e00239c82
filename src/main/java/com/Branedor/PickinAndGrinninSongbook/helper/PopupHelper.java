/*
 * Builds and positions popup windows. newBasicPopupWindow makes a wrap-content window that takes
 * focus and closes when touched outside. showLikeQuickAction measures the content view and shows a
 * window above and to the left of an anchor view, in screen coordinates.
 */
package com.Branedor.PickinAndGrinninSongbook.helper;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupHelper {

    public static PopupWindow newBasicPopupWindow(Context context) {
        final PopupWindow window = new PopupWindow(context);

        window.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside touches dismiss the popup and are consumed; every other touch returns
                // false and reaches the content.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    window.dismiss();
                    return true;
                }
                return false;
            }

        });


        window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        window.setFocusable(true);
        // ACTION_OUTSIDE reaches the interceptor above only while the window is outside-touchable.
        window.setOutsideTouchable(true);

        window.setBackgroundDrawable(new BitmapDrawable());

        return window;
    }

    /**
     * Places the popup so its bottom-right corner meets the anchor's top-left corner, then shifts
     * it by dx and dy. Pass -1 as popupHeight to use the measured height. For example, an anchor
     * at (300, 500), a 200 by 100 popup and no shift gives (100, 400).
     */
    public static void showLikeQuickAction(PopupWindow popupWindow, View popupView, View anchor, int dx, int dy, int popupHeight) {
        int loc[] = new int[2];
        anchor.getLocationOnScreen(loc);
        Rect anchorRect = new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(),
                loc[1] + anchor.getHeight());

        // The content is measured first because a view that has not been shown has no laid-out
        // size to read.
        popupView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        int windowWidth = popupView.getMeasuredWidth();
        int windowHeight;

        if (popupHeight == -1) {
            windowHeight = popupView.getMeasuredHeight();
        } else {
            windowHeight = popupHeight;
        }
        int xPos = anchorRect.left - windowWidth + dx;
        int yPos = anchorRect.top - windowHeight + dy;

        // NO_GRAVITY makes xPos and yPos plain screen offsets, matching the coordinates from
        // getLocationOnScreen.
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }
}
