package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.images.ContentImage;
import com.quanetix.android.resource.ResourceBundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites inline media of a record page to local files. An inline image is written
 * src="img:<imageName>,<bundleId>,<fileName>" and an inline video src="vid:<imageName>,<bundleId>,<fileName>"
 * (the fields of an image link); the file is taken from the resource bundle and the src becomes its
 * file URI. A reference that cannot be resolved is left as it is.
 */
public class RecordPage {

	public static String loadInlineImages(Context context, String html) {
		return loadInlineFiles(context, html, "img:");
	}

	public static String loadInlineVideos(Context context, String html) {
		return loadInlineFiles(context, html, "vid:");
	}

	private static String loadInlineFiles(Context context, String html, String prefix) {
		Matcher m = Pattern.compile("src=\"" + prefix + "([^\"]*)\"").matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String[] info = m.group(1).split(",");
			String src = m.group();
			if (info.length == 3) {
				try {
					ContentImage ci = ResourceBundle.getResourceBundle(context, Integer.parseInt(info[1]))
							.createImage(context, info[0], info[1], info[2], null);
					if (ci != null) {
						src = "src=\"" + ci.getFileUri() + "\"";
					}
				} catch (NumberFormatException e) {
				}
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(src));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
