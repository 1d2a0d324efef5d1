package com.quanetix.android.model;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.utility.BadgePropsLoader;

/**
 * The tablet home screen's category strip: one tile per category, with a badge counting the
 * category's new items (BadgePropsLoader, keyed by the category code).
 */
public class CategoryTabletListModel extends CategoryListModel
{
	public CategoryTabletListModel(Activity activity)
	{
		super(activity, R.layout.category_tablet_list_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View ll = super.getView(position, convertView, parent);
		Category cat = (Category) getItem(position);
		TextView badgeTV = (TextView) ll.findViewById(R.id.badge);
		String count = BadgePropsLoader.getProperties(activity).getProperty("" + CategoriesDB.getCategoriesDB(activity).getCatCode(cat.getName()), "0");
		boolean hasBadge = !count.equals("0") && count.length() > 0;
		badgeTV.setText(count);
		badgeTV.setVisibility(hasBadge ? View.VISIBLE : View.GONE);
		return ll;
	}
}
