/*
 * Lists a journal's article titles and reports taps. displayTOC gets the articles from the
 * Journal, builds one title row per article in the same order, and sends the tapped JournalArticle
 * to articleHandler as msg.obj. Calling it again replaces both the adapter and the listener.
 */
package com.quanetix.android.view;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.JournalArticle;

import java.util.ArrayList;

/** The table of contents of a Journal record: one row per article; a tap sends the article as msg.obj. */
public class JournalTOCView {
	private UBActivity activity;
	private ListView lv;

	public JournalTOCView(UBActivity activity) {
		this.activity = activity;
		lv = new ListView(activity);
	}

	public View getListView() {
		return lv;
	}

	public void displayTOC(LayoutInflater li, final Handler articleHandler, Journal j) {
		// The listener keeps this list, so a tap uses the articles as they were when displayTOC
		// ran.
		final ArrayList<JournalArticle> articles = j.getArticles(activity);
		ArrayList<String> titles = new ArrayList<String>();
		for (JournalArticle ja : articles)
			titles.add(ja.getTitle(activity));
		lv.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, titles));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Message msg = new Message();
				// position indexes both lists because titles was built in the same order as
				// articles.
				msg.obj = articles.get(position);
				articleHandler.sendMessage(msg);
			}
		});
	}
}
