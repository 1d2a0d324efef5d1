package com.quanetix.android.model;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.util.ArrayList;

/**
 * The categories of the home screen: the visible categories of cats.db, then MEDLINE and the
 * flash card decks when their resources are present.
 */
public abstract class CategoryListModel extends ListModel
{
	protected Activity activity;
	protected ArrayList<Category> cats = new ArrayList<Category>();
	private int layoutResId;

	/** layoutResId: the row, with the category's icon (list_item_image) and name (list_item_text). */
	public CategoryListModel(Activity activity, int layoutResId)
	{
		this.activity = activity;
		this.layoutResId = layoutResId;
		collectCats(cats, activity);
	}

	/**
	 * Fills cats with the categories to list and returns how many of them are content categories
	 * from cats.db (the MEDLINE and deck entries are not counted).
	 */
	public static int collectCats(ArrayList<Category> cats, Context c)
	{
		int numActualCats = CategoriesDB.getCategoriesDB(c).collectListModelItems(c, cats, true);
		ResourceDB resDB = ResourceDB.getResourceDB(c);
		if (resDB.getResourceByType(c, "MLC") != null)
			cats.add(new MedlineCategory(c));
		ResourceRec fcdRR = resDB.getResourceByType(c, "FCD");
		if (fcdRR != null)
			cats.add(new GraspCategory(c, fcdRR));
		return numActualCats;
	}

	/**
	 * 0 means there is no content yet (e.g. before the first sync).
	 */
	public int getNumCats()
	{
		return cats.size();
	}

	@Override
	public int getCount()
	{
		return cats.size();
	}

	@Override
	public Object getItem(int position)
	{
		return cats.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout ll = (convertView != null) ? (LinearLayout) convertView
				: (LinearLayout) activity.getLayoutInflater().inflate(layoutResId, parent, false);
		Category cat = (Category) getItem(position);
		TextView tv = (TextView) ll.findViewById(R.id.list_item_text);
		tv.setText(cat.getName());
		ImageView iv = (ImageView) ll.findViewById(R.id.list_item_image);
		CatImageCache.getCatImageCache().getCatIcon(activity, cat, iv, false);
		return ll;
	}
}
