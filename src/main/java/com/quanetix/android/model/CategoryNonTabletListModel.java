package com.quanetix.android.model;

import android.app.Activity;

import com.quanetix.android.R;

/**
 * The phone home screen list: one icon and name row per category.
 */
public class CategoryNonTabletListModel extends CategoryListModel
{
	public CategoryNonTabletListModel(Activity activity)
	{
		super(activity, R.layout.cat_list_item);
	}
}
