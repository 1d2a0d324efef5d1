/*
 * Normalises a MEDLINE search query into one URL-encoded parameter string, which serves as the
 * item's key, its stored params and its request text; the decoded q term is kept for display. The
 * Parcel carries only that string and the save date, and rebuilding from it runs the same parser.
 */
package com.quanetix.android.medline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;

/**
 * A MEDLINE search: the query string "q=<terms>&st=<M|C>[&...]" of a searchdb: link, sent
 * (URL-encoded) to the server's search call.
 */
public class SearchData extends MedlineDBSavable {
	private String params;
	private String q;

	public SearchData(String query) throws ParseException {
		if (query == null || query.equals(""))
			throw new ParseException("empty search query", 0);
		StringBuilder sb = new StringBuilder();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			// eq < 1 rejects both a pair without '=' and one with an empty key, such as "=x".
			if (eq < 1)
				throw new ParseException("bad search parameter: " + pair, query.indexOf(pair));
			String key = pair.substring(0, eq), value = Uri.decode(pair.substring(eq + 1));
			if (key.equals("q"))
				q = value;
			// Example: "q=heart attack&st=M" becomes "q=heart%20attack&st=M", and that encoded
			// form parses back to the same string.
			sb.append(sb.length() > 0 ? "&" : "").append(key).append('=').append(Uri.encode(value));
		}
		// kept URL-encoded whether the query came encoded (a built one) or decoded (Uri.getQuery)
		params = sb.toString();
	}

	@Override
	public MedlineDB.SavableType getSavableType() {
		return MedlineDB.SavableType.search;
	}

	@Override
	public String getDisplayString() {
		// With no q parameter, the encoded string itself is shown.
		return q == null ? params : q;
	}

	@Override
	public String getKeyString() {
		return params;
	}

	@Override
	public String getParamsString() {
		return params;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(params);
		dest.writeLong(saveDate);
	}

	public static final Parcelable.Creator<SearchData> CREATOR = new Parcelable.Creator<SearchData>() {
		public SearchData createFromParcel(Parcel in) {
			try {
				// params is already encoded, so decoding and encoding it again gives back the same
				// key.
				SearchData sd = new SearchData(in.readString());
				sd.saveDate = in.readLong();
				return sd;
			} catch (ParseException e) {
				throw new IllegalStateException(e);
			}
		}

		public SearchData[] newArray(int size) {
			return new SearchData[size];
		}
	};
}
