/*
 * Builds and runs a search screen with two modes. Index search reruns on text changes. Full-text
 * search starts from the search key, the button or the tab, and falls back to suggestions when it
 * finds nothing. Searches run on background threads and post results through Handlers created on
 * the UI thread, which swap adapters on one shared ListView and rebuild the inner flipper's
 * children. The fields waitingOnThread, pendingSearchText and runningSearchThread coordinate the
 * threads: a request made while a thread is busy only updates pendingSearchText, and the worker
 * loops until the text it searched matches it. Tapping a subindex entry pushes a list page onto
 * the inner flipper; tapping a leaf entry passes it to the caller's handler.
 */
package com.quanetix.android.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.CategorySearchItem;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.model.IndexSearchResultsListModel;
import com.quanetix.android.model.ListModel;
import com.quanetix.android.model.SearchResultsListModel;
import com.quanetix.android.model.SuggestionsListModel;
import com.quanetix.android.search.FTAutoComplete;
import com.quanetix.android.search.FTSearch;
import com.quanetix.android.search.SearchResult;
import com.quanetix.android.search.SuggestedWord;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This class generates and manages the search view, and its listeners.
 *
 */
public class SearchView extends ViewFlipper {
	private EditText searchET;
	/**
	 * Adapter for full-text suggestions; it is assigned near the end of the constructor, after the
	 * text watcher that uses it is registered.
	 */
	private SuggestionsListModel slm;
	/**
	 * Receives the chosen IndexEntry as Message.obj, whether the user tapped it or a one-shot
	 * search picked it.
	 */
	private Handler resultSelectHandler;
	/**
	 * Spinner shown during index and suggestion searches; pbrl2 is shown during a full-text
	 * search.
	 */
	private RelativeLayout pbrl;
	private RelativeLayout pbrl2;
	/**
	 * Inner flipper that holds the result list and any pushed subindex pages; searchLV is re-added
	 * to it whenever the mode changes.
	 */
	private ViewFlipper searchVF;
	private TextView messageTV;
	/**
	 * Every searchable category, keyed by name and filled once in the constructor; all of them are
	 * searched when catsToSearch is empty.
	 */
	private HashMap<String, CategorySearchItem> csiList = null;;
	private ImageButton searchBtn;
	final SearchResultsListModel srlm;
	/**
	 * Index entry adapter; searchLV starts with this one.
	 */
	private IndexSearchResultsListModel isrlm;
	/**
	 * True while an index or suggestion thread runs; volatile because worker threads read it while
	 * the UI thread sets and clears it.
	 */
	private volatile boolean waitingOnThread = false;
	/**
	 * Latest requested text, written on the UI thread and reread by the running worker to decide
	 * whether to make another pass.
	 */
	private String pendingSearchText = ""; 
	/**
	 * Categories picked in the filter; an empty map means every category in csiList is searched.
	 */
	private HashMap<String, CategorySearchItem> catsToSearch = new HashMap<String, CategorySearchItem>();
	private ListView searchLV;
	private ListView searchFilterLV = null;
	/**
	 * True while the outer flipper shows the filter view; setUpAnimations reads it to choose slide
	 * directions.
	 */
	private boolean showingFilterView = false;
	/**
	 * Last started index or suggestion thread; fulltextSearch interrupts it, and each result
	 * handler sets it back to null.
	 */
	private Thread runningSearchThread;
	private Button searchFilterB;
	/**
	 * Set on each index request and read through the shared field by the worker and its handler;
	 * the worker clears it when it repeats a pass for new text.
	 */
	private boolean localOneShotSearch;
	/**
	 * These two buttons act as a radio pair, and their pressed state is the mode flag that
	 * afterTextChanged reads.
	 */
	private Button indexRadio, fulltextRadio;
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 15589;

	/**
	 * Directions for setupIndexAnimation: LEFT is used when pushing a page and RIGHT when popping
	 * one.
	 */
	private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int DOWN = 2;
	
