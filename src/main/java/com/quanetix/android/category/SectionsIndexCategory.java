package com.quanetix.android.category;

import android.content.Context;

import com.quanetix.android.R;
import com.quanetix.android.model.SectionsIndexAdapter;

/**
 * Stands for the current record's sections list when the index panel shows it in place of the
 * index. It is never parcelled.
 */
public class SectionsIndexCategory extends Category
{
	private SectionsIndexAdapter adapter;

	public SectionsIndexCategory(Context context, SectionsIndexAdapter adapter)
	{
		super(context.getString(R.string.sections), 0, 0);
		this.adapter = adapter;
	}

	public SectionsIndexAdapter getAdapter()
	{
		return adapter;
	}

	@Override
	public boolean getIsClickable()
	{
		return true;
	}
}
