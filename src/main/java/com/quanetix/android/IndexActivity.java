/*
 * Hosts the browsing screen for a category taken from the launching intent. onCreate picks a view
 * by category type: journal list, study decks, or a general index. Web and drug-interaction
 * categories are handed off and the activity finishes at once. The views report clicks through the
 * Handler fields, which start child activities for result. onActivityResult then unwinds, updates
 * decks or journals, or refreshes the index according to the extras the child returns. Back and Up
 * first step back inside the view and only leave the activity when the view cannot go back.
 */
package com.quanetix.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.dif.DIFActivity;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.itemizedcontent.Deck;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.GraspDecksView;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.IndexView;
import com.quanetix.android.view.InteractionsView;
import com.quanetix.android.view.JournalsView;

public class IndexActivity extends UBActivity {
	
	private ViewGroup indexView = null;
	private Category category = null;
	private NavDrawer drawer;

	/**
	 * Expects the URL string in obj and a node type in arg1; a null URL is ignored. The cast
	 * requires the category to be a ContentCategory, which holds when this handler is given to
	 * IndexView.
	 */
	private Handler indexItemHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			String url = (String) msg.obj;
			
			if (url != null) {
				int type = msg.arg1;
				IndexRecord ir = new IndexRecord(new RecordUrl(url), (ContentCategory) category);
					
				Intent i = new Intent();
				// type 2 marks an exam node
				i.setClass(IndexActivity.this, (type == 2 ? ExamActivity.class : RecordActivity.class));
				i.putExtra(IntentExtraField.record.name(), ir);
				startActivityForResult(i, 0);
			}
			
