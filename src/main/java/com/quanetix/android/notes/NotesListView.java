package com.quanetix.android.notes;

import android.content.Context;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.quanetix.android.UBActivity;

/**
 * The notes of one record in a grid: one column, two in tablet mode (never more columns than
 * notes).
 */
public class NotesListView extends LinearLayout {
	private GridView grid;
	private NotesListAdapter adapter;

	public NotesListView(Context context, UBActivity activity, NotesListAdapter adapter) {
		super(context);
		this.adapter = adapter;
		grid = new GridView(activity);
		grid.setAdapter(adapter);
		addView(grid, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setColumns();
	}

	public void setColumns() {
		grid.setNumColumns(Math.max(1, Math.min(adapter.getCount(), UBActivity.getTabMode() ? 2 : 1)));
	}
}
