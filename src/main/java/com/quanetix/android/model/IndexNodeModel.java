/*
 * Builds the top-level list for a content category. Position 0 is a banner row. In single-channel
 * mode, favorites and an optional notes row follow it, then one row per tab of the IndexManager,
 * then a history row; otherwise only the banner precedes the tab rows. Any in-app purchase
 * actions, which arrive asynchronously, are appended at the end. skipCount holds how many virtual
 * rows come before the real index nodes, and positions are turned into node numbers by subtracting
 * it. getView asks getItem for each row and chooses the banner, action or node layout, using a
 * resource bundle icon when one is found and a built-in drawable otherwise.
 */
package com.quanetix.android.model;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.PropsLoader;

import java.io.IOException;
import java.util.ArrayList;

public class IndexNodeModel extends ListModel {
	private static final String TAG = "IndexNodeModel";
	IndexManager m_indexManager;
	UBActivity activity;
	private ContentCategory category;
	private ResourceBundle m_iconResBundle;
	boolean isSingleChannel;
	/**
	 * Number of virtual rows before the first real index node: 1 for the banner, plus favorites
	 * and notes in single-channel mode.
	 */
	private int skipCount = 0;
	/**
	 * Stays null until the billing callback fills it; null and empty both add no rows.
	 */
	ArrayList<InAppAction> actions = null;
	
