/*
 * Turns JavaScript alert() calls from a record WebView into a message channel. onJsAlert matches
 * the start of each alert text and sends its payload to an algorithm dialog, a Handler, the
 * clipboard or a notes editor instead of showing an alert. The Handlers passed to the constructor
 * receive the parsed payloads as Message.obj. For the ubnote path, the selection's start location
 * and length are kept in fields until the notes dialog reports a save; they are then attached to
 * the saved Note, which goes to the notes handler.
 */
package com.quanetix.android.utility;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.view.RecPopupViews;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordWebChromeClient extends WebChromeClient
{
    private final String TAG = RecordWebChromeClient.class.getSimpleName();
    private Handler updateSectionsIndexHandler, notesHandler, glimpseDialogHandler, fulltextSearchHandler;
    private UBActivity activity;
    /**
     * Set from the latest ubnote message and read only when the notes dialog reports a save, so a
     * newer ubnote replaces them before then.
     */
    private int selectedLength;
    private String startLocation;
    /**
     * Kept in a field so the dialog callback, which is created before nv is assigned, can close
     * the dialog.
     */
    private NotesView nv;
    RecordViewClient rvc;
    public RecordWebChromeClient(UBActivity activity, RecordViewClient rvc,
                                 Handler updateSectionsIndexHandler,
                                 Handler notesHandler,
                                 Handler glimpseDialogHandler,
                                 Handler fulltextSearchHandler)
    {
        this.activity = activity;
        this.rvc = rvc;
        this.updateSectionsIndexHandler = updateSectionsIndexHandler;
        this.notesHandler = notesHandler;
        this.glimpseDialogHandler = glimpseDialogHandler;
        this.fulltextSearchHandler = fulltextSearchHandler;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
        try
        {
            if (message.startsWith("ubjs:"))
            {
                RecPopupViews.displayAlgorithmDialog(message, rvc, view);
            }
            else if (message.startsWith("fts:"))
            {
                // The ^ anchor removes only a leading prefix: "fts:heart fts:" becomes "heart
                // fts:".
                String s = message.replaceFirst("^fts:", "");
                Message msg = new Message();
                msg.obj = s;
                msg.setTarget(fulltextSearchHandler);
                msg.sendToTarget();
                result.confirm();
            }
            // update the current section index.
            else if (message.startsWith("{\"sectionindex\""))
            {
                // In this case the whole alert text is the JSON object, and only the sectionindex
                // value is sent on, as a String.
                String section = new JSONObject(message).getString("sectionindex");
                Message msg = new Message();
                msg.obj = section;
                msg.setTarget(updateSectionsIndexHandler);
                msg.sendToTarget();
                result.confirm();
            }
            // display a glimpse of the selected text.
            else if (message.startsWith("ubglimpse:"))
            {
                String s = message.substring("ubglimpse:".length());
                JSONObject jsonObj = new JSONObject(s);
                String text = jsonObj.getString("text");
                // Caps the glimpse at 50 characters: a length of 120 gives 50, and 12 stays 12. A
                // length of zero or less sends nothing.
                int glimpseLength = jsonObj.getInt("length") > 50 ? 50 : jsonObj.getInt("length");
                if (glimpseDialogHandler != null && glimpseLength > 0)
                {
                    Message glimpseMsg = new Message();
                    glimpseMsg.obj = text.substring(0, glimpseLength);
                    glimpseDialogHandler.sendMessage(glimpseMsg);
                }
            }
            // copy text to clipboard.
            else if (message.startsWith("ubcopy:"))
            {
                String s = message.substring("ubcopy:".length());
                String textToCopy = new JSONObject(s).getString("text");
                ClipboardManager cm =
                        (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("record plain text", textToCopy);
                cm.setPrimaryClip(clipData);
            }
            // ubnote: sent from the webview when the user selects text and chooses to take a note
            else if (message.startsWith("ubnote:"))
            {
                String s = message.substring("ubnote:".length());
                JSONObject jsonObj = new JSONObject(s);
                startLocation = jsonObj.getString("text");
                selectedLength = jsonObj.getInt("length");

                // A zero length means nothing is selected, so no notes dialog opens.
                if(selectedLength!=0) {
                    nv = new NotesView(activity, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            switch (msg.what) {
                                case NotesView.ACTION_CANCEL:
                                    nv.closeNotesDialog();
                                    break;
                                case NotesView.ACTION_SAVE:
                                    nv.closeNotesDialog();
                                    Message msg2 = new Message();
                                    msg2.what = NotesView.ACTION_SAVE;
                                    Note note = (Note) msg.obj;
                                    // The fields are read when Save is pressed, not when this
                                    // dialog was created.
                                    note.setStartLocation(startLocation);
                                    note.setLength(selectedLength);
                                    msg2.obj = note;
                                    msg2.setTarget(notesHandler);
                                    msg2.sendToTarget();
                                    break;
                                case NotesView.ACTION_DELETE:
                                    break;
                                default:
                                    return false;
                            }
                            return true;
                        }
                    }), new Note());
                    nv.showNotesDialog(nv);
                }
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        result.confirm();
        return true;
    }
}
