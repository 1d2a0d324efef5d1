/*
 * Shows one record in a RecordView inside a layout topped by a toolbar, and routes everything the
 * view reports through a set of Handlers that are passed to the view when init creates it.
 * onCreate calls init to build the layout, loads the record from the launching Intent and, for an
 * index record of a content category, builds the sections adapter. The Handlers either update the
 * toolbar and sections index, or open another activity or a popup dialog. The popups share the
 * single dialog field, so the popup helpers dismiss whatever is showing before replacing it.
 * Results from launched activities come back to onActivityResult, which shows the returned record
 * or opens an exam.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.glimpse.GlimpseSearcher;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.model.RecordListModel;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.WebRecord;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.KeepDB;
import com.quanetix.android.sync.KeepRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.MediaView;
import com.quanetix.android.view.RecPopupViews;
import com.quanetix.android.view.RecordView;
import com.quanetix.android.view.SectionsIndexView;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Provides a reasonable record viewing environment.
 */
public class RecordActivity extends UBActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "RecordActivity";
		
	/**
	 * Created in init only while still null, so a second init keeps the same view and its history.
	 */
	private RecordView				recordView 				= null;		
	/**
	 * Null when the new searcher reports it is not OK; a null value also hides the glimpse item in
	 * the text-selection menu.
	 */
	private GlimpseSearcher 		glimpseSearcher			= null;
	/**
	 * The one popup used by the sections, crosslinks, recently viewed, glimpse, media and survey
	 * dialogs; it holds whichever was created last, which is why orientation changes and new
	 * popups dismiss it first.
	 */
	private Dialog					dialog					= null;
	/**
	 * Built in onCreate or, for a later record, in updateSectionsIndexNewRecord; stays null while
	 * no shown record has sections, and is then passed as null to the sections view.
	 */
	private SectionsIndexAdapter 	sectionsIndexAdapter;
	/**
	 * Lets the anonymous Handler callbacks refer to this activity.
	 */
	private Activity				hostActivity			= this;
	/**
	 * Category of the record from the launching Intent, set once in onCreate; the sections dialog
	 * casts it to ContentCategory.
	 */
	private Category				cat;
	/**
	 * Sections view of the most recently built sections dialog; page changes update it.
	 */
	private SectionsIndexView		siv;
	/**
	 * Text-selection mode in progress; only a mode started while this is null gets the custom
	 * menu, and it is cleared when the mode finishes.
	 */
	private ActionMode				curActionMode			= null;
    private Menu mMenu;

	//------------------------------------------------------------------------	
	/**
	 * Handler used to update content notes.
	 */
	private Handler updateNotesHandler =  new Handler(new Handler.Callback() {
        // Notes updates from the record view are accepted but not acted on; returning false, as
        // every callback here does, passes the message on to the Handler's own handleMessage,
        // which does nothing by default.
        public boolean handleMessage(Message msg) { 
            return false; }
	});	
	
	/**
	 * Handler used to update the long title of the record in the header when it scrolls.
	 */
	private Handler updateActionBarHandler =  new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
        	// The title arrives as the message object; a null title falls back to the literal
        	// "Title".
        	String title  = (String)msg.obj;
        	if(title != null)
        		getSupportActionBar().setTitle(title);
        	else
        		getSupportActionBar().setTitle("Title");
            return false; }
	});	
		
	/**
	 * Handler used to update the sections index when the page changes.
	 */
	private Handler updateSectionsIndexHandler =  new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) { 
        	// msg.obj holds the section key; arg1 equal to 1 also dismisses the shared dialog, and
        	// any other value leaves it open.
        	String 	section 			= (String)msg.obj;
        	boolean closeDialog 		= msg.arg1 == 1 ? true : false;
        	if(recordView != null) {        	
	        	recordView.setSection(section);
	        	if(closeDialog && dialog != null) 
	        		dialog.dismiss();
	        	if(siv != null) {
	        		try {
	        			// Section keys carry a "page" prefix that the index view does not take, so
	        			// "page12" becomes "12"; a NumberFormatException from updateView is only
	        			// logged.
	        			section = section.replaceAll("page", "");
	        			siv.updateView(section);
	        		}
	        		catch (NumberFormatException nfe) { Log.e(TAG, "" + nfe.getMessage()); }
	        	}
        	}
            return false; }
	});		
	
	/**
	 * Handler used to update the sections index when the record changes.
	 */
	private Handler updateSectionsIndexNewRecord =  new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) { 
        	// obj holds the record now shown, and its sections are looked up again for this
        	// activity.
        	IndexRecord ir = (IndexRecord)msg.obj;

        	// When the new record has no sections, the adapter keeps the previous record's entries
        	// unchanged.
        	IndexRecordSection irs = ir.getSections(hostActivity);
        	
        	// The adapter is made here, as in onCreate, when the first record had no sections index.
        	if(irs != null && sectionsIndexAdapter == null) {
        		ContentCategory cc = (ContentCategory) ir.getCategory(hostActivity);
        		cc.initSectionsIndexLevelStyles(hostActivity);
        		sectionsIndexAdapter = new SectionsIndexAdapter(hostActivity, irs.flatten(), cc);
        	}
        	else if(irs != null)
        		sectionsIndexAdapter.refreshData(irs.flatten());

            return false; }
	});
	
	/**
	 * Handler used for full text searching
	 */
	private Handler fulltextSearchHandler =  new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) { 
            // The search text goes to SearchActivity under the search_data extra; any record it
            // returns comes back through onActivityResult with request code 0.
            String 				search =  (String)msg.obj;
            Intent i	 	= new Intent();             	    
        	
			i.setClass(RecordActivity.this, SearchActivity.class);
			i.putExtra(UBActivity.IntentExtraField.search_data.name(), search);
			startActivityForResult(i, 0);	        			
        	 			
            return false; }
	});	
	
	/**
	 * Handler used to process navigation requests.
	 */
	private Handler navigationHandler =  new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) { 

        	// The popup view type in the Bundle is checked first; when it matches none of the
        	// listed types, the Bundle is probed key by key in a fixed order (image link, Medline
        	// link, buy action, index link, web links, mailto, phone, favorite added, then record
        	// links), and only the first key present is acted on.
        	Bundle b = msg.getData();
     
        	switch(RecPopupViews.getPopupViewType(b)) {
            	case sections:
            		// is handled elsewhere (see dataLoadedHandler)
            		break;
            	case crosslinks:
            		// is handled elsewhere (see dataLoadedHandler)
            		break;       
            	case recently_viewed:
            		showRecentlyViewedDialog();
            		break;
            	case audio_media_player: {
            		// Audio plays in a popup dialog here, while video opens a separate activity
            		// below.
            		showMediaDialog(b.getString(RecordView.BundleKey.AUDIO_MEDIA_URL.name()));
            	}
            	break;
            	case video_media_player: {
            	    Intent i	 	= new Intent();             	
            		i.setClass		(RecordActivity.this, VideoActivity.class);
        			i.putExtra		(UBActivity.IntentExtraField.url.name(), b.getString(RecordView.BundleKey.VIDEO_MEDIA_URL.name()));
        			startActivity	(i);
            	}
            	break;        	
	            default: {
	            
	            	// check for Image link
	            	String [] imgLinkInfo = b.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
	            	// The link info array is read by position: entry 1 must parse as an integer
	            	// resource bundle id, entry 2 is the file name whose extension picks the
	            	// viewer, and entries 0 and 2 go to createImage.
	            	if(imgLinkInfo != null) {
	
	            		boolean testPDF = false;
	            		
		            	String fileName = imgLinkInfo[2];
		            	// Only names ending in .pdf or .PDF take this path, since testPDF is
		            	// false.
		            	if(fileName.endsWith(".pdf") || fileName.endsWith(".PDF") || testPDF) {
		            		StringBuilder 	reasonForNullImage  = new StringBuilder();
		            		String 			imgResBundleIdStr 	= imgLinkInfo[1];
		            		int imgResBundleId;
		            		
		            		// A non-numeric bundle id is logged with every array entry bracketed,
		            		// as "[a][b][c]", and the break leaves the switch without opening
		            		// anything.
		            		try { imgResBundleId = Integer.parseInt(imgResBundleIdStr); }
		            		catch (NumberFormatException e) {
		            			String linkInfoString = "";
		            			for(String s : imgLinkInfo)
		            				linkInfoString += "[" + s + "]";
		            			Log.e("ub", "RecordActivity: could not display image: " + linkInfoString);
		            			break;
		            		}
	
		            		// reasonForNullImage is passed in empty and becomes the toast text
		            		// below when no image comes back.
		            		ContentImage 	ci 					= ResourceBundle.getResourceBundle(RecordActivity.this, imgResBundleId).createImage(RecordActivity.this, imgLinkInfo[0], imgResBundleIdStr, imgLinkInfo[2], reasonForNullImage);
		            		// An image that cannot be created shows its reason, and nothing is opened.
		            		if(ci == null) {
		            			Toast.makeText(RecordActivity.this, reasonForNullImage, Toast.LENGTH_LONG).show();
		            			break;
		            		}

		                	Intent i = new Intent(Intent.ACTION_VIEW);
		                	i.setDataAndType(ci.getFileUri(), "application/pdf");
		                	// NO_HISTORY keeps the external PDF viewer out of the back stack once
		                	// the user leaves it.
		                	i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		                	// When no activity is registered for the PDF type, a chooser titled
		                	// "Open File" is started with the same intent instead.
		                	try { startActivity(i); }
		                	catch (ActivityNotFoundException e) {
		                		 Intent chooser = Intent.createChooser(i, "Open File");
		                		 startActivity(chooser);		                		
		                	}
		            		
		            	}
		            	else {
	    		        	// Any other image file opens in ImageActivity with the whole link info
	    		        	// array; its result returns through onActivityResult.
	    		        	Intent i 							= new Intent();
	    		        	i.setClass										(RecordActivity.this, ImageActivity.class);		
	    					i.putExtra										(UBActivity.IntentExtraField.image_link_info.name(), imgLinkInfo);
	    					startActivityForResult							(i, 0);	        			     				
		            	}
	            	}

	            	else {
	            		
	            		// Medline Link
	            		String mlLink = b.getString(RecordView.BundleKey.MEDLINE_LINK.name());
	            		if(mlLink != null) {	        			
	            			try {
	            				// Medline links are followed only when the Medline category has a
	            				// resource, that is, getResId is not -1; otherwise the link does
	            				// nothing.
	            				MedlineCategory mc 	= new MedlineCategory(RecordActivity.this);
	            				if(mc.getResId() != -1) {
	            					// Parsing the link may throw ParseException, which is only
	            					// printed.
	            					Citation 		cit 	= new Citation(mlLink);		        					
	            				    Intent i 		= new Intent();             	    
	            					// Tab mode chooses between MedlineActivity and the search
	            					// results list; request code 1 is not treated apart from code
	            					// 0 in onActivityResult.
	            					i.setClass 									(RecordActivity.this, UBActivity.getTabMode() ? MedlineActivity.class : MedlineSearchResultsActivity.class);
	            					i.putExtra									(UBActivity.IntentExtraField.medline_citation.name(), cit);		    					
	            					i.putExtra									(UBActivity.IntentExtraField.category.name(), mc);		    					
	            				   	startActivityForResult						(i, 1);
	            				}
	            			}
	            			catch (ParseException e) { e.printStackTrace(); }
	            		}	            		            		
	            		else {

		            		// InApp Buy Link
			            	InAppAction iaa = b.getParcelable(RecordView.BundleKey.BUY_ACTION.name());
			            	if(iaa != null) {
								Intent buyActionIntent 									= new Intent();
								buyActionIntent.putExtra									(UBActivity.IntentExtraField.iap_buy.name(), iaa);
								// A buy action goes back to the caller as result code 1 with the
								// action under the iap_buy extra, and this activity then finishes.
								RecordActivity.this.											setResult(1, buyActionIntent);
			 																				finish(); // done, return
			            	}
			            	else {
	
			            		// index link (pop up index for category)
			            		if(b.getBoolean(RecordView.BundleKey.OPEN_INDEX.name(), false)) {	        					
		            				ContentCategory cat; 
		            				// For index links, arg1 carries the category code and arg2 the
		            				// index node to open.
		            				int catCode 				= msg.arg1; 
		            				int indexNode 				= msg.arg2;
			        				cat 						= CategoriesDB.getCategoriesDB(hostActivity).getCategory(catCode);
			        				Intent i 					= new Intent();	        	    
			        				i.setClass					(hostActivity, IndexActivity.class);
			        				i.putExtra					(UBActivity.IntentExtraField.category.name(), 	cat);		        				
			        				i.putExtra					(UBActivity.IntentExtraField.index_node.name(), 	indexNode);	        				    
			        				startActivityForResult		(i, 0);		            					
			            		}
			            		else {
			            		
			            			// check for Web Link
			            			String webUrl = b.getString(RecordView.BundleKey.WEB_LINK.name());
			            			String internalWebUrl = b.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
			            			if(webUrl != null || internalWebUrl != null) {

			            				Activity activity = RecordActivity.this;
	    					        	// Either kind of web link first needs a connection; a type
	    					        	// of -1 shows the no-connection dialog through
	    					        	// onCreateDialog and opens nothing.
	    					        	if(getConnectionType(activity) == -1) {
	    					   				showDialog(DialogType.no_connection.ordinal());
	    					   				break;
	    					        	}
			            				
			            				if(webUrl != null) // external web url
			            					UBUrl.webLaunch(webUrl, activity);		            					
			            				else { // internal web url
			            					
			            					// Internal URLs stay in this activity: the page is
			            					// wrapped in a WebRecord that keeps the current
			            					// record's category and title, and is shown in its
			            					// place.
			            					Record r 	= recordView.getRecord();
			            					Record wr 	= new WebRecord(	internalWebUrl, 
			            													(ContentCategory)r.getCategory(activity), 
			            													r.getTitle(activity));
			            					recordView.setRecord(wr);
			            				}
			            			}
			            			else {		            			
			            				// check for Mailto
			            				String mailto = b.getString(RecordView.BundleKey.MAILTO.name());
			            				if(mailto != null)
			            					UBActivity.emailLaunch(mailto, RecordActivity.this);
			            				else {	            					 
			            					// check for Phone
			            					String tel = b.getString(RecordView.BundleKey.PHONE.name());
			            					if(tel != null)
			            						UBActivity.phoneLaunch(tel, RecordActivity.this);
			            					else {            					
			            						// check for Favorite added
			            						String favoriteName = b.getString(RecordView.BundleKey.FAVORITE_ADDED.name());
			            						if(favoriteName != null) {
			            							// The toast names the favorite, followed by one of
			            							// two added-to-favorites strings chosen by whether
			            							// the creator id equals "CQfd".
			            							Toast t = Toast.makeText(RecordActivity.this, favoriteName + " " + RecordActivity.this.getString(PropsLoader.getCreatorId(RecordActivity.this).equals("CQfd") ? R.string.added_to_favs_msg_cqfd : R.string.added_to_favs_msg_default), Toast.LENGTH_SHORT);
			            							t.setGravity(Gravity.CENTER, 0, 0);
			            							t.show();
			            						}
			            						else {
				            						// Remaining messages carry the target record in obj;
				            						// it is shown only for search or glimpse links, and
				            						// other messages change nothing here.
				            						Record r = (Record) msg.obj;
					            											            					
				            						// A glimpse link is followed from inside the glimpse
				            						// dialog, so that dialog is closed before the record
				            						// changes.
				            						if(b.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name())) // close glimpse dialog, for inter-record glimpse link
				            							if(dialog != null && dialog.isShowing())
				            								dialog.dismiss();
				            						
				            						if(b.getBoolean(RecordView.BundleKey.SEARCH_LINK.name()) || b.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name())) { // update record data with clicked link result.
				            							recordView.setRecord(r);
				            							return false;				            								
				            						}            			             					       					
			            					}
			            				}
			            			}
			            		}
			            	}	            			            			     
	            		}	            		
	            	}
	            }
	            }
        	}
            return false; }
	});	

	/**
	 * Handler used when data for a popup-view has been fetched. If sections exist, set them up
	 * in the sections dialog & show it.
	 */
	private Handler dataLoadedHandler =  new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) { 
        	Bundle b = msg.getData();
        	// The Bundle holds either a sections array or a crosslinks list; the sections key wins
        	// when both are present.
        	IndexRecordSection irs = (IndexRecordSection) b.getParcelable(RecordView.BundleKey.SECTIONS_ARRAY.name());		        	
        	if(irs != null) { // show sections dialog
        		// setupSectionsDialog must run first because showSectionsDialog only toggles the
        		// dialog it built; setup leaves a new dialog that is not showing, so the toggle
        		// here shows it.
        		setupSectionsDialog(irs.flatten());
        		showSectionsDialog();
        	}
        	else { // show crosslinks dialog
	        	ArrayList<Parcelable> crosslinks = b.getParcelableArrayList(RecordView.BundleKey.CROSSLINKS_ARRAY.name());
	        	// A Bundle with neither key opens no dialog.
	        	if(crosslinks != null)
					showCrosslinksDialog(crosslinks);
        									        					        		
        	}
            return false; }
	});

	/**
	 * Handler used when popping up the glimpse dialog with the current mouseover word.
	 */
	private Handler showGlimpseDialogHandler =  new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) { 
		    // The word to look up arrives as obj; any open popup is closed before the glimpse
		    // results replace it.
		    String        searchText  = (String)msg.obj;
        	if(dialog != null && dialog.isShowing())
    			dialog.dismiss();

        	LinearLayout glimpseLL     = (LinearLayout) getLayoutInflater().inflate(R.layout.glimpse_ll, null);		    		
        	// The searcher fills the freshly inflated layout before it is placed in the dialog.
        	glimpseSearcher.search(glimpseLL, searchText);

			FrameLayout glimpseContainerFL	= new FrameLayout(RecordActivity.this);
			glimpseContainerFL.removeAllViews();
			glimpseContainerFL.addView(glimpseLL);
			dialog = new Dialog(RecordActivity.this, R.style.no_heading_dialog_style);	
	    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	dialog.setContentView(glimpseContainerFL);
	    	dialog.setCanceledOnTouchOutside(true);
	    	WindowManager.LayoutParams lp 	= dialog.getWindow().getAttributes();	    	
			DisplayMetrics dm 				= UBActivity.getDisplayMetrics(RecordActivity.this);             	    	
	    	// Height is 2.5 inches in pixels, capped at screen height less 40 px; at 320 dpi on a
	    	// 1280 px tall screen that is min(800, 1240) = 800 px.
	    	lp.height 						= Math.min((int)(2.5 * dm.densityDpi), dm.heightPixels - 40); // 40 = 20 each for top & bottom margins)
	    	lp.gravity						= Gravity.CENTER;
	    	lp.dimAmount					= 0.5f;
	    	// Assigning flags replaces any flags the window already had; NO_LIMITS lets the window
	    	// extend past the screen bounds.
	    	lp.flags						= WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
	    	dialog.getWindow().setAttributes(lp);
			dialog.show();        	


            return false; }
	});	

	//------------------------------------------------------------------------
	//------------------------------------------------------------------------
	//
	@Override
	/**
	 * onCreate() is called before onResume
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without Intent extras nothing is set up, not even the layout.
		Bundle intentBundle = this.getIntent().getExtras();

		if(intentBundle != null) {		
			// init must run before the record is set, because it creates recordView and the
			// content view.
			init();
			Record record 		= (Record) intentBundle.get(UBActivity.IntentExtraField.record.name());					
			// Links the searcher produces go through navigationHandler, as record view links do.
			glimpseSearcher 	= new GlimpseSearcher(this, null, navigationHandler);				
			if(!glimpseSearcher.isOK())
				glimpseSearcher = null;
			recordView.setRecord(record);	
			cat = record.getCategory(getApplicationContext());
			if(cat != null) {
				// The adapter is built only for index records in content categories that have
				// sections; otherwise updateSectionsIndexNewRecord may build it for a later
				// record.
				if(cat instanceof ContentCategory && record instanceof IndexRecord) {
					IndexRecord 		ir = (IndexRecord) record;
					IndexRecordSection 	irs = ir.getSections(this);
					if (irs != null) {
						sectionsIndexAdapter = new SectionsIndexAdapter(this, irs.flatten(), (ContentCategory) cat);
						ContentCategory cc = ((ContentCategory) cat);							
						cc.initSectionsIndexLevelStyles(this);
					}
				}
			}
			else
				Log.e("jjj", "RecordActivity onCreate, cat is null");

		}
	}
	
	@Override
	/**
	 * Inflate the record view layout and set up the toolbar and record view.
	 */
	public void init() {		

		LayoutInflater 	li 					= this.getLayoutInflater();
		
		boolean 		lr 					= isLandscape(this);
		ViewGroup			recordViewRL			= (ViewGroup) li.inflate(lr ? R.layout.record_view_rl : R.layout.record_view_rl, null);
		// Without a notes resource, the button row's weight sum is set to 3.0 so its children's
		// weights are divided over 3.
		if(!UBActivity.hasNotesResource()) {
			LinearLayout recButLL = (LinearLayout) recordViewRL.findViewById(R.id.rec_buttons_inner_ll);
			if(recButLL != null)
				recButLL.setWeightSum(3.0f);
		}
		this.setContentView(recordViewRL);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar that updateActionBarHandler retitles; its up arrow
        // arrives as android.R.id.home in onOptionsItemSelected.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The view gets every Handler above; they were created on the main thread, so their
		// callbacks run there.
		if(recordView == null)
			recordView = new RecordView(this, recordViewRL, navigationHandler, dataLoadedHandler, updateActionBarHandler, updateNotesHandler, updateSectionsIndexHandler, updateSectionsIndexNewRecord, fulltextSearchHandler, showGlimpseDialogHandler);

		// Long presses in the record's web view open this activity's context menu.
		recordView.registerWebViewForContextMenu(this);

		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

	}

    @Override
    public void onStart() {
        super.onStart();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// comingBack belongs to the base class and is set first; the menu is rebuilt so its items
		// match the record that may be shown next.
		comingBack = true;
		invalidateOptionsMenu();
		Bundle intentBundle = null; 

		if(data != null)
			intentBundle = data.getExtras();
		if(intentBundle != null) {
			Record r = (Record) intentBundle.get(UBActivity.IntentExtraField.record.name()); 
			String examLink = intentBundle.getString(UBActivity.IntentExtraField.exam_link.name());
			// A returned exam link takes priority: the record and link go to ExamActivity and the
			// record is not shown here; otherwise the returned record is shown.
			if(examLink != null && examLink.length() > 0) {					
				Intent i	 	= new Intent();							
				i.setClass										(RecordActivity.this, ExamActivity.class);
				i.putExtra										(UBActivity.IntentExtraField.record.name(), r);
				i.putExtra										(UBActivity.IntentExtraField.exam_link.name(), examLink);
				startActivityForResult							(i, 0);	        			     							
			}
			else
				recordView.setRecord(r);
		}
				
			
		
		// Notes are refreshed for the notes list request code whether or not extras came back.
		if(requestCode == NOTES_LIST_REQUEST_CODE)
			recordView.updateNotes();
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// The searcher is unregistered before the base class tears down the activity.
		if(glimpseSearcher != null)
			glimpseSearcher.unregister();
		super.onDestroy();
	}
	
	@Override
	/**
	 * Used for back button behavior.
	 */
	public boolean onKeyDown	(int keyCode,
            KeyEvent 	event) {
		// Back first closes find-in-page, then steps back through the record view's history, and
		// only then falls to the superclass handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if (recordView.getShowingFind()) {
				recordView.refreshActionBar();
				return true;
			}
			else if(recordView.canGoBack()) {
				recordView.goBack();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	/**
	 * inflate the menu
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		PropsLoader ubProps = null;
		ubProps = PropsLoader.getProperties(this);

		getMenuInflater().inflate(R.menu.main, menu);

		menu.findItem(R.id.home_button).setVisible(true);

		// The write-record item is made visible for super users or for customer keys starting with
		// "vt9n".
		if (ubProps.getSuperUser().equalsIgnoreCase("true") || ubProps.getCustomerKey().startsWith("vt9n")){
			// This makes the "record" option appear
			menu.findItem(R.id.action_write_record).setVisible(true);
		}

		// The survey item is added only when a resource with extra type "CCL" exists for the shown
		// record's category.
		Record record = recordView.getRecord(); 
		if(record != null) {			
			Category cat 	= record.getCategory(this);
			if(cat != null) {
			    // CME Menu option
				if(ResourceDB.getResourceDB(this).hasResourceByExtraType(this, cat.getName(), "CCL")) 
			    	addMenuItem(menu, MenuType.survey, "CME Questions", R.drawable.cme);			    					    		    	
			}			
		}

		// While find-in-page is showing, home and search are hidden.
		if(recordView.getShowingFind()){
			menu.findItem(R.id.home_button).setVisible(false);
			menu.findItem(R.id.action_search).setVisible(false);

		}

		return true;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up arrow closes find-in-page if it is open, and otherwise finishes without setting a
		// result.
		if (id == android.R.id.home) {
			if (recordView.getShowingFind()) {
				recordView.refreshActionBar();
			}
			else {
				finish();
			}
		}
		else {
			if (id == R.id.home_button) {
				Intent i = new Intent();
				// Home returns result code 1 with the go_home extra, whose value is its own name,
				// for the caller to act on.
				i.putExtra(UBActivity.IntentExtraField.go_home.name(), UBActivity.IntentExtraField.go_home.name());
				setResult(1, i);
				finish();
			}
			else if (id == R.id.action_write_record) {
				recordView.getRecord().writeHTML(getApplicationContext());
			}
			else if (id == R.id.action_search){ //search in page
				Intent i = new Intent();
				i.setClass(this, SearchActivity.class);
				// The record extra holds only its own name as a marker string, not a record.
				i.putExtra(UBActivity.IntentExtraField.record.name(), UBActivity.IntentExtraField.record.name());
				startActivityForResult(i, 0);
			}
			else {
				StringBuffer titleSB;
				// Any other item id is taken as a MenuType ordinal; an id outside the enum's range
				// throws ArrayIndexOutOfBoundsException.
				MenuType mt = MenuType.values()[item.getItemId()];
				switch(mt) {					 
				case survey:
					// the survey of the shown record's category, the one the menu item was added for
					final String catName = recordView.getRecord().getCategory(this).getName();
					titleSB 			= new StringBuffer();		        	
					// The survey for the category fills titleSB with the bundle's title and is
					// shown in the shared dialog with code 0 and the tag "ui".
					LinearLayout surveyLL = createSurveyDialog(this, catName, titleSB, 0, "ui");
					dialog = new Dialog(this);
					dialog.setTitle(titleSB);
					dialog.setContentView(surveyLL);
					dialog.show();
					break;
				default:
					break;
				}
				// Items handled in this branch return the superclass result, while the ones above
				// return true.
				return super.onOptionsItemSelected(item);
			}
		}
	return true;
	}


	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog 		d 	= null;		
		// The id is a DialogType ordinal, as passed to showDialog in navigationHandler.
		DialogType 	dt 	= DialogType.values()[id];

		switch(dt) {
		case no_connection:
			d = getNoConnectionDialog(this);
			break;
		default:
			d = super.onCreateDialog(id);
		}
		return d;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// handle dialog behavior in case user changes orientation while one is up
		if(dialog != null) {
			if(dialog.isShowing())
				dialog.dismiss();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		// The system menu is emptied for every mode, so a mode started while another is active, or
		// while find-in-page is showing, ends up with no items.
		Menu menu = mode.getMenu();
		if (menu != null) {
		    menu.clear();
		}
		if(curActionMode == null) {
			curActionMode = mode;
			if(!recordView.getShowingFind()) {
				try {						
					boolean hasGlimpse 	= glimpseSearcher != null;
					boolean hasNotes	= UBActivity.hasNotesResource();
					boolean hasFTS	= UBActivity.hasFulltextSearchResource();
					// Glimpse, notes and full-text search items are visible only when those
					// features exist; an exception while building the menu is logged and may leave
					// it partly filled.
					new MenuInflater(this).inflate(R.menu.rec_view_action, menu);
					menu.findItem(R.id.action_glimpse).setVisible(hasGlimpse);
					menu.findItem(R.id.action_note).setVisible(hasNotes);
					menu.findItem(R.id.action_fts).setVisible(hasFTS);
				}
				catch (Exception e) {
					Log.e("RecordActivity", "onActionModeStarted() -> " + e.getMessage());
				}
			}
		}
		super.onActionModeStarted(mode);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		curActionMode = null;
		super.onActionModeFinished(mode);
	}

	public void onContextualMenuItemClicked(MenuItem item) {
		switch(item.getItemId()) {
        case R.id.action_fts:
        	// Each action runs script in the page whose result comes back as a JavaScript alert,
        	// its prefix (fts:, ubcopy:, ubglimpse:, ubnote:) naming the action; getTextForCopying
        	// and getHTMLOfSelection are functions of the page.
        	recordView.getWV().loadUrl("javascript: alert('fts:' + window.getSelection().toString())");        	
        	break;
		case R.id.action_copy:
			recordView.getWV().loadUrl("javascript: alert('ubcopy:' + JSON.stringify(getTextForCopying()))");
			break;
		case R.id.action_glimpse:
			recordView.getWV().loadUrl("javascript: alert('ubglimpse:' + JSON.stringify(getHTMLOfSelection(50)))");
			break;
		case R.id.action_note:
			recordView.getWV().loadUrl("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))");
			break;
		default:
			break;
		}
		// Ending the mode after any item also clears curActionMode through onActionModeFinished.
		if(curActionMode != null)
			curActionMode.finish();
	}


	//------------------------------------------------------------------------
	/**
	 * Toggle the sections dialog: dismiss it if showing, otherwise show it.
	 */
	private void showSectionsDialog() {
		// dialog must already be set by setupSectionsDialog.
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
		else {
			dialog.show();	
		}			
	}
	
	private void setupSectionsDialog(ArrayList<IndexRecordSection> sections) {
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
 		// A new dialog and index view are built on each call, so siv points at the latest one; the
 		// adapter is shared and may be null.
 		dialog 						= new Dialog(this, R.style.DialogSlideAnim);        		
		siv = new SectionsIndexView(this, this, sectionsIndexAdapter, updateSectionsIndexHandler, (ContentCategory)cat, updateSectionsIndexHandler); 
		 	
		dialog.setContentView		(siv);
		dialog.setTitle				(getString(R.string.sections));
		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp 	= dialog.getWindow().getAttributes();
		DisplayMetrics dm 				= UBActivity.getDisplayMetrics(this);             	    	
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		// Height is 3 inches in pixels, capped at screen height less 40 px; at 160 dpi on an 800
		// px screen that is min(480, 760) = 480 px.
		lp.height = Math.min(3 * dm.densityDpi, dm.heightPixels - 40); // 40 = 20 each for top & bottom margins)
		lp.gravity = Gravity.BOTTOM;
		lp.dimAmount = 0.5f;
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		dialog.getWindow ().setAttributes(lp);
	}
	
 	/**
	 * Show a bottom dialog with list view for crosslinks document navigation.
	 */
	private void showCrosslinksDialog(ArrayList<Parcelable> crosslinks) { 
		
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
 		dialog 						= new Dialog(this, R.style.DialogSlideAnim);        		
     	LinearLayout crosslinksLL      = (LinearLayout) getLayoutInflater().inflate(R.layout.crosslinks_ll, null);		    		

     	ListView 		crosslinksLV  	= (ListView) crosslinksLL.findViewById(R.id.crosslinks_lv);

    	// create the list model
    	RecordListModel rlm 	= new RecordListModel(this);
    	// The crosslink parcels go to the list model as they are; each row is cast back to Record
    	// when clicked.
    	rlm.setRecs		(crosslinks);
    	
       	crosslinksLV.setAdapter(rlm);        
       	
        crosslinksLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {       	 
            // Picking a row shows that record in place and closes the shared dialog.
            public void onItemClick(AdapterView<?> listView, View arg1, int position, long arg3) {
	         	RecordListModel rlm 	= (RecordListModel)listView.getAdapter();
		        	Record r = (Record) rlm.getItem(position);
		        	recordView.setRecord(r);
		        	dialog.dismiss();
            }
        });		
		
		dialog.setContentView		(crosslinksLL);
		dialog.setTitle				(R.string.crosslinks);
		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams lp 	= dialog.getWindow().getAttributes();
		DisplayMetrics dm 				= UBActivity.getDisplayMetrics(this);             	    	
    	// Unlike the sections dialog, dimAmount and flags keep the window's defaults.
    	lp.width 						= WindowManager.LayoutParams.MATCH_PARENT;
    	lp.height 						= Math.min(3 * dm.densityDpi, dm.heightPixels - 40); // 40 = 20 each for top & bottom margins)
    	lp.gravity						= Gravity.BOTTOM;
    	dialog.getWindow().setAttributes(lp);
		dialog.show();        							
	}
	
	/**
	 * Show a centered dialog with list view for recently viewed records navigation.
	 */
	private void showRecentlyViewedDialog() { 
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
 		dialog 						= new Dialog(this, R.style.heading_dialog_style);   		
		LinearLayout rvLL = RecPopupViews.getRecentlyViewedLayout(this, recordView, new Handler(new Handler.Callback() {
	        public boolean handleMessage(Message msg) { 
	        	// The chosen record arrives in obj; a null leaves the current record, and the
	        	// dialog closes either way.
	        	Record r = (Record) msg.obj;
	        	if(r != null)
	        		recordView.setRecord(r, false);
	       		dialog.dismiss();
				return false;
	        }
		}));
		// With no layout returned, the new dialog is never shown, though any earlier popup was
		// already dismissed.
		if(rvLL != null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	dialog.setContentView(rvLL);
	    	dialog.setCanceledOnTouchOutside(true);
	    	android.view.WindowManager.LayoutParams lp 	= dialog.getWindow().getAttributes();
			DisplayMetrics dm 							= UBActivity.getDisplayMetrics(this);
	    	lp.height 									= Math.min((int)(2.5 * dm.densityDpi), dm.heightPixels - 40); // 40 = 20 each for top & bottom margins)
	    	lp.gravity									= Gravity.CENTER;
	    	lp.dimAmount								= 0.5f;
	    	lp.flags									= WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
	    	dialog.getWindow().setAttributes(lp);
			dialog.show();							
		}
	}	

	/**
	 * Show a dialog with the audio media player.
	 */
	private void showMediaDialog(String mediaUrl) { 
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
		// The media view exists before the dialog so the dismiss listener can stop it; any
		// dismissal, including the one on orientation change, stops playback.
		final MediaView mv = new MediaView(this, mediaUrl);
 		dialog 						= new Dialog(this, R.style.no_heading_dialog_style); 
 		FrameLayout fl = new FrameLayout(this);
		fl.addView(mv.getMediaPlayerRL());
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(fl);
    	dialog.setCanceledOnTouchOutside(true);
    	WindowManager.LayoutParams lp 	= dialog.getWindow().getAttributes();
    	lp.dimAmount					= 0.5f;
    	lp.flags						= WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    	dialog.getWindow().setAttributes(lp);
    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				mv.stop();
			}
		});    	
		dialog.show();
	}	
	
	//------------------------------------------------------------------------------------------------
	//------------------------------------------------------------------------------------------------
	// Survey methods
	private LinearLayout createSurveyDialog(final Activity activity, String catName, StringBuffer title, int code, String ui) {
		// With no CCL resource, or a bundle that reports an error, an empty page is shown and the
		// title stays empty.
		String 		htmlData 	= "<html></html>";
		ResourceDB resDB = ResourceDB.getResourceDB(activity);
		ResourceRec cclRec 		= resDB.getResourceByExtra(activity, catName, "CCL");
		String bundleResID = null;

		if(cclRec != null) {						
			// The CCL record's blob names the resource bundle id and must trim to a decimal
			// integer, or parseInt throws; the bundle's an.css and form.xml are joined into one
			// page, and the bundle record's extra becomes the title.
			bundleResID 					= cclRec.getBlobAsString().trim();	    		
			ResourceBundle 	resBundle 		= ResourceBundle.getResourceBundle(activity, Integer.parseInt(bundleResID));
			
			if(!resBundle.hadError()) {
				htmlData = "<html><head><style type=\"text/css\">";
				htmlData += ((String)resBundle.get("an.css"));
				htmlData += "</style></head>";
				htmlData += ((String)resBundle.get("form.xml"));
				htmlData += "</html>";
				ResourceRec bundleRec = resDB.getResourceByID(activity, Integer.parseInt(bundleResID));
				title.append(bundleRec.getExtra());
			}			
		}		
		final String finalBundleResID = bundleResID;
		WebView wv = new WebView (activity);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				Log.i("ub",url);
				
				boolean allOK = true;
				
				String message = null;
				
				// Any link the form loads counts as a submission; the text after "&message=" is
				// shown with '+' turned into spaces, so "...&message=Saved+ok" shows "Saved ok",
				// and without it a default thank-you is used.
				int messageLoc = url.indexOf("&message=");
				if(messageLoc == -1)
					message = "Thank you!\n\nYour submitted data will be sent to your online profile next time you update.";				
				else
					message = url.substring(messageLoc + 9);
				message = message.replace('+', ' ');

				try {
					KeepDB kdb = new KeepDB();					
					// The full URL is stored with the survey code, tag and bundle id; any failure
					// swaps the message for a database error.
					kdb.storeEntryInDB(activity, new KeepRec(url, code, ui, finalBundleResID), false); 
				}
				catch (Exception e) {
					message = "Database Error: could not save submitted data.";
				}
					
				android.app.AlertDialog.Builder messageDialog = new AlertDialog.Builder(activity);
				messageDialog.setMessage(message);
				messageDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) { dialog.cancel(); }
				});	
				messageDialog.show();
				// Returning true keeps the WebView from navigating, so the form stays on screen.
				return true;
			}  	
		});		
		// JavaScript is enabled for the scripts in the form page.
		wv.getSettings().setJavaScriptEnabled(true);
 		
		// The page is loaded from the joined string rather than a URL.
		wv.loadData(htmlData, "text/html", "utf-8");	
		LinearLayout wvll = new LinearLayout(activity);
		wvll.setOrientation(LinearLayout.VERTICAL);
		wvll.addView(wv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return wvll;
	}	


}
