/*
 * Supplies the three import tabs to a ViewPager. The title array fixes both the page count and the
 * tab labels, and each page is a new ImportSongsFragment given a one-based page number.
 */
package com.Branedor.PickinAndGrinninSongbook.importSongs;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ImportFragmentPagerAdapter extends FragmentPagerAdapter
{
   private Context context;
   private String tabTitles[] = new String[] { "Mail", "Download", "Bluetooth" };

   public ImportFragmentPagerAdapter(FragmentManager fm, Context ctx)
   {
      super(fm);
      context = ctx;
   }

   @Override
   public int getCount()
   {
      return tabTitles.length;
   }

   @Override
   public Fragment getItem(int position)
   {
      // Pages are numbered from 1, so position 0 (Mail) yields page 1 and position 2 (Bluetooth)
      // yields page 3.
      return ImportSongsFragment.newInstance(position + 1);
   }

   @Override
   public CharSequence getPageTitle(int position)
   {
      return tabTitles[position];
   }
}
