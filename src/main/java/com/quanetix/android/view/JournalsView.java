package com.quanetix.android.view;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.UBActivity.IntentExtraField;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.model.JournalListModel;
import com.quanetix.android.record.Journal;

/**
 * The journals of a journal category under the category banner. A tap sends the journal id as
 * arg1 and its title as obj.
 */
public class JournalsView extends LinearLayout {
	private JournalListModel model;

	public JournalsView(final UBActivity activity, JournalCategory cat, final Handler journalItemHandler,
			View.OnClickListener searchOCL, Handler goHomeHandler) {
		super(activity);
		model = new JournalListModel(activity, cat);
		ListView lv = new ListView(activity);
		lv.setAdapter(model);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Journal j = (Journal) model.getItem(position);
				model.setCurSelectedJournal(position);
				model.notifyDataSetChanged();
				Message msg = new Message();
				msg.arg1 = j.getId();
				msg.obj = j.getTitle(activity);
				journalItemHandler.sendMessage(msg);
			}
		});
		addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** The banner row depends on the orientation, so it is redrawn. */
	public void updateCatIconAndTitle(UBActivity a) {
		model.notifyDataSetChanged();
	}

	/**
	 * The journal list is part of the account's content, so a change made on the web page arrives
	 * with a content update: the home screen is asked to check for one (sync_check).
	 */
	public static void updateJournalsFromWeb(UBActivity a) {
		Intent i = new Intent();
		i.putExtra(IntentExtraField.sync_check.name(), true);
		a.setResult(UBActivity.RESULT_FIRST_USER, i);
		a.finish();
	}
}
