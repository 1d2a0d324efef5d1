package com.quanetix.android.js;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceBundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A script that a record names as "content/<bundle id>/<file>": the file is taken from that
 * resource bundle and written once to DATA/tmp/js/ so the record page can load it by file URL.
 */
public class SQLStyleJS {
	private static final Pattern JS_URL = Pattern.compile("^/?(content)/(\\d+)/([^/]+\\.js)$");

	private String filePath;

	/** Returns [ "content", bundleId, fileName ], or just [ path ] when the path names no bundle. */
	public static String[] processJSUrl(String path) {
		Matcher m = JS_URL.matcher(path.trim());
		return m.matches() ? new String[]{m.group(1), m.group(2), m.group(3)} : new String[]{path};
	}

	public SQLStyleJS(Context context, String bundleId, String fileName) {
		File f = new File(UBActivity.getDataDir(context) + "tmp/js/" + bundleId + "-" + fileName);
		filePath = f.getAbsolutePath();
		if (f.exists())
			return;
		Object data = ResourceBundle.getResourceBundle(context, Integer.parseInt(bundleId)).get(fileName);
		if (data == null)
			return;
		f.getParentFile().mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(data instanceof byte[] ? (byte[]) data : data.toString().getBytes("UTF-8"));
			fos.close();
		} catch (IOException e) {
			Log.e("ub", "SQLStyleJS: could not write " + filePath + ": " + e);
		}
	}

	public String getFilePath() {
		return filePath;
	}
}
