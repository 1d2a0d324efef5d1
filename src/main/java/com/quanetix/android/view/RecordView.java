/*
 * Shows one Record at a time inside a supplied view group, using a WebView for web and index
 * records and a journal table-of-contents list for journals. setRecord stores the record, shows
 * the progress wheel, processes its HTML and posts a message to postRecordLoadHandler. That
 * handler updates recent and history lists, sets up the lower buttons for the record type, and
 * loads the content. RecordViewClient reports back through the handlers map; when a page finishes,
 * postLoadHandler runs 400 ms later to inject note highlights and jump to the URL saved in
 * urlForLaterLoading. The current record r, urlForLaterLoading and notesAdapter are shared by
 * these handlers and the note callbacks, all of which run on the thread that created the handlers.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.images.CatIcon;
import com.quanetix.android.model.RecentListModel;
import com.quanetix.android.model.RecordDBListModel;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.record.WebRecord;
import com.quanetix.android.resource.CalcRes;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.RecordWebChromeClient;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is a class that manages the viewing of records. It contains a webview and catches changes to it and
 * posts handler messages when something happens.
 */
public class RecordView {

	protected final static String TAG = "RecordView";
	
	/**
	 * Optional frame around the web view; every use checks it for null, and some branches fall
	 * back to showing or hiding wv directly.
	 */
	protected FrameLayout wvFL = null;
	protected WebView wv = null;
	/**
	 * The record on display; set by setRecord and read by every handler, so it must be non-null
	 * before any button, note or post-load callback runs.
	 */
	protected Record r = null;
	/**
	 * Back/forward list of viewed records; it also backs the recently viewed list view.
	 */
	protected RecentListModel recentModel = null;
	
	protected RecordDBListModel historyModel = null;
	protected RecordDBListModel favoritesModel = null;
	
	/**
	 * Notes for the current record code; rebuilt on each index record load and by updateNotes, and
	 * used to decide whether the notes button is enabled.
	 */
	protected NotesListAdapter notesAdapter = null;
	
	// Journal display vars
	protected FrameLayout journalTOCViewFL = null;
	/**
	 * Created once and reused across view groups; setNewRecordViewGroup moves its list view into
	 * the current frame.
	 */
	protected JournalTOCView journalTOCView = null;
	
	protected RelativeLayout recordTitleRL = null; // only used for tabs
	protected TextView recordTV = null; // only used for tabs
	
	protected TextView catTV = null;

    // Lower buttons
    protected LinearLayout bottomRecButtonsLL = null;
	protected Button crosslinksB = null;
	protected Button favB = null;
	protected Button sectionsB = null;
	protected Button notesB = null;
    protected Button findInPageB = null;
    protected Button calculatorsB = null;

	protected OnClickListener crosslinksOCL = null;
	protected OnClickListener favoritesOCL = null;
	protected OnClickListener sectionsOCL = null;
	protected OnClickListener notesOCL = null;
    protected OnClickListener findInPageOCL = null;
    protected OnClickListener calculatorOCL = null;

	/**
	 * URL to load into the web view after index record HTML finishes loading; set in
	 * postRecordLoadHandler, consumed and cleared by postLoadHandler.
	 */
	protected String urlForLaterLoading = null;
	
	// Handler passed on to the web chrome client for glimpse dialogs
	protected Handler glimpseDialogHandler = null;
	
	protected Handler navigationHandler = null;
	protected Handler dataLoadedHandler = null;
	protected Handler updateNotesHandler = null;
	protected Handler updateSectionsIndexHandler = null;
	protected Handler fulltextSearchHandler = null;
    protected Handler updateSectionsIndexNewRecord = null;
	protected ViewGroup recordViewVG = null;

	/**
	 * Screen layout class chosen from tab mode and orientation; getLayoutConfig never returns
	 * none.
	 */
	public enum LayoutConfig {
		tablet_land,
		tablet_port,
		non_tablet_land,
		non_tablet_port,
		none,
	}
	/**
	 * Tab mode selects the tablet values and isLandscape picks the orientation, e.g. tab mode in
	 * portrait gives tablet_port.
	 */
	public static LayoutConfig getLayoutConfig(UBActivity a) {
		if (UBActivity.getTabMode()) {
			return (UBActivity.isLandscape(a) ? LayoutConfig.tablet_land : LayoutConfig.tablet_port);
		} else {
			return (UBActivity.isLandscape(a) ? LayoutConfig.non_tablet_land : LayoutConfig.non_tablet_port);
		}
	}
	
    protected boolean showingFind = false; // find on page

	protected UBActivity activity = null;

	/**
	 * Keys whose name() strings label the Bundle entries sent to navigationHandler and
	 * dataLoadedHandler.
	 */
	public static enum BundleKey {
		NOTE_ID,
		SECTIONS_NAV,
		SECTIONS_ARRAY,
		CROSSLINKS_NAV,
		CROSSLINKS_ARRAY,
		RECENTLY_VIEWED,
		WEB_LINK,
		INTERNAL_WEB_LINK,
		MAILTO,
		PHONE,
		IMAGE_LINK_INFO,
		FAVORITE_ADDED,
		FAVORITE_REMOVED,
		AUDIO_MEDIA_URL,
		VIDEO_MEDIA_URL,
        SEARCH_LINK,
        GLIMPSE_LINK,
        MEDLINE_LINK,
        BUY_ACTION,
        OPEN_INDEX,
	}
	
	public static enum CallbackType {
		NAVIGATION,
		DATA_LOADED,
		UPDATE_ACTION_BAR,
		UPDATE_NOTES,
        UPDATE_SECTIONS_INDEX,
        UPDATE_SECTIONS_NEW_RECORD,
	}
	
