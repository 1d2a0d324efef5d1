/*
 * Shows one row per duplicate generic among the selected drugs: a bold line naming the shared
 * generic and, under it, every selected drug returned for that item's drug id, one name per line.
 * The list comes from DIFSelectedDB.getDuplicates and is replaced on refresh.
 */
package com.quanetix.android.dif;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.ArrayList;

public class DuplicatesListAdapter extends BaseAdapter
{
	private Handler listsDoneLoadingHandler;
	private UBActivity activity;
	private ArrayList<DuplicateDrugsItem> duplicateDrugsItems;
	private DIFSelectedDB selectedDB;

	public DuplicatesListAdapter(UBActivity activity, ArrayList<DuplicateDrugsItem> duplicateDrugsItems, Handler listsDoneLoadingHandler)
	{
		this.activity = activity;
		this.duplicateDrugsItems = duplicateDrugsItems;
		this.listsDoneLoadingHandler = listsDoneLoadingHandler;
		this.selectedDB = DIFSelectedDB.getInstance(UBActivity.getmContext());
	}

	@Override
	public int getCount()
	{
		return duplicateDrugsItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return duplicateDrugsItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		DuplicateDrugsItem duplicateDrugsItem = duplicateDrugsItems.get(position);

		String generic = duplicateDrugsItem.getGenericName();		
		String drugs = "";
		ArrayList<Drug> drugList = selectedDB.getSelectedDrugsById(duplicateDrugsItem.getDrugId());
		for ( Drug drug : drugList )
		{
			// Each name ends with a newline, so two drugs give "A\nB\n" and an empty result leaves
			// the text blank.
			drugs += DIFActivity.drugReplaces(drug.getName()) + "\n";
		}
		
		LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = li.inflate(R.layout.duplicates_list_item_rl, null);

		TextView genericText = (TextView)view.findViewById(R.id.generic_tv);
		TextView drugsText = (TextView)view.findViewById(R.id.drugs_tv);

		genericText.setTypeface(null, Typeface.BOLD);

		// The label string and the generic, after drugReplaces, are joined by a single space.
		genericText.setText(activity.getString(R.string.dif_all_contain)+" "+DIFActivity.drugReplaces(generic));
		drugsText.setText(drugs);

		return view;
	}
	
	
	public void refresh(Drug drug)
	{
		DIFSelectedDB selectedDB = DIFSelectedDB.getInstance(activity);
		ArrayList<String> selectedCodes = new ArrayList<String>();
		
		if ( drug == null )
			selectedDB.getSelectedDrugCodes(activity);
		else			
		{
			for ( int drugCode : drug.getDrugs().keySet())
				selectedCodes.add(""+drugCode);
		}
		
		// The drug is passed through as given, null included, and the adapter's list is replaced
		// before the redraw.
		duplicateDrugsItems = selectedDB.getDuplicates(drug);
		
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}
}
