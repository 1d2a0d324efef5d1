/*
 * Turns a list of record sections into TextView rows for a list view. The list passed in is kept
 * by reference, not copied, so getCount, getItem and getView read whatever it holds when they run.
 * refreshData swaps in a new list and calls notifyDataSetChanged so the attached list redraws its
 * rows.
 */
package com.quanetix.android.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.utility.SectionLevelStyle;

import java.util.ArrayList;

/**
 * A record's sections as a flat list (IndexRecordSection.flatten()). Each row is indented by its
 * level and coloured with the category's style for that level (levels past 3 use level 3).
 */
public class SectionsIndexAdapter extends ListModel
{
	private Context context;
	private ArrayList<IndexRecordSection> sections;
	private ContentCategory cat;

	public SectionsIndexAdapter(Context context, ArrayList<IndexRecordSection> flatSections, ContentCategory cat)
	{
		this.context = context;
		this.sections = flatSections;
		this.cat = cat;
	}

	/**
	 * Call this after the sections change; the attached list only rebinds its rows when
	 * notifyDataSetChanged fires.
	 */
	public void refreshData(ArrayList<IndexRecordSection> flatSections)
	{
		this.sections = flatSections;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return sections.size();
	}

	@Override
	public Object getItem(int position)
	{
		return sections.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A reused row must be the TextView root of sections_index_adapter_item, or the cast
		// fails. Rows are recycled, so each property below is set again on every call.
		TextView tv = (convertView != null) ? (TextView) convertView
				: (TextView) LayoutInflater.from(context).inflate(R.layout.sections_index_adapter_item, parent, false);
		IndexRecordSection s = sections.get(position);
		int level = s.getLevel();
		float density = context.getResources().getDisplayMetrics().density;
		// Only the left padding depends on level: 12 dp plus 16 dp per level, scaled by density.
		// For example, level 2 at density 2.0 gives (12 + 32) * 2 = 88 px. The other paddings keep
		// their layout values.
		tv.setPadding((int) ((12 + 16 * level) * density), tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());
		tv.setText(s.getTitle());
		// When the map has no style for the level, the row's colours are left as they were.
		SectionLevelStyle sls = cat.sectionLevelStyleMap.get(Math.min(level, 3));
		if (sls != null)
		{
			tv.setBackgroundColor(sls.getBackgroundColor());
			tv.setTextColor(sls.getFontColor());
		}
		return tv;
	}
}
