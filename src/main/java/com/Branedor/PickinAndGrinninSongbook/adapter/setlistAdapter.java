package com.Branedor.PickinAndGrinninSongbook.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Branedor.PickinAndGrinninSongbook.R;
import com.Branedor.PickinAndGrinninSongbook.db.SetlistInfo;

import java.util.ArrayList;

/**
 * RecyclerView adapter that shows each setlist's name on one line. It keeps the caller's list by
 * reference, so a caller that changes the list must notify the adapter.
 */
public class setlistAdapter extends RecyclerView.Adapter<setlistAdapter.MyViewHolder> {
	private ArrayList<SetlistInfo> mDataset;

	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and you
	// provide access to all the views for a data item in a view holder
	
	public static class MyViewHolder extends RecyclerView.ViewHolder {
		public View layout;
		public TextView textView;

		public MyViewHolder(View v) {
			super(v);
			layout = v;
			// The row layout must contain theTextView. Otherwise this is null and binding fails.
			textView = v.findViewById(R.id.theTextView);
		}
	}


	// Provide a suitable constructor (depends on the kind of dataset)
	public setlistAdapter(ArrayList<SetlistInfo> myDataset) {
		mDataset = myDataset;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public setlistAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
															int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
			.inflate(R.layout.simple_setlist_line, parent, false);
		
		// The row was inflated against the parent without attaching it, so the parent's layout
		// params apply and RecyclerView adds the view itself.
		MyViewHolder vh = new MyViewHolder(v);
		return vh;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {
		// - get element from your dataset at this position
		// - replace the contents of the view with that element
		holder.textView.setText(mDataset.get(position).getName());
	
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		// Reads the shared list live, so the count follows any change the caller makes.
		return mDataset.size();
	}
}
