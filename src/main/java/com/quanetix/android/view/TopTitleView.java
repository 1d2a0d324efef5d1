package com.quanetix.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/** The record title above the record on tablets: one line, shortened at the end when too long. */
public class TopTitleView extends TextView {
	public TopTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public void setTitle(String title) {
		setText(title);
	}
}
