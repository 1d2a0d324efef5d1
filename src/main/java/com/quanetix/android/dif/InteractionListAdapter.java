/*
 * Feeds a list view with rows built from DrugInteractionItem objects; each row's layout and text
 * depend on the item's type: a severity header, a name header, a drug listed under a name header,
 * or a pair of interacting drugs. The refresh methods reload items from DIFSelectedDB and DIFDB on
 * the UI thread. They then reorder the items with sortByName or sortBySignificance, which build a
 * new list with synthesized header items inserted, and finally ask the list to redraw. The
 * interactionItems field is reassigned to a new list by each reload and sort, and getCount,
 * getItem and getView all read it. Severity codes "X", "1", "2", "3" and "N" drive ordering, row
 * images and header colours.
 */
package com.quanetix.android.dif;

import android.app.Service;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;

public class InteractionListAdapter extends BaseAdapter {
	/**
	 * Receives the item count and selected-drug count after a significance-sorted threaded
	 * refresh.
	 */
	public InteractionsChangedListener mCallback;

	private UBActivity activity;
	/**
	 * Rows in display order, including synthesized header items.
	 */
	private ArrayList<DrugInteractionItem> interactionItems;

	public interface InteractionsChangedListener {
		public void onInteractionsChanged(int numInteractions, int numSelected);
	}

	/**
	 * Chooses which reordering the refresh methods apply after reloading.
	 */
	public enum Sort {
		SIGNIFICANCE, NAME
	}

	public InteractionListAdapter(UBActivity activity,
			ArrayList<DrugInteractionItem> interactions,
			Handler refreshDrugListView) {

		this.activity = activity;
		// The list is kept by reference, so a later sort that clears the current list also empties
		// the caller's list object.
		interactionItems = interactions;
		// The activity must implement InteractionsChangedListener, otherwise this cast throws
		// ClassCastException during construction.
		mCallback = (InteractionsChangedListener) activity;
	}

	public void setDrugItems(ArrayList<DrugInteractionItem> interactionItems) {

	}

	public int getCount() {
		return interactionItems.size();
	}

