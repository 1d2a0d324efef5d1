/*
 * Builds the rows of a list of note filters, one plain single-line text row per NoteFilter,
 * reading the list by reference so changes to it show after a redraw. Each row shows the filter
 * title. Color filters get a background matching their color name, and screen-name filters get the
 * individual blue shade.
 */
package com.quanetix.android.notes;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.ArrayList;

public class NotesFilterListAdapter extends BaseAdapter {
   
   private UBActivity activity;
   private ArrayList<NoteFilter> noteFilterItems;

   public NotesFilterListAdapter(UBActivity activity, ArrayList<NoteFilter> noteFilterItems, Handler refreshNotesListView) {
      this.activity = activity;
      this.noteFilterItems = noteFilterItems;
   }
   
   @Override
   public int getCount() {
      return noteFilterItems.size();
   }

   @Override
   public Object getItem(int position) {
      return noteFilterItems.get(position);
   }

   @Override
   public long getItemId(int position) {
      return position;
   }
   
   @Override
   public View getView(final int position, View convertView, ViewGroup parent) {           

      NoteFilter noteFilter = noteFilterItems.get(position);
      View vi = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_list_item_1, null);
            
      TextView titleTV = (TextView) vi.findViewById(android.R.id.text1);

      titleTV.setText(noteFilter.getTitle());
      
      // Only COLOR filters are colored by their value. A filter of any other type whose value is
      // "My Blue Notes", in any letter case, also gets the blue shade. All other rows keep the
      // layout's default background.
      if(noteFilter.getType() == NoteFilter.Type.COLOR)
      {
         titleTV.setBackgroundColor(getColor(noteFilter.getValue()));
      }
      else if(noteFilter.getType() == NoteFilter.Type.SCREENNAME || noteFilter.getValue().equalsIgnoreCase("My Blue Notes"))
      {
         titleTV.setBackgroundColor(activity.getResources().getColor(R.color.notes_individual_blue));
      }
      
      return vi;
   }
   

   /**
    * Maps a color name to a color resource by exact, case-sensitive match, so "Pink" or an unknown
    * name falls to the pink default. A null name throws NullPointerException from the string
    * switch.
    */
   private int getColor(String color)
   {
      int result = 0;
      
      
      switch(color)
      {
         case "pink":
            result = activity.getResources().getColor(R.color.notes_pink);
            break;
         case "green":
            result = activity.getResources().getColor(R.color.notes_green);
            break;
         case "yellow":
            result = activity.getResources().getColor(R.color.notes_yellow);
            break;
         case "blue":
            result = activity.getResources().getColor(R.color.notes_blue);
            break;
         default:
            result = activity.getResources().getColor(R.color.notes_pink);
            break;
      }
            
      return result;
   }

}
