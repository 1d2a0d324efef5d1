package com.quanetix.android.images;

/**
 * Image links in records: "img:&lt;imageName&gt;,&lt;bundleId&gt;,&lt;fileName&gt;" (also "vid:" and
 * "cat:", or the three fields without a prefix).
 */
public class BundleImage {

	public static boolean isProperImageUrl(String url) {
		return processImageUrl(url) != null;
	}

	/** Returns [imageName, bundleId, fileName], or null when url is no image link. */
	public static String[] processImageUrl(String url) {
		if (url == null)
			return null;
		if (url.startsWith("img:") || url.startsWith("vid:") || url.startsWith("cat:"))
			url = url.substring(4);
		else if (url.contains(":"))
			return null;
		String[] info = url.split(",", -1);
		if (info.length != 3)
			return null;
		try {
			Integer.parseInt(info[1].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return info;
	}
}
