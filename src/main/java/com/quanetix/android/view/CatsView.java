package com.quanetix.android.view;

import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.model.CategoryNonTabletListModel;

/** The phone home screen: one row per category; a tap sends the Category as msg.obj. */
public class CatsView extends ListView {
	public CatsView(final SwipeRefreshLayout swipeLayout, UBActivity activity, final Handler catClickHandler) {
		super(activity);
		final CategoryNonTabletListModel model = new CategoryNonTabletListModel(activity);
		setAdapter(model);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Message msg = new Message();
				msg.obj = model.getItem(position);
				catClickHandler.sendMessage(msg);
			}
		});
		// The refresh layout cannot see into this list, so pull-to-refresh is allowed only while
		// the list is scrolled to its top.
		setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				swipeLayout.setEnabled(firstVisibleItem == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0));
			}
		});
	}
}
