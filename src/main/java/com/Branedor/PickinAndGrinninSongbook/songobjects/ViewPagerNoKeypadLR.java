package com.Branedor.PickinAndGrinninSongbook.songobjects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that leaves D-pad left and right presses to other handlers, as
 * NestedScrollViewUpDnCntrl does with up and down.
 */
public class ViewPagerNoKeypadLR extends ViewPager
{
   public ViewPagerNoKeypadLR(Context context)
   {
      super(context);
   }

   public ViewPagerNoKeypadLR(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   @Override
   public boolean executeKeyEvent(KeyEvent event)
   {
      if(
         event.getAction() == KeyEvent.ACTION_DOWN &&
         (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
        )
      {
         return false;
      }

      return super.executeKeyEvent(event);
   }
}