			return false;
		}
	});
	
	/**
	 * obj carries a ready Record, which opens in RecordActivity unchanged.
	 */
	private Handler favRecClickHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Record r = (Record) msg.obj;
			if(r != null) {
				Intent i = new Intent();
				i.setClass(IndexActivity.this, RecordActivity.class);
				i.putExtra(IntentExtraField.record.name(), r);
				startActivityForResult(i, 0);
			}
			return false;
		}
	});
	
	/**
	 * Opens MedlineActivity with a fresh MedlineCategory plus the saved search from obj; a null
	 * obj is ignored.
	 */
	private Handler medlineClickHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			MedlineDBSavable mdbs = (MedlineDBSavable) msg.obj;
			if(mdbs != null) {
				Intent i = new Intent();
				i.setClass(IndexActivity.this, MedlineActivity.class);
				MedlineCategory mc = new MedlineCategory(IndexActivity.this);
				i.putExtra(IntentExtraField.category.name(), mc);
				i.putExtra(IntentExtraField.search_data.name(), mdbs);
				startActivityForResult(i, 0);
			}
			return false;
		}
	});
	
	/**
	 * Unlike the other click handlers this has no null check. It always builds a Journal from
	 * arg1, the category and the string in obj, with 0L as the last argument.
	 */
	private Handler journalItemHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Journal j = new Journal(msg.arg1, (ContentCategory) category, (String) msg.obj, 0L);
			Intent i = new Intent();
			i.setClass(IndexActivity.this, RecordActivity.class);
			i.putExtra(IntentExtraField.record.name(), j);
			startActivityForResult(i, 0);
			return false;
		}
	});
	
	private Handler deckItemHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Deck d = (Deck) msg.obj;

			if(d != null) {
				Intent i = new Intent();
				i.setClass(IndexActivity.this, GraspStudyActivity.class);
				i.putExtra(IntentExtraField.deck_id.name(), d.getID());
				i.putExtra(IntentExtraField.category.name(), category);
				startActivityForResult(i, 0);
			}
			
			return false;
		}
	});
	
	/**
	 * Uses the go_home extra, whose value is its own name, with RESULT_FIRST_USER and finishes.
	 * The parent's onActivityResult then sees a non-null go_home string.
	 */
	private Handler goHomeHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			Intent i = new Intent();
			i.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
			setResult(RESULT_FIRST_USER, i);
			finish();
			return false;
		}
		
	});
	
	/**
	 * A null title falls back to the category name. In single-channel mode the drawer icon shows
	 * only at the top of the index; deeper in, the indicator is reset to null so the theme default
	 * shows. The cast assumes indexView is an IndexView, which holds because only IndexView
	 * receives this handler.
	 */
	private Handler updateActionBarHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			
			String title = (String) msg.obj;
			if(title != null) {
				getSupportActionBar().setTitle(title);
			} else {
				getSupportActionBar().setTitle(category.getName());
			}

			if(isSingleChannel(getApplicationContext())) {

				boolean canGoBack = ((IndexView) indexView).canGoBack();
				if(canGoBack) {
					getSupportActionBar().setHomeAsUpIndicator(null);
				} else {
					getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
				}
			}
			
			return false;
		}
	});
	
	/**
	 * Returns true for every message, consuming it without doing anything.
	 */
	private Handler postCheckHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			return true;
		}
		
	});
	
	/**
	 * With no extras or no category, no content view is set and the activity stays empty.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		drawer = new NavDrawer(getApplicationContext());

		Bundle intentBundle = getIntent().getExtras();
		
		if(intentBundle != null) {
			category = (Category) intentBundle.get(IntentExtraField.category.name());
			
			if(category != null) {

				getSupportActionBar().setTitle(category.getName());
				
				if(!getTabMode()) {
				}
	
				// Shared by every view type so each view's search button opens SearchActivity.
				View.OnClickListener searchOCL = new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent();
						i.setClass(IndexActivity.this, SearchActivity.class);
						startActivityForResult(i, 0);
					}
				};
				
				// Journal, Grasp and any other category get a view; web and drug-interaction
				// categories return before setContentView. The final else casts to
				// ContentCategory, so a category of another unlisted type would fail here.
				if (category instanceof JournalCategory)
					indexView = new JournalsView(this, (JournalCategory) category,
							journalItemHandler, searchOCL, goHomeHandler);
				else if(category instanceof WebCategory) {
					
					WebCategory wc = (WebCategory) category;
					// Opens the URL outside this activity, then finishes so no empty index screen
					// is left on the back stack.
					UBUrl.webLaunch(wc.getUrl(), this);
					finish();
					return;
				} else if(category instanceof DrugInteractionsCategory) {
					Intent i = new Intent(this, DIFActivity.class);
					i.putExtra(IntentExtraField.dif_category.name(), category);
					startActivity(i);
					finish();
					return;
				} else if(category instanceof GraspCategory) {
					Log.i("ub", "new GraspDecksView");
					indexView = new GraspDecksView(this, (GraspCategory) category, deckItemHandler, searchOCL);
				} else
					indexView = new IndexView(this,
						(ContentCategory) category, indexItemHandler,
						favRecClickHandler, medlineClickHandler,
						searchOCL, null, goHomeHandler, updateActionBarHandler);
				
				// The view must be set before setUpActionBar and setIndexNode act on it.
				setContentView(indexView);
				setUpActionBar();
				// -1 means no node was requested; only an IndexView can jump to a node.
				int indexNodeNumToOpen = intentBundle.getInt(IntentExtraField.index_node.name(), -1);
				if(indexNodeNumToOpen != -1) {
					if(indexView instanceof IndexView)
						((IndexView) indexView).setIndexNode((ContentCategory) category, indexNodeNumToOpen);
				}
			}
		}
	}
	
	@Override
	public void onStart() {
		// Runs on every return to the foreground, so favourites and history changed by child
		// activities are reloaded.
		super.onStart();

		if (indexView instanceof IndexView) {
			((IndexView) indexView).updateFavsAndHistory();
			
		}
	}
	
	/**
	 * Back moves up one level inside an index or interactions view. Only when the view cannot go
	 * back does the superclass handle the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && indexView != null) {
			if (indexView instanceof IndexView && ((IndexView) indexView).canGoBack()) {
				((IndexView) indexView).goBack();
				return true;
			} else if(indexView instanceof InteractionsView && ((InteractionsView) indexView).canGoBack()) {
				((InteractionsView) indexView).goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Each cast relies on onCreate pairing the category type with its view. Grasp views need
		// no refresh.
		if (category instanceof JournalCategory) {
		    ((JournalsView) indexView).updateCatIconAndTitle(this);
		} else if (category instanceof DrugInteractionsCategory) {
		    ((InteractionsView) indexView).updateCatIcon();
		} else if (category instanceof GraspCategory) {
			;
		} else {
		    ((IndexView) indexView).updateCatIconAndTitle();
		}
	}

	@Override
	public void onResume() {
		// Sends an analytics screen event for deck and index views; journal views send none.
		super.onResume();
		
		if(indexView instanceof GraspDecksView) {
			googleAnalytics("grasp_view", "", getClass().getSimpleName(), "");
		} else if(indexView instanceof IndexView) {
			googleAnalytics("index_view", "", getClass().getSimpleName(), "");
		}
		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The comingBack field is set here so it is in place before any early return below.
		if(isSingleChannel(this))
			comingBack = true;
		
		Bundle intentBundle = data != null ? data.getExtras() : null;

		if(intentBundle != null) {
			String goHome = intentBundle.getString(IntentExtraField.go_home.name());
			
			// In single-channel mode a go_home result unwinds the view to its start and returns,
			// skipping the refresh and super. In other modes processing continues.
			if(goHome != null && isSingleChannel(this)) {
				if(indexView != null) {
					if(indexView instanceof InteractionsView) {
						((InteractionsView) indexView).goBack();
					} else if(indexView instanceof IndexView) {
						((IndexView) indexView).goAllTheWayBack();
					}
				}
				return;
			} 
			
			if(category instanceof GraspCategory) {
				// A returned deck_id refreshes just that deck. Otherwise the update_decks_from_web
				// flag decides on a full reload. Both paths return before the index refresh and
				// super.
				int deckId = intentBundle.getInt(IntentExtraField.deck_id.name(), -1);
				if(deckId != -1) {
					comingBack = true;
					GraspDecksView gdv = (GraspDecksView) this.indexView;
					gdv.updateDeck(deckId);
					return;
				} else {
					boolean updateDecks = intentBundle.getBoolean(IntentExtraField.update_decks_from_web.name(), false);
					if(updateDecks) {
						GraspDecksView gdv = (GraspDecksView) this.indexView;
						gdv.updateDecksFromWeb(this, (GraspCategory) category);
					}
					return;
				}
			} else if(category instanceof JournalCategory) {
				boolean updateJournals = intentBundle.getBoolean(IntentExtraField.update_journals_from_web.name(), false);
				if(updateJournals) {
					JournalsView indexView = (JournalsView) this.indexView;
					// The static call reloads the journal list; the local variable is not used by
					// it.
					JournalsView.updateJournalsFromWeb(this);
				}
			}
			
		}
		
		// Tells the index list to redraw, so changes made in the child activity show.
		if(indexView != null && indexView instanceof IndexView)
			((IndexView) indexView).notifyListModelChange();
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		// The home button is shown only outside single-channel mode, where this activity sits
		// above a separate home screen.
		if(!isSingleChannel(getApplicationContext())) {
			MenuItem item = menu.findItem(R.id.home_button);
			item.setVisible(true);
		}
		
		// The add/remove journal item appears only if the resource database has a record with
		// extra "UAL" for this category's name.
		if (category instanceof JournalCategory) {
			ResourceRec ualRR = ResourceDB.getResourceDB(this).getResourceByExtra(this, category.getName(), "UAL");
			if(ualRR != null) {
				MenuItem item = menu.findItem(R.id.action_add_remove_journal);
				item.setVisible(true);
			}
		}

		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		
		int itemId = item.getItemId();
		
		// Returns the same go_home result as goHomeHandler, so the parent can unwind.
		if(itemId == R.id.home_button) {
			Intent i = new Intent();
			i.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
			setResult(RESULT_FIRST_USER, i);
			finish();
		} else if(itemId == android.R.id.home) {
			// Up first steps back inside the view. At the top level, single-channel mode gives the
			// item to the drawer toggle, and other modes finish. result stays true either way.
			if(indexView != null) {
				if(indexView instanceof IndexView && ((IndexView) indexView).canGoBack()) {
					((IndexView) indexView).goBack();
				} else if(indexView instanceof InteractionsView && ((InteractionsView) indexView).canGoBack()) {
					((InteractionsView) indexView).goBack();
				} else {
					if(isSingleChannel(getApplicationContext())) {
						ActionBarDrawerToggle abdt = drawer == null ? null : drawer.getToggle();
						
						if(abdt != null && abdt.onOptionsItemSelected(item))
							;
						else
							result = true;
					} else {
						finish();
					}
				}
			}
		} else if(itemId == R.id.back_button) {
			if(indexView != null) {
				if(indexView instanceof IndexView && ((IndexView) indexView).canGoBack()) {
					((IndexView) indexView).goBack();
				} else if(indexView instanceof InteractionsView && ((InteractionsView) indexView).canGoBack()) {
					((InteractionsView) indexView).goBack();
				}
			}
		} else if(itemId == R.id.action_search) {
			showSearchDialog();
		} else if(itemId == R.id.action_add_remove_journal) {
			showAddRemoveJournalWeb();
		} else {
			// Any other id is used as a MenuType ordinal. update_content starts a sync, and the
			// item also goes to the superclass.
			MenuType mt = MenuType.values()[item.getItemId()];
			
			switch(mt) {
			case update_content:
				callOpenSync();
				break;
			}
			
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Despite the name, this starts SearchActivity for result, like the search click listener.
	 */
	private void showSearchDialog() {
		Intent i = new Intent();
		i.setClass(this, SearchActivity.class);
		startActivityForResult(i, 0);
	}
	
	/**
	 * The URL comes from the "UAL" resource record's blob, with %id% replaced by the customer key.
	 * Nothing happens when no such record exists.
	 */
	private void showAddRemoveJournalWeb() {
		ResourceRec ualRR = ResourceDB.getResourceDB(this).getResourceByExtra(this, category.getName(), "UAL");
		
		if(ualRR != null) {
			String ualUrl = ualRR.getBlobAsString().replace("%id%", PropsLoader.getProperties(this).getCustomerKey());

			// A connection type of -1 means no connection, so only the no-connection dialog is
			// shown.
			if(getConnectionType(this) == -1) {
				getNoConnectionDialog(this).show();
			} else if(getTabMode()) {
				Dialog d = new Dialog(this);
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				d.setContentView(new InAppWebView(this, ualUrl).getView());

				d.setCanceledOnTouchOutside(true);
				// Closing the in-app web dialog reloads the journal list so additions and removals
				// show up.
				d.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						JournalsView.updateJournalsFromWeb(IndexActivity.this);
					}

				});

				WindowManager.LayoutParams lp = d.getWindow().getAttributes();
				DisplayMetrics dm = getDisplayMetrics(this);
				// A square dialog that is 70 px smaller than the shorter screen side. For example,
				// 800x1280 gives 800 - 40 - 30 = 730.
				int dialogSize = Math.min(dm.widthPixels, dm.heightPixels) - 20 * 2 - 30;
				lp.gravity = Gravity.CENTER;
				lp.width = dialogSize;
				lp.height = dialogSize;
				lp.dimAmount = 0.5f;
				lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
				d.getWindow().setAttributes(lp);
				d.show();
			} else {
				// On phones the same page opens in WebActivity for result.
				Intent intent = new Intent();
				intent.putExtra(IntentExtraField.category.name(), category);
				intent.putExtra(IntentExtraField.url.name(), ualUrl);
				intent.setClass(this, WebActivity.class);
				startActivityForResult(intent, 0);
			}
		}
	}
	
}
