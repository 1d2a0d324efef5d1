package com.quanetix.android.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.quanetix.android.UBActivity;

import java.io.File;
import java.io.IOException;

/** An image (or PDF) taken out of a resource bundle into a file (ResourceBundle.createImage). */
public class ContentImage {
	private final String path;

	public ContentImage(String path) {
		this.path = path;
	}

	/** A file: URL usable as an img src in a WebView. */
	public String getFullFileName(Context context) {
		return Uri.fromFile(new File(path)).toString();
	}

	public Uri getFileUri() {
		return Uri.fromFile(new File(path));
	}

	public BitmapDrawable getBitmapDrawable(UBActivity activity) throws IOException {
		Bitmap bm = BitmapFactory.decodeFile(path);
		if (bm == null)
			throw new IOException("cannot decode " + path);
		return new BitmapDrawable(activity.getResources(), bm);
	}

	public boolean setImageView(ImageView iv) {
		Bitmap bm = BitmapFactory.decodeFile(path);
		if (bm == null)
			return false;
		iv.setImageBitmap(bm);
		return true;
	}
}
