/*
 * Backs a ListView of song file names. Each row shows the name split into a title and an
 * extension, the adapter offers a fast-scroll index built from first letters, and it filters by
 * case-insensitive substring. The constructor copies the given list into unfilteredList. Filtering
 * and clearFilter then rebuild itemList in place from that copy, so itemList stays the same list
 * object that ArrayAdapter holds. Flags record whether a filter is active or pending and whether
 * the list was reordered; callers read them, and notifyReorderSaved resets the reorder flag.
 */
package com.Branedor.PickinAndGrinninSongbook.adapter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.Branedor.PickinAndGrinninSongbook.ArrayList_String_Special;
import com.Branedor.PickinAndGrinninSongbook.R;
import com.Branedor.PickinAndGrinninSongbook.helper.PreferenceHelper;
import com.Branedor.PickinAndGrinninSongbook.util.StringUtil;

import java.util.List;
import java.util.Locale;

public class SimpleAdapter extends ArrayAdapter<String> implements SectionIndexer, Filterable {
	static class ViewHolder {
		public TextView name;
		public TextView type;
	}
	private List<String> itemList;
	/**
	 * Snapshot of the full list; both the filter and clearFilter rebuild itemList from it.
	 */
	private List<String> unfilteredList; //not to be modified!
	private Context context;
	/**
	 * One lowercase letter per section, in order of first appearance in the list, with "a" as a
	 * fallback.
	 */
	private String sections;
	final int INVALID_ID = -1;
	private Boolean listIsFiltered = false;
	private Boolean filterRequestInProcess = false;
	private Boolean hasBeenReordered = false;

	public SimpleAdapter(List<String> itemList, Context ctx) {
		super(ctx, R.layout.png_list_layout, itemList);
		this.itemList = itemList;

		unfilteredList = new ArrayList_String_Special();
		unfilteredList.addAll(itemList);

		context = ctx;
		sections = "";
		// For the items Zed, apple, 3 Blind, Zoo the loop yields "za": the digit is skipped and
		// the second z is a duplicate. An empty item throws on charAt and the catch ignores it.
		for (int i = 0; i < itemList.size(); i++) {
			String line = itemList.get(i).toLowerCase(Locale.US);
			try {
				if(line.charAt(0) >= 'a' && line.charAt(0) <= 'z')
				{if (sections.indexOf(line.charAt(0)) == -1)	
					sections += line.charAt(0);}
				
			} catch (IndexOutOfBoundsException e) {}
		}
		if (sections == "")
			sections = "a";
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public String getItem(int position) {
		// A position equal to the size returns the last item instead of throwing; any other
		// out-of-range position still throws from get.
		if (itemList.size() == position)
			return itemList.get(itemList.size() - 1);
		else
			return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (position < 0 || position >= itemList.size())
			return INVALID_ID;
		String item = getItem(position);
		// IDs come from the string hash, so two equal names share an ID.
		return item.hashCode();
	}

	@Override
	public boolean hasStableIds() 
	{
		// Stable IDs are only reported on API levels below 20
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
			return true;
		else
			return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Text size and type visibility are applied only when a row is first inflated; recycled
		// rows keep the settings they were built with.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.png_list_layout, null);
			// Configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = view.findViewById(R.id.name);
			viewHolder.type = view.findViewById(R.id.type);
			if (PreferenceHelper.getLargeListTextSetting(context)) {
				viewHolder.name.setMinimumHeight(48);
				TextViewCompat.setTextAppearance(viewHolder.name, R.style.TextAppearance_AppCompat_Large);
			}
			// Determine visibility of type
			if (PreferenceHelper.getShowTypeSetting(context)) {
				viewHolder.type.setVisibility(View.VISIBLE);
			} else {
				viewHolder.type.setVisibility(View.GONE);
			}
			// Set holder in tag for later use
			view.setTag(viewHolder);
		}
		else view = convertView;

		// Fill out the view
		ViewHolder viewHolder = (ViewHolder)view.getTag();
		String item = itemList.get(position);
		
		// For "Song.pdf" the name is "Song" and the type is "pdf". A name with no dot, or whose
		// last dot is at index 0 like ".hidden", is shown whole with an empty type.
		int splitPos = item.lastIndexOf(".");
		if (splitPos > 0) {
			viewHolder.name.setText(item.substring(0,item.lastIndexOf(".")));
			viewHolder.type.setText(item.substring(splitPos + 1));
		} else {
			viewHolder.name.setText(item);
			viewHolder.type.setText("");
		}
		return view;
	}

	public int getPositionForSection(int section) {
		Log.d("ListView", "Get position for section");
		if (section < 0)
			section = 0;
		// Returns the first item whose lowercase first letter matches the section letter; with
		// sections "ab", section 1 gives the index of the first item starting with b. Out-of-range
		// sections and no match both give 0.
		if (sections.length() > section)
		{
			for (int i=0; i < getCount(); i++) {
				String o = getItem(i).toLowerCase(Locale.US);
				if (o.charAt(0) == sections.charAt(section)) {
					return i;
				}
			}
			return 0;
		} else
			return 0;
	}

	public int getSectionForPosition(int position) {
		Log.d("ListView", "Get section");
		return 0;
	}

	public Object[] getSections() {
		Log.d("ListView", "Get sections");
		// Each letter becomes a one-character string for the fast-scroll index.
		String[] sectionsArr = new String[sections.length()];
		for (int i=0; i < sections.length(); i++)
			sectionsArr[i] = ""+ sections.charAt(i);
		return sectionsArr;
	}


	@Override
	public Filter getFilter() {
		// The pending flag set here is cleared only by publishResults or clearFilter, so
		// isBusyWithFilterRequest stays true until results arrive.
		filterRequestInProcess = true;
		Filter filter = new MyCustomFilter();
		return filter;
	}

	private class MyCustomFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			ArrayList_String_Special filteredItems = new ArrayList_String_Special();

			// Matching always starts from unfilteredList, so narrowing or widening a search works
			// from the full list, and an empty constraint restores every item.
			if (!TextUtils.isEmpty(constraint))
			{
				for (String listItem: unfilteredList) {
					if (StringUtil.containsStringIgnoreCase(listItem, constraint.toString()))
						filteredItems.add(listItem);
				}
				listIsFiltered = true;
			}
			else
			{
				filteredItems.addAll(unfilteredList);
				listIsFiltered = false;
			}

			results.values = filteredItems;
			results.count = filteredItems.size();

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Refills the list ArrayAdapter holds rather than replacing it, so the adapter shows
			// the new rows; an empty result invalidates the data set instead of reporting a
			// change.
			itemList.clear();
			itemList.addAll((ArrayList_String_Special)results.values);
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
			filterRequestInProcess = false;

		}
	}

	public boolean isFiltered () {return listIsFiltered;}
	public boolean isBusyWithFilterRequest () {return filterRequestInProcess;}

	public void clearFilter(){
		// Does nothing unless a filter is active and the snapshot has items.
		if (listIsFiltered && (unfilteredList.size()>0)) {
			itemList.clear();
			itemList.addAll(unfilteredList);
			notifyDataSetChanged();
			listIsFiltered = false;
			filterRequestInProcess = false;
		}
	}

	public boolean getHasBeenReordered() {return hasBeenReordered;}

	public void notifyReorderSaved() {hasBeenReordered = false;}

	/**
	 * Marks the order as changed and redraws; the flag stays set until notifyReorderSaved.
	 */
	public void notifyReordered()
	{
		hasBeenReordered = true;
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
