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
 * A category's icon: the image blob of the "DHI" resource whose extra is the category name, scaled
 * to size px when size > 0; the app icon when the content has none.
 */
public class CatIcon {
	private final BitmapDrawable bd;

	public CatIcon(Context context, String catName, int size, boolean unused) {
		Bitmap bm = null;
		ResourceRec rr = catName == null ? null : ResourceDB.getResourceDB(context).getResourceByExtra(context, catName, "DHI");
		if (rr != null && rr.getBlobSize() > 0)
			bm = BitmapFactory.decodeByteArray(rr.getBlob(), 0, rr.getBlobSize());
		if (bm == null)
			bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		if (bm != null && size > 0)
			bm = Bitmap.createScaledBitmap(bm, size, size, true);
		bd = new BitmapDrawable(context.getResources(), bm);
	}

	public Drawable getBd() {
		return bd;
	}

	/** The blob of the candidate whose image width is closest to desiredWidth, or null. */
	public static byte[] getImageBlobForDesiredWidth(UBActivity activity, ArrayList<ResourceRec> candidates, int desiredWidth) {
		byte[] best = null;
		int bestDiff = Integer.MAX_VALUE;
		for (ResourceRec rr : candidates) {
			if (rr.getBlobSize() == 0)
				continue;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(rr.getBlob(), 0, rr.getBlobSize(), o);
			if (o.outWidth <= 0)
				continue;
			int diff = Math.abs(o.outWidth - desiredWidth);
			if (diff < bestDiff) {
				bestDiff = diff;
				best = rr.getBlob();
			}
		}
		return best;
	}
}
