/*
 * Gives a menu item a submenu with two sort entries instead of an action view. Because hasSubMenu
 * returns true, the menu calls onPrepareSubMenu before showing it, and that method rebuilds the
 * entries each time. This provider is the click listener for both entries, and it consumes every
 * click without further action.
 */
package com.Branedor.PickinAndGrinninSongbook.provider;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.view.ActionProvider;

public class NewSongActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener
{

   private Context mContext;

   public NewSongActionProvider(Context context)
   {
      super(context);
      mContext = context;
   }

   @Override
   public View onCreateActionView()
   {
      return null;
      // Not used
   }

   @Override
   public boolean onPerformDefaultAction()
   {
      return super.onPerformDefaultAction();
   }

   @Override
   public boolean hasSubMenu()
   {
      return true;
   }

   @Override
   public void onPrepareSubMenu(SubMenu subMenu)
   {
      // Clearing first keeps repeated preparations from adding the entries twice.
      subMenu.clear();

      subMenu.add("Sort by name").setOnMenuItemClickListener(this).setIcon(android.R.drawable.arrow_up_float);
      subMenu.add("Sort by type").setOnMenuItemClickListener(this);
   }

   @Override
   public boolean onMenuItemClick(MenuItem item)
   {
      // Returning true marks the click as handled, so it is not passed on.
      return true;

   }



}
