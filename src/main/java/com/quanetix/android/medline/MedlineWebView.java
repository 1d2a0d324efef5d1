package com.quanetix.android.medline;

import android.os.Handler;
import android.os.Message;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls on the MEDLINE server's citation JSON (mc.getBaseUrl() + "medline/citation/<pmid>").
 */
public class MedlineWebView {
	public static String getCitationUrl(MedlineCategory mc, String pmid) {
		return mc.getBaseUrl() + "medline/citation/" + pmid;
	}

	/** Sends h the citation's title as msg.obj, or the PMID when the title cannot be had. */
	public static void getCitationTitleFromJSONGivenPMID(UBActivity activity, MedlineCategory mc, final String pmid, final Handler h) {
		PalmHelper.getWebDataInThread(activity, getCitationUrl(mc, pmid), new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				String title = pmid;
				try {
					title = new JSONObject((String) msg.obj).getString("title");
				} catch (JSONException | NullPointerException e) {
					// not JSON (no connection or an error page): keep the PMID
				}
				Message m = new Message();
				m.obj = title;
				h.sendMessage(m);
				return true;
			}
		}));
	}
}
