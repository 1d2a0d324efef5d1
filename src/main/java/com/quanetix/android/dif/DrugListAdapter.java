/*
 * Backs a drug ListView in two modes chosen at construction. In browse mode each row shows the
 * drug name with a check icon only when DIFSelectedDB reports it selected; in selected-tab mode
 * every row is checked, shows the name with its generics, and its category icon sends the drug to
 * the supplied Handler. The last tapped row index is kept in a static field shared by all
 * instances, and in tab mode that row is painted with the single-selection colour.
 */
package com.quanetix.android.dif;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.images.CatIcon;

import java.util.ArrayList;

public class DrugListAdapter extends BaseAdapter
{
	private Handler drugListHandler;
	private UBActivity activity;
	private ArrayList<Drug> drugItems;
	private DIFSelectedDB selectedDB = new DIFSelectedDB();
	private boolean selectedTab = false;
	private Drawable bd;
	private CatIcon catIcon;
	/**
	 * Kept so the click listener, where this names the listener, can call notifyDataSetChanged on
	 * the adapter.
	 */
	private DrugListAdapter dla = this;
	public static int CUR_SINGLE_NONE = -1;
	/**
	 * Static, so it outlives any one adapter and is shared by every instance; CUR_SINGLE_NONE
	 * means no row is highlighted.
	 */
	public static int curSinglePos = CUR_SINGLE_NONE;

	public DrugListAdapter(UBActivity activity, ArrayList<Drug> drugItems, Handler drugListHandler, boolean selectedTab)
	{
		this.activity = activity;
		this.drugItems = drugItems;
		this.drugListHandler = drugListHandler;
		this.selectedDB = DIFSelectedDB.getInstance(activity);
		this.selectedTab = selectedTab;

		// One category drawable is built here and set on every row's icon.
		catIcon = new CatIcon(this.activity, this.activity.getString(R.string.dif_category_name), -1, false);
		bd = catIcon.getBd();
	}

	@Override
	public int getCount()
	{
		return drugItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return drugItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		final Drug drug = drugItems.get(position);
		View view;

		LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call rather than reusing convertView, so every row starts
		// with the layout's default background and only the highlighted row needs changing.
		view = li.inflate(R.layout.drug_list_item_rl_new, null);

		final LinearLayout drugLL = (LinearLayout)view.findViewById(R.id.drug_ll);
		TextView drugName = (TextView)view.findViewById(R.id.drug_tv);
		ImageView catIV = (ImageView)view.findViewById(R.id.cat_iv);
		ImageView selectedImage = (ImageView)view.findViewById(R.id.selected_iv);
		
		if ( !selectedTab )
		{
			if ( selectedDB.isSelected(drug))
			{
				selectedImage.setVisibility(View.VISIBLE);
				selectedImage.setImageResource(R.drawable.dif_checked);
			}
			else
				selectedImage.setVisibility(View.INVISIBLE);
		}
		
		if ( selectedTab )
		{
			selectedImage.setVisibility(View.VISIBLE);
			selectedImage.setImageResource(R.drawable.dif_checked);
			// drugReplaces is applied to the display name only; the generics from the
			// selected-drugs store are appended after a space.
			String label = DIFActivity.drugReplaces(drug.getName()) + " " + selectedDB.getAllGenerics(drug);
			drugName.setText(label);

			if ( curSinglePos == position && UBActivity.getTabMode() )
			{
				drugLL.setBackgroundColor(ContextCompat.getColor(activity, R.color.dif_single_selection));
			}

			// The list's item click attaches the check icon's listener; each new row gets it here.
			if ( parent instanceof AdapterView && ((AdapterView<?>) parent).getOnItemClickListener() != null )
				((AdapterView<?>) parent).getOnItemClickListener().onItemClick((AdapterView<?>) parent, view, position, position);

			catIV.setImageDrawable(bd);
			catIV.setOnClickListener(new View.OnClickListener ()
			{ @Override
			  public void onClick(View v) {
				  // The handler receives the tapped Drug in msg.obj; the index is stored before
				  // the redraw so getView highlights this row and no other.
				  Message msg = new Message();
				  msg.obj = drug;
				  drugListHandler.sendMessage(msg);
				  curSinglePos = position;
				  // Redrawing the rows clears the old highlight, on screen or scrolled off.
				  if ( UBActivity.getTabMode() )
					  dla.notifyDataSetChanged();

				  if ( curSinglePos == position && UBActivity.getTabMode() )
					  drugLL.setBackgroundColor(ContextCompat.getColor(activity, R.color.dif_single_selection));
			  }
			});
		}
		else
			drugName.setText(drug.getName());
		
		return view;
	}
	
	public enum RefreshType
	{
		All,
		SELECTED		
	}
	
	/**
	 * SELECTED reloads the list from the selected-drugs store; All keeps the current list and only
	 * redraws it.
	 */
	public void refresh(RefreshType refreshType)
	{
		if ( refreshType == RefreshType.SELECTED )
			drugItems = selectedDB.getSelectedDrugs(activity);
		
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}
	
	public void setDrugItems( ArrayList<Drug> drugItems )
	{
		this.drugItems = drugItems;
	}
	
	public ArrayList<Drug> getDrugItems()
	{
		return drugItems;
	}
}
