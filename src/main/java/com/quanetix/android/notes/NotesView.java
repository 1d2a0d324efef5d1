/*
 * Edits a single note inside a dialog, with a text box, four color buttons, and Delete, Cancel and
 * Save. Color taps write straight into the Note, while curColor keeps its starting color so that
 * Cancel, Back or a tap outside can put it back. Save and Delete send a Message to the handler
 * given by the caller, with what set to ACTION_SAVE or ACTION_DELETE and obj set to the same Note,
 * then close the dialog; that handler does the storing. A caller builds the view and then passes
 * it to its own showNotesDialog.
 */
package com.quanetix.android.notes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.io.UnsupportedEncodingException;

public class NotesView extends RelativeLayout {

   private final String TAG = "NotesView";

   private UBActivity activity;
   private Context context;

   private Handler notesHandler;

   private RelativeLayout rl;
   private EditText etNote;
   private Dialog notesDialog;

   private Note note;

   /**
    * Holds the color the note had when the editor opened; only revertColor reads it.
    */
   private Note.Color curColor = Note.Color.pink;

   /**
    * Values for Message.what, read by the handler that receives the editor's results.
    */
   public static final int ACTION_CANCEL = 0;
   public static final int ACTION_SAVE = 1;
   public static final int ACTION_DELETE = 2;