	public Object getItem(int position) {
		return interactionItems.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so they change whenever a sort inserts headers or reorders rows.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout depends on the item type: significance header,
		// name header, name row or interaction between two drugs.

		if (interactionItems.size() <= position)
			return convertView;

		// Every branch below inflates a fresh row, so a recycled convertView is never reused.
		DrugInteractionItem interaction = interactionItems.get(position);

		// interaction severity/type header
		if (interaction.getType() == DrugInteractionItem.Type.SIG_HEADER_ITEM) {
			LayoutInflater mInflater;
			mInflater = (LayoutInflater) activity
					.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

			convertView = mInflater.inflate(R.layout.interactions_list_item_rl,
					null);
			FrameLayout interactionFL = (FrameLayout) convertView
					.findViewById(R.id.interaction_fl);
			LinearLayout interactionLL = (LinearLayout) convertView
					.findViewById(R.id.interaction_ll);

			interactionLL.setPadding(0, 0, 0, 0);

			// Unknown severity codes fall back to the level 1 colour inside getSignificanceColor.
			interactionFL.setBackgroundColor(this
					.getSignificanceColor(interaction.getSeverity()));

			// layout params for setting margin of underlined item.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(0, 0, 40, 0);

			TextView interactionText = (TextView) convertView
					.findViewById(R.id.drug_a_tv);
			interactionText.setLayoutParams(llp);

			// Only severity "2" headers get black text; every other level, including unknown
			// codes, gets white.
			if (interaction.getSeverity().equalsIgnoreCase("2")) {
				interactionText.setTextColor(Color.BLACK);
			} else {
				interactionText.setTextColor(Color.WHITE);
			}

			interactionText.setText(interaction.getSeverityText());

			ImageView selectedImage = (ImageView) convertView
					.findViewById(R.id.significance_iv);
			selectedImage.setImageResource(this.getSignificanceImage(interaction.getSeverity()));

			// Name header
		} else if (interaction.getType() == DrugInteractionItem.Type.NAME_HEADER_ITEM) {
			LayoutInflater mInflater;
			mInflater = (LayoutInflater) activity
					.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

			convertView = mInflater.inflate(R.layout.interactions_list_item_rl,
					null);

			FrameLayout interactionFL = (FrameLayout) convertView
					.findViewById(R.id.interaction_fl);
			LinearLayout interactionLL = (LinearLayout) convertView
					.findViewById(R.id.interaction_ll);
			interactionLL.setPadding(0, 0, 0, 0);
			interactionFL.setBackgroundColor(activity.getResources().getColor(
					R.color.dif_name_header));

			// layout params for setting margin of underlined item.
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(0, 0, 40, 0);

			TextView interactionText = (TextView) convertView
					.findViewById(R.id.drug_a_tv);
			interactionText.setTextColor(Color.WHITE);

			// if a drug has a class, append that to the generic name
			if (!interaction.getDrugBClass().equals("")) {
				// The header label is the item's severity text passed through
				// DIFActivity.drugReplaces, with a trailing plus so it reads as the first half of
				// each pair listed beneath it.
				interactionText.setText(DIFActivity.drugReplaces(interaction
						.getSeverityText()) + " (" + interaction.getDrugBClass() + ") +");
			} else {
				interactionText.setText(DIFActivity.drugReplaces(interaction
						.getSeverityText()) + " +");
			}

			interactionText.setLayoutParams(llp);

			// Detailed name row
		} else if (interaction.getType() == DrugInteractionItem.Type.NAME_DIF_ITEM) {
			LayoutInflater mInflater;
			mInflater = (LayoutInflater) activity
					.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

			convertView = mInflater.inflate(R.layout.interactions_list_item_rl,
					null);

			TextView drugNameA = (TextView) convertView
					.findViewById(R.id.drug_a_tv);
			TextView drugNameB = (TextView) convertView
					.findViewById(R.id.drug_b_tv);

			drugNameA.setTypeface(null, Typeface.BOLD);
			drugNameB.setTypeface(null, Typeface.BOLD);

			// Only the B drug is shown here, because sortByName puts the partner drug's class into
			// the B slot of these items.
			String bRealName = interaction.getDrugbGeneric();
			SpannableString realB = new SpannableString(
					DIFActivity.drugReplaces(bRealName));

			// The class suffix is added only when it is non-empty and differs case-insensitively
			// from the generic, so a class equal to the drug's own name is not shown twice.
			if (!interaction.getDrugBClass().equals("")
					&& !interaction.getDrugBClass().equalsIgnoreCase(
							interaction.getDrugbGeneric())) {
				realB = makeClassGray(
						DIFActivity.drugReplaces(bRealName)
								,
						" ("
								+ DIFActivity.drugReplaces(interaction
										.getDrugBClass()) + ")");
			}

			drugNameB.setText(realB);

			ImageView selectedImage = (ImageView) convertView
					.findViewById(R.id.significance_iv);

			selectedImage.setImageResource(getSignificanceImage(interaction.getSeverity()));
				} else {

			// name view
			LayoutInflater mInflater;
			mInflater = (LayoutInflater) activity
					.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

			convertView = mInflater.inflate(R.layout.interactions_list_item_rl,
					null);

			TextView drugNameA = (TextView) convertView
					.findViewById(R.id.drug_a_tv);
			TextView drugNameB = (TextView) convertView
					.findViewById(R.id.drug_b_tv);

			drugNameA.setTypeface(null, Typeface.BOLD);
			drugNameB.setTypeface(null, Typeface.BOLD);
			
			// An empty generic name falls back to the drug's plain name; the same rule applies to
			// drug B below.
			String aRealName;
			if (interaction.getDrugaGeneric().equals("")) {
				aRealName = interaction.getDrugNameA();
			} else {
				aRealName = interaction.getDrugaGeneric();
			}
			
			String bRealName;
			if (interaction.getDrugbGeneric().equals("")) {
				bRealName = interaction.getDrugNameB();
			} else {
				bRealName = interaction.getDrugbGeneric();
			}
			
			SpannableString realA = new SpannableString(DIFActivity.drugReplaces(aRealName));
			SpannableString realB = new SpannableString(DIFActivity.drugReplaces(bRealName));

			// Set when either side gets a grey class suffix, so the longer pair breaks onto a
			// second line after the plus.
			boolean addNewline = false;
			if (!interaction.getDrugAClass().equals("")
					&& !interaction.getDrugAClass().equalsIgnoreCase(
							interaction.getDrugaGeneric())) {
				realA = makeClassGray(
						DIFActivity.drugReplaces(aRealName),
						" ("
								+ DIFActivity.drugReplaces(interaction
										.getDrugAClass()) + ")");
				addNewline = true;
			}

			if (!interaction.getDrugBClass().equals("")
					&& !interaction.getDrugBClass().equalsIgnoreCase(
							interaction.getDrugbGeneric())) {
				realB = makeClassGray(
						DIFActivity.drugReplaces(bRealName)
								,
						" ("
								+ DIFActivity.drugReplaces(interaction
										.getDrugBClass()) + ")");
				addNewline = true;
			}

			// if it is a "no interaction", don't show the plus
			if (interaction.getSeverity().equalsIgnoreCase("N")) {
				drugNameA.setText(realA);
			} else {
				// For example, with a class on drug B the text becomes "aspirin + " followed by a
				// newline and then "warfarin (anticoagulant)", with only the bracketed part grey.
				drugNameA.setText(TextUtils.concat(realA,
						" + " + (addNewline ? "\n" : ""), realB));
			}

		}
		return convertView;
	}

