/*
 * Feeds notes to a list in one of two row layouts and carries out edit and delete actions from
 * those rows. Tapping a large row opens a NotesView dialog wired to notesHandler, which writes
 * saved or deleted notes back to NotesDB and redraws the list. A row's own delete button removes
 * the note directly after confirmation and signals an optional refresh handler. filterNotes and
 * refresh swap in a new backing list loaded from NotesDB, sort reorders it in place, and row
 * indexes double as item ids.
 */
package com.quanetix.android.notes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.images.CatImageCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotesListAdapter extends BaseAdapter {

   /**
    * Selects which row layout getView builds; setListType changes it, and the constructor starts
    * with large rows.
    */
   public enum ListType {
      NOTES_LIST_LARGE, NOTES_LIST_SMALL
   }
   
   private UBActivity activity;
   private ArrayList<Note> noteItems;
   private ListType listType;
   private Handler refreshNotesListView;

   /**
    * Receives the result Messages that NotesView sends: msg.obj holds the edited Note and msg.what
    * holds one of the NotesView ACTION_ codes. Returning false for an unknown code lets the
    * Handler pass the message on to its own handleMessage.
    */
   private Handler notesHandler = new Handler(new Handler.Callback() {

      @Override
      public boolean handleMessage(Message msg) {
         boolean result = true;

         NotesDB ndb = NotesDB.getInstance(activity);
         
         Note note = (Note) msg.obj;

         switch (msg.what) {
            // Cancel needs no work here because NotesView has already restored the note's color
            // itself.
            case NotesView.ACTION_CANCEL:
               
               break;
            // Blue notes are stored as type MBN and every other color as FTD, so recoloring a note
            // in the editor can move it between types. Example: a pink FTD note recolored blue and
            // saved is written as MBN.
            case NotesView.ACTION_SAVE:
               if(note.getColor() == Note.Color.blue)
               {
                  note.setType(Note.Type.MBN);
               }
               else
               {
                  note.setType(Note.Type.FTD);
               }
               
               // The Note came from noteItems through the editor, so it is the same object the
               // list holds, and the redraw shows the new text and color without a reload.
               ndb.updateNote(note);
              
               notifyDataSetChanged();
               
               break;
            // The note leaves the shown list before the redraw, then its database row is removed.
            case NotesView.ACTION_DELETE:
               noteItems.remove(note);
               notifyDataSetChanged();
               notifyDataSetInvalidated();

               ndb.removeNote(note);
               
               
               break;
            default:
               result = false;
               break;
         }
         
         return result;
      }
   });

   /**
    * refreshNotesListView may be null; it is only signalled after a delete from a row's own
    * button.
    */
   public NotesListAdapter(UBActivity activity, ArrayList<Note> noteItems, Handler refreshNotesListView) {
      this.activity = activity;
      this.noteItems = noteItems;

      this.listType = ListType.NOTES_LIST_LARGE;

      this.refreshNotesListView = refreshNotesListView;
   }

   @Override
   public int getCount() {
      return noteItems.size();
   }

   @Override
   public Object getItem(int position) {
      return noteItems.get(position);
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {

      View result;

      switch (this.listType) {
         // The default label shares the large case, so large rows are the fallback for any other
         // list type.
         default:
         case NOTES_LIST_LARGE:
            result = this.getViewLarge(position, convertView, parent);
            break;
         case NOTES_LIST_SMALL:
            result = this.getViewSmall(position, convertView, parent);
            break;
      }

      return result;
   }

   /**
    * The note text and the edit button both open the editor on the note at position. The editor
    * reports back through notesHandler rather than through this row.
    */
   public View getViewLarge(final int position, View convertView, ViewGroup parent) {

      View vi = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.note_item_large_rl, null);

      TextView tvEdit = (TextView) vi.findViewById(R.id.note_tv);
      ImageButton btEdit = (ImageButton) vi.findViewById(R.id.bt_notes_edit);
      ImageButton btDelete = (ImageButton) vi.findViewById(R.id.bt_notes_delete);

      tvEdit.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

            NotesView nv = new NotesView(activity, notesHandler, noteItems.get(position));
            nv.showNotesDialog(nv);
         }
      });

      btEdit.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

            NotesView nv = new NotesView(activity, notesHandler, noteItems.get(position));
            nv.showNotesDialog(nv);
         }
      });

      btDelete.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

            final NotesDB ndb = new NotesDB(activity);
            final Note noteToDelete = noteItems.get(position);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.notes_delete_confirmation)
                  .setCancelable(false)
                  .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                     public void onClick(DialogInterface dialog, int id) {

                        // The database row is removed first, then the list entry by index, and the
                        // redraw follows. The refresh handler, when set, gets an empty message
                        // with what 0.
                        ndb.removeNote(noteToDelete);
                        removeNote(position);
                        notifyDataSetChanged();
                        notifyDataSetInvalidated();

                        if(refreshNotesListView != null)
                           refreshNotesListView.sendEmptyMessage(0);
                     }
                  })
                  .setNegativeButton("No", null).show();           
         }
      });

      Note curNote = noteItems.get(position);

      // Read-only notes lose their edit and delete buttons, but tapping the text still opens the
      // editor, which then shows without its editing controls.
      if(!curNote.isEditable()) {
         btDelete.setVisibility(View.GONE);
         btEdit.setVisibility(View.GONE);
      }
      
      TextView noteTV = (TextView) vi.findViewById(R.id.note_tv);

      noteTV.setBackgroundColor(getColor(noteItems.get(position).getColor()));
      noteTV.setText(noteItems.get(position).getNote());

      return vi;
   }

   public View getViewSmall(int position, View convertView, ViewGroup parent) {

      Note note = noteItems.get(position);

      // The category is looked up by the note's catcode and passed to CatImageCache to fill the
      // icon view.
      Category category = CategoriesDB.getCategoriesDB(activity).getCategory(note.getCatcode());

      View vi = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.note_item_small_fl, null);

      ImageView iconIV = (ImageView) vi.findViewById(R.id.icon_iv);
      iconIV.setVisibility(View.VISIBLE);

      TextView titleTV = (TextView) vi.findViewById(R.id.title_tv);
      titleTV.setText(note.getTitle());

      TextView contentTV = (TextView) vi.findViewById(R.id.content_tv);
      // When getLength is under 50, the start location is cut to that many characters; otherwise
      // it is shown in full. Example: a length of 12 shows the first 12 characters, and 50 or more
      // shows the whole string. getLength must not exceed the string's length, or substring
      // throws.
      contentTV.setText((note.getLength() < 50) ? note.getStartLocation().substring(0, note.getLength()) : note.getStartLocation());

      TextView noteTV = (TextView) vi.findViewById(R.id.note_tv);
      noteTV.setText(note.getNote());

      CatImageCache.getCatImageCache().getCatIcon(activity, category, iconIV, false);

      contentTV.setBackgroundColor(getColor(note.getColor()));

      return vi;
   }

   /**
    * Changes the list only; the caller must notify the adapter for the list to redraw.
    */
   public void removeNote(int position) {
      this.noteItems.remove(position);
   }

   public void addNote(Note note) {
      this.noteItems.add(note);
   }

   /**
    * Any color outside the four listed falls back to pink. A null color throws
    * NullPointerException in the enum switch.
    */
   private int getColor(Note.Color color) {
      int result = 0;

      switch (color) {
         case pink:
            result = activity.getResources().getColor(R.color.notes_pink);
            break;
         case green:
            result = activity.getResources().getColor(R.color.notes_green);
            break;
         case yellow:
            result = activity.getResources().getColor(R.color.notes_yellow);
            break;
         case blue:
            result = activity.getResources().getColor(R.color.notes_blue);
            break;
         default:
            result = activity.getResources().getColor(R.color.notes_pink);
            break;
      }

      return result;
   }

   public void setListType(ListType listType) {
      this.listType = listType;
   }
   
   /**
    * Replaces the list reference with a new one from NotesDB, so the list given to the constructor
    * is no longer touched by later add, remove or sort.
    */
   public void filterNotes(NoteFilter noteFilter)
   {
      this.noteItems = NotesDB.getInstance(activity).getFilteredNotes(activity, noteFilter);
      
      this.notifyDataSetChanged();
      this.notifyDataSetInvalidated();

   }
   
   /**
    * Reloads all notes from NotesDB, which also drops any filter applied earlier.
    */
   public void refresh()
   {
      this.noteItems = NotesDB.getInstance(activity).getAllNotes(activity, true);
      
      this.notifyDataSetChanged();
      this.notifyDataSetInvalidated();
   }
   
   /**
    * Sorts in place, oldest time first, and does not notify, so the caller must redraw. Example:
    * times 300 and 100 compare as 1, so 100 comes first. Comparing rather than subtracting keeps a
    * large long difference from overflowing the int result.
    */
   public void sort()
   {
      Collections.sort(noteItems, new Comparator<Note>() {
         public int compare(Note o1, Note o2) {

            return (o1.getTime() > o2.getTime()) ? 1 : ((o1.getTime() < o2.getTime()) ? - 1 : 0);
         }
      });
   }

}
