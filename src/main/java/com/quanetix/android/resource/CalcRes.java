package com.quanetix.android.resource;

import android.content.Context;

/**
 * The calculators link of a category: resource type "CAL", extra = the category code, blob =
 * "<calculator category code>,<index number>". hasCalcs() is false when there is none.
 */
public class CalcRes {
	private int calcCatCode = -1;
	private int calcIndexNum = -1;

	public CalcRes(Context context, int catCode) {
		ResourceRec rr = ResourceDB.getResourceDB(context).getResourceByExtra(context, "" + catCode, "CAL");
		if (rr != null && rr.getBlobAsString() != null) {
			String[] parts = rr.getBlobAsString().trim().split(",");
			try {
				calcCatCode = Integer.parseInt(parts[0].trim());
				calcIndexNum = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
			} catch (NumberFormatException e) {
				calcCatCode = -1;
			}
		}
	}

	public boolean hasCalcs() {
		return calcCatCode >= 0;
	}

	public int getCalcCatCode() {
		return calcCatCode;
	}

	public int getCalcIndexNum() {
		return calcIndexNum;
	}
}
