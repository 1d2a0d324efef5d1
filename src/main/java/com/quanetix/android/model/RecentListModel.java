package com.quanetix.android.model;

import android.app.Activity;

import com.quanetix.android.record.Record;

/**
 * The records viewed in this screen, oldest first, with a current position for back and forward
 * (like a browser's history). The current record is the highlighted row.
 */
public class RecentListModel extends RecordListModel
{
	public RecentListModel(Activity activity)
	{
		super(activity);
	}

	/**
	 * Drops the records after the current one, appends newRec and makes it current. Viewing the
	 * current record again adds nothing and returns false.
	 */
	@Override
	public boolean addRecord(Record newRec)
	{
		if (curSelectedItem >= 0 && recs.get(curSelectedItem).isSameAs(newRec))
			return false;
		while (recs.size() > curSelectedItem + 1)
			recs.remove(recs.size() - 1);
		recs.add(newRec);
		if (recs.size() > MAX_RECS)
			recs.remove(0);
		curSelectedItem = recs.size() - 1;
		return true;
	}

	public boolean canGoBack()
	{
		return curSelectedItem > 0;
	}

	public boolean canGoForward()
	{
		return curSelectedItem < recs.size() - 1;
	}

	public Record moveBack()
	{
		return canGoBack() ? recs.get(--curSelectedItem) : null;
	}

	public Record moveForward()
	{
		return canGoForward() ? recs.get(++curSelectedItem) : null;
	}

	public int getCurPosition()
	{
		return curSelectedItem;
	}

	public void setPosition(int position)
	{
		curSelectedItem = position;
	}
}
