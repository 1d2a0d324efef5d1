package com.quanetix.android.dif;

import java.util.Comparator;

/**
 * Orders interaction rows; ALPHA uses the rows' own order (A generic, then B generic, ignoring case).
 */
public class InteractionComparator implements Comparator<DrugInteractionItem> {
	public enum SORT { ALPHA }

	public InteractionComparator(SORT sort) {
	}

	public int compare(DrugInteractionItem a, DrugInteractionItem b) {
		return a.compareTo(b);
	}
}
