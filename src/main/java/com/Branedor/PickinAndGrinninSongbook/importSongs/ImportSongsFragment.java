/*
 * Shows one import page: a heading with the page number and a list of entries found in the
 * Download folder of external storage. newInstance stores the page number in the argument bundle,
 * and onCreate reads it before onCreateView uses it. onCreateView prepares the RecyclerView, then
 * starts a ReadSongsInFolderAsync task whose callback hands the results to updateRecyclerViewList.
 * Every page scans the same folder, whatever its number.
 */
package com.Branedor.PickinAndGrinninSongbook.importSongs;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Branedor.PickinAndGrinninSongbook.ArrayList_String_Special;
import com.Branedor.PickinAndGrinninSongbook.R;
import com.Branedor.PickinAndGrinninSongbook.async.ReadSongsInFolderAsync;
import com.Branedor.PickinAndGrinninSongbook.util.FileUtil;

public class ImportSongsFragment extends Fragment
{
   public static final String ARG_PAGE = "ARG_PAGE";

   private int mPage;
   private RecyclerView mRecyclerView;
   private SimpleRecyclerViewAdapter mSimpleRecyclerAdapter;

   private LinearLayoutManager mLinearLayoutManager;

   public static ImportSongsFragment newInstance(int page)
   {
      Bundle args = new Bundle();
      args.putInt(ARG_PAGE, page);
      ImportSongsFragment fragment = new ImportSongsFragment();
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Requires creation through newInstance, since the arguments bundle is read without a null
      // check.
      mPage = getArguments().getInt(ARG_PAGE);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.import_fragment, container, false);
      TextView tv = view.findViewById(R.id.importFragmentText);
      tv.setText("Fragment #" + mPage);

      mRecyclerView = view.findViewById(R.id.songsInFolder);
      mLinearLayoutManager = new LinearLayoutManager(getActivity());
      // The layout manager is set now, so the list can render as soon as an adapter arrives from
      // the background task.
      mRecyclerView.setLayoutManager(mLinearLayoutManager);

      ReadSongsInFolderAsync.AsyncResponse asyncResponse = new ReadSongsInFolderAsync.AsyncResponse()
      {
         @Override
         public void processFinish(ArrayList_String_Special results)
         {
            updateRecyclerViewList(results);
         }
      };
      ReadSongsInFolderAsync rsifa = new ReadSongsInFolderAsync(asyncResponse);

      String targetFolder = FileUtil.safeAppendFolderToPath(Environment.getExternalStorageDirectory().getAbsolutePath(), "Download");
      // The scan runs in the background, so the list stays empty until processFinish delivers the
      // results.
      rsifa.execute(targetFolder);

      return view;
   }

   public boolean updateRecyclerViewList(ArrayList_String_Special songTitles)
   {
      // Each result set gets a new adapter rather than an update to an existing one; getActivity()
      // supplies the context used for inflating rows.
      mSimpleRecyclerAdapter = new SimpleRecyclerViewAdapter(getActivity(), songTitles);
      mRecyclerView.setAdapter(mSimpleRecyclerAdapter);

      // Always returns true, whatever the list holds.
      return true;
   }
}
