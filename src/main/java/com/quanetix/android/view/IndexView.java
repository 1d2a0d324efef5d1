/*
 * A ViewFlipper that browses one category's index as a stack of pages: the first child lists the
 * index nodes, and each later child is an index list or sub-index built when it is opened. Tapping
 * a node either hands control back to the activity (purchase, favorites/history/notes screens) or
 * pushes a list page. Tapping an entry pushes a sub-index page or sends the entry's URL to
 * indexItemHandler. The curPage field tracks the visible child, and pages past it are discarded
 * before a new one is added. Title changes go to updateActionBarHandler as the page name, or null
 * at the root.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.quanetix.android.FavoritesActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBActivity.IntentExtraField;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.model.IndexListModel;
import com.quanetix.android.model.IndexNodeModel;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.view.FavsAndHistoryView.ViewAllClickType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class IndexView extends ViewFlipper {
	private Handler updateActionBarHandler;
	private IndexNodeModel indexNodeModel;
	private IndexListModel indexListModel;
	/**
	 * Name of the category whose models are loaded; update() compares against it so that repeating
	 * the same category keeps the current page stack.
	 */
	private String catName = "";
	/**
	 * Index of the visible child, kept in step with the flipper only because showNext/showPrevious
	 * are overridden; 0 is the node list, 1 a node's list, 2 and above sub-indexes.
	 */
	private int curPage = 0;
	/**
	 * Name of the open top-level node, reused by goBack as the action bar title when leaving a
	 * sub-index back to the node's list.
	 */
	private String indexNodeName;
	private Class<?> indexListViewClass;
	private Method setFastScrollAlwaysVisibleMethod;
	private EditText curJumpToET;
	private View.OnClickListener searchOCL = null;
	private Handler indexItemHandler;
	private boolean listTapped = false;// item clicks only act after a touch on the list
	private FavsAndHistoryFullView fahfv = null;
	/**
	 * URL last sent to indexItemHandler by an entry tap; in tab mode a repeated tap on the same
	 * URL is ignored unless its catindType is 2.
	 */
	private String curURL = "";
	private UBActivity activity;
	private boolean singleChannel;
	private ListView nodeLV;

	/**
	 * The jump-to box and fast scrolling are offered only for alphabetical lists with at least
	 * this many entries.
	 */
	private final static int MIN_NUM_INDEX_ITEMS_TO_SHOW_JUMP_TO = 60;

	public IndexView(Context context) {
		super(context);
	}

	public IndexView(final UBActivity activity, final ContentCategory category, Handler indexItemHandler, Handler favRecClickHandler, Handler medlineClickHandler,
			View.OnClickListener searchOCL, Handler unfavoriteshandler, final Handler goHomeHandler, Handler updateActionBarHandler) {
		super(activity);
		this.activity = activity;
		this.indexItemHandler = indexItemHandler;
		this.updateActionBarHandler = updateActionBarHandler;
		this.singleChannel = UBActivity.isSingleChannel(activity);
		View indexNodeLayout = null;

		// Tablet mode takes priority over single-channel when choosing the node-page layout; only
		// the single-channel phone layout is a DrawerLayout.
		if (UBActivity.getTabMode()) {
			indexNodeLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.index_node_tablet_layout, null);
		} else if (singleChannel) {
			indexNodeLayout = (DrawerLayout) activity.getLayoutInflater().inflate(R.layout.index_node_sc_layout, null);
		} else {
			indexNodeLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.index_node_layout, null);
		}
		RelativeLayout tabletTopRL = (RelativeLayout) indexNodeLayout.findViewById(R.id.top_for_tab_rl);
		Button syncB = null;
		Button backB = null;
		boolean backFlag = false;
		// The top bar is shown only in tablet mode, and its sync button only when the app is also
		// single-channel.
		if (!UBActivity.getTabMode() && singleChannel) {
			tabletTopRL.setVisibility(View.GONE);
		} else if (UBActivity.getTabMode()) {
			tabletTopRL.setVisibility(View.VISIBLE);
			syncB = (Button) indexNodeLayout.findViewById(R.id.sync_tab_b);
			syncB.setVisibility(singleChannel ? View.VISIBLE : View.GONE);
		} else if (!UBActivity.getTabMode()) {
			tabletTopRL.setVisibility(View.GONE);
		}

		if (syncB != null && syncB.getVisibility() == View.VISIBLE) {
			// Returns result code 1 with the sync_start extra and finishes, leaving the calling
			// activity to start the sync.
			syncB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.putExtra(IntentExtraField.sync_start.name(), IntentExtraField.sync_start.name());
					activity.setResult(1, i);
					activity.finish();
				}
			});
		}

		if (backFlag && backB.getVisibility() == View.VISIBLE) {
			backB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
		}

		nodeLV = (ListView) indexNodeLayout.findViewById(R.id.index_node_lv);
		nodeLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = indexNodeModel.getItem(position);
				// Purchase rows are not navigated: the activity finishes with result 1 and the
				// InAppAction under the iap_buy extra.
				if (item instanceof InAppAction) {
					InAppAction iaa = (InAppAction) item;

					Log.i("UB_BILLING", "IV google type: " + iaa.getGoogleType());
					Log.i("UB_BILLING", "IV prod id:" + iaa.getProductId());
					Log.i("UB_BILLING", "IV url:" + iaa.getUrl());
					Log.i("UB_BILLING", "IV price:" + iaa.getPrice());

					Intent intent = new Intent();
					intent.putExtra(IntentExtraField.iap_buy.name(), iaa);
					activity.setResult(1, intent);
					activity.finish();
				} else {
					IndexNode node = (IndexNode) item;

					// The favorites, history and notes nodes are recognised by their displayed
					// name matching the localized strings, not by a code.
					boolean isFav = node.getName().equals(UBActivity.getFavoritesString(activity));
					boolean isHistory = node.getName().equals(activity.getString(R.string.history));
					boolean isNotes = node.getName().equals(activity.getString(R.string.notes_category_title));

					if (isFav || isHistory || isNotes) {
						Intent i;
						// Tablet mode opens IndexAndRecActivity with a category object plus the
						// ViewAllClickType ordinal, defaulting to favorites; phones open
						// FavoritesActivity with the ordinal alone.
						if (UBActivity.getTabMode()) {
							Category cat;
							int initWith = ViewAllClickType.favorites.ordinal();
							if (isFav) {
								cat = new FavoritesCategory(activity);
							} else if (isNotes) {
								cat = new NotesCategory(activity);
								initWith = ViewAllClickType.notes.ordinal();
							} else if (isHistory) {
								cat = new HistoryCategory(activity);
								initWith = ViewAllClickType.history.ordinal();
							} else {
								cat = new FavoritesCategory(activity);
							}
							i = new Intent();
							i.setClass(activity, IndexAndRecActivity.class);
							i.putExtra(IntentExtraField.category.name(), cat);
							i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), initWith);
							activity.startActivityForResult(i, 0);
						} else {

							i = new Intent();
							if (isFav) {
								i.setClass(activity, FavoritesActivity.class);
								i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), ViewAllClickType.favorites.ordinal());
							} else if (isHistory) {
								i.setClass(activity, FavoritesActivity.class);
								i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), ViewAllClickType.history.ordinal());
							} else if (isNotes) {
								i.setClass(activity, FavoritesActivity.class);
								i.putExtra(IntentExtraField.favorites_or_history_or_notes.name(), ViewAllClickType.notes.ordinal());
							}
							activity.startActivityForResult(i, 0);
						}

					} else {
						// A positive code means the node maps straight to one entry, so its URL
						// (built with "0") and catindType go to indexItemHandler without opening a
						// page; otherwise the node's list page is built and shown.
						int iNodeCode = node.getCode();
						if (iNodeCode > 0) {
							IndexEntry ie = indexListModel.getIEFromCode(iNodeCode);
							Message msg = new Message();
							msg.obj = IndexRecord.getUrl(iNodeCode, "0");
							msg.arg1 = ie.getCatindType();
							indexItemHandler.sendMessage(msg);
						} else {
							indexNodeName = node.getName();
							// The adapter position is converted to the model's node index before
							// the list model is pointed at that node, so the list page is built
							// from the right data.
							indexListModel.setIndexNode(indexNodeModel.getRealIndexNodePosition(position));
							// Tab mode passes a null category; the entry listener then looks up
							// each entry's category by its code for analytics.
							setUpIndexListLayout(indexNodeName, UBActivity.getTabMode() ? null : category);
							showNext();
							indexItemHandler.sendMessage(new Message());
							activity.googleAnalytics("index_view", category.getName(), getClass().getSimpleName(), indexNodeName);
							Message msg = new Message();
							msg.obj = indexNodeName;
							msg.setTarget(updateActionBarHandler);
							msg.sendToTarget();
						}
					}

				}
			}
		});

		addView(indexNodeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.update(category);
	}

	/**
	 * Switching category returns to the first page, drops every list page and rebuilds both
	 * models; the node list adapter is replaced so it shows the new category.
	 */
	public void update(ContentCategory category) {
		if (!catName.equals(category.getName())) {
			catName = category.getName();
			showFirst();
			// Removing index 1 repeatedly leaves only the node list as child 0.
			while (getChildCount() > 1) {
				removeViewAt(1);
			}

			indexNodeName = "";
			indexNodeModel = new IndexNodeModel(activity, category);
			nodeLV.setAdapter(indexNodeModel);
			indexListModel = new IndexListModel(activity, category);
			updateCatIconAndTitle();
		}
	}

	public void updateCatIconAndTitle() {

	}

	public void updateFavsAndHistory() {
		if (fahfv != null) {
			fahfv.initialize(activity, null);
		}
	}

	@SuppressWarnings("deprecation")
	private void setUpIndexListLayout(String indexNodeName, final ContentCategory category) {
		RelativeLayout indexListLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.index_list_layout, null);
		// Pages past the current one are discarded so the new layout becomes child curPage+1 and
		// showNext lands on it; e.g. curPage 1 with three children removes child 2, then adds the
		// new page as child 2.
		while (getChildCount() - 1 > curPage) {
			removeViewAt(getChildCount() - 1);
		}

		addView(indexListLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		FrameLayout fl = (FrameLayout) indexListLayout.findViewById(R.id.index_list_fl);
		final ListView indexListView = (ListView) activity.getLayoutInflater().inflate(R.layout.lv, null);
		fl.addView(indexListView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indexListView.setAdapter(indexListModel);

		indexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks are acted on only after the touch listener set listTapped; it is cleared
				// here and after a swipe-back so one gesture triggers at most one action.
				if (listTapped) {
					listTapped = false;
					IndexEntry ie = (IndexEntry) indexListModel.getItem(position);

					if (UBActivity.getTabMode()) {
						// In tablet mode the chosen row stays highlighted, so the list is
						// invalidated to redraw it.
						indexListModel.setCurSelectedItem(position);
						indexListModel.notifyDataSetInvalidated();
					}
					if (curJumpToET != null) {
						curJumpToET.setText("");
					}
					// A sub-index entry pushes a deeper list page and updates the title; any other
					// entry sends its URL and catindType to indexItemHandler.
					if (ie.isSubindex()) {
						indexListModel.enterSubIndex(ie);
						IndexView.this.setUpIndexListLayout(ie.getName(), UBActivity.getTabMode() ? null : category);
						IndexView.this.showNext();
						indexItemHandler.sendMessage(new Message());

						String catName = UBActivity.getTabMode() ? CategoriesDB.getCategoriesDB(activity).getCategory(ie.getCatCode()).getName() : category.getName();
						activity.googleAnalytics("index_view", catName, getClass().getSimpleName(), ie.getName());
						Message msg = new Message();
						msg.obj = ie.getName();
						msg.setTarget(updateActionBarHandler);
						msg.sendToTarget();
					} else {

						String ieUrl = ie.getUrl();
						int catIndType = ie.getCatindType();
						// Phones always resend; tablets skip a tap on the URL already shown unless
						// catindType is 2.
						if (!ieUrl.equals(getCurURL()) || !UBActivity.getTabMode() || catIndType == 2) {
							IndexView.this.setCurURL(ieUrl);

							Message msg = new Message();
							msg.obj = ieUrl;
							msg.arg1 = catIndType;
							indexItemHandler.sendMessage(msg);
						}
					}
				}
			}

		});

		RelativeLayout jumpToGroup = (RelativeLayout) indexListLayout.findViewById(R.id.jump_to_group);
		curJumpToET = (EditText) indexListLayout.findViewById(R.id.jump_to_edit_text);

		if (indexListModel.isAlphabetical() && indexListModel.getCount() >= MIN_NUM_INDEX_ITEMS_TO_SHOW_JUMP_TO) {
			indexListView.setFastScrollEnabled(true);

			// setFastScrollAlwaysVisible exists only from API 11, so it is called through
			// reflection and failures are only printed.
			if (Build.VERSION.SDK_INT >= 11) {
				try {
					indexListViewClass = Class.forName("android.widget.ListView");
					setFastScrollAlwaysVisibleMethod = indexListViewClass.getMethod("setFastScrollAlwaysVisible", boolean.class);
					setFastScrollAlwaysVisibleMethod.invoke(indexListView, true);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			jumpToGroup.setVisibility(View.VISIBLE);
			// Keeps the jump-to text a prefix the list can find: the text before each edit is
			// saved, and if findEntry returns a negative index the edit is undone.
			curJumpToET.addTextChangedListener(new TextWatcher() {
				private String formerJumpToText = "";

				@Override
				public void beforeTextChanged(CharSequence s, int start, int before, int count) {
					formerJumpToText = s.toString();
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String newText = s.toString();
					if (newText.length() > 0) {
						int newIndex = indexListModel.findEntry(newText);
						if (newIndex < 0) {
							// Restoring the old text fires onTextChanged again with the previous
							// value; the cursor is then put back at the end.
							curJumpToET.setText(formerJumpToText);
							curJumpToET.setSelection(curJumpToET.getText().length());
						} else {
							if (indexListView != null) {
								indexListView.setSelection(newIndex);
							}
						}
					}
				}

				@Override
				public void afterTextChanged(Editable e) {

				}
			});
		} else {
			jumpToGroup.setVisibility(View.GONE);
		}

		// Thresholds scale with the screen: at densityDpi 320 a fling may drift at most 640 px
		// vertically and must exceed 640 px/s, and on a 1080 px wide phone it must travel over 270
		// px.
		final int SWIPE_MIN_DISTANCE;
		final int SWIPE_MAX_OFF_PATH;
		final int SWIPE_THRESHOLD_VELOCITY;
		DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
		SWIPE_MAX_OFF_PATH = dm.densityDpi * 2;
		SWIPE_MIN_DISTANCE = getViewWidth(activity) / 4;
		SWIPE_THRESHOLD_VELOCITY = dm.densityDpi * 2;

		class IndexListGestureListener extends GestureDetector.SimpleOnGestureListener {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				try {
					// A fling that drifts too far vertically is consumed without going back, so
					// diagonal scrolls do not pop the page.
					if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
						return true;
					}
					// left to right swipe
					if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						goBack();
						listTapped = false;
					}
				} catch (Exception e) {
				}
				return true;
			}

		}

		final GestureDetector gd = new GestureDetector(new IndexListGestureListener());
		indexListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				listTapped = true;
				gd.onTouchEvent(event);
				// Returning false lets the ListView still handle the same events for scrolling and
				// item clicks while the detector watches for flings.
				return false;
			}
		});
	}

	private int getViewWidth(UBActivity activity) {
		// Tablet mode uses a fixed width of 310 for the swipe distance instead of the screen
		// width.
		return UBActivity.getTabMode() ? 310 : UBActivity.getDisplayMetrics(activity).widthPixels;
	}

	/**
	 * Steps back one page at a time, so each step plays the right-slide animation.
	 */
	public void showFirst() {
		while (curPage > 0) {
			showPrevious();
		}
	}

	@Override
	public void showNext() {
		// Advances only when a child exists past curPage, keeping curPage within the child count.
		if (curPage < getChildCount() - 1) {
			setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.slideleftin));
			setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.slideleftout));
			curPage++;
			super.showNext();
		}
	}

	@Override
	public void showPrevious() {
		if (curPage > 0) {
			setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.sliderightin));
			setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.sliderightout));
			curPage--;
			super.showPrevious();
		}
	}

	public boolean canGoBack() {
		return curPage > 0;
	}

	/**
	 * Leaving a sub-index (curPage above 1) exits it in the model and restores the node name as
	 * title; leaving a node's list clears the selection and sends a null title for the root; the
	 * page then slides back.
	 */
	public void goBack() {
		Message msg = new Message();
		if (curPage > 1) {
			indexListModel.exitSubIndex();
			activity.googleAnalytics("index_view", indexListModel.getCategory().getName(), getClass().getSimpleName(), indexNodeName);
			msg.obj = indexNodeName;
		} else if (curPage == 1) {
			indexListModel.setCurSelectedItem(-1);
			msg.obj = null;
		}
		msg.setTarget(updateActionBarHandler);
		msg.sendToTarget();
		showPrevious();

	}

	/**
	 * Repeats goBack until the node list is showing, so each level's model and title updates run
	 * in order.
	 */
	public void goAllTheWayBack() {
		while (canGoBack()) {
			goBack();
		}
	}

	public EditText getCurJumpToEditText() {
		return curJumpToET;
	}

	public void setCurURL(String curURL) {
		this.curURL = curURL;
	}

	public String getCurURL() {
		return curURL;
	}

	/**
	 * Opens a node's list by its index without a tap; it mirrors the node-click path for nodes
	 * without a code, minus the analytics call.
	 */
	public void setIndexNode(ContentCategory category, int indexNodeNum) {
		IndexNode iNode = indexNodeModel.getIthIndexNode(indexNodeNum);
		indexNodeName = iNode.getName();
		indexListModel.setIndexNode(indexNodeNum);
		setUpIndexListLayout(null, UBActivity.getTabMode() ? null : category);
		showNext();
		indexItemHandler.sendMessage(new Message());
		Message msg = new Message();
		msg.obj = iNode.getName();
		msg.setTarget(updateActionBarHandler);
		msg.sendToTarget();
	}

	/**
	 * Lets callers reset the list model after its data changes; before update() has built a model
	 * this does nothing.
	 */
	public void notifyListModelChange() {
		if (indexListModel != null) {
			indexListModel.reset();
		}
	}
}
