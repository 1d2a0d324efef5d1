/*
 * Supplies the pages of a tabbed pager: Favorites, then Notes when UBActivity.hasNotesResource()
 * is true, then Recent. The constructor fixes the tab titles from string resources. getItem,
 * getPageTitle and getHeaderIcon all choose by the title at a position, so the order of tabTitles
 * decides which fragment and icon each page gets.
 */
package com.quanetix.android.model;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v13.app.FragmentPagerAdapter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.savables.FavoritesFragment;
import com.quanetix.android.savables.NotesFragment;
import com.quanetix.android.savables.RecentsFragment;

import java.util.ArrayList;

public class SavablesFragmentPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<String> tabTitles = new ArrayList<String>();
	/**
	 * Kept for the resource lookups in getPageTitle and getHeaderIcon.
	 */
	private Context context;

	public SavablesFragmentPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		tabTitles.add(context.getString(R.string.favorites));
		// The count is 2 or 3 depending on the notes resource, so the positions after Favorites
		// shift. Recent is position 1 without notes and position 2 with them.
		if (UBActivity.hasNotesResource())
			tabTitles.add(context.getString(R.string.notes_category_title));
		tabTitles.add(context.getString(R.string.recent));
		this.context = context;
	}

	@Override
	public int getCount() {
		return tabTitles.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// The two leading spaces let the icon span replace the first character while the second
		// stays as a gap before the title.
		SpannableStringBuilder sb = new SpannableStringBuilder("  " + tabTitles.get(position));
		Drawable drawable = getHeaderIcon(position);
		// The drawable is read as a BitmapDrawable so its bitmap can be scaled to the dimension
		// resources below.
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		
		// scale the bitmap down to the savable icon size
		int bitmapWidth = (int) context.getResources().getDimension(R.dimen.savable_icon_width);
		int bitmapHeight = (int) context.getResources().getDimension(R.dimen.savable_icon_height);
		bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, false);
	    ImageSpan span = new ImageSpan(bitmap, DynamicDrawableSpan.ALIGN_BASELINE);
	    sb.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

	    return sb;
	}
	
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		String selectedTab = tabTitles.get(position);
		
		// The fragment is chosen by exact title text. A title that matches no case falls back to a
		// FavoritesFragment.
		switch(selectedTab) {
			case "Favorites":
				fragment = new FavoritesFragment();
				break;
				
			case "Notes":
				fragment = new NotesFragment();
				break;
				
			case "Recent":
				fragment = new RecentsFragment();
				break;
				
			default:
				fragment = new FavoritesFragment();
				break;
		}
		
		return fragment;
	}
	
	private Drawable getHeaderIcon(int position) {
		Drawable drawable = null;
		String selectedTab = tabTitles.get(position);
		
		switch(selectedTab) {
			case "Favorites":
				drawable = context.getResources().getDrawable(R.drawable.btn_favorite_normal_on);
				break;
				
			case "Notes":
				drawable = context.getResources().getDrawable(R.drawable.btn_notes_normal);
				break;
				
			case "Recent":
				drawable = context.getResources().getDrawable(R.drawable.btn_recents_normal);
				break;
				
			default:
				drawable = context.getResources().getDrawable(R.drawable.btn_favorite_normal_on);
				break;
		}
		
		return drawable;
	}
}