	/**
	 * Routes RecordViewClient callbacks, by type, to the handlers built in the constructor; the
	 * client receives this map when it is created.
	 */
	protected HashMap<RecordViewClient.CallbackType, Handler> handlers = null;
	protected Handler postLoadHandler = null;
	protected RecordViewClient rvc = null;
	
	/**
	 * Runs after setRecord posts a message: arg1 of 1 adds the record to recent and history, arg2
	 * of 1 loads the content and notifies navigation. setRecord always sets arg2 to 1.
	 */
	private final Handler postRecordLoadHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Context context = recordViewVG.getContext();
			boolean addToRecentAndHistory = (msg.arg1 == 1) ? true : false;
			// Journals go into the recent list only; other records also go into history, which is
			// then rotated.
			if (addToRecentAndHistory) {
				// add record to history
				recentModel.addRecord(r);
				if (!(r instanceof Journal)) {
					historyModel.addRecord(r);
					historyModel.rotateHistory();
				}
			}
			
			// Journals hide the web view and show the TOC list; the crosslinks and notes frames
			// set up here are hidden again by removeAllButtons further down.
			if (r instanceof Journal) {
				journalTOCViewFL.setVisibility(View.VISIBLE);
				if (wvFL != null) {
					wvFL.setVisibility(View.GONE);
				} else if (wv != null) {
					wv.setVisibility(View.GONE);
				}
				
				// Lower buttons for journal articles
				FrameLayout xlinksFL = (FrameLayout) recordViewVG.findViewById(R.id.crosslinks_fl);
				if (xlinksFL != null) {
					xlinksFL.setVisibility(View.VISIBLE);
				}
				if (crosslinksB != null) {
					crosslinksB.setEnabled(true);
				}

				FrameLayout favsFL = (FrameLayout) recordViewVG.findViewById(R.id.favorite_fl);
				if (favsFL != null) {
					favsFL.setVisibility(View.GONE);
				}
				favB.setEnabled(false);

				FrameLayout sectionsFL = (FrameLayout) recordViewVG.findViewById(R.id.sections_fl);
				if (sectionsFL != null) {
					sectionsFL.setVisibility(View.GONE);
				}
				sectionsB.setEnabled(false);

				FrameLayout notesFL = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
				if (notesFL != null) {
					notesFL.setVisibility(View.VISIBLE);
				}
				notesB.setEnabled(true);

			} else {
				journalTOCViewFL.setVisibility(View.GONE);
				if (wv != null) {
					wv.setVisibility(View.VISIBLE);
				}
				
				// A record that failed to load keeps the web view visible but hides and disables
				// crosslinks, favorites, sections and notes.
				if (!r.successfullyLoaded()) {				
					if (wvFL != null) {
						wvFL.setVisibility(View.VISIBLE);
					}
					
					FrameLayout xlinksFL = (FrameLayout) recordViewVG.findViewById(R.id.crosslinks_fl);
					if (xlinksFL != null) {
						xlinksFL.setVisibility(View.GONE);
					}
					if (crosslinksB != null) {
						crosslinksB.setEnabled(false);
					}

					FrameLayout favsFL = (FrameLayout) recordViewVG.findViewById(R.id.favorite_fl);
					if (favsFL != null) {
						favsFL.setVisibility(View.GONE);
					}
					favB.setEnabled(false);

					FrameLayout sectionsFL = (FrameLayout) recordViewVG.findViewById(R.id.sections_fl);
					if (sectionsFL != null) {
						sectionsFL.setVisibility(View.GONE);
					}
					sectionsB.setEnabled(false);

					FrameLayout notesFL = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
					if (notesFL != null) {
						notesFL.setVisibility(View.GONE);
					}
					notesB.setEnabled(false);
					
				} else {
                    // True only for an index record in dictionary mode outside tab mode; it hides
                    // crosslinks and sections and disables the sections button.
                    boolean showFavDictB = false;
                    if (r instanceof IndexRecord) {
                        final IndexRecord ir = (IndexRecord) r;
                        if (!UBActivity.getTabMode() && ir.getDictionaryMode(activity)) {
                            showFavDictB = true;
                        } else {
                            showFavDictB = false;
                        }
                    }
                    if (wvFL != null) {
                        wvFL.setVisibility(View.VISIBLE);
                    }
					
					// Crosslinks stay visible only outside dictionary mode and without an NCL resource
					boolean hideCrossLinks = true;
					if (!showFavDictB) {
						ResourceDB db = ResourceDB.getResourceDB(activity);
							if (db.getResourceByType(activity, "NCL") == null) {
								hideCrossLinks = false;
							}
						}
					// This only hides crosslinks; for index records the crosslinks block below can
					// show the button again when the record has crosslinks.
					if (crosslinksB != null && hideCrossLinks) {
						FrameLayout xlinksFL = (FrameLayout) recordViewVG.findViewById(R.id.crosslinks_fl);
						if (xlinksFL != null) {
							xlinksFL.setVisibility(View.GONE);
						}
						crosslinksB.setVisibility(View.GONE);
					}

					FrameLayout favsFL = (FrameLayout) recordViewVG.findViewById(R.id.favorite_fl);
					if (favsFL != null) {
						favsFL.setVisibility(View.VISIBLE);
					}
					favB.setEnabled(true);

					// Sections frame shows only outside dictionary mode and outside tab mode; for
					// index records it is set again below from the section count.
					FrameLayout sectionsFL = (FrameLayout) recordViewVG.findViewById(R.id.sections_fl);
					if (sectionsFL != null) {
                        if (!showFavDictB) {
                            if (!UBActivity.getTabMode()) {
                                sectionsFL.setVisibility(View.VISIBLE);
                            } else {
                                sectionsFL.setVisibility(View.GONE);
                            }
                        } else {
                            sectionsFL.setVisibility(View.GONE);
                        }
					}
					sectionsB.setEnabled(!showFavDictB);
                    if (UBActivity.getTabMode()) {
                        sectionsB.setVisibility(View.GONE);
                    }
				}
			}
			
