package com.quanetix.android.model;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

/**
 * Base of the app's list adapters.
 */
public abstract class ListModel extends BaseAdapter
{
	/**
	 * Returns convertView when the list hands one back for reuse, otherwise a new row inflated from
	 * layoutResId, whose root must be a RelativeLayout.
	 */
	protected RelativeLayout getRelativeLayout(Activity activity, View convertView, int layoutResId)
	{
		if (convertView != null)
			return (RelativeLayout) convertView;
		return (RelativeLayout) activity.getLayoutInflater().inflate(layoutResId, null);
	}
}
