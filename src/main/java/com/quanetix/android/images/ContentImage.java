package com.quanetix.android.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * An image (or other media file) that ResourceBundle.createImage has written out to a file.
 */
public class ContentImage {

	private final File file;

	public ContentImage(String fullFilePath) {
		file = new File(fullFilePath);
	}

	/** The file as a URL an &lt;img src&gt; in a WebView can load. */
	public String getFullFileName(Context context) {
		return getFileUri().toString();
	}

	public Uri getFileUri() {
		return Uri.fromFile(file);
	}

	public BitmapDrawable getBitmapDrawable(Context context) throws IOException {
		Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bm == null)
			throw new IOException("cannot decode image " + file);
		return new BitmapDrawable(context.getResources(), bm);
	}

	/** Shows the image in iv; false when the file is no readable image. */
	public boolean setImageView(ImageView iv) {
		Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bm == null)
			return false;
		iv.setImageBitmap(bm);
		return true;
	}
}
