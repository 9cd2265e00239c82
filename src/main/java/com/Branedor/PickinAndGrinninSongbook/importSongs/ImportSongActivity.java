/*
 * Hosts the import screen. It applies the stored color scheme, inflates the layout and attaches an
 * ImportFragmentPagerAdapter to the pager. It then links the tab strip to that pager, so the tabs
 * come from the adapter's pages and titles.
 */
package com.Branedor.PickinAndGrinninSongbook.importSongs;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.Branedor.PickinAndGrinninSongbook.R;
import com.Branedor.PickinAndGrinninSongbook.helper.PreferenceHelper;
import com.google.android.material.tabs.TabLayout;

public class ImportSongActivity extends AppCompatActivity
{
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      // Always apply color scheme before super.onCreate, as the other screens do
      PreferenceHelper.applyColorScheme(this);
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_import_song);

      ViewPager importViewpager = findViewById(R.id.importViewpager);
      importViewpager.setAdapter(new ImportFragmentPagerAdapter(getSupportFragmentManager(), this));
      TabLayout tabLayout = findViewById(R.id.sliding_tabs);
      // Builds one tab per adapter page, labelled by getPageTitle, and keeps tab selection and
      // swiping in step.
      tabLayout.setupWithViewPager(importViewpager);
   }
}