	// reload the interaction items for the selected drugs and re-sort them
	public void refreshThreaded(final Sort sort) {
		// the message carries the number of selected drugs
		final Handler postThreadHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				int numSelected = msg.what;

				// NAME groups by every drug; SIGNIFICANCE first reports the count before header
				// rows are inserted, then sorts with no-interaction items appended.
				if (sort == Sort.NAME) {
					sortByName(null);
				} else if (sort == Sort.SIGNIFICANCE) {
					mCallback.onInteractionsChanged(interactionItems.size(), numSelected);
					sortBySignificance(true);
				}
				notifyDataSetChanged();
				notifyDataSetInvalidated();
				return true;
			}
		});

		// The worker thread only posts the database work back to the UI thread, so the queries run
		// there and the handler message is queued after them.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();

						// get selected drugs from drug lists
						DIFSelectedDB selectedDB = DIFSelectedDB
								.getInstance(UBActivity.getmContext());

						msg.what = selectedDB.size();
						
						DIFDB difDB = DIFDB.getInstance(UBActivity
								.getmContext());
						ArrayList<String> selectedCodes = selectedDB
								.getSelectedDrugCodes(UBActivity.getmContext());

						HashMap<String, Drug> drugItems = selectedDB
								.getSelectedDrugItems(UBActivity.getmContext(), false);
						
						// Replaces the list reference, so sorting in the handler works on the
						// freshly loaded items.
						interactionItems = difDB
								.getInteractions(selectedCodes, drugItems);
						
						// In tab mode the static DIFDB.noInteractions is rebuilt here before the
						// message is sent, because sortBySignificance(true) and sortByName both
						// read it afterwards.
						if (UBActivity.getTabMode()) {

							DIFDB.noInteractions.clear();
							
							// get duplicates and effects
							ArrayList<DuplicateDrugsItem> duplicates = selectedDB.getDuplicates(null);
							ArrayList<EffectItem> effects = difDB.getAdditiveEffects(selectedCodes, false);
							
							DIFDB.noInteractions = DIFDB.getNoInteractions(
									interactionItems, 
									duplicates, 
									effects);
						}
						postThreadHandler.sendMessage(msg);
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Loads interactions for every drug code matching the given drug's name, sorts them, then
	 * notifies the banner handler, the caller's post-show handler and finally redraws, in that
	 * order.
	 */
	public void refreshWithSingleThreaded(final Drug drug, final Sort sort, 
			final Handler refreshInteractionBanner, final Handler postShowSingleHandler) {

		// redraws the list after sorting
		final Handler dataChangedHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				notifyDataSetChanged();
				return true;
			}
		});

		// the reload itself is posted to the UI thread
		new Thread() {
			public void run() {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// clear interactions
						interactionItems.clear();

						DIFDB difDB = DIFDB.getInstance(UBActivity
								.getmContext());
					
						ArrayList<String> drugids = difDB.getAllDrugCodesByName(drug);
						
						interactionItems = difDB
								.getInteractionsForSingleDrug(drugids, drug.getName());

						Message msg = new Message();
						// The count is taken before sorting, so it excludes the header rows the
						// sort inserts.
						msg.what = interactionItems.size();

						if (sort == Sort.NAME) {
							sortByName(drug);
						} else if (sort == Sort.SIGNIFICANCE) {
							// No-interaction items are not added for a single-drug view.
							sortBySignificance(false);
						}

						// update the interactions banner
						refreshInteractionBanner.sendMessage(msg);
						postShowSingleHandler.sendEmptyMessage(0);
						// redraw list
						dataChangedHandler.sendEmptyMessage(0);
					}
				});
			}
		}.start();
	}

	/**
	 * Buckets items in the order X, 1, 2, 3, N, inserting a header before the first member of each
	 * non-empty bucket and sorting each bucket alphabetically. For example, severities 2, X, 2
	 * give an X header, the X item, a 2 header, then both 2 items. Items with any other severity
	 * code are dropped.
	 */
	public void sortBySignificance(boolean addNoInteractions) {
		String[] sigLevels = new String[] { "X", "1", "2", "3", "N" };
		ArrayList<DrugInteractionItem> tempInteractionItems = new ArrayList<DrugInteractionItem>();
		ArrayList<DrugInteractionItem> tempSeverityItems = new ArrayList<DrugInteractionItem>();
		
		
		if (addNoInteractions) {
			// Appends to the current list before bucketing, so the no-interaction items land in
			// the N bucket.
			interactionItems.addAll(DIFDB.noInteractions);
		}
		
		for (String severity : sigLevels) {
			boolean first = true;
			for (DrugInteractionItem dii : interactionItems) {

				// Matching ignores case, so "x" falls into the X bucket.
				if (dii.getSeverity().equalsIgnoreCase(severity)) {
					if (first) {
						tempInteractionItems
								.add(new DrugInteractionItem(
										severity,
										activity,
										DrugInteractionItem.Type.SIG_HEADER_ITEM));
						first = false;
					}
					tempSeverityItems.add(dii);
				}
			}
			Collections.sort(tempSeverityItems, new InteractionComparator(
					InteractionComparator.SORT.ALPHA));
			tempInteractionItems.addAll(tempSeverityItems);
			tempSeverityItems.clear();
		}
		// Clears the old list object before replacing the reference.
		interactionItems.clear();
		interactionItems = tempInteractionItems;
	}

	/**
	 * Builds "generic (class)" labels, sorts them case-insensitively and removes duplicates, then
	 * emits for each label a name header followed by one row per interaction involving it, with
	 * the partner drug in the B slot. With no drug given, an aspirin–warfarin interaction appears
	 * twice: warfarin under the aspirin header and aspirin under the warfarin header. The
	 * no-interaction group is appended last.
	 */
	public void sortByName(Drug drug) {
		ArrayList<DrugInteractionItem> tempInteractionItems = new ArrayList<DrugInteractionItem>();

		ArrayList<String> tempGenerics = new ArrayList<String>();
		// Uses the items' natural ordering, which sets the row order within each name header.
		Collections.sort(interactionItems);

		
		for (DrugInteractionItem dii : interactionItems) {
			if (drug != null) {
				// With a drug given, only generics among the values of drug.getDrugs() become
				// headers.
				if (drug.getDrugs().containsValue(dii.getDrugaGeneric())) {
					tempGenerics.add(dii.getDrugaGeneric() +
							((!dii.getDrugAClass().equals("") ? " (" +  dii.getDrugAClass() + ")" : "")));
				}
				if (drug.getDrugs().containsValue(dii.getDrugbGeneric())) {
					tempGenerics.add(dii.getDrugbGeneric() + 
							((!dii.getDrugBClass().equals("") ? " (" +  dii.getDrugBClass() + ")" : "")));
				}
			} else {
				tempGenerics.add(dii.getDrugaGeneric() + 
						((!dii.getDrugAClass().equals("") ? " (" +  dii.getDrugAClass() + ")" : "")));
				tempGenerics.add(dii.getDrugbGeneric() + 
						((!dii.getDrugBClass().equals("") ? " (" +  dii.getDrugBClass() + ")" : "")));
			}
		}
		// Sorting before building the LinkedHashSet keeps the labels sorted, since the set keeps
		// first-insertion order; the set is case-sensitive, so "Aspirin" and "aspirin" both
		// remain.
		Collections.sort(tempGenerics, String.CASE_INSENSITIVE_ORDER);
		LinkedHashSet<String> genericDrugs = new LinkedHashSet<String>(
				tempGenerics);

		for (String genericName : genericDrugs) {

			tempInteractionItems.add(new DrugInteractionItem(genericName,
					activity, DrugInteractionItem.Type.NAME_HEADER_ITEM));

			for (DrugInteractionItem dii : interactionItems) {
				// Sets the original item's type so the copy made below, which takes dii.getType(),
				// becomes a row under a name header.
				dii.setType(DrugInteractionItem.Type.NAME_DIF_ITEM);

				String aGenericClass = dii.getDrugaGeneric()
				+ (!dii.getDrugAClass().equals("") ? " (" +  dii.getDrugAClass() + ")" : "");
				
				String bGenericClass = dii.getDrugbGeneric()
						+ (!dii.getDrugBClass().equals("") ? " (" +  dii.getDrugBClass() + ")" : "");

				// The A side is checked first, so an interaction whose two labels are equal adds
				// only one row under that header.
				if (aGenericClass.equalsIgnoreCase(genericName)) {
					DrugInteractionItem diiToAdd = new DrugInteractionItem(
							dii.getDrugbGeneric(), dii.getCode(), dii.getType(),
							dii.getSeverity());
					diiToAdd.setDrugBClass(dii.getDrugBClass());
					tempInteractionItems.add(diiToAdd);
				} else if (bGenericClass.equalsIgnoreCase(genericName)) {
					DrugInteractionItem diiToAdd = new DrugInteractionItem(
							dii.getDrugaGeneric(), dii.getCode(), dii.getType(),
							dii.getSeverity());
					// The partner here is drug A, so its class is placed in the B slot that
					// getView reads.
					diiToAdd.setDrugBClass(dii.getDrugAClass());
					tempInteractionItems.add(diiToAdd);
				}
			}
		}
		interactionItems.clear();
		interactionItems = tempInteractionItems;
		
		sortAndAddNoInteractions();
	}
	
	/**
	 * Appends an N header and the alphabetically sorted items from DIFDB.noInteractions whose
	 * severity is "N"; nothing is added when there are none.
	 */
	private void sortAndAddNoInteractions() {
		String[] sigLevels = new String[] { "N" };
		ArrayList<DrugInteractionItem> tempInteractionItems = new ArrayList<DrugInteractionItem>();
		ArrayList<DrugInteractionItem> tempSeverityItems = new ArrayList<DrugInteractionItem>();
		for (String severity : sigLevels) {
			boolean first = true;
			for (DrugInteractionItem dii : DIFDB.noInteractions) {

				if (dii.getSeverity().equalsIgnoreCase(severity)) {
					if (first) {
						tempInteractionItems
								.add(new DrugInteractionItem(
										severity,
										activity,
										DrugInteractionItem.Type.SIG_HEADER_ITEM));
						first = false;
					}
					tempSeverityItems.add(dii);
				}
			}
			Collections.sort(tempSeverityItems, new InteractionComparator(
					InteractionComparator.SORT.ALPHA));
			tempInteractionItems.addAll(tempSeverityItems);
			tempSeverityItems.clear();
		}
		interactionItems.addAll(tempInteractionItems);
	}
	
	private int getSignificanceImage(String severity) {
		// Unknown codes keep the level 1 image; matching here is case-sensitive, unlike the
		// sorting.
		int id = R.drawable.significance1;

		if (severity.equals("X")) {
			id = R.drawable.significancex;
		} else if (severity.equals("1")) {
			id = R.drawable.significance1;
		} else if (severity.equals("2")) {
			id = R.drawable.significance2;
		} else if (severity.equals("3")) {
			id = R.drawable.significance3;
		} else if (severity.equals("N")) {
			id = R.drawable.significance_none;
		}

		return id;
	}

	private int getSignificanceColor(String severity) {
		int color = 0;

		if (severity.equals("X")) {
			color = activity.getResources().getColor(R.color.significanceX);
		} else if (severity.equals("1")) {
			color = activity.getResources().getColor(R.color.significance1);
		} else if (severity.equals("2")) {
			color = activity.getResources().getColor(R.color.significance2);
		} else if (severity.equals("3")) {
			color = activity.getResources().getColor(R.color.significance3);
		} else if (severity.equals("N")) {
			color = activity.getResources().getColor(
					R.color.significance_none);
		} else {
			// none or unknown...
			color = activity.getResources().getColor(R.color.significance1);
		}

		return color;
	}

	private SpannableString makeClassGray(String drugGeneric, String drugClass) {
		SpannableString spannableGeneric = new SpannableString(drugGeneric
				+ drugClass);
		// Greys only the class suffix: for "aspirin" and " (NSAID)" the span runs from index 7 to
		// 15.
		spannableGeneric.setSpan(new ForegroundColorSpan(Color.GRAY),
				drugGeneric.length(), drugClass.length() + drugGeneric.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return spannableGeneric;
	}
}
