package com.quanetix.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.record.IndexRecordSection;

/**
 * The list of a record's sections. A tap sends the section id as msg.obj with arg1 = 1 (close the
 * dialog); the current section is highlighted by updateView.
 */
public class SectionsIndexView extends ListView {
	private SectionsIndexAdapter adapter;

	public SectionsIndexView(Context c, UBActivity activity, final SectionsIndexAdapter adapter, final Handler sectionTapHandler,
			ContentCategory cat, Handler updateHandler) {
		super(c);
		this.adapter = adapter;
		setAdapter(adapter);
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Message msg = new Message();
				msg.obj = ((IndexRecordSection) adapter.getItem(position)).getId();
				msg.arg1 = 1;
				sectionTapHandler.sendMessage(msg);
			}
		});
	}

	/** sectionNumber must be a whole number; anything else throws NumberFormatException. */
	public void updateView(String sectionNumber) {
		String id = "" + Integer.parseInt(sectionNumber);
		for (int i = 0; i < adapter.getCount(); i++) {
			if (id.equals(((IndexRecordSection) adapter.getItem(i)).getId())) {
				setItemChecked(i, true);
				setSelection(i);
				return;
			}
		}
	}
}
