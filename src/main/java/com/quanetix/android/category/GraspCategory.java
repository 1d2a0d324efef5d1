/*
 * Represents a clickable category built from a resource record whose extra text holds a display
 * name, optionally followed by a caret and a link template. setBanner fills a container in one of
 * two ways: an icon-and-text row in landscape outside tab mode, or otherwise a full-width banner
 * image whose height is computed once per instance and cached in panelHeight. The record id and
 * the resolved link are parceled, written and read in the same order after the superclass fields.
 * panelHeight is not parceled, so a restored instance recomputes it.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

public class GraspCategory extends Category {
	/**
	 * Stays -1 when the category is built from a plain name.
	 */
	private int fcdRRId = -1;
	private String moreDecksUrl;
	private int panelHeight = -1;
	
	/**
	 * Splits the extra text at the first caret: "Cardiology^path/%id%" gives the name "Cardiology"
	 * and the link "path/" followed by the customer key from PropsLoader. With no caret the whole
	 * text is the name and the link stays null.
	 */
	public GraspCategory(Context context, ResourceRec fcdRR) {
		String rrExtra = fcdRR.getExtra();
		int caretLoc = rrExtra.indexOf('^');
		String name = (caretLoc == -1) ? rrExtra : rrExtra.substring(0, caretLoc);
		fcdRRId = fcdRR.getIDasInt();
		moreDecksUrl = (caretLoc == -1) ? null : rrExtra.substring(caretLoc + 1);
		if ( moreDecksUrl != null )
			moreDecksUrl = moreDecksUrl.replace("%id%", PropsLoader.getProperties(context).getCustomerKey());
		setName(name);
	}
	
	public GraspCategory(String name) {
		setName(name);
	}
	
	public void setBanner(UBActivity activity, ViewGroup vg) {
		vg.removeAllViews();
		if ( !UBActivity.getTabMode() && UBActivity.isLandscape(activity) ) {
			setIconAndTextBanner(activity, vg);
		}
		else {
			// have to get the height of the banner image.  Here we handle both landscape and portrait ...
			if ( panelHeight == -1 ) {
				BitmapFactory.Options o = new BitmapFactory.Options();
				DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
				// Decoding at the screen density makes the measured size match the scaled drawable
				// shown below.
				o.inTargetDensity = dm.densityDpi;
				Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(),R.drawable.img_grasp_banner,o);
				int bannerWidth = bmp.getWidth();
				int bannerHeight = bmp.getHeight();
				// Scales the banner height to the target width, multiplying before dividing so
				// integer truncation happens once: a 640x100 decoded banner on a 1080-pixel-wide
				// screen gives 100*1080/640 = 168. In tab mode the width is twice the density, so
				// 320 dpi gives 640 and a height of 100.
				panelHeight = bannerHeight * (UBActivity.getTabMode() ? dm.densityDpi * 2 : dm.widthPixels)/bannerWidth;
			}
			ImageView iv = new ImageView(activity);
			iv.setImageResource(R.drawable.img_grasp_banner);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			vg.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelHeight));
		}
	}
	
	private void setIconAndTextBanner(UBActivity activity, ViewGroup vg) {
		// Get cat image from cache
		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.cat_list_item, null);
		TextView tv = (TextView) ll.findViewById(R.id.list_item_text);
		tv.setText(getName());
		
		ImageView iv = (ImageView) ll.findViewById(R.id.list_item_image);

		CatImageCache.getCatImageCache().getCatIcon(activity, this, iv, false);
		vg.addView(ll);
	}
	
	public int getResId() {
		return fcdRRId;
	}
	
	public String getMoreDecksUrl() {
		return moreDecksUrl;
	}
	
	public boolean getIsClickable() { return true; }
	
	public GraspCategory(Parcel source) { 
		super(source);
		fcdRRId = source.readInt(); 
		moreDecksUrl = source.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(fcdRRId);
		dest.writeString(moreDecksUrl);
	}
	
	public static final Parcelable.Creator<GraspCategory> CREATOR = new Parcelable.Creator<GraspCategory>() {
		public GraspCategory createFromParcel(Parcel in) {
		    return new GraspCategory(in);
		}

		public GraspCategory[] newArray(int size) {
		    return new GraspCategory[size];
		}
	};
}
