/*
 * Pages a fixed number of SongViewFragment instances, one per position, with the count set at
 * construction. It also records which fragment the pager currently shows, so callers can reach it
 * through getCurrentFragment. That reference is null until the pager first calls setPrimaryItem.
 */
package com.Branedor.PickinAndGrinninSongbook.songobjects;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.Branedor.PickinAndGrinninSongbook.SongViewFragment;

public class MyAdapter extends FragmentStatePagerAdapter
{

   int userDefinedCount;

   private Fragment mCurrentFragment;

   public MyAdapter(FragmentManager fm, int count)
   {
      super(fm);
      userDefinedCount = count;
   }

   @Override
   public int getCount()
   {
      return userDefinedCount;
   }

   @Override
   public Fragment getItem(int position)
   {
      return SongViewFragment.newInstance(position);
   }


   public Fragment getCurrentFragment()
   {
      return mCurrentFragment;
   }

   @Override
   public void setPrimaryItem(ViewGroup container, int position, Object object)
   {
      if (getCurrentFragment() != object)
      {
         // The pager passes in the object it received from instantiateItem, which for this adapter
         // is a Fragment, so the cast holds.
         mCurrentFragment = ((Fragment) object);
      }
      super.setPrimaryItem(container, position, object);
   }


}
