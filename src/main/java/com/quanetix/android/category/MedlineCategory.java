/*
 * Describes the Medline content category and converts Medline links into HTTP addresses. The
 * context constructor takes the name and record id from the resource of type "MLC" and builds
 * baseUrl from the configured base address plus "apis/". The static helpers recognize Medline
 * links, pull out the PMID and append it to a base URL in one of two path formats. setBanner
 * follows the same steps as GraspCategory and uses the same banner drawable. Parceling writes
 * resId, baseUrl and hideNav after the superclass fields and reads them back in that order.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.util.StringTokenizer;

public class MedlineCategory extends ContentCategory {

	private int resId = -1;
	private String baseUrl = null;
	private int panelHeight = -1;
	
	private static final String PMID_PREFIX = "medline/ebm/record/";
	private static final String PMID_PREFIX_2 = "viewdb://medline?";

	private static final String PMID_PREFIX_NEW = "medline/appcitation/";
	public static final String PMID_RECVIEW_PREFIX = "/medline/citation/";
	private static final String DEFAULT_BASE_URL_APPEND = "apis/";
	
	public MedlineCategory(Context context) {
		ResourceDB resDB = ResourceDB.getResourceDB(context);
		ResourceRec mlcRR = resDB.getResourceByType(context, "MLC");
		// With no "MLC" record, resId stays -1, baseUrl stays null and no name is set.
		if ( mlcRR != null ) {
			resId = mlcRR.getIDasInt();
			String rrExtra = mlcRR.getExtra();
			int caretLoc = rrExtra.indexOf('^');
			// Only the text before the first caret is used; anything after it is ignored here.
			String catName = (caretLoc == -1) ? rrExtra : rrExtra.substring(0, caretLoc);
			PropsLoader pl = PropsLoader.getProperties(context);
			baseUrl = pl.getBaseUrl(context) + DEFAULT_BASE_URL_APPEND;
			setName(catName);
		}
	}
	
	public MedlineCategory(String name, Context context) {
		setName(name);
		// A null context falls back to a fixed host, still followed by "apis/".
		if ( context != null )
			baseUrl = PropsLoader.getProperties(context).getBaseUrl(context) + DEFAULT_BASE_URL_APPEND;
		else
			baseUrl = "https://www.medref.example/" + DEFAULT_BASE_URL_APPEND;

	}
	
	@Override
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
				o.inTargetDensity = dm.densityDpi;
				Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(),R.drawable.img_grasp_banner,o);
				int bannerWidth = bmp.getWidth();
				int bannerHeight = bmp.getHeight();
				// Same integer scaling as in GraspCategory: height times target width, then
				// divided by the decoded width. The result is cached per instance and not
				// parceled.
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
		return resId;
	}
	
	public String getBaseUrl() {
		return baseUrl;
	}
	
	public static boolean isMedlineUrl(String url) {
		// The record path may appear anywhere in the link, while the viewdb form must start the
		// link.
		return url.contains(PMID_PREFIX) || url.startsWith(PMID_PREFIX_2);
	}
	
	public static String getPMIDFromUrl(String url) {
		String pmid = null;
		int i = url.indexOf(PMID_PREFIX);
		// Path form: "x/medline/ebm/record/12345/full" yields "12345", the text up to the next
		// slash or the end of the link.
		if ( i != -1) {
			i += PMID_PREFIX.length();
			int j = url.indexOf('/', i);
			pmid = (j != -1) ? url.substring(i, j) : url.substring(i);
		}
		else  { // in this case, we have to strip id=<pmid> (or pmid=<pmid>) out of the query, which could be in any order
			if ( url.startsWith(PMID_PREFIX_2) ) {
				Uri uri = Uri.parse(url);
				String query = uri.getQuery();
				StringTokenizer st = new StringTokenizer(query, "&");
				while (st.hasMoreTokens()) {
					String paramStr = st.nextToken();
					StringTokenizer paramST = new StringTokenizer(paramStr, "=");
					if ( paramST.countTokens() == 2 ) {
						String param = paramST.nextToken();
						if ( param.equalsIgnoreCase("id") || param.equalsIgnoreCase("pmid") ) {
							pmid = paramST.nextToken();
							break;
						}
					}
				}
			}
		}
		return pmid;
	}
	
	public static String convertViewDBUrlToHttp(String baseUrl, String urlToConvert) {
		// With baseUrl "B/apis/" and PMID 987 this gives
		// "B/apis/medline/ebm/record/987/full_citation". Links that are not Medline links pass
		// through unchanged.
		return isMedlineUrl(urlToConvert) ? baseUrl + PMID_PREFIX + getPMIDFromUrl(urlToConvert) + "/full_citation" : urlToConvert;
	}
	
	public static String convertViewDBUrlToHttpNew(String baseUrl, String urlToConvert) {
		// Same check, but builds the shorter form "B/apis/medline/appcitation/987".
		return isMedlineUrl(urlToConvert) ? baseUrl + PMID_PREFIX_NEW + getPMIDFromUrl(urlToConvert) : urlToConvert;
	}
	
	//
	// implementation of Parcelable
	//
	
	public MedlineCategory(Parcel source) { 
		super(source);
		resId = source.readInt(); 
		baseUrl = source.readString();
		// Stored as 1 or 0. The field initializer for hideNav runs before this constructor body,
		// so the parceled value is the one kept.
		hideNav = source.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(resId);
		dest.writeString(baseUrl);
		dest.writeInt(hideNav ? 1 : 0);
	}
	
	/**
	 * Declared with ContentCategory as its element type while always creating MedlineCategory
	 * instances.
	 */
	public static final Parcelable.Creator<ContentCategory> CREATOR = new Parcelable.Creator<ContentCategory>() {
		public ContentCategory createFromParcel(Parcel in) {
		    return new MedlineCategory(in);
		}

		public ContentCategory[] newArray(int size) {
		    return new MedlineCategory[size];
		}
	};

	/**
	 * Defaults to false unless set through setHideNav or restored from a parcel.
	 */
	private boolean hideNav = false;
	public void setHideNav(boolean hide) { hideNav = hide; }
	public boolean getHideNav() { return hideNav; }
}
