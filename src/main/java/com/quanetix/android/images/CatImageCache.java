package com.quanetix.android.images;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.category.Category;

import java.util.HashMap;

/**
 * Process-wide cache of the category icons (see CatIcon), by category name; a category without
 * an icon shows the app icon.
 */
public class CatImageCache {

	private static CatImageCache catImageCache;

	// null value = the category has no icon
	private final HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();

	public static synchronized CatImageCache getCatImageCache() {
		if (catImageCache == null)
			catImageCache = new CatImageCache();
		return catImageCache;
	}

	public void getCatIcon(Activity activity, Category cat, ImageView iv, boolean large) {
		getCatIconFromName(activity, cat == null ? null : cat.getName(), iv, large);
	}

	/** large is not used: the image view decides the shown size. */
	public void getCatIconFromName(Activity activity, String catName, ImageView iv, boolean large) {
		Bitmap bm = null;
		if (catName != null) {
			synchronized (icons) {
				if (icons.containsKey(catName)) {
					bm = icons.get(catName);
				} else {
					bm = CatIcon.loadBitmap(activity, catName);
					icons.put(catName, bm);
				}
			}
		}
		if (bm != null)
			iv.setImageBitmap(bm);
		else
			iv.setImageResource(R.drawable.ic_launcher);
	}
}