	public IndexNodeModel(UBActivity activity, ContentCategory category) {
		this.activity = activity;
		this.category = category;
		setCategory(category);
		// Must be set before setSkipCount, because setSkipCount, getCount and the position tests
		// all branch on it.
		isSingleChannel = UBActivity.isSingleChannel(activity);
		setSkipCount();
		// Only previewable apps ask for in-app actions. The handler stores the bundle's
		// "ACTION_LIST" (an empty list when there is no bundle) and invalidates the list, so the
		// action rows appear after the existing rows.
		if (UBActivity.appIsPreviewable(activity)) {
			Billing.getInAppActions(activity, new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					Bundle b = msg.getData();
					if (b!=null) IndexNodeModel.this.actions = b.getParcelableArrayList("ACTION_LIST");
					else IndexNodeModel.this.actions = new ArrayList<InAppAction>();
					notifyDataSetInvalidated();
					return false;
				}
			}));
		}
	}
	/**
	 * The IndexManager is read only on the first call; later calls keep the existing manager, and
	 * the result is always true.
	 */
	private boolean setCategory(Category category) {
		if(m_indexManager==null){
			m_indexManager = new IndexManager();
			m_indexManager.read(activity, category.getName(), category instanceof DrugInteractionsCategory, PropsLoader.getCreatorId(activity));
		}
		return true;
	}

	/**
	 * Example: in single-channel mode with notes, skipCount is 3, so position 3 maps to index node
	 * 0; virtual rows give negative numbers.
	 */
	public int getRealIndexNodePosition(int position) {
 		return position-skipCount; //take into account these virtual index nodes
	}

	/**
	 * Returns -2 when there are no actions, -1 when the position is outside the trailing action
	 * block, and otherwise the first action row's position. Example: with a count of 10 and 2
	 * actions, posLimit is 8, so positions 8 and 9 return 8 and getInAppAction maps them to
	 * actions 0 and 1.
	 */
	private int getInAppActionsPosition(int position) {
		if (actions == null || actions.size() == 0) return -2;
		int posLimit = getCount()-actions.size();
		if (position>=getCount() || position<posLimit) return -1;
		return posLimit;
	}
	public InAppAction getInAppAction(int position) {
		int posLimit = getInAppActionsPosition(position);
		return (posLimit >=0) ? actions.get(position-posLimit) : null;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Position 0 is the banner, so it cannot be clicked; every other row is enabled.
		return position>0;
	}

	public int getCount() {
		// Example: 5 tabs in single-channel mode with notes give 5+4=9 rows before actions;
		// without single-channel mode they give 5+1=6.
		int cnt = m_indexManager.getNumberOfTabs() + (isSingleChannel ? (UBActivity.hasNotesResource() ? 4 : 3) : 1); //add 1 for banner, +2 for favorites & history, +1 for notes
		return cnt+(actions==null?0:actions.size());
	}

	public Object getItem(int position) {

		Object o=null;

		if(position==0){ //create virtual index node for category banner
			o= new IndexNode("catbanner");
		}
		else if(isSingleChannel && position==1) {
			return new IndexNode(UBActivity.getFavoritesString(activity));//add favorites item
		} else if(isSingleChannel && position==2 && UBActivity.hasNotesResource()) {
			return new IndexNode(activity.getString(R.string.notes_category_title)); //add notes item
		} else if(isSingleChannel && position==skipCount + m_indexManager.getNumberOfTabs()){
		 	return new IndexNode(activity.getString(R.string.history)); //add history item
		} 
		else {
			// Action rows are checked before the index-node lookup because they take the final
			// positions.
			int posLimit = getInAppActionsPosition(position);
			if (posLimit>=0) return actions.get(position-posLimit);
			o = m_indexManager.getIndexNode(getRealIndexNodePosition(position));
		}
		
		return o;
	}

	public IndexNode getIthIndexNode(int i) {
		return m_indexManager.getIndexNode(i);
	}

	public long getItemId(int position) {return position;}

	/** {@inheritDoc}. */
	public View getView(int position, View convertView, ViewGroup parent) {

		RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.index_node_list_item_rl);

		LinearLayout listItemLL = (LinearLayout)rl.findViewById(R.id.list_item_ll); 
		RelativeLayout inAppActionItemRL = (RelativeLayout)rl.findViewById(R.id.in_app_action_item_rl);
		LinearLayout bannerLL = (LinearLayout) rl.findViewById(R.id.banner_ll);

		BitmapDrawable bd=null;
		int imageResID = -1;

		Object item = getItem(position);

		if(position==0){
			listItemLL.setVisibility(View.GONE);
			inAppActionItemRL.setVisibility(View.GONE);

			// The banner shows in tab mode or portrait; in landscape without tab mode the row
			// remains but its banner is hidden.
			if(UBActivity.getTabMode() ||  !UBActivity.isLandscape(activity)){
				bannerLL.setVisibility(View.VISIBLE);
				FrameLayout bannerFL = (FrameLayout) bannerLL.findViewById(R.id.banner_fl);
				category.setBanner(activity, bannerFL);
			}
			else{
				bannerLL.setVisibility(View.GONE);
			}
		}
		else{
			bannerLL.setVisibility(View.GONE);

			ImageView iv = null; 
			if (item instanceof InAppAction) {
				listItemLL.setVisibility(View.GONE);
				inAppActionItemRL.setVisibility(View.VISIBLE);
				TextView tv = (TextView)inAppActionItemRL.findViewById(R.id.in_app_action_item_tv);
				iv = (ImageView)inAppActionItemRL.findViewById(R.id.in_app_action_item_iv);
				InAppAction action = (InAppAction)item;
				tv.setText(action.getDisplayText());
				imageResID = getImageResId(position, action);
				int i = getRealIndexNodePosition(position);
				// Only positions that map into the manager's range look up a bundle icon; other
				// rows keep the drawable from getImageResId.
				if (i>=0 && i<m_indexManager.getSize()) {
					Index ind = m_indexManager.getIndex(i);
					bd = getResBundleIconData(""+ind.getCatCode(), ind.getImageName());
				}
			}
			else{
				listItemLL.setVisibility(View.VISIBLE);
				inAppActionItemRL.setVisibility(View.GONE);
				//set the text
				TextView tv = (TextView)listItemLL.findViewById(R.id.index_list_item_tv);
				//set the image
				iv = (ImageView)listItemLL.findViewById(R.id.index_list_item_iv);
				IndexNode node = (IndexNode)item;
				tv.setText(node.getName());
				imageResID = getImageResId(position, node);

				{
					int i = getRealIndexNodePosition(position);
					if(i>=0 && i<m_indexManager.getSize()){
						Index ind = m_indexManager.getIndex(i);
						bd = getResBundleIconData(""+ind.getCatCode(), ind.getImageName());
					}
				}
			}			
			if (iv!=null) {
				// A bundle icon is stretched to fill the view, while a built-in drawable keeps its
				// own size; both are centered.
				if(bd!=null){
					iv.setImageDrawable(bd);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					iv.setLayoutParams(params);
				}

				else if(imageResID!=-1){
					iv.setImageResource(imageResID);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					iv.setLayoutParams(params);
				}
			}
		}
		return rl;
	}
	/**
	 * Uses the same position tests as getItem, so the two must change together. Remaining rows get
	 * a cart for actions, an expand arrow for nodes that are not records, and a file icon
	 * otherwise.
	 */
	private int getImageResId(int position, Object item) {
		if (isSingleChannel && position==1) {
			return R.drawable.ic_favorites;
		} else if (isSingleChannel && position==2 && UBActivity.hasNotesResource()) {
			return R.drawable.notes_category_icon;
		} else if(isSingleChannel && position==skipCount + m_indexManager.getNumberOfTabs()) {
				return R.drawable.ic_history;
		} else {
			return item instanceof InAppAction ? R.drawable.shopping_cart :
				item instanceof IndexNode && !((IndexNode)item).isRecord() ? R.drawable.index_expand : R.drawable.index_file;
		}
	}

	private BitmapDrawable getResBundleIconData(String catCode, String imgName){
		BitmapDrawable bd=null;

		// Bundle 0 is fetched again on every call.
		m_iconResBundle = ResourceBundle.getResourceBundle(activity, 0);

		// A null image name or a category code of "-1" skips the lookup. A decoding failure is
		// logged and returns null, so the caller falls back to a built-in drawable.
		if(m_iconResBundle!=null && imgName!=null && !catCode.equals("-1")){
			ContentImage img =m_iconResBundle.createImage(activity, "cat", catCode, imgName, null);
			if(img!=null){

				try {
					bd=img.getBitmapDrawable(activity);
				}catch (NullPointerException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {							
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return bd;
	}
	/**
	 * Must match getCount and the position tests in getItem and getImageResId.
	 */
	private void setSkipCount() {
		int cnt=1; //skip the banner
		if (isSingleChannel) {
			++cnt; //skip the favorites item
			if (UBActivity.hasNotesResource()) ++cnt; //skip the notes item
		}
		skipCount = cnt;
	}
}
