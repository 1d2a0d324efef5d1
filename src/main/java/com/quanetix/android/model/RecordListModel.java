package com.quanetix.android.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordDB;

import java.util.ArrayList;

/**
 * A list of records, newest first (history, favorites, crosslinks): category icon and title per
 * row, with an optional highlighted row.
 */
public class RecordListModel extends ListModel
{
	protected static final int MAX_RECS = 20;
	protected Activity activity;
	protected ArrayList<Record> recs = new ArrayList<Record>();
	protected int curSelectedItem = -1;

	public RecordListModel(Activity activity)
	{
		this.activity = activity;
	}

	public Context getContext()
	{
		return activity;
	}

	public void setRecs(ArrayList<Parcelable> records)
	{
		recs = new ArrayList<Record>();
		for (Parcelable p : records)
			recs.add((Record) p);
	}

	public void setRecs(RecordDB db)
	{
		recs = new ArrayList<Record>(db.getAllRecords(getContext()));
	}

	/**
	 * Puts newRec at the top unless a record for the same id is listed (then it is moved to the
	 * top). The oldest record is dropped when more than MAX_RECS are listed. Returns true if
	 * newRec was added.
	 */
	public boolean addRecord(Record newRec)
	{
		int i = indexOf(newRec);
		if (i >= 0)
		{
			recs.add(0, recs.remove(i));
			return false;
		}
		recs.add(0, newRec);
		if (recs.size() > MAX_RECS)
			recs.remove(recs.size() - 1);
		return true;
	}

	public boolean remove(Record r)
	{
		int i = indexOf(r);
		if (i >= 0)
			recs.remove(i);
		return i >= 0;
	}

	public void removeAll()
	{
		recs.clear();
	}

	protected int indexOf(Record r)
	{
		for (int i = 0; i < recs.size(); i++)
			if (recs.get(i).isSameAs(r))
				return i;
		return -1;
	}

	/**
	 * -1 highlights no row.
	 */
	public void setCurSelectedItem(int position)
	{
		curSelectedItem = position;
	}

	@Override
	public int getCount()
	{
		return recs.size();
	}

	@Override
	public Object getItem(int position)
	{
		return recs.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.record_list_item_rl);
		Record rec = recs.get(position);
		rl.setBackgroundResource(position == curSelectedItem ? R.drawable.list_selector_selected_grad : R.drawable.list_selector_normal_grad);
		ImageView iv = (ImageView) rl.findViewById(R.id.record_list_item_iv);
		iv.setVisibility(View.VISIBLE);
		CatImageCache.getCatImageCache().getCatIcon(activity, rec.getCategory(activity), iv, false);
		rl.findViewById(R.id.medline_list_item_iv).setVisibility(View.GONE);
		TextView tv = (TextView) rl.findViewById(R.id.record_list_item_tv);
		tv.setTextColor(position == curSelectedItem ? Color.WHITE : Color.BLACK);
		tv.setText(rec.getTitle(activity));
		return rl;
	}
}
