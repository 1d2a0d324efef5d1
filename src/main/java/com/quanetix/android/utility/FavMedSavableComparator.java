package com.quanetix.android.utility;

import com.quanetix.android.record.FavMedRecord;

import java.util.Comparator;

/** Orders favorites and saved MEDLINE items by title (ALPHA) or newest first (DATE). */
public class FavMedSavableComparator implements Comparator<FavMedRecord> {
	public enum SORT {
		ALPHA, DATE
	}

	private final SORT sort;

	public FavMedSavableComparator(SORT sort) {
		this.sort = sort;
	}

	public int compare(FavMedRecord a, FavMedRecord b) {
		return sort == SORT.ALPHA ? a.compareTo(b) : a.compareDateTo(b);
	}
}