    /**
     * Generates a SearchView object.
     * 
     * @param activity The activity from which this view originates.
     * @param searchVG The view group containing the search view layout.
     * @param searchFilterVG The view group containing the search filter view layout.
     * @param category The current category, if not null.
     * @param resultSelectHandler A handler called when the item selected in the search ListView.
     * @param isWidgetSearch True if this is a widget search.
     * @param fromRecord If true, text changes do not start an index search.
     */
	public SearchView(final UBActivity activity,
				ViewGroup searchVG,
				ViewGroup searchFilterVG,
				Category category,
				Handler resultSelectHandler,
				boolean isWidgetSearch,
				final boolean fromRecord) {
		
		super(activity);
		// Reports an analytics event for opening index search, only in tab mode.
		if(UBActivity.getTabMode()){
			activity.googleAnalytics("search_index", "", getClass().getSimpleName(), "");
		}
		
		searchLV = (ListView)searchVG.findViewById(R.id.search_lv);
		this.searchVF = (ViewFlipper)searchVG.findViewById(R.id.search_vf);
		this.messageTV = (TextView)searchVG.findViewById(R.id.search_message_tv);
		this.pbrl = (RelativeLayout)searchVG.findViewById(R.id.search_prog_bar_rl);
		this.pbrl2 = (RelativeLayout)searchVG.findViewById(R.id.search_prog_bar_rl_2);
		this.resultSelectHandler = resultSelectHandler;
		indexRadio 		= (Button) searchVG.findViewById(R.id.indexTab);
		fulltextRadio 	= (Button) searchVG.findViewById(R.id.fulltextTab);
		// Index mode is the default; the pressed state stands in for a selected tab.
		indexRadio.setPressed(true);
		// Without full-text resources the whole tab row is hidden, leaving index search only.
		if(!UBActivity.hasFulltextSearchResource()){
			LinearLayout ll = (LinearLayout) searchVG.findViewById(R.id.searchtabLayout);
			ll.setVisibility(View.GONE);
		}

		searchBtn = (ImageButton) searchVG.findViewById(R.id.search_btn);
		
		srlm = new SearchResultsListModel(activity);
		isrlm = new IndexSearchResultsListModel(activity);
		searchLV.setAdapter(isrlm);
		
		csiList = new HashMap<String, CategorySearchItem>();
		// Fills csiList with one CategorySearchItem per category name, for the creator id read by
		// PropsLoader.
		CategoriesDB.getCategoriesDB(activity).collectCategorySearchItems(activity, csiList, PropsLoader.getCreatorId(activity));
		boolean isSingleChannel = UBActivity.isSingleChannel(activity);
		// A given category narrows the first searches to that category, except in a single-channel
		// app.
		if(category != null && !isSingleChannel) {
			String catName = category.getName();
			catsToSearch.put(catName, csiList.get(catName));
		}
		
		searchET = (EditText)searchVG.findViewById(R.id.search_et);
		
		searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The IME search action starts a full-text search only when that resource exists;
				// returning false leaves the event to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH && UBActivity.hasFulltextSearchResource()) {
					fulltextSearch(activity);
				}
				return false;
			}
		 });

		searchET.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable str) {

				// the developer settings open only in a debuggable build
				if(str.toString().equals("sudo bash") && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
					activity.activateSuperUser();
				}
				// In full-text mode, non-empty text shows the suggestions list and requests
				// suggestions; empty text just empties the list.
				if(fulltextRadio.isPressed()) {
					if(str.toString().length() != 0){
						messageTV.setText("");
						searchVF.removeAllViews();
						searchLV.setAdapter(slm);
						searchVF.addView(searchLV);
						startSuggestionsThread(activity, str.toString(), null);
					} else {
						slm.setResults(new ArrayList<SuggestedWord>());
						slm.notifyDataSetInvalidated();
					}
				} else {
					// In index mode the inner flipper is reset to the root list, dropping pushed
					// subindex pages; with fromRecord set, typing stops here and starts no search.
					searchVF.removeAllViews();
					searchLV.setAdapter(isrlm);
					searchVF.addView(searchLV);
					if(!fromRecord){
						startSearchThread(str.toString());
					}
				}
			}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}} );
		
		slm = new SuggestionsListModel(activity);
		slm.setEditText(searchET);
		searchLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					final View view, int position,
					long id) {
				ListView lv = (ListView) parent;
				
				final ListView currentView = (ListView)parent;

				// The item's type depends on the current adapter: IndexEntry from index lists,
				// SuggestedWord from suggestions, and otherwise a SearchResult from full-text
				// results.
				Object obj = lv.getAdapter().getItem(
						position);
				IndexEntry ie;
				if(obj instanceof IndexEntry){
					ie = (IndexEntry)obj;
				}else if(obj instanceof SuggestedWord) {
					final SuggestedWord sw = (SuggestedWord)obj;
					// A clickable suggestion replaces the text and runs a full-text search; the
					// non-clickable "no results" row does nothing.
					if(sw.isClickable()){

						searchET.setText(sw.getWord());
						pendingSearchText = searchET.getText().toString();
						searchET.setSelection(searchET.getText().length());
						slm.setResults(new ArrayList<SuggestedWord>());
						slm.notifyDataSetInvalidated();
						// setText above may have started a suggestion thread that set this flag,
						// so clearing it lets the full-text worker start at once instead of
						// waiting.
						waitingOnThread = false;
						fulltextSearch(activity);
					} 
					return;
				} else {
					// A full-text hit is wrapped as an IndexEntry so the result handler always
					// receives one type, and the current text travels with it.
					SearchResult rs = (SearchResult)obj;
					ie = new IndexEntry(rs.getTitle(), rs.getDocid(), 0, rs.getCatCode(), 
							false, false, null, null, null, 1);
					ie.setSearchString(searchET.getText().toString());
				}
						
				// An id of -1 marks a back row: slide right, show the previous page, then remove
				// the page that was showing.
				if(ie.getId() == -1) { //back
					setupIndexAnimation(activity, RIGHT);
					searchVF.showPrevious();
					searchVF.removeViewInLayout(currentView);
				} else if (ie.isSubindex()) {
					
					// For a subindex, build a page with a back header above a new list of the
					// entry's children, then slide it in.
					ListView isv = (ListView) activity.getLayoutInflater().inflate(R.layout.lv, null);
					IndexSearchResultsListModel srlmIndex = new IndexSearchResultsListModel(activity);
					isv.setAdapter(srlmIndex);

					ImageView im = new ImageView(activity);
					im.setImageResource(R.drawable.btn_back_normal);
					// The header icon is a fixed 40 by 40 back arrow, followed by a 10-pixel gap
					// before the title.
					int width = 40;
					int height = 40;
					LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width,height);

					im.setLayoutParams(parms);
					im.setPadding(0, 0, 10, 0);

					TextView tex = new TextView(activity);
					tex.setText(ie.getName());
					tex.setBackgroundColor(Color.WHITE);
					tex.setTextColor(Color.BLACK);

					LinearLayout sl = new LinearLayout(activity);
					sl.setPadding(15, 15, 15, 15);
					sl.setOrientation(LinearLayout.HORIZONTAL);
					sl.setGravity(Gravity.CENTER_VERTICAL);
					sl.addView(im);
					sl.addView(tex);
					
					LinearLayout buttonLayout = new LinearLayout(activity);
					buttonLayout.setOrientation(LinearLayout.VERTICAL);
					buttonLayout.addView(sl);

					View ruler = new View(activity);
			        ruler.setBackgroundColor(Color.DKGRAY);
			        buttonLayout.addView(ruler, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 2));
			        // Paints the header orange while it is pressed and white on release; returning
			        // false lets the click listener still fire.
			        sl.setOnTouchListener(new OnTouchListener(){

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							int act = event.getAction();
							if( act == MotionEvent.ACTION_DOWN){
								v.setBackgroundColor(Color.argb(255, 255, 165, 0));

								((LinearLayout)v).getChildAt(0).setBackgroundColor(Color.argb(255, 255, 165, 0));
								((LinearLayout)v).getChildAt(1).setBackgroundColor(Color.argb(255, 255, 165, 0));
							}else if(act == MotionEvent.ACTION_UP){
								v.setBackgroundColor(Color.argb(255, 255, 255, 255));

								((LinearLayout)v).getChildAt(0).setBackgroundColor(Color.argb(255, 255, 255, 255));
								((LinearLayout)v).getChildAt(1).setBackgroundColor(Color.argb(255, 255, 255, 255));
						
							}
							return false;
						}
					});
			
			        // Clicking the header pops the page by removing the inner flipper's current
			        // child after setting up the right slide.
			        sl.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							v.setBackgroundColor(Color.argb(255, 255, 165, 0));

							((LinearLayout)v).getChildAt(0).setBackgroundColor(Color.argb(255, 255, 165, 0));
							((LinearLayout)v).getChildAt(1).setBackgroundColor(Color.argb(255, 255, 165, 0));
						
							setupIndexAnimation(activity, RIGHT);
							View currentView = searchVF.getCurrentView();
							searchVF.removeViewInLayout(currentView);

						}
					});
			     LinearLayout ll = new LinearLayout(activity);
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.addView(buttonLayout);
					ll.addView(isv);
			        FrameLayout bottomDividerFL = new FrameLayout(activity);
			        bottomDividerFL.setBackgroundResource(R.drawable.color_lv_divider);
			        // Adds a 1-pixel divider under the sublist.
			        ll.addView(bottomDividerFL, new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, 1));
					ArrayList<IndexEntry> resultSet = new ArrayList<IndexEntry>();
					csiList.get(ie.getCatCode());
					// csiList is keyed by name, not code, so the loop scans its values and stops
					// at the first category code equal to the entry's.
					Iterator<String> it = csiList.keySet().iterator();
					Index in;
					CategorySearchItem catSearcher = null;
					CategorySearchItem csi;
					// Find the search item whose category code matches the entry.
					while (it.hasNext() && catSearcher==null){
						String item = it.next();
						csi = csiList.get(item);
						if(csi.getCatCode() == ie.getCatCode()){
							catSearcher = csi;
						}
					}
						
					// When no category has the entry's code, no page is pushed and the tap has no
					// effect.
					if(catSearcher != null){
						in = catSearcher.getIndex();
					
						// Copies every entry of the subindex into the new page's adapter, passing
						// pendingSearchText along with them.
						Index subIndex = in.getSubIndex(ie, 0);
						for(int x = 0; x < subIndex.getSize(); x++){
							IndexEntry item = subIndex.getItem(null, null, x);
							resultSet.add(item);
						}
					
						srlmIndex.setResults(resultSet, pendingSearchText);
					
						searchVF.addView(ll);
						// The new page's list reuses this same listener, so nested subindexes and
						// back rows behave the same at any depth.
						isv.setOnItemClickListener(this);

						// Slides left to push the page, then sets the right slide in advance so
						// the next pop animates back.
						setupIndexAnimation(activity, LEFT);
						searchVF.showNext();
						setupIndexAnimation(activity, RIGHT);
					}
				} else {

					// A leaf entry goes to the caller's handler as Message.obj.
					Message msg = new Message();
					msg.obj = ie;
					resultSelectHandler.sendMessage(msg);
				}

			}});
		
		fulltextRadio
		.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Acts only on ACTION_DOWN: logs an analytics event with the current text, marks
				// full-text mode and runs a full-text search.
				int action = event.getAction();
				 if (action == MotionEvent.ACTION_DOWN) {
					activity.googleAnalytics("search_fulltext", searchET.getText().toString(), activity.getClass().getSimpleName(), "");
					fulltextRadio.setPressed(true);
					indexRadio.setPressed(false);
					fulltextSearch(activity);
				 }
				 return true;

			}//since true is returned, the pressed states must be handled manually
		});
		indexRadio
		.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				 // Switching to index mode resets the inner flipper to the root list and reruns
				 // the index search for the current text, even when fromRecord is set.
				 if (action == MotionEvent.ACTION_DOWN) {
					activity.googleAnalytics("search_index", searchET.getText().toString(), activity.getClass().getSimpleName(), "");
					indexRadio.setPressed(true);
					fulltextRadio.setPressed(false);
					searchVF.removeAllViews();
					searchLV.setAdapter(isrlm);
					searchVF.addView(searchLV);
					startSearchThread(searchET.getText().toString());
				 }
				 return true;

			}//since true is returned, the pressed states must be handled manually
		});


		// The search button always runs a full-text search.
		searchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					fulltextSearch(activity);
			} // onClick
		}); // onClick


		
		addView(searchVG);
	}


	/**
	 * Initiates a full text search.
	 * 
	 * @param activity The activity requesting the search.
	 */
	public void fulltextSearch(final UBActivity activity) {
		// Marks full-text mode and interrupts any running index or suggestion thread; an
		// interrupted thread still posts null, so its handler keeps the list but resets the busy
		// flags.
		fulltextRadio.setPressed(true);
		indexRadio.setPressed(false);
		if(runningSearchThread != null) {
			runningSearchThread.interrupt();
		}
		final String searchText = searchET.getText().toString();
		// With empty text, only the mode switch above happens.
		if (searchText.length() > 0) {
			pbrl2.setVisibility(View.VISIBLE);
			final UBActivity act = activity;
			// Receives the full text search results and shows them, or suggestions if there are none.
			@SuppressLint("HandlerLeak")
			Handler afterThreadHandler = new Handler() {
				@SuppressWarnings("unchecked")
				@Override
				public void handleMessage(Message msg) {
					// Runs on the UI thread; when the list is non-empty, the full-text results
					// replace the inner flipper's content.
					ArrayList<SearchResult> results = (ArrayList<SearchResult>)msg.obj;
					if(results.size() > 0){
						// Outside tab mode the keyboard is hidden so the results can be seen.
						if(!UBActivity.getTabMode()){
							InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(act.getWindow().getCurrentFocus().getWindowToken(), 0); 
						}	
						srlm.setResults(results);

						srlm.notifyDataSetInvalidated();
						searchLV.setAdapter(srlm);
						searchVF.removeAllViews();
						searchVF.addView(searchLV);
					} else {
						// With no hits it shows a non-clickable "no results" row, then fetches
						// suggestions for the same text; the suggestion handler keeps that row
						// first while the text stays unchanged.
						String noResults = act.getString(R.string.no_results);
						SuggestedWord sw = new SuggestedWord(noResults);
						sw.setClickable(false);
						searchVF.removeAllViews();
						searchLV.setAdapter(slm);
						searchVF.addView(searchLV);
						ArrayList<SuggestedWord> resultSet = new ArrayList<SuggestedWord>();
						resultSet.add(sw);
						slm.setResults(resultSet);
						slm.notifyDataSetInvalidated();
						startSuggestionsThread(act, searchText, sw);
						
					}
					// The spinner is hidden in both branches.
					pbrl2.setVisibility(View.GONE);
				}
			};
			Runnable fulltextSearchRunnable = new Runnable() {

				@Override
				public void run() {
					// Wait until any running index or suggestion search has finished.
					while(waitingOnThread) {		
					}
					Log.e("fts", "Search Value: " + searchText);
					// Searches every full-text category that CategoriesDB returns, not the filter
					// in catsToSearch.
					ArrayList<ContentCategory> categories = CategoriesDB.getCategoriesDB(act).getFTSCategories(act);
					FTSearch fts = new FTSearch();
					ArrayList<SearchResult> results = fts.multiSearch(act, categories, searchText);
					Message msg = new Message();
					msg.obj = results;
					afterThreadHandler.sendMessage(msg);
				}
				
			};
			// This thread is not stored in runningSearchThread.
			new Thread(fulltextSearchRunnable).start();
			}
	}

	/**
	 * Loads a new in/out animation pair for the inner flipper; any other direction leaves the
	 * current pair in place.
	 */
	private void setupIndexAnimation(Context context, int direction) {
		switch (direction) {
		case LEFT:
		  searchVF.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftin));
		  searchVF.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftout));
		  break;
		case RIGHT:
		  searchVF.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightin));
		  searchVF.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightout));
		  break;
		case DOWN:
		  searchVF.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slidedownin));
		  searchVF.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideupout));
		  break;
		}
	}
	
	/**
	 * Loads left slides while the filter view is showing and right slides otherwise, ready for the
	 * outer flipper's next switch.
	 */
	private void setUpAnimations(Context context) {
		if (showingFilterView) {
			  this.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftin));
			  this.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftout));
			} else {
			  this.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightin));
			  this.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightout));
			}
	}
	
	/**
	 * Switches to or back from the search filter view. 
	 * 
	 * @param forward True to show the filter view, false to return and search again.
	 */
	public void switchView(boolean forward) {
		// Going forward resets the inner flipper to the root list; coming back reruns the index
		// search with the last requested text, so filter changes take effect.
		if(forward) {
			showNext();
			searchVF.removeAllViews();
			searchVF.addView(searchLV);
		} else {
			showPrevious();
			startSearchThread(this.pendingSearchText);
		}
		// The flag is updated before the animations load because setUpAnimations reads it.
		showingFilterView = forward;
		setUpAnimations(getContext());
	}

	public boolean isOnFilterView() {
		return showingFilterView;
	}
	
	/**
	 * Position 0 is the "All" row and clears the filter; any other position toggles that category
	 * name, so clicking the same row twice adds it and then removes it.
	 */
	private void updateCatsToSearch(int clickedPosition) {
		if(clickedPosition == 0) { // All
			if(catsToSearch.size() >0) {
			catsToSearch.clear();
			}
		} else {
			String csiName = (String) searchFilterLV.getItemAtPosition(clickedPosition);
			if(catsToSearch.containsKey(csiName)) {
				catsToSearch.remove(csiName);
			} else {
				catsToSearch.put(csiName, csiList.get(csiName));
			}
		}	
	}
	
	/**
	 * Resets the search filters
	 */
	public void resetSearchFilter() {
		if(this.catsToSearch !=null) {
			updateCatsToSearch(0); // effectively resets this
		}
	}
	
	/**
	 * Performs an index search automatically, without having to press the search button.
	 * 
	 * @param searchString
	 */
	public void search(String searchString) {
		// In index mode without fromRecord, setText already fires the watcher, which starts a
		// thread; the explicit call then only stores the text and the mode before returning early.
		searchET.setText(searchString);
		startSearchThread(searchString, false);
	}
	
	/**
	 * Performs a one-shot search. It searches through the content categories 
	 * one by one, stops once an item is found, and passes the first result on.
	 * 
	 * @param searchString
	 */
	public void doOneShotSearch(String searchString) {
		// If the watcher already started a thread, this call just stores the text and sets
		// localOneShotSearch, which the running worker and its handler then read from the shared
		// field.
		searchET.setText(searchString);
		startSearchThread(searchString, true);
	}
	
	/**
	 * Searches given a search string. The search examines the selected content
	 * categories, or all of them if none are selected.
	 * 
	 * If a new search string was queued up before the last search finished,
	 * the search is repeated with the new search string.
	 * 
	 * If the search thread is interrupted, its results are omitted.
	 * 
	 * @param searchString The search string as given by the user.
	 */
	public void startSearchThread(String searchString) {
		 startSearchThread(searchString, false);
	}
	
	private void startSearchThread(String searchString, boolean oneShotSearch) {
		// The text and mode are stored before the busy check so that a running worker can pick
		// them up.
		this.pendingSearchText = searchString;
		Log.i("ub", "searchString: " + searchString);
		this.localOneShotSearch = oneShotSearch;
		if(waitingOnThread) return; // a search is running; it picks up the new pendingSearchText.
		waitingOnThread = true;
		// The search button is hidden and the spinner shown until the handler runs.
		searchBtn.setVisibility(ImageButton.GONE);
		final Context context = getContext();
		// make the progress bar visible in the main thread.
		pbrl.setVisibility(View.VISIBLE);
		// Receives the index entries, adds them to the results list, and ends the search thread.
		@SuppressLint("HandlerLeak")
		Handler afterThreadHandler = new Handler() {
			@Override
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				// A null list means the worker was interrupted: the view is left unchanged, but
				// the busy state below is still reset.
				ArrayList<IndexEntry> resultSet = (ArrayList<IndexEntry>)msg.obj;
				if(resultSet != null) {
					isrlm.setResults(resultSet, pendingSearchText);
					isrlm.notifyDataSetInvalidated();
					// With no results, it shows a message naming the text, adding a full-text hint
					// when that resource exists; for empty text the message is hidden instead.
					if(isrlm.getCount() == 0) {
						if(pendingSearchText.length()>0) {
							String message = context.getString(R.string.no_search_results) + pendingSearchText;
							if(UBActivity.hasFulltextSearchResource()) {
								message += context.getString(R.string.no_search_results_end);
							} else {
								message += "\".";
							}
							messageTV.setText(message);
							messageTV.setVisibility(View.VISIBLE);
						} else {
							messageTV.setVisibility(View.GONE);
						}
						searchLV.setVisibility(View.GONE);
					} else {
						messageTV.setVisibility(View.GONE);
						searchLV.setVisibility(View.VISIBLE);
					}
					
					// If this is a one shot search, let's pass the resulting item
					// onto the resultSelectHandler (which launches the index entry item).
					if(localOneShotSearch) {		
						Message oneShotMsg = new Message();
						oneShotMsg.obj = isrlm.getItem(0);
						resultSelectHandler.sendMessage(oneShotMsg);
					}
					// Drops any pushed subindex pages so that the new results are the page on
					// screen.
					if(searchVF.getChildCount() > 1) {
						searchVF.removeAllViews();
						searchVF.addView(searchLV);
					}
				}
				pbrl.setVisibility(View.GONE);
				searchBtn.setVisibility(ImageButton.VISIBLE);
				// These are cleared last so the next request starts a fresh thread.
				waitingOnThread = false;
				runningSearchThread = null;
			}
		};
		Runnable searchRunnable = new Runnable() {
			
			@Override
			public void run() {
				// Takes a copy of the requested text to compare with pendingSearchText after each
				// pass.
				String searchText = pendingSearchText; // assign the local string value.
				boolean searchAgain;
				ArrayList<IndexEntry> resultSet = new ArrayList<IndexEntry>();
				ArrayList<ArrayList<IndexEntry>> totalResultsSetArr = new ArrayList<ArrayList<IndexEntry>>();

				do {
					// Each pass starts from empty lists, so only the final pass's matches are
					// posted.
					resultSet.clear();
				  totalResultsSetArr.clear(); // clear out last result
				  // One list each for exact, extended and normal matches, merged in that order.
					ArrayList<IndexEntry> exactMatches = new ArrayList<IndexEntry>();
					ArrayList<IndexEntry> extendedMatches = new ArrayList<IndexEntry>();
					ArrayList<IndexEntry> normalMatches = new ArrayList<IndexEntry>();
					totalResultsSetArr.add(exactMatches);
					totalResultsSetArr.add(extendedMatches);
					totalResultsSetArr.add(normalMatches);
					Iterator<CategorySearchItem> i;
					// Searches the filtered categories if any were chosen, otherwise every
					// category.
					if(catsToSearch.size()>0) {
						i = catsToSearch.values().iterator();
					} else {
					 i = csiList.values().iterator();
					}
					while(i.hasNext()) {
						CategorySearchItem csi = i.next();
						ArrayList<ArrayList<IndexEntry>> resultSetArr = new ArrayList<ArrayList<IndexEntry>>();
						// Each category fills resultSetArr with match lists, and the n-th list is
						// merged into the n-th bucket, so exact matches come before extended ones
						// and extended before normal. In one-shot mode, a -1 result stops the scan
						// of further categories.
						int found = csi.search(context, resultSetArr, searchText, localOneShotSearch);

						int setCtr = 0;
						for(ArrayList<IndexEntry> set : resultSetArr){
							totalResultsSetArr.get(setCtr++).addAll(set);
						}
						if(localOneShotSearch && found == -1) {
							break;
						}
					}
					for(ArrayList<IndexEntry> set : totalResultsSetArr)
						resultSet.addAll(set);
					// If new text arrived during the pass, the worker loops again as a normal
					// search. For example, typing "ca" and then "cat" during the "ca" pass makes a
					// second pass for "cat", and only that pass's results are posted.
					if(!pendingSearchText.equals(searchText)) {
						Log.i("ub", "search again");
						localOneShotSearch = false; // abort a one shot search
						searchAgain = true;
						searchText = pendingSearchText;
					}
					else
						searchAgain = false;
				} while(searchAgain && !Thread.currentThread().isInterrupted());
				// We make result set  null if the thread was interrupted, thus omitting its results.
				if(Thread.currentThread().isInterrupted())
					resultSet = null;
				Message msg = new Message();
				msg.obj = resultSet;
				afterThreadHandler.sendMessage(msg);
			}}; // runnable
		
		runningSearchThread = new Thread(searchRunnable);
		runningSearchThread.start();
	}

	
	private void startSuggestionsThread(final Activity activity, final String searchString, final SuggestedWord notFound) {
		// Suggestions share waitingOnThread and pendingSearchText with the index search, so a
		// request made while an index thread runs just changes that thread's next text and
		// returns.
		this.pendingSearchText = searchString;
		Log.i("ub", "suggestionString: " + searchString);
		if(waitingOnThread) return; // a search is running; it picks up the new pendingSearchText.
		waitingOnThread = true;
		// make the progress bar visible in the main thread.
		pbrl.setVisibility(View.VISIBLE);
		final Context context = getContext();
		final Activity act = activity;
		// Receives the suggested words, adds them to the suggestions list, and ends the search thread.
		@SuppressLint("HandlerLeak")
		Handler afterThreadHandler = new Handler() {
			@Override
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				// A null list, from an interrupted pass or a text with no started last word,
				// becomes an empty list.
				ArrayList<SuggestedWord> resultSet = (ArrayList<SuggestedWord>)msg.obj;		
				if(resultSet == null) {
					resultSet = new ArrayList<SuggestedWord>();
				}
				// The "no results" row goes first only when the text has not changed since
				// fulltextSearch asked for suggestions.
				if(notFound != null){
					if(searchString.equals(pendingSearchText)){
						resultSet.add(0, notFound);
					}
				}	
				
				slm.setResults(resultSet);
				slm.notifyDataSetInvalidated();
				waitingOnThread = false;
				runningSearchThread = null;
				pbrl.setVisibility(View.GONE);
			}
			};

			Runnable searchRunnable = new Runnable() {
				@Override
				public void run() {
					String searchText = pendingSearchText; // assign the local string value.
					boolean searchAgain;
					
					ArrayList<SuggestedWord> resultSet = new ArrayList<SuggestedWord>();
	
					do {
						// The category list and autocompleter are fetched again on every pass.
						ArrayList<ContentCategory> categories = CategoriesDB.getCategoriesDB(act).getFTSCategories(act);
						FTAutoComplete ftsac = new FTAutoComplete();
						// Only suggest when the last word has been started.
						String st = searchText.replaceAll(".* ", "");
						if(st.length() == 0){
							 resultSet = null;
						} else {
							resultSet = ftsac.getSuggestions(act, categories, searchText);
						}
						// As in the index worker, new text typed during a pass starts another pass
						// with that text.
						if(!pendingSearchText.equals(searchText)) {
							Log.i("ub", "suggest again");
							searchAgain = true;
							searchText = pendingSearchText;
						}
						else
							searchAgain = false;
					} while(searchAgain && !Thread.currentThread().isInterrupted());
					// We make result set  null if the thread was interrupted, thus omitting its results.
					if(Thread.currentThread().isInterrupted()) 
						resultSet = null;
					Message msg = new Message();
					msg.obj = resultSet;
					afterThreadHandler.sendMessage(msg);
				}}; // runnable

			
			runningSearchThread = new Thread(searchRunnable);
			runningSearchThread.start();
		}

	
	/**
	 * Clears the contents of the search EditText.
	 */
	public void clearEditText() {
		// This fires the text watcher, so in index mode it starts a search for empty text, and in
		// full-text mode it empties the suggestions.
		searchET.setText("");
	}
	
	
	/**
	 * A list model used for the category filter list.
	 *
	 */
	private class CSIListModel extends ListModel {
		/**
		 * Category names with "All" inserted at position 0; the list stays empty when the set is
		 * null.
		 */
		private Vector<String> csiNames = new Vector<String>();
		private Activity activity;
		public CSIListModel(Activity activity, Set<String> csiNamesSet) {
			this.activity = activity;
			if(csiNamesSet != null) {
				csiNames = new Vector<String>(csiNamesSet);
				csiNames.insertElementAt("All",0);
			}
		}

		@Override
		public int getCount() {
			return csiNames.size();
		}

		@Override
		public Object getItem(int position) {
			return csiNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	// Reuses convertView when one is given; row 0 shows the app icon and the other rows
        	// show their category's icon, looked up by name.
        	RelativeLayout rl = (RelativeLayout)convertView;
        	if(rl == null)
        		rl = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.csi_list_item, null);
        	TextView tv = (TextView)rl.findViewById(R.id.list_item_text);
        	String title = (String)getItem(position);
			tv.setText(title);
			tv.setTextSize(14.0f);
			ImageView iv = (ImageView)rl.findViewById(R.id.list_item_image);
			if(position == 0) {
				iv.setImageResource(R.drawable.ic_launcher);
			}
			else
				CatImageCache.getCatImageCache().getCatIconFromName(activity, title, iv, false);
				// The check mark shows on "All" when no filter is set, and on a category row when
				// its name is in catsToSearch.
				boolean checked = (position == 0 && catsToSearch.size() == 0) ||
								  (position > 0 && catsToSearch.containsKey(title));
			iv = (ImageView)rl.findViewById(R.id.checkmark_iv);
			iv.setVisibility(checked?View.VISIBLE:View.GONE);
			return rl;
        }
	}
}
