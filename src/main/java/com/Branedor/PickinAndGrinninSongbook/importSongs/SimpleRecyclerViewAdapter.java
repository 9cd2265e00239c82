/*
 * Shows a list of strings in a RecyclerView, one simple_recycler_item row per entry, with each
 * row's TextView set from the list by position. Only the list reference is stored, so its size and
 * contents at bind time decide what appears.
 */
package com.Branedor.PickinAndGrinninSongbook.importSongs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Branedor.PickinAndGrinninSongbook.ArrayList_String_Special;
import com.Branedor.PickinAndGrinninSongbook.R;

public class SimpleRecyclerViewAdapter extends RecyclerView.Adapter<SimpleRecyclerViewAdapter.ViewHolder>
{

   ArrayList_String_Special SubjectValues;

   Context context;

   /**
    * These fields hold only the most recently inflated row and holder; each call of
    * onCreateViewHolder overwrites them.
    */
   View       itemView;
   ViewHolder viewHolder;
   TextView   textView;

   public static class ViewHolder extends RecyclerView.ViewHolder
   {

      public TextView textView;

      public ViewHolder(View v)
      {
         super(v);

         // The row layout must contain a view with id theTextView; looking it up once here spares
         // a lookup on every bind.
         textView = v.findViewById(R.id.theTextView);

      }

   }


   public SimpleRecyclerViewAdapter(Context ctx, ArrayList_String_Special SubjectsArray)
   {
      SubjectValues = SubjectsArray;
      context = ctx;

   }

   @Override
   public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
   {
      itemView = LayoutInflater.from(context).inflate(R.layout.simple_recycler_item, parent, false);

      viewHolder = new ViewHolder(itemView);

      return viewHolder;
   }

   @Override
   public void onBindViewHolder(ViewHolder holder, final int position)
   {
      holder.textView.setText(SubjectValues.get(position));

   }

   @Override
   public int getItemCount()
   {

      // The list must be non-null, because its size is read directly.
      return SubjectValues.size();
   }


}
