package com.quanetix.android.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Index view type of a drug interactions category on phones. Such a category opens DIFActivity
 * (dif.DIFView) instead, so this view has no pages of its own.
 */
public class InteractionsView extends LinearLayout {
	public InteractionsView(Context context) {
		super(context);
	}

	public boolean canGoBack() {
		return false;
	}

	public void goBack() {
	}

	public void updateCatIcon() {
	}
}
