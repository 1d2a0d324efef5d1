package com.quanetix.android.model;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.Category;
import com.quanetix.android.images.CatImageCache;

/**
 * The phone home screen list: one icon and name row per category.
 */
public class CategoryNonTabletListModel extends CategoryListModel
{
	public CategoryNonTabletListModel(Activity activity)
	{
		super(activity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout ll = (convertView != null) ? (LinearLayout) convertView
				: (LinearLayout) activity.getLayoutInflater().inflate(R.layout.cat_list_item, null);
		Category cat = (Category) getItem(position);
		TextView tv = (TextView) ll.findViewById(R.id.list_item_text);
		tv.setText(cat.getName());
		ImageView iv = (ImageView) ll.findViewById(R.id.list_item_image);
		CatImageCache.getCatImageCache().getCatIcon(activity, cat, iv, false);
		return ll;
	}
}
