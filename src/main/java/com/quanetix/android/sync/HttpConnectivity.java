/*
 * Sends form fields to a server by HTTP POST and hands back the response text, turning network
 * errors other than an unknown host into "".
 */
package com.quanetix.android.sync;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/** Form POSTs to the server. */
public class HttpConnectivity {

	/**
	 * POSTs pairs as application/x-www-form-urlencoded and returns the response body. An unknown
	 * host is thrown (callers retry or report it); any other network error gives "".
	 */
	public static String httpPost(String url, HashMap<String, String> pairs) throws UnknownHostException {
		StringBuilder body = new StringBuilder();
		HttpURLConnection conn = null;
		try {
			// Fields are joined in HashMap order, which is unspecified, and a null value is sent
			// as an empty field; for example {q="a b"} gives "q=a+b".
			for (Map.Entry<String, String> e : pairs.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			// For status 400 and above the error stream is read, so the server's error page is
			// returned as the body rather than thrown; a missing stream gives "".
			InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (is != null) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) > 0)
					bos.write(buf, 0, n);
				is.close();
			}
			return bos.toString("UTF-8");
		} catch (UnknownHostException e) {
			// Caught first because UnknownHostException is an IOException and would otherwise turn
			// into "".
			throw e;
		} catch (IOException e) {
			Log.e("ub", "httpPost(" + url + "): " + e);
			return "";
		} finally {
			// Runs on every path, including the rethrow.
			if (conn != null)
				conn.disconnect();
		}
	}
}
