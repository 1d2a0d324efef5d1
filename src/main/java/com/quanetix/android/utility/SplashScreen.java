package com.quanetix.android.utility;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quanetix.android.R;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

/**
 * The start-up splash. Content may ship a custom splash image as resource type "SPL" (blob = the
 * image, extra = "FG" to show it again each time the app returns to the foreground); otherwise the
 * app icon is shown.
 */
public class SplashScreen {
	public enum When {
		START, FG
	}

	private static final int DURATION_MS = 1500;
	private final Activity activity;

	public SplashScreen(Activity activity) {
		this.activity = activity;
	}

	private ResourceRec getSplashRes() {
		return ResourceDB.getResourceDB(activity).getResourceByType(activity, "SPL");
	}

	public boolean getIsCustom() {
		ResourceRec rr = getSplashRes();
		return rr != null && rr.getBlobSize() > 0;
	}

	public When getWhen() {
		ResourceRec rr = getSplashRes();
		return rr != null && "FG".equalsIgnoreCase(rr.getExtra()) ? When.FG : When.START;
	}

	public int getDuration() {
		return DURATION_MS;
	}

	/** Makes the splash the activity's content. */
	public void setContent() {
		activity.setContentView(buildView());
	}

	/** Lays the splash over the current content for getDuration() ms. */
	public void addContent() {
		final View v = buildView();
		activity.addContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		new Handler().postDelayed(new Runnable() {
			public void run() {
				((ViewGroup) v.getParent()).removeView(v);
			}
		}, DURATION_MS);
	}

	private View buildView() {
		FrameLayout fl = new FrameLayout(activity);
		fl.setBackgroundColor(activity.getResources().getColor(R.color.bg_color));
		fl.setClickable(true);
		ImageView iv = new ImageView(activity);
		ResourceRec rr = getSplashRes();
		if (rr != null && rr.getBlobSize() > 0) {
			iv.setImageBitmap(BitmapFactory.decodeByteArray(rr.getBlob(), 0, rr.getBlobSize()));
		} else {
			iv.setImageResource(R.drawable.ic_launcher);
		}
		fl.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return fl;
	}
}
