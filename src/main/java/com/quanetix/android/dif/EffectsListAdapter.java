/*
 * Lists additive effects for a set of drug codes taken from DIFDB. refresh chooses the codes,
 * either all selected drugs or the components of one drug, and whether the short single-drug text
 * applies; getView then joins the effect's drug names with " + " above the effect text.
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

public class EffectsListAdapter extends BaseAdapter
{
	private Handler listDoneLoadingHandler;
	private DIFDB difDB;
	
	private UBActivity activity;
	private ArrayList<EffectItem> effectItems;

	public EffectsListAdapter(UBActivity activity, ArrayList<EffectItem> effectItems, Handler listDoneLoadingHandler)
	{
		this.activity = activity;
		this.effectItems = effectItems;
		this.listDoneLoadingHandler = listDoneLoadingHandler;
		// The DIFDB instance is fetched once in the constructor and reused by every refresh.
		this.difDB = DIFDB.getInstance(UBActivity.getmContext());
	}

	@Override
	public int getCount()
	{
		return effectItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return effectItems.get(position);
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
		EffectItem effect = effectItems.get(position);

		String drugs = "";
		boolean first = true;
		
		// The first name gets no separator, so names X and Y become "X + Y" and a single name
		// stays as is; the order is that of the map's keySet.
		for ( Integer key : effect.getDrugs().keySet())
		{
			if ( !first )
				drugs += " + ";
			
			drugs += DIFActivity.drugReplaces(effect.getDrugs().get(key));
		    first = false;
		}
				
		LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = li.inflate(R.layout.effects_list_item_rl, null);

		TextView drugNameA = (TextView)view.findViewById(R.id.drug_a_tv);
		TextView effectText = (TextView)view.findViewById(R.id.effect_tv);

		drugNameA.setTypeface(null, Typeface.BOLD);

		drugNameA.setText(drugs);
		// The short text is used when exactly one drug is selected or the item itself is flagged
		// single; with three drugs selected and an unflagged item the full effect text is shown.
		if ( DIFSelectedDB.getInstance(UBActivity.getmContext()).size() == 1 || effect.getIsSingleEffect() )
			effectText.setText(effect.getSingleEffect());
		else
			effectText.setText(effect.getEffect());

		return view;
	}
	
	
	public void refresh(Drug drug)
	{
		boolean isSingleEffect = false;
		ArrayList<String> selectedCodes = new ArrayList<String>();
		
		// With no drug, codes come from every selected drug and single mode holds only when
		// exactly one is selected; with a drug, its component codes are used and single mode is
		// always on.
		if ( drug == null )
		{
			selectedCodes = DIFSelectedDB.getInstance(UBActivity.getmContext()).getSelectedDrugCodes(activity);
			isSingleEffect = DIFSelectedDB.getInstance(activity).size() == 1;
		}
		else
		{
			isSingleEffect = true;
			for ( int drugCode : drug.getDrugs().keySet())
				selectedCodes.add(""+drugCode);
		}
		
		// The whole list is replaced with the query result before both change notifications.
		effectItems = difDB.getAdditiveEffects(selectedCodes, isSingleEffect );
		
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}
	
	
	private void addFakeEffects()
	{
	      String facts = "blah blah blah balhh blah blah blah blah balhh blah" +
	               "blah blah blah balhh blah blah blah blah balhh blah" +
	               "blah blah blah balhh blah blah blah blah balhh blah" +
	               "blah blah blah balhh blah blah 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 222 ";
	      String name = "this is my effect name";
	      effectItems.add( new EffectItem(123,"single effect", facts, 123456, name) );
	      effectItems.add( new EffectItem(123, "single effect", facts, 123456, name) );
	      effectItems.add( new EffectItem(123, "single effect", facts, 123456, name) );
	      effectItems.add( new EffectItem(123, "single effect", facts, 123456, name) );
	      effectItems.add( new EffectItem(123, "single effect", facts, 123456, name) );
	      effectItems.add( new EffectItem(123, "single effect", facts, 123456, name) );
	      effectItems.add( new EffectItem(123, "single effect", facts, 123456, name) );
	}

}
