package com.quanetix.android.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.util.ArrayList;

/**
 * A category's icon: the image of its DHI resource (extra = category name), or the app icon
 * when the category has none.
 */
public class CatIcon {

	private Drawable bd;

	/** size and large are not used: the icon is shown at the image's own size. */
	public CatIcon(Context context, String catName, int size, boolean large) {
		Bitmap bm = loadBitmap(context, catName);
		bd = bm != null ? new BitmapDrawable(context.getResources(), bm)
				: context.getResources().getDrawable(R.drawable.ic_launcher);
	}

	public Drawable getBd() {
		return bd;
	}

	/** The category's icon bitmap, or null when it has no (readable) icon resource. */
	static Bitmap loadBitmap(Context context, String catName) {
		if (catName == null)
			return null;
		ResourceRec rr = ResourceDB.getResourceDB(context).getResourceByExtra(context, catName, "DHI");
		if (rr == null || rr.getBlob() == null)
			return null;
		return BitmapFactory.decodeByteArray(rr.getBlob(), 0, rr.getBlob().length);
	}

	/**
	 * The blob of the candidate image that best fits desiredWidth: the narrowest one at least
	 * that wide, else the widest one; null when none is a readable image.
	 */
	public static byte[] getImageBlobForDesiredWidth(UBActivity activity, ArrayList<ResourceRec> candidates, int desiredWidth) {
		byte[] best = null;
		int bestWidth = 0;
		for (ResourceRec rr : candidates) {
			byte[] blob = rr.getBlob();
			if (blob == null)
				continue;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(blob, 0, blob.length, o);
			int w = o.outWidth;
			if (w <= 0)
				continue;
			boolean fits = w >= desiredWidth, bestFits = best != null && bestWidth >= desiredWidth;
			if (best == null || (fits && (!bestFits || w < bestWidth)) || (!fits && !bestFits && w > bestWidth)) {
				best = blob;
				bestWidth = w;
			}
		}
		return best;
	}
}
