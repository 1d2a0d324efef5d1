package com.quanetix.android.images;

import java.util.regex.Pattern;

/**
 * Record links to resource bundle images: "[img:|cat:]imageName,bundleId,fileName", e.g.
 * "img:fig1,30,fig1.png".
 */
public class BundleImage {
	private static final Pattern IMAGE_URL = Pattern.compile("^(?:img:|cat:)?[^,]+,\\d+,[^,]+\\.[A-Za-z0-9]+$");

	public static boolean isProperImageUrl(String url) {
		return url != null && IMAGE_URL.matcher(url).matches();
	}

	/** [imageName, bundleId (decimal), fileName], or null when the link is not of that form. */
	public static String[] processImageUrl(String url) {
		if (!isProperImageUrl(url))
			return null;
		if (url.startsWith("img:") || url.startsWith("cat:"))
			url = url.substring(4);
		return url.split(",");
	}
}
