/*
 * Decides at start-up which screen the app shows, builds the home screen, and routes what child
 * activities return. onCreate refreshes the notes database and checks storage. It then sends each
 * start-up path as a code to one Handler, which picks init, sync, the preview page or the key
 * activation dialog. Apps with a preview first ask the billing layer about earlier purchases. init
 * either forwards to an index activity or builds a tablet layout (category tiles,
 * favorites/history panel, app info) or a phone layout (category list). The cwv and pwv fields
 * record which web view replaced the content, and onBackPressed uses them.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.dif.PreviewWebView;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.model.CategoryNonTabletListModel;
import com.quanetix.android.model.CategoryTabletListModel;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SignInWebView;
import com.quanetix.android.view.AppInfoView;
import com.quanetix.android.view.CatalogWebView;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.FavsAndHistoryMiniView;
import com.quanetix.android.view.FavsAndHistoryView;
import com.quanetix.android.view.SearchView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/* <pre>
 * Main container activity.
 * 
 * For a medline app it launches the MedlineActivity; for a single channel app it launches the index.
 * Starts the sync activity if needed, and shows the preview page for previewable apps.
 * Otherwise it shows the category home screen (tablet or phone layout).
 * </pre>
 */
public class MainActivity extends UBActivity {

	/**
	 * Exists only after init has built the tablet layout and stays null on phones, so onStart
	 * refreshes it only when there is a panel to refresh.
	 */
	private FavsAndHistoryMiniView favsAndHistoryMiniView;
	/**
	 * Assigned when onCreateDialog first builds the search dialog. The first showDialog call
	 * creates the dialog before it returns, so the voice-search path can call this view right
	 * after showDialog.
	 */
	private SearchView searchView = null;
	private boolean showedActivateDialog = false;

	/**
	 * Tablet category model, rebuilt by each setCatsTabletView call.
	 */
	private CategoryTabletListModel clm = null;
	/**
	 * Set by the start-up handler to true only for code 0, and read by onCreateOptionsMenu to show
	 * or hide the search item.
	 */
	private boolean showActionSearch = false;
	/**
	 * Non-null while a catalog web view fills the screen; onBackPressed checks it before pwv.
	 */
	CatalogWebView cwv = null;
	/**
	 * Non-null while the preview web view fills the screen; onBackPressed checks it only when cwv
	 * is null.
	 */
	PreviewWebView pwv = null;
	private WebView wv = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// check to see if we need to expand the notes db
		if (hasNotesResource()) {
			// An outdated notes database is deleted and rebuilt, not migrated, and this finishes
			// before any routing below begins.
			NotesDB ndb = NotesDB.getInstance(this);
			if (!ndb.isNotesDBUpToDate()) {
				ndb.deleteDataBase();
				ndb.createAndSync();
			}
		}
		
		if (!isTaskRoot()) {
			// launched again from the launcher or a sync notification while not the root: just finish
			Intent intent = getIntent();
			String intentAction = intent.getAction();
			// Only these two intent shapes end the activity. Any other action, or a null action,
			// falls through, and the full start-up runs even though this activity is not the task
			// root.
			if (intentAction != null && 
					(intent.hasCategory("android.intent.category.LAUNCHER") && intentAction.equals("android.intent.action.MAIN") ||
					(intentAction.equals(IntentExtraField.sync_notification.name()) ))) {
				Log.w("ub", "MainActivity is not the root.  Finishing Main Activity instead of launching.");
				finish();
				return;
			}
		}

		final PropsLoader ubProps = PropsLoader.getProperties(this);
		// Read once here and captured by the purchase callback below. A key saved after this point
		// is not seen by that callback.
		final boolean hasCustomerKey = ubProps.containsCustomerKey();
		
		// All start-up paths post a code to this handler, so the screen is built on the main
		// looper after onCreate has returned. Each path must send exactly one code, or the
		// activity is left without content.
		Handler initHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
		    	/* the search action is only shown for the app contents
		    	   0 = init app contents
		    	   1 = open sync activity */
		        showActionSearch = msg.what == 0;
		        // Forces onCreateOptionsMenu to run again with the new showActionSearch value;
		        // without it the search item keeps its earlier visibility.
		        invalidateOptionsMenu();

		        switch (msg.what) {
		        case 1:
		        	openSyncActivity(MainActivity.this);
		        	break;
		        	
		        /* 2 and 3 are only for Preview
		         * 2 = open Preview dialog 
		         * 3 = show Preview key input dialog */
		        case 2:
		        	showPreviewDialog();
		        	break;
		        case 3:
		        	showActivatePreviewKeyDialog(MainActivity.this);
		        	break;
		        // Code 4 opens sync with the same flags as the sign-in button on the preview page.
		        case 4:
		        	openSyncActivity(MainActivity.this, false, true);
		        	break;
		        default:
		        	// init app contents
		        	init();
		        }
		        
