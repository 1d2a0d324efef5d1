/*
 * Shows every stored note filter in a list inside this layout and reports the tapped filter to the
 * caller. The filters are read once from NotesDB when the view is built, so filters stored later
 * appear only in a new instance. A tap wraps the NoteFilter in a Message and sends it to the
 * handler passed in.
 */
package com.quanetix.android.notes;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.ArrayList;

public class NotesFilterListView extends LinearLayout {

   private UBActivity activity;
   private LinearLayout ll;
   private ListView noteLV = null;

   public NotesFilterListView(final UBActivity activity, final Handler notesFilterHandler) {

      super(activity);
      this.activity = activity;

      LayoutInflater li = activity.getLayoutInflater();
      NotesDB ndb = NotesDB.getInstance(activity);

      ArrayList<NoteFilter> filterList = ndb.getAllFilters(activity);

      ll = (LinearLayout) li.inflate(R.layout.notes_filter_list_ll, null);

      noteLV = (ListView) ll.findViewById(R.id.lv);

      final NotesFilterListAdapter nfla = new NotesFilterListAdapter(activity, filterList, null);

      noteLV.setAdapter(nfla);

      this.addView(ll);

      noteLV.setOnItemClickListener(new ListView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            
            NoteFilter nf = (NoteFilter) nfla.getItem(position);
            
            if(nf != null)
            {
               // Only obj is set, so what keeps its default of 0. The handler receives the same
               // NoteFilter instance the adapter holds.
               Message msg = new Message();
               msg.obj = nf;
               
               notesFilterHandler.sendMessage(msg);               
            }

         }
      });
   }
}