   @SuppressWarnings("deprecation")
   public NotesView(UBActivity activity, Handler notesHandler, Note note) {

      super(activity);

      this.notesHandler = notesHandler;
      this.activity = activity;
      this.note = note;

      context = this.activity.getApplicationContext();

      // One Message is shared by the Save and Delete paths and filled in just before it is sent.
      final Message msg = new Message();

      LayoutInflater li = activity.getLayoutInflater();

      rl = (RelativeLayout) li.inflate(R.layout.notes_edit_rl, null);

      etNote = (EditText) rl.findViewById(R.id.et_notes);
      etNote.setText(note.getNote());

      // Paints the text box in the note's current color before any button is tapped.
      colorClick(this.note.getColor());
      curColor = this.note.getColor();

      ImageButton btPink = ((ImageButton) rl.findViewById(R.id.bt_notes_pink));
      ImageButton btGreen = ((ImageButton) rl.findViewById(R.id.bt_notes_green));
      ImageButton btYellow = ((ImageButton) rl.findViewById(R.id.bt_notes_yellow));
      ImageButton btBlue = ((ImageButton) rl.findViewById(R.id.bt_notes_blue));

      // Each color button recolors the box and sets the note's color at once, before Save; only
      // revertColor undoes it.
      btPink.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            etNote.setBackgroundColor(getResources().getColor(R.color.notes_pink));
            note.setColor(Note.Color.pink);
         }
      });

      btGreen.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            etNote.setBackgroundColor(getResources().getColor(R.color.notes_green));
            note.setColor(Note.Color.green);
         }
      });

      btYellow.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            etNote.setBackgroundColor(getResources().getColor(R.color.notes_yellow));
            note.setColor(Note.Color.yellow);
         }
      });

      btBlue.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            etNote.setBackgroundColor(getResources().getColor(R.color.notes_blue));
            note.setColor(Note.Color.blue);
         }
      });

      ImageButton btDelete = (ImageButton) rl.findViewById(R.id.bt_notes_delete);
      ImageButton btCancel = (ImageButton) rl.findViewById(R.id.bt_notes_cancel);
      ImageButton btSave = (ImageButton) rl.findViewById(R.id.bt_notes_save);

      btDelete.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {

            // Confirm deletion of note
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.notes_delete_confirmation)
                  .setCancelable(false)
                  .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        // The message is sent to notesHandler and the dialog is closed right
                        // after. Dismissing does not fire the cancel listener, so no color revert
                        // runs.
                        msg.what = ACTION_DELETE;
                        msg.obj = note;
                        msg.setTarget(notesHandler);
                        msg.sendToTarget();

                        closeNotesDialog();
                     }
                  })
                  .setNegativeButton("No", null)
                  .show();

         }
      });

      btCancel.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {
            // Cancel restores the color itself, because dismiss, unlike cancel, does not run the
            // cancel listener.
            revertColor();
            closeNotesDialog();
         }
      });

      btSave.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {

            String realNote = "";

            try {
               // Encodes the text as UTF-8 bytes, then decodes them with the platform default
               // charset. If UTF-8 is reported unsupported, the error is logged and the note is
               // saved as an empty string.
               realNote = new String(etNote.getText().toString().getBytes("UTF-8"));

            }
            catch (UnsupportedEncodingException uee) {
               Log.e(TAG, uee.getMessage());
            }

            note.setNote(realNote);

            msg.what = ACTION_SAVE;
            msg.obj = note;
            msg.setTarget(notesHandler);
            msg.sendToTarget();

            closeNotesDialog();
         }
      });

      // A read-only note keeps only Cancel visible, and its text shows but cannot take focus.
      if(!this.note.isEditable()) {
         etNote.setFocusable(false);

         btDelete.setVisibility(View.GONE);
         btSave.setVisibility(View.GONE);

         btPink.setVisibility(View.GONE);
         btGreen.setVisibility(View.GONE);
         btYellow.setVisibility(View.GONE);
         btBlue.setVisibility(View.GONE);
      }

      // Blue is hidden when the app has no blue-notes resource, even for editable notes.
      if(!UBActivity.hasBlueNotesResource()) {
         btBlue.setVisibility(View.GONE);
      }

      // Centers the editor layout inside this view.
      RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rllp.addRule(RelativeLayout.CENTER_IN_PARENT);

      this.addView(rl, rllp);
   }

   /**
    * Unknown colors fall back to yellow here, whereas the list adapter falls back to pink.
    */
   private void colorClick(Note.Color color) {

      switch (color) {
         case pink:
            etNote.setBackgroundColor(getResources().getColor(R.color.notes_pink));
            break;
         case green:
            etNote.setBackgroundColor(getResources().getColor(R.color.notes_green));
            break;
         case yellow:
            etNote.setBackgroundColor(getResources().getColor(R.color.notes_yellow));
            break;
         case blue:
            etNote.setBackgroundColor(getResources().getColor(R.color.notes_blue));
            break;
         default:
            etNote.setBackgroundColor(getResources().getColor(R.color.notes_yellow));
            break;
      }

   }

   /**
    * Maps a color to its button id; colors not listed give the yellow button.
    */
   public static int getColorButtonId(Note.Color color) {
      int result = R.id.bt_notes_yellow;

      switch (color) {
         case pink:
            result = R.id.bt_notes_pink;
            break;
         case green:
            result = R.id.bt_notes_green;
            break;
         case yellow:
            result = R.id.bt_notes_yellow;
            break;
         case blue:
            result = R.id.bt_notes_blue;
            break;
      }

      return result;
   }

   /**
    * nv is the view placed in the dialog. Callers pass the NotesView itself, so the dialog's
    * buttons act on this instance's note and handler.
    */
   public void showNotesDialog(NotesView nv) {

      notesDialog = new Dialog(this.activity, R.style.no_heading_dialog_style);
      notesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      notesDialog.setContentView(nv);
      // A tap outside or Back cancels the dialog, which undoes color taps as Cancel does.
      notesDialog.setCanceledOnTouchOutside(true);
      notesDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface dialog) {
            revertColor();
         }
      });

      // Both modes fill the screen. Assigning flags replaces the window's existing flags with only
      // the dim and no-limits pair.
      WindowManager.LayoutParams lp = this.notesDialog.getWindow().getAttributes();

      float density = getContext().getResources().getDisplayMetrics().density;

      // Tablet and phone layouts differ only in that tablet mode also sets centered gravity
      // and a 0.5 dim.
      if(UBActivity.getTabMode()) {
         lp.height = LayoutParams.MATCH_PARENT;
         lp.width = LayoutParams.MATCH_PARENT;
         lp.gravity = Gravity.CENTER;
         lp.dimAmount = .5f;
         lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
      }
      else {
         lp.height = LayoutParams.MATCH_PARENT;
         lp.width = LayoutParams.MATCH_PARENT;
         lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
      }

      this.notesDialog.getWindow().setAttributes(lp);

      notesDialog.show();

   }

   /**
    * Only reassigns the saved color, so calling it twice has no further effect.
    */
   private void revertColor() {
      note.setColor(curColor);
   }

   /**
    * notesDialog is set only by showNotesDialog, so the null check lets this run before the dialog
    * is shown.
    */
   public void closeNotesDialog() {
      if(notesDialog != null)
         notesDialog.dismiss();
   }
   
}
