/*
 * A NestedScrollView that refuses D-pad up and down presses, so those keys do not scroll it. Every
 * other key event goes to the normal NestedScrollView handling.
 */
package com.Branedor.PickinAndGrinninSongbook.songobjects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.core.widget.NestedScrollView;

public class NestedScrollViewUpDnCntrl extends NestedScrollView
{

   public NestedScrollViewUpDnCntrl(Context context)
   {
      this(context, null);
   }

   public NestedScrollViewUpDnCntrl(Context context, AttributeSet attrs)
   {
      this(context, attrs, 0);
   }

   public NestedScrollViewUpDnCntrl(Context context, AttributeSet attrs, int defStyleAttr)
   {
      super(context, attrs, defStyleAttr);
   }

   @Override
   public boolean executeKeyEvent(KeyEvent event)
   {
      if(
         event.getAction() == KeyEvent.ACTION_DOWN &&
         (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)
        )
      {
         // Only the press (ACTION_DOWN) is refused; returning false reports the event as not
         // handled here.
         return false;
      }

      return super.executeKeyEvent(event);
   }
}