			// Second pass picks how to load content by record type; arg2 must be 1 for anything to
			// load.
			if (r instanceof Journal) {
				if (msg.arg2 == 1) {
					// The TOC callback handler receives the chosen article as a WebRecord in
					// msg.obj and displays it through setRecord, which adds it to recent and
					// history.
					journalTOCView.displayTOC(activity.getLayoutInflater(), new Handler(new Handler.Callback() {
							
						public boolean handleMessage(Message msg) {
							setRecord((WebRecord) msg.obj);
							return false;
						}
					}), (Journal) r);
				}
				
			} else if (r instanceof WebRecord) {
				if (msg.arg2 == 1) {
					// Load URL into webview
					wv.loadUrl(r.getUrl());
				}
				
			} else if (r instanceof IndexRecord) {
				final IndexRecord ir = (IndexRecord) r;
				if (msg.arg2 == 1) {
					// Load HTML into the webview
					final String urlForWV = ir.getUrlForWebView();
					// The HTML is loaded now and the URL is saved for later: URLs with a section
					// number, empty or null URLs, or URLs already holding "#page" are kept as is;
					// any other URL, such as one with section 0 and no hash, is passed to
					// RecordUrl.appendSectionHash with null and 0.
					if (ir.getSectionNum() > 0 || 
						urlForWV == null || 
						urlForWV.length() == 0 || 
						urlForWV.contains("#page")) {
							urlForLaterLoading = urlForWV;
					} else {
						urlForLaterLoading = RecordUrl.appendSectionHash(urlForWV, null, 0);
					}
					
					// Loading the processed HTML with the record URL as base lets relative links
					// resolve against that URL; its onPageFinished triggers the loading_finished
					// handler.
					wv.loadDataWithBaseURL(ir.getUrl(), ir.getHTML(), "text/html", "utf-8", null);
				}
				
				// Handle crosslinks button
				boolean hasCrosslinks = ir.getHasCrosslinks(context);
				// The result of the visibility steps above is overridden here: no crosslinks hides
				// the button, crosslinks show it and attach a listener.
				if (crosslinksB != null && !hasCrosslinks) {
					FrameLayout xlinksFL = (FrameLayout) recordViewVG.findViewById(R.id.crosslinks_fl);
					if (xlinksFL != null) {
						xlinksFL.setVisibility(View.GONE);
					}
					crosslinksB.setVisibility(View.GONE);
				}
				if (hasCrosslinks) {
					// A click first tells navigation to open the crosslinks view, then loads the
					// crosslinks on a background thread and posts them to dataLoadedHandler, so
					// the slow lookup stays off the UI thread.
					crosslinksOCL = new OnClickListener() {
						
						public void onClick(View v) {
							Bundle b = new Bundle();
							b.putBoolean(BundleKey.CROSSLINKS_NAV.name(), true);
							Message msg = new Message();
							msg.setData(b);
							navigationHandler.sendMessage(msg);
							
							new Thread(new Runnable() {
								public void run() {
									Bundle b = new Bundle();
									ir.loadCrosslinks(context);
									ArrayList<IndexRecord> crosslinks = ir.getCrosslinks();
									b.putParcelableArrayList(BundleKey.CROSSLINKS_ARRAY.name(), crosslinks);
									Message msg = new Message();
									msg.setData(b);
									dataLoadedHandler.sendMessage(msg);
								}
							}).start();
						}
					};
					FrameLayout xlinksFL = (FrameLayout) recordViewVG.findViewById(R.id.crosslinks_fl);
					if (xlinksFL != null) {
						xlinksFL.setVisibility(View.VISIBLE);
					}
					if (crosslinksB != null) {
						crosslinksB.setVisibility(View.VISIBLE);
						crosslinksB.setOnClickListener(crosslinksOCL);
					}
				}
				
				// Handle favorite button
				boolean favoritable = (favoritesModel != null) ? true : false;
				FrameLayout favsFL = (FrameLayout) recordViewVG.findViewById(R.id.favorite_fl);
				if (favsFL != null) {
					favsFL.setVisibility(favoritable ? View.VISIBLE : View.GONE);
				}
				favB.setEnabled(favoritable);
				favB.setFocusable(favoritable);
				if (favoritable) {
					// Background shows the on or off star, using tab variants in tab mode, based
					// on whether the record is already a favorite.
					favB.setBackgroundResource((favoritesModel.containsRecord(ir)) ?
								((UBActivity.getTabMode()) ? R.drawable.btn_states_favorite_tab_on : R.drawable.btn_states_favorite_on) :
								((UBActivity.getTabMode()) ? R.drawable.btn_states_favorite_tab_off : R.drawable.btn_states_favorite_off));
					favoritesOCL = new OnClickListener() {
						
						public void onClick(View v) {
							// Toggles membership at click time rather than using the state at
							// load, so repeated clicks alternate add and remove; navigation gets
							// the record title under FAVORITE_ADDED or FAVORITE_REMOVED.
							boolean removeRec = favoritesModel.containsRecord(ir);
							
							Bundle b;
							if (!removeRec) {
								favoritesModel.addRecord(ir);
								b = new Bundle();
								b.putString(BundleKey.FAVORITE_ADDED.name(), ir.getTitle(context));
								v.setBackgroundResource((UBActivity.getTabMode()) ? R.drawable.btn_states_favorite_tab_on : R.drawable.btn_states_favorite_on);
							} else {
								favoritesModel.remove(ir);
								b = new Bundle();
								b.putString(BundleKey.FAVORITE_REMOVED.name(), ir.getTitle(context));
								v.setBackgroundResource((UBActivity.getTabMode()) ? R.drawable.btn_states_favorite_tab_off : R.drawable.btn_states_favorite_off);
							}
							Message msg = new Message();
							msg.setData(b);
							navigationHandler.sendMessage(msg);
						}
					};
					favB.setOnClickListener(favoritesOCL);
				}

				// Handle notes button
				if (UBActivity.hasNotesResource()) {
					NotesDB ndb = new NotesDB(context);
					// Counts the notes stored under this record's code; the notes button is
					// enabled only when there is at least one.
					notesAdapter = new NotesListAdapter((UBActivity) context, 
							ndb.getNotesListByCode(context, getRecordCode()), null);
					boolean showNotesButton = (notesAdapter.getCount() > 0) ? true : false;
					FrameLayout notesFL = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
					if (notesFL != null) {
						notesFL.setVisibility(showNotesButton ? View.VISIBLE : View.GONE);
					}
					notesB.setEnabled(showNotesButton);
					
					notesOCL = new OnClickListener() {
						
						public void onClick(View v) {
							Intent i = new Intent(activity, NotesActivity.class);
							i.putExtra(UBActivity.IntentExtraField.notes_list.name(), "");
							i.putExtra(UBActivity.IntentExtraField.notes_record.name(), "" + getRecordCode());
							// Request code 7 identifies the notes screen result in the activity's
							// onActivityResult.
							activity.startActivityForResult(i, 7);
						}
					};
					notesB.setOnClickListener(notesOCL);
					
				} else {
					FrameLayout notesFL = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
					if (notesFL != null) {
						notesFL.setVisibility(View.GONE);
					}
					if (notesB != null) {
						notesB.setVisibility(View.GONE);
					}
				}
				
                // Find mode listeners
                findInPageOCL = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showFindDialog();
                    }

                };
                if (findInPageB != null) {
                    findInPageB.setOnClickListener(findInPageOCL);
                }
				
				
				
				
				// Section navigation needs more than one section: a record with one section, or
				// none, hides and disables the sections button.
				IndexRecordSection irs = ir.getSections(context);
				boolean hasSections = (irs != null && irs.getNumSections() > 1) ? true : false;
				FrameLayout sectionsFL = (FrameLayout) recordViewVG.findViewById(R.id.sections_fl);
				if (sectionsFL != null) {
					sectionsFL.setVisibility(hasSections ? View.VISIBLE : View.GONE);
				}
				sectionsB.setEnabled(hasSections);
				if (hasSections) {
					sectionsOCL = new OnClickListener() {
						
						public void onClick(View v) {
							Bundle b = new Bundle();
							b.putBoolean(BundleKey.SECTIONS_NAV.name(), true);
							Message msg = new Message();
							msg.setData(b);
							navigationHandler.sendMessage(msg);
							
							// The section list is already in memory; the thread only posts it to
							// dataLoadedHandler after navigation has been told to open the
							// sections view.
							new Thread(new Runnable() {
								public void run() {
									Bundle b = new Bundle();
									// Send index section array
									b.putParcelable(BundleKey.SECTIONS_ARRAY.name(), irs);
									Message msg = new Message();
									msg.setData(b);
									dataLoadedHandler.sendMessage(msg);
								}
							}).start();
						}
					};
					sectionsB.setOnClickListener(sectionsOCL);
				}

                // Handle Calculators button
                FrameLayout calculatorsFL = (FrameLayout) recordViewVG.findViewById(R.id.calculators_fl);
                // Calculators are looked up by the record's category code; the click message
                // carries the calculator category code in arg1 and index number in arg2.
                final CalcRes calcRes = new CalcRes(context, ir.getCatCode());
                if (calculatorsB != null && calcRes.hasCalcs()) {
                    calculatorsB.setVisibility(View.VISIBLE);
                    if (calculatorsFL != null) {
                        calculatorsFL.setVisibility(View.VISIBLE);
                    }
                    calculatorOCL = new OnClickListener() {

                        public void onClick(View v) {
                            Bundle b = new Bundle();
                            b.putBoolean(BundleKey.OPEN_INDEX.name(), true);
                            Message msg = new Message();
                            msg.arg1 = calcRes.getCalcCatCode();
                            msg.arg2 = calcRes.getCalcIndexNum();
                            msg.setData(b);
                            navigationHandler.sendMessage(msg);
                        }
                    };
                    calculatorsB.setOnClickListener(calculatorOCL);
                } else {
                    if (calculatorsB != null) {
                        calculatorsB.setVisibility(View.GONE);
                    }
                    if (calculatorsFL != null) {
                        calculatorsFL.setVisibility(View.GONE);
                    }
                }
			}
			
			if (r instanceof Journal) {
				// Journal views use none of the lower buttons, so all of them are hidden after the
				// type-specific setup.
				removeAllButtons();
			}

			// Notify navigation of the loaded record
			if (msg.arg2 == 1) {
				// Tells navigation which record is now loaded, with the record in msg.obj.
				Message newMsg = new Message();
				newMsg.obj = r;
				navigationHandler.sendMessage(newMsg);
			}
			return false;
		}
	});
	
	/**
	 * Handles note dialog results: what 0 does nothing, 1 adds or updates msg.obj as a Note, 2
	 * deletes it; other values are reported as unhandled.
	 */
	protected Handler notesHandler = new Handler(new Handler.Callback() {
		
		public boolean handleMessage(Message msg) {
			Context context = activity.getApplicationContext();
			NotesDB ndb = new NotesDB(context);
			Note n = (Note) msg.obj;
			boolean handled = true;
			switch (msg.what) {
				case 0: // returned from edit
					break;

				case 1: // add or update note
					Record r = getRecord();
					Category cat = r.getCategory(context);
					CategoriesDB cdb = CategoriesDB.getCategoriesDB(activity);
					// The note is stamped with category code, record code and title from the
					// record on display, so it must be saved while that record is shown.
					int catCode = cdb.getCatCode(cat.getName());
					RecordUrl rurl = new RecordUrl(r.getUrl());
					
					// Blue notes get type MBN; every other colour gets FTD.
					if (n.getColor() == Note.Color.blue) {
						n.setType(Note.Type.MBN);
					} else {
						n.setType(Note.Type.FTD);
					}
					n.setCatcode(catCode);
					n.setCode(rurl.getCode());
					n.setTitle(r.getTitle(activity));
					// A DBID of -1 marks an unsaved note; the id returned by addNote is passed to
					// the page script so the highlight can be found again for colour changes or
					// removal.
					if (n.getDBID() == -1) {
						// It's a new note
						int DbId = ndb.addNote(n);
						String jsCall = "javascript: androidHighlight(" + DbId + ", '" + n.getStartLocation() + "', " +
								 n.getLength() + ", '" + n.getColor().name() + "')";
						wv.loadUrl(jsCall);
						// New notes are added to the adapter in memory; updated notes already sit
						// in it, so only the database and the page colour change.
						notesAdapter.addNote(n);
					} else {
						String jsCall = "javascript: androidChangeColor(" + n.getDBID() + ", '" + n.getColor().name() + "')";
						wv.loadUrl(jsCall);
						ndb.updateNote(n);
					}
					notesAdapter.notifyDataSetChanged();
					
					// Shows the notes button once there is a note; this path never hides it
					// because adding or updating cannot reduce the count.
					if (notesAdapter.getCount() > 0) {
						FrameLayout notesFL = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
						if (notesFL != null) {
							notesFL.setVisibility(View.VISIBLE);
						}
						notesB.setEnabled(true);
					}
					
					updateNotesHandler.sendEmptyMessage(0);
					break;
					
				case 2: // delete note
					String jsCall = "javascript: androidUnHighlight(" + n.getDBID() + ")";
					wv.loadUrl(jsCall);
					ndb.removeNote(n);
					// After a delete the highlights and adapter are rebuilt from the database,
					// which also hides the notes button when the last note is gone.
					updateNotes();
					updateNotesHandler.sendEmptyMessage(0);
					break;
					
				default:
					handled = false;
					break;
			}
			return handled;
		}
	});
	
	/**
	 * Does nothing beyond super(): no web view, models or handlers are set, so the methods that
	 * use them need the full constructor.
	 */
	public RecordView() {
		super();
	}
	
	/**
	 * Stores the callers' handlers, creates the recent, history and favorites models, finds the
	 * web view by R.id.wv, and builds the callback map before creating RecordViewClient, which
	 * receives that map.
	 */
	public RecordView(UBActivity activity, ViewGroup recordViewVG, 
			Handler navigationHandler, Handler dataLoadedHandler, 
            Handler updateActionBarHandler, Handler updateNotesHandler, Handler updateSectionsIndexHandler,  
            Handler updateSectionsIndexNewRecord, Handler fulltextSearchHandler, Handler glimpseDialogHandler) {
		super();
			
		this.activity = activity;
		this.navigationHandler = navigationHandler;
		this.dataLoadedHandler = dataLoadedHandler;
		this.updateNotesHandler = updateNotesHandler;

        this.updateSectionsIndexHandler = updateSectionsIndexHandler;
        this.fulltextSearchHandler = fulltextSearchHandler;
        this.updateSectionsIndexNewRecord = updateSectionsIndexNewRecord;
        
        this.glimpseDialogHandler = glimpseDialogHandler;
        
		recentModel = new RecentListModel(activity);
		historyModel = new RecordDBListModel(activity, new HistoryDB(activity));
		favoritesModel = new RecordDBListModel(activity, new FavoritesDB(activity));
		
		this.recordViewVG = recordViewVG;
		wv = (WebView) recordViewVG.findViewById(R.id.wv);

		handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
		
		// Runs only when urlForLaterLoading is set, so a page-finished event with nothing pending
		// does nothing.
		postLoadHandler = new Handler(new Handler.Callback() {
			
			public boolean handleMessage(Message msg) {
				
				if (urlForLaterLoading != null) {
					// With the notes resource present, existing notes are highlighted and a
					// taphold handler is installed that alerts the selection HTML as JSON.
					if (UBActivity.hasNotesResource()) {
                        wv.loadUrl("javascript: listNotes('" + getJSONForNoteHighlight() + "')");
                        wv.loadUrl("javascript: $(document).taphold(function(event) {alert(JSON.stringify(getHTMLOfSelection(50)));});");
					}

					// A record anchor replaces any fragment: e.g. "a.html#page2" with anchor
					// "tbl1" becomes "a.html#tbl1", and "a.html" becomes "a.html#tbl1".
					if (!r.getAnchor().equals("")) {
						if (urlForLaterLoading.contains("#")) {
							String[] urlParts = urlForLaterLoading.split("#");
							urlForLaterLoading = urlParts[0] + "#" + r.getAnchor();
						} else {
							urlForLaterLoading += "#" + r.getAnchor();
						}
					}
					wv.loadUrl("javascript: pageScrollListener()");
					wv.loadUrl(urlForLaterLoading);
					// Cleared so that the page-finished event from this load does not run this
					// block again.
					urlForLaterLoading = null;
					
					// Search terms from the record are highlighted after the target URL is loaded.
					if (r.getSearchString() != null) {
						highlightWords(r.getSearchString());
					}
				}
				return false;
			}
		});
		handlers.put(RecordViewClient.CallbackType.new_rec, new Handler(new Handler.Callback() {
				
			public boolean handleMessage(Message msg) {
				setRecord((Record) msg.obj);
				return false;
			}
		}));
		handlers.put(RecordViewClient.CallbackType.new_section, new Handler(new Handler.Callback() {
			
			public boolean handleMessage(Message msg) {
				setSection((String) msg.obj);
				return false;
			}
		}));
		handlers.put(RecordViewClient.CallbackType.note_edit, new Handler(new Handler.Callback() {
			
			public boolean handleMessage(Message msg) {
				Context c = activity.getApplicationContext();
				String noteid = (String) msg.obj;
				// The note id arrives as a string; a non-numeric value makes Integer.parseInt
				// throw NumberFormatException.
				int realNoteid = Integer.parseInt(noteid);
				NotesDB ndb = new NotesDB(c);
				Note n = ndb.getNoteById(c, realNoteid);
				NotesView nv = new NotesView(activity, notesHandler, n);
				nv.showNotesDialog(nv);
				return false;
			}
		}));
		handlers.put(RecordViewClient.CallbackType.navigation, navigationHandler);
		handlers.put(RecordViewClient.CallbackType.loading_finished, new Handler(new Handler.Callback() {
			
			public boolean handleMessage(Message msg) {
				// This is for the webview onPageFinished callback, to know when it's done loading.
				postLoadHandler.sendMessageDelayed(new Message(), 400);
				RelativeLayout rl = (RelativeLayout) recordViewVG.findViewById(R.id.progress_wheel_rl);
				rl.setVisibility(View.GONE);
				if (wvFL != null) {
					wvFL.setVisibility(View.VISIBLE);
				}
				return false;
			}
		}));
		
		// The client is created after the map is filled so every callback type has a handler.
		rvc = new RecordViewClient(activity, handlers);
		
		// Binds the initial view group; the same method is called later to move this view into a
		// new layout.
		setNewRecordViewGroup(recordViewVG);
	}
	
	/**
	 * Rebinds the TOC list, web view clients and header and button views to the given group, which
	 * must contain the journal TOC frame.
	 */
	public void setNewRecordViewGroup(ViewGroup recordViewVG) {
		// Journal TOC view
		if (journalTOCViewFL != null) {
			journalTOCViewFL.removeAllViews();
		}
		journalTOCViewFL = (FrameLayout) recordViewVG.findViewById(R.id.journal_toc_lv_fl);
		journalTOCViewFL.removeAllViews();
		if (journalTOCView == null) {
			journalTOCView = new JournalTOCView(activity);
		}
		journalTOCViewFL.addView(journalTOCView.getListView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// The chrome client gets the notes, section index, glimpse dialog and full-text search
		// handlers, so page script events reach them.
		wv.setWebChromeClient(new RecordWebChromeClient(activity, rvc, 
                updateSectionsIndexHandler, notesHandler, glimpseDialogHandler, fulltextSearchHandler));
		wv.setWebViewClient(rvc);

		// enable JavaScript
		WebSettings webSettings = wv.getSettings();
		// Note highlighting, scroll tracking and word highlighting all run through javascript:
		// URLs, which need script support on.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		
		// Take focus when touched
		wv.setOnTouchListener(new View.OnTouchListener() {
			// Returns false so the web view still handles the touch for scrolling and zoom after
			// taking focus.
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		
		catTV = (TextView) recordViewVG.findViewById(R.id.category_tv);
		// Record header view
		recordTitleRL = (RelativeLayout) recordViewVG.findViewById(R.id.record_title_rl);
		recordTV = (TextView) recordViewVG.findViewById(R.id.record_title_tv);
		
		// Lower button assignments
		bottomRecButtonsLL = (LinearLayout) recordViewVG.findViewById(R.id.rec_buttons_ll);
		// Buttons missing from the new group become null, which is why most uses check them first.
		crosslinksB = (Button) recordViewVG.findViewById(R.id.crosslinks_b);
		favB = (Button) recordViewVG.findViewById(R.id.favorite_b);
		sectionsB = (Button) recordViewVG.findViewById(R.id.sections_b);
		notesB = (Button) recordViewVG.findViewById(R.id.notes_b);
        findInPageB = (Button) recordViewVG.findViewById(R.id.find_in_page_b);
        calculatorsB = (Button) recordViewVG.findViewById(R.id.calculators_b);
    }
	
	/**
	 * Adds the record to recent and history; goBack and goForward call the two-argument form with
	 * false.
	 */
	public void setRecord(Record newR) {
		setRecord(newR, true);
	}
	
	public void setRecord(Record newR, boolean addToRecentAndHistory) {
		// r is set before setUpRecordHeader, which reads it; a null record only hides the header.
		r = newR;
		setUpRecordHeader();
		if (r != null) {
			r.setCurUrl(newR.getUrl());
			
			// Journals show no progress wheel because the TOC list is not loaded into the web
			// view, so no page-finished event would hide it.
			if (!(r instanceof Journal)) {
				RelativeLayout layout = (RelativeLayout) recordViewVG.findViewById(R.id.progress_wheel_rl);
				layout.setVisibility(View.VISIBLE);
				
				if (wvFL != null) {
					wvFL.setVisibility(View.GONE);
				}
			}
			
			Category cat = r.getCategory(activity);
			if (cat != null) {
				new Statistics().incrementCount(activity, cat.getName());
			}
			
			if (r instanceof IndexRecord) {
                // Index records are handed to the web view client and sent to
                // updateSectionsIndexNewRecord so the section index can follow the new record.
                rvc.setCurrentRecord(r);
                final Message msg2 = new Message();
                IndexRecord ir = (IndexRecord) newR;
                msg2.obj = ir;
                if (ir != null) {
                    msg2.setTarget(updateSectionsIndexNewRecord);
                    msg2.sendToTarget();
                }
			}
			
			// Process the HTML of the record
			r.processHTML(activity);
			
			if (cat != null && r != null) {
				activity.googleAnalytics("topic_view", cat.getName(), activity.getClass().getSimpleName(), r.getTitle(activity));
			}
			
			Message msg = new Message();
			// arg1 selects whether postRecordLoadHandler adds the record to recent and history.
			msg.arg1 = (addToRecentAndHistory) ? 1 : 0;
			msg.arg2 = 1;
			postRecordLoadHandler.sendMessage(msg);
			
			// Set the action bar
			String newTitle = newR.getTitle(activity.getApplicationContext());
			if (UBActivity.getTabMode()) {
				TextView lclrecordTV = (TextView) recordViewVG.findViewById(R.id.record_title_tv);
				if (lclrecordTV != null) {
					lclrecordTV.setText(newTitle);
				}
			}

			// A record with a category gets a custom action bar view with the category name, plus
			// the record title outside tab mode.
			if (cat != null) {
				ActionBar ab = this.activity.getSupportActionBar();
				ab.setDisplayShowCustomEnabled(true);
				ab.setDisplayShowTitleEnabled(false);
				FrameLayout titleFL = (FrameLayout) this.activity.getLayoutInflater().inflate(R.layout.rec_title_ll, null);
				ab.setCustomView(titleFL);

				TextView tvCatName = (TextView) titleFL.findViewById(R.id.title_1_tv);
				tvCatName.setText(cat.getName());
				TextView tvRecTitle = (TextView) titleFL.findViewById(R.id.title_2_tv);
				if (!UBActivity.getTabMode()) {
					tvRecTitle.setText(r.getTitle(this.activity));
				} else {
					tvRecTitle.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Rebuilds the action bar for the current record, sets the category icon, and leaves find
	 * mode; r must be non-null.
	 */
	public void refreshActionBar() {
		Category cat = r.getCategory(activity);
		if (cat != null) {
			CatIcon actionBarCI = new CatIcon(activity, cat.getName(), -1, false);
			activity.getSupportActionBar().setIcon(actionBarCI.getBd());
			
			ActionBar ab = this.activity.getSupportActionBar();
			ab.setDisplayShowCustomEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
			FrameLayout titleFL = (FrameLayout) this.activity.getLayoutInflater().inflate(R.layout.rec_title_ll, null);
			ab.setCustomView(titleFL);

			TextView tvCatName = (TextView) titleFL.findViewById(R.id.title_1_tv);
			tvCatName.setText(cat.getName());
			TextView tvRecTitle = (TextView) titleFL.findViewById(R.id.title_2_tv);
			if (!UBActivity.getTabMode()) {
				tvRecTitle.setText(r.getTitle(activity));
			} else {
				tvRecTitle.setVisibility(View.GONE);
			}
		}
		setShowingFind(false);
		// Invalidating the options menu lets it be rebuilt for the cleared find state.
		activity.invalidateOptionsMenu();
	}
	
	/**
	 * Shows the category name and, in tab mode, the title bar; outside tab mode the lower buttons
	 * show only for index records.
	 */
	private void setUpRecordHeader() {
		if (r != null) {
			Category cat = r.getCategory(activity);
			String catName = (cat == null) ? null : cat.getName();
			if (catTV != null) {
				catTV.setVisibility(View.VISIBLE);
				catTV.setText(catName);
			}
			
			if (!UBActivity.getTabMode()) {
				if (bottomRecButtonsLL != null) {
					bottomRecButtonsLL.setVisibility((r instanceof IndexRecord) ? View.VISIBLE : View.GONE);
				}
			}
			
			String title = r.getTitle(activity);
			if (UBActivity.getTabMode()) {
				if (recordTitleRL != null) {
					recordTitleRL.setVisibility(View.VISIBLE);
				}
				if (recordTV != null) {
					// TopTitleView titles go through setTitle; plain text views get setText.
					if (recordTV instanceof TopTitleView) {
						((TopTitleView) recordTV).setTitle(title);
					} else {
						recordTV.setText(title);
					}
				}
			}

		} else {
			if (catTV != null) {
				catTV.setVisibility(View.GONE);
			}
			if (recordTitleRL != null) {
				recordTitleRL.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Journals are shown in the TOC list, so URL loads are ignored for them.
	 */
	public void setUrl(String url) {
		if (r instanceof Journal) {
			return;
		}
		wv.loadUrl(url);
	}
	
	private void removeAllButtons() {
        if (findInPageB != null) {
            findInPageB.setVisibility(View.GONE);
        }
		if (notesB != null) {
			notesB.setVisibility(View.GONE);
		}
		if (crosslinksB != null) {
			crosslinksB.setVisibility(View.GONE);
		}
        if (calculatorsB != null) {
            calculatorsB.setVisibility(View.GONE);
        }
        if (favB != null) {
			favB.setVisibility(View.GONE);
		}
		if (sectionsB != null) {
			sectionsB.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds a URL for a section and loads it only when it differs, ignoring case, from the
	 * current URL.
	 */
	public void setSection(String section) {
		String sectionUrl = "";
		if (r == null || (r instanceof Journal)) {
			return;
		}
		
		if (r == null) {
			return;
		}
		
		@SuppressWarnings("unused")
		String url = r.getUrl();
		// Examples: "#tbl" on "a.html" gives "a.html#tbl"; "3" on "a.html#page1" gives
		// "a.html#page3"; "3" on "a.html" gives "a.html#page3".
		if (section.startsWith("#")) {
			sectionUrl = r.getUrl() + section;
		} else if (r.getUrl().contains("#")) {
			sectionUrl = r.getUrl().substring(0, r.getUrl().indexOf("#")) + "#page" + section;
		} else {
			sectionUrl = r.getUrl() + "#page" + section;
		}
		
		if (!r.getCurUrl().equalsIgnoreCase(sectionUrl)) {
			r.setCurUrl(sectionUrl);
			wv.loadUrl(sectionUrl);
		}
	}

	public boolean canGoBack() {
		return ((recentModel != null) ? recentModel.canGoBack() : false);
	}
	
	/**
	 * Moves back in the recent list without adding to history, then tells navigation about the
	 * record shown.
	 */
	public void goBack() {
		if (recentModel != null) {
			Record newR = recentModel.moveBack();
			if (newR != null) {
				setRecord(newR, false);
				
				Message msg = new Message();
				msg.obj = newR;
				navigationHandler.sendMessage(msg);
			}
		}
	}
	
	public boolean canGoForward() {
		return ((recentModel != null) ? recentModel.canGoForward() : false);
	}
	
	public void goForward() {
		if (recentModel != null) {
			Record newR = recentModel.moveForward();
			if (newR != null) {
				setRecord(newR, false);
				
				Message msg = new Message();
				msg.obj = newR;
				navigationHandler.sendMessage(msg);
			}
		}
	}
	
	public void registerWebViewForContextMenu(Activity activity) {
		if (r instanceof Journal) {
			return;
		}
		
		activity.registerForContextMenu(wv);
	}

	/**
	 * Fills the list only when more than one record was viewed, since a single entry is the
	 * current record; returns whether the list was set.
	 */
	public boolean setUpRecentlyViewedList(ListView recentlyViewedLV, final Handler onItemClickHandler) {
		boolean hasRecents = false;
		
		if (recentModel.getCount() > 1) {
			hasRecents = true;
			recentlyViewedLV.setAdapter(recentModel);
			recentlyViewedLV.setOnItemClickListener(new OnItemClickListener() {
	
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Ignore pressing on current record in this list
					if (recentModel.getCurPosition() != position) {
						Record r = (Record) recentModel.getItem(position);
	
						recentModel.setPosition(position);
						
						Message msg = new Message();
						msg.obj = r;
						onItemClickHandler.sendMessage(msg);
					}
				}
			});
		}
		
		return hasRecents;
	}
	
	public void removeFavorite(Record r) {
		favoritesModel.remove(r);
	}
	
	public void removeAllFavorites() {
		favoritesModel.removeAll();
	}

	public Record getRecord() {
		return r;
	}
	
	public View findChildViewById(int resId) {
		return recordViewVG.findViewById(resId);
	}
	
	public void requestFocus() {
		recordViewVG.requestFocus();
	}
	
    /**
     * Turns on find mode, rebuilds the menu and puts the find-on-page view into the action bar.
     */
    public void showFindDialog() {
        setShowingFind(true);
        activity.invalidateOptionsMenu();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.show();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.find_on_page, null);
        actionBar.setCustomView(v);
        EditText findOnPageET = (EditText) v.findViewById(R.id.find_on_page_search_query);
        ImageView findNextIV = (ImageView) v.findViewById(R.id.find_next);
        findOnPageET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }

        });
        findOnPageET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change starts a new asynchronous search that highlights all matches in
                // the page.
                wv.findAllAsync(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        findNextIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passing true steps forward to the next match.
                wv.findNext(true);
            }

        });
        // Focusing the field fires the focus listener above, which shows the soft keyboard.
        findOnPageET.requestFocus();
    }
    
	/**
	 * Escapes backslashes, then single quotes, so the notes JSON fits inside the single-quoted
	 * listNotes('...') call; e.g. a\b becomes a\\b and it's becomes it\'s.
	 */
	private String getJSONForNoteHighlight() {
		NotesDB ndb = new NotesDB(activity.getApplicationContext());
		return ndb.getNotesByCode(activity.getApplicationContext(), getRecordCode()).toString().replaceAll("\\\\", 
				"\\\\\\\\").replace("'", "\\'");
	}
	
	/**
	 * Record code from the URL of the record on display; notes are stored and fetched by this
	 * code.
	 */
	private int getRecordCode() {
		Record r = getRecord();
		RecordUrl rurl = new RecordUrl(r.getUrl());
		return rurl.getCode();
	}

	/**
	 * Clears every highlight before relisting notes from the database, so deleted notes do not
	 * stay highlighted, then rebuilds the adapter and notes button.
	 */
	public void updateNotes() {
		wv.loadUrl("javascript: unHighlightAllNotes()");
		Context c = activity.getApplicationContext();
		wv.loadUrl("javascript: listNotes('" + getJSONForNoteHighlight() + "')");
		NotesDB ndb = new NotesDB(c);
		notesAdapter = new NotesListAdapter(activity, ndb.getNotesListByCode(c, getRecordCode()), null);
		FrameLayout notesFL = (FrameLayout) recordViewVG.findViewById(R.id.notes_fl);
		if (notesFL != null) {
			notesFL.setVisibility((notesAdapter.getCount() > 0) ? View.VISIBLE : View.GONE);
		}
		notesB.setEnabled((notesAdapter.getCount() > 0) ? true : false);
	}
	
	public WebView getWV() {
		return wv;
	}
	
	public void highlightWords(String words) {
		// Escape for the single-quoted JavaScript string literal
		String escaped = (words == null) ? null : words.replace("\\", "\\\\").replace("'", "\\'");
		// With the escaping above, O'Neil is sent as O\'Neil.
		wv.loadUrl("javascript: highlightWords('" + escaped + "')");		
	}
	
	/**
	 * Find mode is switched on by showFindDialog and off by refreshActionBar; getShowingFind
	 * reports it.
	 */
	public void setShowingFind(boolean showingFind) {
		this.showingFind = showingFind;
	}
	
	public boolean getShowingFind() {
		return showingFind;
	}

}
