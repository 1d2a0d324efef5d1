package com.quanetix.android.images;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.category.Category;

import java.util.HashMap;

/** Process-wide cache of category icons (CatIcon drawables by category name). */
public class CatImageCache {
	private static CatImageCache instance = null;
	private final HashMap<String, Drawable> icons = new HashMap<String, Drawable>();

	public static synchronized CatImageCache getCatImageCache() {
		if (instance == null)
			instance = new CatImageCache();
		return instance;
	}

	/** Sets cat's icon into iv; the app icon for an unknown (null) category. */
	public void getCatIcon(Activity activity, Category cat, ImageView iv, boolean unused) {
		if (cat == null)
			iv.setImageResource(R.drawable.ic_launcher);
		else
			getCatIconFromName(activity, cat.getName(), iv, unused);
	}

	public synchronized void getCatIconFromName(Activity activity, String catName, ImageView iv, boolean unused) {
		Drawable d = icons.get(catName);
		if (d == null) {
			d = new CatIcon(activity, catName, -1, false).getBd();
			icons.put(catName, d);
		}
		iv.setImageDrawable(d);
	}
}
