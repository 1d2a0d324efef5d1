/*
 * Shows the user's saved favorites, records and Medline savables together, loaded through
 * FavoritesMedlineDB and sorted by date or alphabetically according to the saved favs_filter
 * property. onCreateView inflates the body, adds a hidden FavoritesFilterListView and calls
 * initialize. initialize rebuilds the database view, the filter button and the empty-state text,
 * then either reloads the existing model or creates it and wires up the list. The filter button
 * swaps the list for the filter panel. The choice comes back through favoritesFilterHandler, which
 * saves it, re-sorts the model and restores the list. A tap opens a favorite, and a long press
 * offers to remove it.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.MedlineActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesAndMedlineModel;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.FavoritesMedlineDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.FavMedSavableComparator;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.FavsAndHistoryView;

public class FavoritesFragment extends Fragment implements Savable {

	private UBActivity activity;
	/**
	 * Stays null until the first full initialize; the refresh branch of initialize checks for it
	 * before reuse.
	 */
	private FavoritesAndMedlineModel favsMedM = null;
	private ListView favsLV;
	protected RelativeLayout favsRL;
	private Button filterFavsB = null;
	private Button filterNotesB = null;
	private FavoritesMedlineDB fmdb;
	private RelativeLayout topButtonsRL;
	private FavoritesFilterListView favsFilterLV;
	private PropsLoader propsLoader;

	/**
	 * Set when the fragment becomes visible before onCreateView has assigned activity; initialize
	 * then sends the deferred event once and clears the flag.
	 */
	private boolean sendGoogleAnalytics = false;
	
	private final String TAG = "FavoritesFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This has to be set before initialize runs, because initialize and the delete dialog both
		// dereference activity.
		activity = UBActivity.getmContext();
		propsLoader = PropsLoader.getProperties(activity);
		
		favsRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_rl, null);

		topButtonsRL = (RelativeLayout)favsRL.findViewById(R.id.top_buttons_rl);
		RelativeLayout layout = (RelativeLayout)favsRL.findViewById(R.id.list_rl);
		favsFilterLV = new FavoritesFilterListView(activity, favoritesFilterHandler);
        // The filter panel sits in the same body layout and stays hidden until
        // showFavoriteFilters.
        favsRL.addView(favsFilterLV);
        favsFilterLV.setVisibility(View.GONE);
        
        // Passing onlyUpdate false forces the initial-load branch, which creates the model and
        // wires the list view.
        initialize(FavsAndHistoryView.ViewAllClickType.favorites, false);

		return favsRL;
	}
	
	@Override
	public void initialize(FavsAndHistoryView.ViewAllClickType initWith, boolean onlyUpdate) {
		
		if (sendGoogleAnalytics) {
			activity.googleAnalytics("favorites_view", "",
					this.getClass().getSimpleName(), "");
			sendGoogleAnalytics = false;			
		}
		
		// Only creator id "CQfd" gets its own heading text; every other id gets the default.
		String noFavsTextHeading = activity.getString(PropsLoader.getCreatorId(activity).equals("CQfd")? 
				R.string.no_favs_heading_cqfd:R.string.no_favs_heading_default);
		String noFavsTextBody = activity.getString(R.string.no_favs_body_nontab);
		
		LinearLayout noContentLL = (LinearLayout)favsRL.findViewById(R.id.no_content_ll);
		TextView noContentHeadingTV = (TextView)favsRL.findViewById(R.id.no_content_heading_tv);
		TextView noContentBodyTV = (TextView)favsRL.findViewById(R.id.no_content_body_tv);
				
		// Only an exact match with the alphabetical title gives ALPHA. The empty default, the time
		// title or any other stored value gives DATE.
		String initWithProperty = propsLoader.getProperty(PropsLoader.Property.favs_filter.name(), "");		
		FavMedSavableComparator.SORT sort = initWithProperty.equals(getString(R.string.favs_filter_alpha))?
				FavMedSavableComparator.SORT.ALPHA:FavMedSavableComparator.SORT.DATE;
		
		// A new database object is built on each call, so sizes and contents reflect removals made
		// just before.
		fmdb = new FavoritesMedlineDB(activity, sort);
		// This has to follow the fmdb assignment, because setupFilterButton reads fmdb.size() to
		// decide whether the buttons show.
		setupFilterButton();

		noContentLL.setVisibility((fmdb.size() > 0)? View.GONE:View.VISIBLE);
		// fromHtml followed by toString drops any markup and keeps only the plain text.
		noContentHeadingTV.setText(Html.fromHtml(noFavsTextHeading).toString());
		noContentBodyTV.setText(Html.fromHtml(noFavsTextBody).toString());		
		
		// refresh state detected...
		if (onlyUpdate && favsMedM != null) {
			// The adapter already attached to favsLV is reused, so its click listeners stay in
			// place; only the sort and the loaded rows change.
			favsMedM.setSort(sort);
			favsMedM.refreshFromDB();
			favsMedM.notifyDataSetInvalidated();
		} else {
			// initial load...
			favsLV = (ListView) favsRL.findViewById(R.id.records_lv);
			favsMedM = new FavoritesAndMedlineModel(activity, fmdb);
			// The model's items are FavMedRecord objects, which the click and long-click listeners
			// below depend on.
			setUpListView(activity, favsLV, favsMedM);
		}
	}
	
	/**
	 * Override to set Google Analytics tracking only when user visible.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			// Before onCreateView, activity is still null, so the event is deferred to the next
			// initialize through the flag.
			if (activity != null)
				activity.googleAnalytics("favorites_view", "",
						this.getClass().getSimpleName(), "");
			else
				sendGoogleAnalytics = true;
		}
	}

	private void setUpListView(final Activity activity, ListView lv, final BaseAdapter dblm) {
		// Tab mode is read once here, when the listeners are set up, and is not checked again on
		// each tap.
		final boolean isTab = UBActivity.getTabMode();

		lv.setAdapter(dblm);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View arg1, int pos, long arg3) {
				FavMedRecord rec = (FavMedRecord)dblm.getItem(pos);
				
				// A favorite with a record opens that record; otherwise a Medline savable opens a
				// Medline search; an item with neither does nothing.
				if (rec.getRecord() != null) {
					if (isTab) {
						// type 2 records open in the exam viewer
						Intent i = new Intent();
						i.setClass(
								activity,
								(rec.getRecord().getType(activity) == 2) ? ExamActivity.class
										: IndexAndRecActivity.class);
	
						i.putExtra(UBActivity.IntentExtraField.record.name(),
								rec.getRecord());

						// It is started from the hosting activity, so the activity receives the
						// result, not this fragment.
						activity.startActivityForResult(i, 0);
					} else {
						Intent i = new Intent();
						i.setClass(activity, RecordActivity.class);
						i.putExtra(UBActivity.IntentExtraField.record.name(),
								rec.getRecord());

						activity.startActivityForResult(i, 0);
					}
				} else if (rec.getMedlineSavable() != null) {
					MedlineDBSavable mdbs = ((FavMedRecord)dblm.getItem(pos)).getMedlineSavable();
					MedlineCategory mc = new MedlineCategory(activity);
					
					Intent i = new Intent();
					i.setClass(activity, MedlineActivity.class);
					// The Medline screen gets a new MedlineCategory as its category and the saved
					// savable as its search data.
					i.putExtra(UBActivity.IntentExtraField.category.name(), mc);
					i.putExtra(UBActivity.IntentExtraField.search_data.name(), mdbs);
					
					// It is started through the fragment, so this fragment's onActivityResult
					// receives the result.
					FavoritesFragment.this.startActivityForResult(i, 0);
				}
			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(
					AdapterView<?> lv, View arg1, int position, long arg3) {
				FavMedRecord rec = (FavMedRecord)dblm.getItem(position);
				favoritesDeleteDialog(rec);
				// Returning true consumes the long press, so the item's normal click does not also
				// fire.
				return true;
			}
			
		});
	}
	
	private void favoritesDeleteDialog(FavMedRecord rec) {
		final Record f = rec.getRecord();
		final MedlineDBSavable m = rec.getMedlineSavable();
		
		// The dialog is shown only when there is something to remove, a record or a Medline
		// savable.
		if (f != null || m != null) {
			//Instantiate builder variable
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	
			//set message
			String type = activity.getString(PropsLoader.getCreatorId(activity).equals("CQfd")?
					R.string.remove_favorite_msg_2_cqfd:R.string.remove_favorite_msg_2_default);
			// The message is built as prefix text, then the favorite's title, then a suffix that
			// depends on the creator id.
			builder.setMessage(activity.getString(R.string.remove_favorite_msg_1) + 
					rec.getTitle() + 
					type); 
	
			//set positive button: Yes message + remove the favorite on click
			builder.setPositiveButton(activity.getString(R.string.yes),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					// A record is removed through FavoritesDB and a Medline savable through
					// MedlineDB by type and key. Both branches then re-run initialize in update
					// mode. initialize never reads initWith, so passing null here has no effect.
					if (f != null) {
						FavoritesDB favDB = new FavoritesDB(activity);
						favDB.removeRecord(f);
						
						initialize(null, true);
					} else if (m != null) {
						MedlineDB mdb = MedlineDB.getDB(activity.getBaseContext());
						mdb.deleteSavable(m.getSavableType(), m.getKeyString(), true);
						initialize(FavsAndHistoryView.ViewAllClickType.favorites, true);
					}
				}
			});
	
			// set Negative button: No message + cancel current dialog
			builder.setNegativeButton(activity.getString(R.string.no),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}
			});
	
			AlertDialog alert = builder.create();
	
			//show alert
			alert.show();
		}
	}

	/* (non-Javadoc)
	 * @see com.quanetix.android.savables.Savable#save()
	 */
	@Override
	public void save() {
		
	}
	
	private void updateFilterButton(String favsFilter) {
		// Every " - " sequence is removed before the title goes on the button, so "Sort - Time"
		// would show as "SortTime".
		String s = favsFilter.replaceAll(" - ", "");
		filterFavsB.setText(s + "  \u25BC");
		// This reverses showFavoriteFilters: the panel hides and the buttons and list come back.
		favsFilterLV.setVisibility(View.GONE);
		
		topButtonsRL.setVisibility(View.VISIBLE);
		favsLV.setVisibility(View.VISIBLE);
	}
	
	private void setupFilterButton() {
		// If nothing is saved, the literal "time" is shown on the button, since the raw stored
		// value is used directly.
		String favsFilter = propsLoader.getProperty(PropsLoader.Property.favs_filter, "time");
		
		topButtonsRL = (RelativeLayout)favsRL.findViewById(R.id.top_buttons_rl);
		filterFavsB = (Button) topButtonsRL.findViewById(R.id.filter_favorites_b);
		filterNotesB = (Button) topButtonsRL.findViewById(R.id.filter_notes_b);
		filterNotesB .setVisibility(View.GONE);
		
		filterFavsB.setText(favsFilter + "  \u25BC");
		topButtonsRL.setGravity(Gravity.CENTER_HORIZONTAL);
		// The buttons row is hidden while there are no favorites, because the empty-state text
		// shows instead.
		topButtonsRL.setVisibility((fmdb.size() > 0)? View.VISIBLE:View.GONE);
		
		filterFavsB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFavoriteFilters(activity);
			}
		});
	}

	public void showFavoriteFilters(Context context) {
		favsLV.setVisibility(View.GONE);
		topButtonsRL.setVisibility(View.GONE);
		// Only the filter panel stays visible until a choice arrives in favoritesFilterHandler.
		favsFilterLV.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Created at field initialization, so it runs on the looper of the thread that constructs the
	 * fragment.
	 */
	private Handler favoritesFilterHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// The message should be a favorites filter title...
			String favsFilter = (String)msg.obj;
			
			// The choice is saved so that the next initialize picks the same sort.
			propsLoader.setProperty(PropsLoader.Property.favs_filter.name(), favsFilter);

			// The match here ignores case, while initialize needs an exact match; the same
			// resource string gives ALPHA in both.
			FavMedSavableComparator.SORT sort = (favsFilter.equalsIgnoreCase(getString(R.string.favs_filter_alpha)))?
					FavMedSavableComparator.SORT.ALPHA:FavMedSavableComparator.SORT.DATE;
			
			// Resort the shown favorites list and update it...
			favsMedM.setSort(sort);
			// The model reloads from the database in the new order before the list is told its
			// data changed.
			favsMedM.refreshFromDB();
			favsMedM.notifyDataSetInvalidated();
			
			updateFilterButton(favsFilter);
			return true;
		}
	});
}