		        return false;
			}
		});
		
		String storageState = Environment.getExternalStorageState();
		// Only a read-only medium stops start-up here. Every other storage state, unmounted
		// included, carries on to the routing below.
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
			// SD card is available, but is read-only
			showDialog(DialogType.mem_card_unavailable.ordinal());
		} else {
			// The data directory is keyed by creator id, so its tmp folder is cleared on every
			// creation, including restores.
			String baseDataDir = getDataDir(this.getString(R.string.base_data_dir), PropsLoader.getCreatorId(this));
			
	        // cleanup tmp files
			File dir = new File(baseDataDir + "/tmp/");
			deleteDir(dir);

			// A medline app uses this activity only as a launcher: when MedlineActivity returns,
			// onActivityResult finishes this activity.
			if (isMedlApp(this)) {
				Intent i = new Intent();
				i.setClass(this, MedlineActivity.class);
				MedlineCategory mc = new MedlineCategory("MEDLINE Search", this);
				i.putExtra(UBActivity.IntentExtraField.category.name(), mc);
				startActivityForResult(i, 0);
			} else {
				// onSaveInstanceState always writes a key, so any bundle it produced is non-empty;
				// an empty or null bundle means a cold start.
				if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
			        // restored after being destroyed in the background: just init the contents
			        initHandler.sendEmptyMessage(0);
				} else {
					// The super user flag is reset to false on each cold start.
					ubProps.setSuperUser("false", this);
					// The checks run in a fixed order. A sync still flagged as running wins. Next
					// comes a finished sync whose DRM test fails. Only then are preview status and
					// the normal home screen considered.
					if (ubProps.getProperty(PropsLoader.Property.syncing, "false").equals("true")) {
						initHandler.sendEmptyMessage(1);
						
					} else if (ubProps.getProperty(PropsLoader.Property.donesyncing, "false").equals("true") && 
							!testDRM(this, getDeviceID(this), ubProps.getCustomerKey())) {
						initHandler.sendEmptyMessage(1);
						
					} else {
						if (appIsPreviewable(this)) {
							int previewStatus = ubProps.getPreviewStatus();

							// Status 0 returns early, so the home-screen checks below never run
							// for it. The screen is chosen later by the billing callback, which
							// posts one of the codes 0, 1, 2 or 3.
							if (previewStatus == 0) {
								// query the Google Billing service for previously purchased preview items
								Runnable r = new Runnable() {
									@Override
									public void run() {
										Billing.queryPurchasedItems(MainActivity.this, new Handler(new Handler.Callback() {
											@Override
											public boolean handleMessage(Message msg) {
												// The query reports 0 for an earlier purchase, 1 for
												// none, and any other value for an error whose text
												// is in msg.obj.
												boolean alreadyPurchased = msg.what == 0; 
												boolean notPurchased = msg.what == 1;
												Log.i("UB_BILLING", "msg.what: " + msg.what);
												if (alreadyPurchased) {
													// Status is read again instead of reusing the value
													// from onCreate, so a change made while the query
													// ran is honored.
													int previewStatus = ubProps.getPreviewStatus();
													if (previewStatus == 2) {
														// show the activation dialog
														initHandler.sendEmptyMessage(3);
													} else {
														// continue checking UB account
														initHandler.sendEmptyMessage(1);
													}
												} else if (notPurchased) {
													if (hasCustomerKey) {
														initHandler.sendEmptyMessage(0);
													} else {
														// no purchase and no customer key: show in-app actions and preview btn
														initHandler.sendEmptyMessage(2);
													}
												} else {
													// Error querying Purchases
													// show error dialog
													String errorMessage = (String) msg.obj;
													// The dialog's handler does nothing, and no code is
													// posted to initHandler on this path, so dismissing
													// it leaves the current content as it is.
													showInAppErrorMessageDialog(MainActivity.this, errorMessage, new Handler(new Handler.Callback() {
														@Override
														public boolean handleMessage(Message msg) {
															return false;
														}
													}));
												}
												return false;
											}
										}));
									}
									
								};
								// wait 1 second before sending in-app request
								new Handler().postDelayed(r,  1000);
								return;
							}
							// Example: status 1 or 4 shows the preview page and status 2 shows
							// activation. Status 3, or any other value, falls through to the
							// normal home-screen checks below.
							if (previewStatus == 1 || previewStatus == 4) {
								initHandler.sendEmptyMessage(2);
								return;
							}
							if (previewStatus == 2) {
								// key is inactive
								initHandler.sendEmptyMessage(3);
								return;
							}
						}
						
						// normal app	 
						CategoryListModel clm = new CategoryNonTabletListModel(this);
						// The home screen needs four things: an initiated properties file, at
						// least one category, a customer key, and a finished sync. Example: a
						// fresh install with no categories fails the second test and posts code 1
						// to open sync.
						if (ubProps.fileInitiated(this) && clm.getNumCats() != 0 &&
								hasCustomerKey && ubProps.getProperty(PropsLoader.Property.donesyncing, "false").equals("true")) {
							Intent intent = getIntent();
							// onBackPressed sets this extra when it restarts the activity, so a
							// restart goes straight to init without the splash.
							if (intent.getStringExtra(IntentExtraField.bypass_splash_screen.name()) == null) {
								// hide the action bar during the splash screen
								getSupportActionBar().hide();
								splashScreen.setContent();
								Runnable r = new Runnable() {
									@Override
									public void run() {
										initHandler.sendEmptyMessage(0);
										// show the action bar again
										getSupportActionBar().show();
									}
								};
								// init runs only after the splash duration has passed; the same
								// runnable shows the action bar again.
								new Handler().postDelayed(r, splashScreen.getDuration());
							} else {
								initHandler.sendEmptyMessage(0);
							}
							
						} else {
							initHandler.sendEmptyMessage(1);
						}
					}
				}
			}
		}
	}

	@Override
    public void onStart() {
    	if (favsAndHistoryMiniView != null) {
    		// Rebuilt each time the activity becomes visible, so favorites or history added in
    		// child activities appear on return.
    		favsAndHistoryMiniView.initialize(this, null);
    	}
    	super.onStart();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		if (!isMedlApp(this)) {
			// Reports a home_view event for every app except medline apps, which only pass through
			// this activity.
			googleAnalytics("home_view", "", this.getClass().getSimpleName(), "");
		}
	}	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  // This key makes the saved bundle non-empty, which onCreate relies on to tell a restore from
	  // a cold start.
	  savedInstanceState.putBoolean("beingDestroyed", true);
	  super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Set at the start of every result, whichever branch below handles it.
		comingBack = true;
		
		// A medline app closes this activity on any result. With a reset_app extra, it then starts
		// the package's launch intent so the app begins fresh.
		if (isMedlApp(this)) {
			finish();
			
    		Bundle intentBundle;
    		if (data != null) {
    			intentBundle = data.getExtras();
    		} else {
    			intentBundle = null;
    		}
			if (intentBundle != null) {
				// allow reset app button
		        String resetApp = intentBundle.getString(IntentExtraField.reset_app.name());
		        if (resetApp != null) {
		            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		            startActivity(launchIntent);
		        }
			}
        } else {
        	// normal app
    		final PropsLoader ubProps = PropsLoader.getProperties(this);

    		// already syncing: don't init() again
    		if (ubProps.getProperty(PropsLoader.Property.syncing, "false").equals("true")) {
    			// While a sync is flagged as running, this activity closes instead of building a
    			// second screen.
    			finish();
    			
    		} else if (data == null && isSingleChannel(this)) {
    			// In a single-channel app the index activity was the only screen, so returning
    			// from it with no data closes the app.
    			finish();
    			
    		} else if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
    			// handle voice search
    			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
    			// Recognizer results are ordered with the best match first, so only the first one
    			// is searched. showDialog builds searchView on first use before search is called.
    			if (matches != null && matches.size() > 0) {
    				showDialog(DialogType.search.ordinal());
        			searchView.search(matches.get(0));
    			}
    			
    		} else if (!Billing.doActivityResult(this, requestCode, resultCode, data, new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					Log.i("UB_BILLING", "doActResult msg.what[" + msg.what + "]");
					if (msg.what == 2) {
						showPreviewDialog();
						if (msg.obj != null) {
							showInAppErrorMessageDialog(MainActivity.this, (String) msg.obj, null);
						}
					} else if (msg.what != 1){
						showActivatePreviewKeyDialog(MainActivity.this);
					}
					return false;
				}
			}))) {
	    		Bundle intentBundle;
	    		if (data != null) {
	    			intentBundle = data.getExtras();
	    		} else {
	    			intentBundle = null;
	    		}
        		// Extras are tested in a fixed order and the first one present wins: sync_start,
        		// sync_check, category, iap_buy, go_home, preview_syncing, goto_favs_history,
        		// reset_app.
        		if (intentBundle != null) {
        			String startsync = intentBundle.getString(IntentExtraField.sync_start.name());
        			if (startsync != null) {
        	        	openSyncActivity(this);
        	        	return;
        			}
        			
        			boolean syncCheck = intentBundle.getBoolean(IntentExtraField.sync_check.name());
        			if (syncCheck) {
        				callOpenSync();
        				return;
        			}
        			
        			Category cat = (Category) intentBundle.getParcelable(IntentExtraField.category.name());
        			if (cat != null) {
    					Intent dataImSendingForward = new Intent();
        				if (cat instanceof MedlineCategory) {
        					dataImSendingForward.setClass(this, MedlineActivity.class);
        				} else {
        					// Forwarded with request code 0, so its result also comes back to this
        					// method.
        					dataImSendingForward.setClass(this, getTabMode() ? IndexAndRecActivity.class : IndexActivity.class);
        				}
        				dataImSendingForward.putExtra(IntentExtraField.category.name(), cat);
        				startActivityForResult(dataImSendingForward, 0);
        				return;
        			}
        			
    				InAppAction iaa = (InAppAction) intentBundle.getParcelable(IntentExtraField.iap_buy.name()); 
    				if (iaa != null) {
    					// A catalog action replaces the content with a catalog web view, and
    					// onBackPressed then navigates within it. Every other action type goes
    					// through the store purchase flow.
    					if (iaa.getType() == InAppAction.InAppActionType.catalog) {
    						cwv = new CatalogWebView(this, iaa.getUrl());
    						setContentView(cwv.getView());
    						return;
    					}
						Billing.launchGooglePlay(this, iaa, new Handler(new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								String errorMessage = null;
								int resultCode = msg.arg1;
								// Codes 1 to 3 each add their own reason to the failure text, and
								// any other code shows nothing. Once the message is dismissed, the
								// activity finishes.
								if (resultCode == 1) {
									errorMessage = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_1);
								} else if (resultCode == 2) {
									errorMessage = getString(R.string.store_launch_fail) + " "  + getString(R.string.store_launch_fail_reason_2);
								} else if (resultCode == 3) {
									errorMessage = getString(R.string.store_launch_fail) + " "  + getString(R.string.store_launch_fail_reason_3);
								}
								if (errorMessage != null) {
									showMessageDialog(MainActivity.this, errorMessage, new Handler(new Handler.Callback() {
										@Override
										public boolean handleMessage(Message msg) {
											finish();
											return false;
										}
									}));
								}
								return false;
							}
						}));
						return;
    				}
    				
					String goHome = intentBundle.getString(IntentExtraField.go_home.name());
					// Returns without calling super, so whatever screen is current stays in place.
					if (goHome != null) {
						// just go home
						return;
					}
					
					String previewSyncing = intentBundle.getString(IntentExtraField.preview_syncing.name());
					if (previewSyncing != null) {
    					// The preview app is finished syncing: render the new screen
						init();
						return;
					}
					
					String gotoFavsHistory = intentBundle.getString(IntentExtraField.goto_favs_history.name());
					if (gotoFavsHistory != null) {
						// The value is a ViewAllClickType ordinal, as written by the category
						// handlers in init. Tablets forward it to IndexAndRecActivity and phones
						// to FavoritesActivity.
						int ord = intentBundle.getInt(IntentExtraField.favorites_or_history_or_notes.name());
						Intent dataImSendingForward = new Intent();
						dataImSendingForward.setClass(this, getTabMode() ? IndexAndRecActivity.class : FavoritesActivity.class);
						dataImSendingForward.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), ord);
						startActivityForResult(dataImSendingForward, 0);
						return;
					}
					
    				// allow reset app button
    				String resetApp = intentBundle.getString(IntentExtraField.reset_app.name());
    				// Finishing first and then starting the package launch intent gives the app a
    				// fresh start.
    				if (resetApp != null) {
    					// Finish the activity and 
    					finish();
    					// Restart the activity
    		            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    		            startActivity(launchIntent);
    		            return;
    				}
        		}
        		
            	// Reached when no extra matched or when the result had no extras.
            	super.onActivityResult(requestCode, resultCode, data);
        	}
    	}
    }

    
	@Override
	protected void init() {		
		// Used only on tablets, where an empty key leaves out the app info panel.
		String custKey = PropsLoader.getProperties(this).getCustomerKey();
		
		// single channels
		boolean isSingleChannel = isSingleChannel(this, true);
		Log.i("ub", "isSingleChannel: " + isSingleChannel);
		if (isSingleChannel) {
			// single channel - skip MainActivity and go straight to index activity
            ContentCategory c = CategoriesDB.getCategoriesDB(this).getCategoryByIndex(0);
        	Intent i = new Intent();
        	i.setClass(this, getTabMode() ? IndexAndRecActivity.class : IndexActivity.class);
        	i.putExtra(UBActivity.IntentExtraField.category.name(), c);
            startActivityForResult(i, 0);
            
    	} else {
    		// Only the phone layout has a swipe container, so only phones register this activity
    		// as its refresh listener.
    		setContentView(getTabMode() ? R.layout.main_activity_rl_tab : R.layout.main_activity_ll);
    		if (!getTabMode()) {
	    		// set the handler for the refresh listener
		    	updateActionIcon();
		    	swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		        swipeLayout.setOnRefreshListener(this);
		        
    		} else {
    			setupTabletActionBar();
    		}
	    	
	    	setUpActionBar();
	    	
    		if (getTabMode()) {
    			setCatsTabletView();
	    		
	    		// app data
    			RelativeLayout fahContainerRL = (RelativeLayout) findViewById(R.id.favs_and_history_container_rl);
	    		// The handlers are keyed by callback type and given to the mini view. The popup
	    		// handlers are added after it is built because their factory methods take the view
	    		// itself.
	    		HashMap<FavsAndHistoryView.CallbackType, Handler> fahmvHandlers = new HashMap<FavsAndHistoryView.CallbackType, Handler>();
	    		
	    		// rec_click opens favorites and history records in the exam or record activity
	    		fahmvHandlers.put(FavsAndHistoryView.CallbackType.rec_click, new Handler(new Handler.Callback() {
	    			@Override
	    			public boolean handleMessage(Message msg) {
	    	    		Record r = (Record) msg.obj;
	    	    		if (r != null) {
	    		    		Intent i = new Intent();
	    		    		Activity a = MainActivity.this;
	    					// Records of type 2 open ExamActivity; records of every other type
	    					// open IndexAndRecActivity.
	    					i.setClass(a, (r.getType(a) == 2) ? ExamActivity.class : IndexAndRecActivity.class);
	    		    		i.putExtra(IntentExtraField.record.name(), r);
	    		    		startActivityForResult(i, 0);
	    	    		}
	    				return false;
	    			}
	    		}));
	    		
	    		fahmvHandlers.put(FavsAndHistoryView.CallbackType.view_all, new Handler(new Handler.Callback() {
	    			@Override
	    			public boolean handleMessage(Message msg) {
	    				// msg.obj is a FavsAndHistoryView.ViewAllClickType  (history, favorites, notes) 
	    				Category cat;
		    			// The ordinal travels with the category so the receiving activity knows
		    			// which list to show. Any click type other than favorites or notes is
		    			// treated as history.
		    			FavsAndHistoryView.ViewAllClickType clickType = (FavsAndHistoryView.ViewAllClickType) msg.obj;
	    				switch (clickType) {
	    				case favorites:
	    					cat = new FavoritesCategory(MainActivity.this);
	    					break;
	    				case notes:
	    					cat = new NotesCategory(MainActivity.this);
	    					break;
	    				default:
	    					cat = new HistoryCategory(MainActivity.this);
	    				}
						Intent i = new Intent();
						i.setClass(MainActivity.this, IndexAndRecActivity.class);
						i.putExtra(IntentExtraField.category.name(), cat);
						i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), clickType.ordinal());
						startActivityForResult(i, 0);
		    			return false;
	    			}
	    		}));
	    		
	    		// create the medline rec activity
	    		fahmvHandlers.put(FavsAndHistoryView.CallbackType.medline_click, new Handler(new Handler.Callback() {
	    			@Override
	    			public boolean handleMessage(Message msg) {
	    				MedlineDBSavable mdbs = (MedlineDBSavable) msg.obj;
	    				// A null record is ignored, so no activity starts.
	    				if (mdbs != null) {
							Intent i = new Intent();
							i.setClass(MainActivity.this, MedlineActivity.class);

							MedlineCategory mc = new MedlineCategory(MainActivity.this);
							i.putExtra(IntentExtraField.category.name(), mc);
							i.putExtra(IntentExtraField.search_data.name(), mdbs);
							startActivityForResult(i, 0);
	    				}
	    				return false;
	    			}
	    		}));

	    		favsAndHistoryMiniView = new FavsAndHistoryMiniView(this, fahContainerRL, fahmvHandlers);
	    		// Filled at once from local data so the panel is not empty while favorites sync.
	    		// The sync callback then refreshes it again, with an extra true argument.
	    		favsAndHistoryMiniView.initialize(this, null);

	    		// popup dialog handlers for favorites and notes
	    		fahmvHandlers.put(FavsAndHistoryView.CallbackType.fav_popup_dialog, FavoritesActivity.getFavPopupDialogHandler(MainActivity.this, favsAndHistoryMiniView, null));
	    		fahmvHandlers.put(FavsAndHistoryView.CallbackType.notes_popup_dialog, NotesActivity.getNotesPopupDialogHandler(MainActivity.this, favsAndHistoryMiniView, null));
	    		

		        // sync favorites, then refresh the mini view
		        SyncFavorites sf = SyncFavorites.getSyncFavorites(this);
		        sf.sync(new Handler(new Handler.Callback() {
		            @Override
		            public boolean handleMessage(Message msg) {
		            	favsAndHistoryMiniView.initialize(MainActivity.this, null, true);
		            	return false;
		            }
		        }));
		        
	    		// app info view
    			if (custKey.length() > 0) {
    	    		String crId = PropsLoader.getCreatorId(this);
    	    		String baseUrl = PropsLoader.getProperties(this).getBaseUrl(this);
    				new AppInfoView(this, (WebView) findViewById(R.id.app_info_wv),
    						(TextView) findViewById(R.id.app_info_no_data_tv), null, 
    					baseUrl + "messages/transmissions?id=" + custKey + "&cid=" + crId + "&pl=antab&lg=" + AppInfoView.getLanguage(this));
    			}
    			
    		} else {
    			RelativeLayout catsRL = (RelativeLayout) findViewById(R.id.cats_rl);			
    			// The phone layout may not contain this container; if it is missing, no category
    			// list is added.
    			if (catsRL != null) {
	    			CatsView catsView = new CatsView(swipeLayout, this, new Handler(new Handler.Callback() {
		    			@Override
		    			public boolean handleMessage(Message msg) {
		    				Category cat = (Category) msg.obj;
		    	    		// Taps on categories that are not clickable start nothing. History,
		    	    		// favorites and notes open FavoritesActivity with a ViewAllClickType
		    	    		// ordinal, medline opens MedlineActivity, and every other category
		    	    		// opens IndexActivity.
		    	    		if (cat.getIsClickable()) {
		    	    			Intent i = new Intent();
		    	    			
		    	    			// history, favorites and notes open the FavoritesActivity with the matching type
		    					if (cat instanceof HistoryCategory) {
		    						i.setClass(MainActivity.this, FavoritesActivity.class);
		    						i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), FavsAndHistoryView.ViewAllClickType.history.ordinal());
		    					} else if (cat instanceof FavoritesCategory) {
		    						i.setClass(MainActivity.this, FavoritesActivity.class);
		    						i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), FavsAndHistoryView.ViewAllClickType.favorites.ordinal());
		    					} else if (cat instanceof NotesCategory) {
		    						i.setClass(MainActivity.this, FavoritesActivity.class);
		    						i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), FavsAndHistoryView.ViewAllClickType.notes.ordinal());
		    					} else if (cat instanceof MedlineCategory) {
		    						i.setClass(MainActivity.this, MedlineActivity.class);
		    						i.putExtra(IntentExtraField.category.name(), cat);
		    					} else {
				    				i.setClass(MainActivity.this, IndexActivity.class);
				    				i.putExtra(IntentExtraField.category.name(), cat);
		    					}
		    	    			startActivityForResult(i, 0);
		    	    		}
		    				return false;
		    			}
		    		}));
		    		
	    			// Clearing first keeps a repeated init, such as after a preview sync, from
	    			// adding a second list.
	    			catsRL.removeAllViews();

	    			catsRL.addView(catsView);
	    			
    			}
    		}
    	}
	}
    
	/**
	 * Builds one tile per category from the tablet model and appends it to main_ll, wiring each
	 * tile's touch handling to press feedback and launching.
	 */
	private void setCatsTabletView() {
    	BadgePropsLoader badgePropsLoader = BadgePropsLoader.getProperties(this);
    	CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(this);
    	
    	clm = new CategoryTabletListModel(this);
		int numViews = clm.getCount();
		LinearLayout main_ll = (LinearLayout) findViewById(R.id.main_ll);
		for (int itemCtr=0; itemCtr<numViews; itemCtr++) {
			final Category cat = (Category) clm.getItem(itemCtr);

			final MainActivity activity = this;
			// A null convertView makes the model create a new view for each tile.
			final LinearLayout itemLL = (LinearLayout) clm.getView(itemCtr, null, null);
			itemLL.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
		            switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		                itemLL.setBackgroundColor(getResources().getColor(R.color.cat_icon_pressed));
		                // Returning true on ACTION_DOWN is what makes the view receive the later
		                // UP or CANCEL events of the same gesture.
		                return true; 
		            case MotionEvent.ACTION_UP:
		    			// A null or non-clickable category starts nothing, but the highlight is
		    			// still reset below.
		    			if (cat != null && cat.getIsClickable()) {
			    			Intent i = new Intent();

		    				// Launch Medline or Regular Cat
		    				if (cat instanceof MedlineCategory) {
		    					i.setClass(MainActivity.this, MedlineActivity.class);
		    				} else {
		    					i.setClass(MainActivity.this, IndexAndRecActivity.class);
		    				}
			    			
			    			// Clear the badge count
			    			TextView tvBadge = (TextView) itemLL.findViewById(R.id.badge);
			    			tvBadge.setVisibility(View.GONE);
			    			badgePropsLoader.removeProperty("" + categoriesDB.getCatCode(cat.getName()), activity);
		    				
		    	    		// Now set the category
		    				i.putExtra(IntentExtraField.category.name(), cat);
		    				startActivityForResult(i, 0);
		    			}
		    			itemLL.setBackgroundColor(View.GONE);
		                return true; 
		            case MotionEvent.ACTION_CANCEL:
		            	itemLL.setBackgroundColor(View.GONE);
		                return true; 
		            }
			        return false;
			    }
			});
			
			main_ll.addView(itemLL);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// id must be a DialogType ordinal; a value outside that range throws on the array lookup.
		DialogType dt = DialogType.values()[id];
		switch (dt) {
        case search:
        	LinearLayout searchViewLL = (LinearLayout) getLayoutInflater().inflate(R.layout.search_view_ll_tab, null);
        	LinearLayout searchFilterLL = (LinearLayout) getLayoutInflater().inflate(R.layout.search_filter_ll_tab, null);
            dialog = new Dialog(this, R.style.right_arrow_dialog_style);
            final Dialog finalD = dialog;
            // The selected entry becomes a Record built from its URL and the category found by its
            // code. Because showDialog reuses the dialog, the search text and filter are cleared
            // and the dialog dismissed after each launch.
            searchView = new SearchView(this, searchViewLL, searchFilterLL, null, new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// the msg has all the data needed to create a record
		    		IndexEntry ie = (IndexEntry) msg.obj;
		    		if (ie != null) {
		    			Context context = MainActivity.this;
		    			Record r = Record.createRecord(context, ie.getUrl(), CategoriesDB.getCategoriesDB(context).getCategory(ie.getCatCode()), null);
	    				if (ie.getSearchString() != null) {
	    					r.setSearchString(ie.getSearchString());
	    				}
		    			Activity a = MainActivity.this;
			    		Intent i = new Intent();
			    		// Type 2 records go to ExamActivity. Other types go to IndexAndRecActivity
			    		// on tablets and RecordActivity on phones.
			    		if (r.getType(a) == 2) {
				    		i.setClass(a, ExamActivity.class);
				    		i.putExtra(IntentExtraField.record.name(), r);
				    		i.putExtra(IntentExtraField.exam_link.name(), IntentExtraField.url);
			    		} else {
			    			i.setClass(MainActivity.this, UBActivity.getTabMode() ? IndexAndRecActivity.class: RecordActivity.class);
		    				i.putExtra(IntentExtraField.record.name(), r);
			    		}
			    		startActivityForResult(i, 0);
			    		
			    		searchView.search("");
			    		searchView.resetSearchFilter();
			    		finalD.dismiss();
		    		}
					return false;
				}
            }), false, false);
            
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(searchView);
            dialog.setCanceledOnTouchOutside(true);
            
            // size and position the dialog at the top right, scaled by the screen density
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

            DisplayMetrics dm = getDisplayMetrics(this);
            // Sizes scale with screen density. Example: at 320 dpi the ratio is 320/160 = 2.0, so
            // width is 640 px, height 800 px, and the offsets are 20 px from the right and 74 px
            // from the top.
            float nativeDensityRatio = dm.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
            lp.width = 2*dm.densityDpi;
            lp.height = (int) (2.5*dm.densityDpi);
            lp.x = (int) (10 * nativeDensityRatio);
            lp.y = (int) (37 * nativeDensityRatio);
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            lp.dimAmount = 0.50f;
            // These flags replace any flags the window already had; FLAG_DIM_BEHIND must be set
            // for dimAmount to take effect.
            lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            dialog.getWindow().setAttributes(lp);
            
            // The keyboard opens whenever the dialog takes focus, so the user can type at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            break;
        default:
        	dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
    
    /*
     * Shows the preview page with the preview, sign in and in-app action buttons
     */
    protected void showPreviewDialog() {
    	final PropsLoader props = PropsLoader.getProperties(this);
    	// A result of -1 means no connection. Besides the warning, a user who already has a key
    	// and categories is taken to the home screen anyway.
    	if (getConnectionType(this) == -1) {
    		getNoConnectionDialog(this, null, true).show();
    		
			CategoryListModel clm = new CategoryNonTabletListModel(this);
			boolean hasCustomerKey = props.containsCustomerKey();
			if (hasCustomerKey && clm.getNumCats() > 0) {
				init();
			}
    		
    	} else if (props.getPreviewStatus() == 4) {
    		// Status 4 is reset to 0 before sync opens, so the next start does not come back to
    		// this branch.
    		Log.i("devlog", "preview status is 4, setting it back to 0 and opening sync activity");
    		props.setPreviewStatus(0);
    		openSyncActivity(this, false, true);
    		
    	} else {
    		boolean tabMode = getTabMode();
        	RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(tabMode ? R.layout.preview_dialog_rl_tab : R.layout.preview_dialog_rl, null);
        	rl.setBackgroundResource(R.drawable.bg_preview_dialog_repeat);
        	
        	// set the progress wheel RL
        	final RelativeLayout progRL = (RelativeLayout) rl.findViewById(R.id.progress_wheel_rl);
        	progRL.setVisibility(View.VISIBLE);
        	
        	// set the TV
        	final TextView tv = (TextView) rl.findViewById(R.id.tv);
        	
    		// Receives the result of getInAppActions: arg1 carries the result code, and the data
    		// bundle carries the action list and the preview title and URL.
    		final Handler postThreadHandler = new Handler(new Handler.Callback() {
    			@Override
    			public boolean handleMessage(Message msg) {
	    			Bundle bundle;
	    			String previewTitle = "";
	    			int resultCode = msg.arg1;
		        	ArrayList<InAppAction> actions;

	    			bundle = msg.getData();
	    			if (bundle != null) {
	    	        	actions = bundle.getParcelableArrayList("ACTION_LIST");
		    			previewTitle = bundle.getString(Billing.BundleKeys.PREVIEW_TITLE.name());
	    			} else {
	    	        	actions = new ArrayList<InAppAction>();
	    			}
	    			
    	        	// kill the progress wheel RL
    	        	progRL.setVisibility(View.GONE);
    	        	
    	        	// set the Preview B
    	        	final Button previewB = (Button) rl.findViewById(R.id.preview_b);
	    			// A missing or empty title keeps the button text from the layout.
	    			if (previewTitle != null && !previewTitle.equals("")) {
	    				previewB.setText(previewTitle);
	    			}
    	        	// With a preview URL, the preview web view replaces the content. Without one,
    	        	// a user with a key and categories goes home, an offline user gets the
    	        	// connection warning, and anyone else requests a preview key.
    	        	previewB.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String previewURL = "";
 							if (bundle != null) {
 								previewURL = bundle.getString(Billing.BundleKeys.PREVIEW_URL.name());
 							}
 							
 							if (previewURL != null && !previewURL.equals("")) {
 					        	pwv = new PreviewWebView(MainActivity.this, previewURL);
 					        	setContentView(pwv.getView());
 								
 							} else {
								CategoryListModel clm = new CategoryNonTabletListModel(MainActivity.this);
								boolean hasCustomerKey = props.containsCustomerKey();
								if (hasCustomerKey && clm.getNumCats() > 0) {
									init();
								} else if (getConnectionType(MainActivity.this) == -1) {
						    		getNoConnectionDialog(MainActivity.this, null, true).show();
								} else {
			 						// request a preview customer key; on success save it and open the sync activity
			 						Handler previewHandler = new Handler(new Handler.Callback() {
			 				    		@Override
			 				    		public boolean handleMessage(Message msg) {
			 			    				previewB.setEnabled(true);
				    	        			progRL.setVisibility(View.GONE);
			 				    			String customerKey = null;
			 				    			String json = (String) msg.obj;
			 				    			if (json != null) {
			 				                    try {
			 				                    	JSONObject jsonObj = new JSONObject(json);
			 				                        String status = jsonObj.getString("status");
			 				                        // A key is accepted only when status is the string
			 				                        // "1". A parse error or any other status leaves the
			 				                        // key null and shows the error toast.
			 				                        if (status != null && status.equals("1")) {
			 				                        	customerKey = jsonObj.getString("customer_key");
			 				                        }
			 				                    } catch (JSONException e) {
			 				                        e.printStackTrace();
			 				                    }
			 				    			}
			 				    			
			 				    			if (customerKey != null && customerKey.length() > 0) {
			 				    				// Status 1 and the new key are saved before sync
			 				    				// opens, so the sync activity reads the updated
			 				    				// properties.
			 				    				props.setPreviewStatus(1);
			 				    				props.setCustomerKey(MainActivity.this, customerKey);
			 				    				props.save(MainActivity.this);
			 				    				
			 				    				openSyncActivity(MainActivity.this, true, false);
			 				    				
			 				    			} else {
			 				    				Toast.makeText(MainActivity.this, "Error: " + getInventoryId(MainActivity.this) + ".  Please contact Acme Health Support.", Toast.LENGTH_LONG).show();
			 				    			}
			 				    			
			 				    			return false;
			 				    		}
			 						});
	
			 				    		// The button is disabled and the wheel shown until the
			 				    		// response arrives, which blocks a second request. The
			 				    		// handler re-enables both whether the request succeeded or
			 				    		// failed.
			 				    		previewB.setEnabled(false);
			 						progRL.setVisibility(View.VISIBLE);
			 						// The request URL is built from the base URL and this app's
			 						// inventory id.
			 						String url = props.getBaseUrl(MainActivity.this) + "apis/jop?ivid=" + getInventoryId(MainActivity.this) + "&order-source=app&sf=true";
						    		Log.i("devlog", "req preview key, url: " + url);
			 						
			 						PalmHelper.getWebDataInThread(MainActivity.this, url, previewHandler);
								}
 							}
						}
					});
	    			
	    			// set the sign in B
    	        	Button signInB = (Button) rl.findViewById(R.id.login_b); 
    	        	// Signing in opens sync with the same flags that preview status 4 uses.
    	        	signInB.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openSyncActivity(MainActivity.this, false, true);
						}
					});
    		    			        	

    	        	// set the in app actions LL
    	        	LinearLayout inAppActionsLL = (LinearLayout) rl.findViewById(R.id.in_app_actions_ll);
    	        	
    	        	// set the no actions TV
    	        	TextView noActionsTV = (TextView) rl.findViewById(R.id.no_actions_tv);
    	        	
    	        	// Codes 1 and 2 replace the intro text with a message. Any other code hides
    	        	// the message and lists the actions.
    	        	if (resultCode == 1) {
    	        		// no in app purchases
    	        		noActionsTV.setVisibility(View.VISIBLE);
    	        		noActionsTV.setText(R.string.no_actions_message_unbound);
    	        		tv.setVisibility(View.GONE);
    	        		
    	        	} else if (resultCode == 2) {
    	        		// in app purchases could not be loaded from Google
    	        		noActionsTV.setVisibility(View.VISIBLE);
    	        		noActionsTV.setText(R.string.no_actions_message_google);
    	        		tv.setVisibility(View.GONE);
    	        		
    	        	} else {
    	        		// show a button for each in-app action
    	        		noActionsTV.setVisibility(View.GONE);
    	        		tv.setVisibility(View.VISIBLE);
			            for (final InAppAction action : actions) {
			            	String buyButtonText = action.getDisplayText();
			            	// Actions with no display text get no button.
			            	if (buyButtonText != null) {
				            	FrameLayout fl = (FrameLayout) getLayoutInflater().inflate(R.layout.preview_fl, null);
		    	        		Button b = (Button) fl.findViewById(R.id.preview_b);
		    	        		b.setText(buyButtonText);
		    	        		b.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Same split as in onActivityResult: catalog actions open
										// in a web view, and every other action goes to the store.
										if (action.getType() == InAppAction.InAppActionType.catalog) {
											cwv = new CatalogWebView(MainActivity.this, action.getUrl());
											setContentView(cwv.getView());
											
										} else {
											Billing.launchGooglePlay(MainActivity.this, action, new Handler(new Handler.Callback() {
												@Override
												public boolean handleMessage(Message msg) {
													String errorMessage = null;
													int resultCode = msg.arg1;
													if (resultCode == 1) {
														errorMessage = getString(R.string.store_launch_fail) + " " + getString(R.string.store_launch_fail_reason_1);
													} else if (resultCode == 2) {
														errorMessage = getString(R.string.store_launch_fail) + " "  + getString(R.string.store_launch_fail_reason_2);
													} else if (resultCode == 3) {
														errorMessage = getString(R.string.store_launch_fail) + " "  + getString(R.string.store_launch_fail_reason_3);
													}
													if (errorMessage != null) {
														showMessageDialog(MainActivity.this, errorMessage, new Handler(new Handler.Callback() {
															@Override
															public boolean handleMessage(Message msg) {
																finish();
																return false;
															}
														}));
													}
													return false;
												}
		        							}));
										}
									}
								});
		    	        		inAppActionsLL.addView(fl);
			            	}
			            }
			            
    	        	}
    	        	
    	        	return false;
			}
    		});
            
    		String fullAppName = getString(R.string.full_app_name);
            // Example: if the full app name is "Field Guide", the placeholder FULL_APP_NAME in the
            // message becomes "Field Guide".
            tv.setText(getString(R.string.preview_message).replace("FULL_APP_NAME", fullAppName));
    		
    		// set the view
        	setContentView(rl);
        	
        	// load the in app actions
    		Billing.getInAppActions(this, postThreadHandler);
    	}
    }
    
    /**
     * Opens a dialog to get the user to enter an Activation Key for the preview
     */
    private void showActivatePreviewKeyDialog(final UBActivity activity) {
    	int connectionType = UBActivity.getConnectionType(activity);
    	// Offline, only the connection warning is shown and no dialog is built.
    	if (connectionType == -1) {
    		UBActivity.getNoConnectionDialog(activity, null, true).show();
	    } else {
   	
	    	final PropsLoader props = PropsLoader.getProperties(activity);
	    	// The activation page URL comes from the properties, with an empty default.
	    	String url = props.getProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, "");
    		final boolean tabMode = UBActivity.getTabMode();
    		final Dialog dialog;
    		if (tabMode) {
    			dialog = new Dialog(activity);
    		} else {
    			dialog = new Dialog(activity, R.style.large_dialog_style);
    		}
    		// The JSON from the sign-in page always stores the customer key. Key status "inactive"
    		// sets preview status 2, "active" sets 3, and other values leave it unchanged. A
    		// missing field throws before saving, so sync does not open. The dialog is dismissed
    		// in every case.
    		Handler overrideUrlHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
	    			String json = (String) msg.obj;
	    			if (json != null && json.length() > 0) {
	                    try {
	                    	JSONObject jsonObj = new JSONObject(json);
	                        String customerKey = jsonObj.getString("customer_key");
	                        String keyStatus = jsonObj.getString("key_status");
	                        PropsLoader props = PropsLoader.getProperties(activity);
	    					props.setCustomerKey(activity, customerKey);
	                        if (keyStatus.equalsIgnoreCase("inactive")) {
	    	    				props.setPreviewStatus(2);
	                        } else if (keyStatus.equalsIgnoreCase("active")) {
	    	    				props.setPreviewStatus(3);
	                        }
	                        props.save(activity);
	    					
	    					openSyncActivity(activity, true, false);
	                    } catch (JSONException e) {
	                        // do nothing
	                    }
	    			}
	    			
	    			dialog.dismiss();
	    			return false;
				}
    		});
    		
    		SignInWebView msiwv = new SignInWebView(activity, url, overrideUrlHandler, 0, true);

    		msiwv.hideButtons();        
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(msiwv.getView());
			
			// Cancelling by back press or an outside tap closes the whole activity, not just the
			// dialog.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) { 	
    				activity.finish();   				
    			}
    		});
			
			// Phones get a full-screen dialog; tablets keep the default size.
			if (!tabMode) {
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				dialog.getWindow().setAttributes(lp);
			}
			
			try {
				dialog.show();
			} catch (SQLiteException e) {
				Log.e("ub", e.getMessage());
			}
    	}
	}
    

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// A null item is reported as handled. The search item opens search here, and every other
    	// item goes to the base class.
    	boolean selected = true;
		
    	if (item != null) {
	    	if (item.getItemId() == R.id.action_search) {
		        showSearchDialog();
	    	} else {
	    		selected = super.onOptionsItemSelected(item);
	    	}
    	}

		return selected;
    }
    
    private void showSearchDialog() {
    	// The tablet dialog is reused between openings, so its text is cleared first. Phones open
    	// SearchActivity, whose result comes back through onActivityResult.
    	if (getTabMode()) {
			if (searchView != null) {
				searchView.clearEditText();
			}
			showDialog(DialogType.search.ordinal());
    		
    	} else {
			Intent i = new Intent();
			i.setClass(this, SearchActivity.class);
			startActivityForResult(i, 0);
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		
		MenuItem action_search = menu.findItem(R.id.action_search);

   		// Follows the flag set by the start-up handler, so search appears only once the app
   		// contents are shown.
   		action_search.setVisible(showActionSearch);
		return super.onCreateOptionsMenu(menu);
	}
    
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
	
	@Override
    public void onStop() {
    	super.onStop();
    }
	
    private void setupTabletActionBar() {
    	// The custom view replaces the title. Tapping its icon calls callOpenSync, the same action
    	// as a sync_check result.
    	getSupportActionBar().setDisplayShowCustomEnabled(true);
    	getSupportActionBar().setDisplayShowTitleEnabled(false);
    	
    	LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       	RelativeLayout rl = (RelativeLayout) li.inflate(R.layout.action_bar_title, null);
       	
       	Toolbar.LayoutParams lp = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
       	updateActionIcon();
       	
       	ImageView iv = (ImageView) rl.findViewById(R.id.title_icon);
       	// The title icon is tinted opaque white.
       	iv.setColorFilter(Color.WHITE);
       	iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callOpenSync();
			}
       	});
       	
    	getSupportActionBar().setCustomView(rl);
    }

    private void updateActionIcon() {
    	// Only phones set a plain title; tablets rely on the custom view from
    	// setupTabletActionBar.
    	if (!getTabMode()) {
	    	getSupportActionBar().setTitle(R.string.app_title);
    	}
    }
    
    @Override
    public void onBackPressed() {
    	// The catalog web view takes priority over the preview one. Back first moves through the
    	// web view's history. Once that is empty, the activity restarts with bypass_splash_screen
    	// set, so onCreate reroutes start-up without the splash.
    	if (cwv != null) {
        	if (cwv.canGoBack()) {
        		cwv.goBack();
        	} else {
        		// force a restart
        		cwv = null;
        		finish();
    			Intent i = new Intent();
    			i.setClass(MainActivity.this, MainActivity.class);
    			i.putExtra(IntentExtraField.bypass_splash_screen.name(), IntentExtraField.bypass_splash_screen.name());
    			MainActivity.this.startActivity(i);
        	}
    	} else if (pwv != null) {
        	if (pwv.canGoBack()) {
        		pwv.goBack();
        	} else {
        		// force a restart
        		pwv = null;
        		finish();
    			Intent i = new Intent();
    			i.setClass(MainActivity.this, MainActivity.class);
    			i.putExtra(IntentExtraField.bypass_splash_screen.name(), IntentExtraField.bypass_splash_screen.name());
    			MainActivity.this.startActivity(i);
        	}
    	} else {
    		// Without either web view, back behaves as the base class defines.
    		super.onBackPressed();
    	}
    }
}
