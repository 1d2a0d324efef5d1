package com.quanetix.android.model;

import android.app.Activity;

import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordDB;

/**
 * RecordListModel backed by a persistent RecordDB
 */
public class RecordDBListModel extends RecordListModel {
	private RecordDB db = null;

	public RecordDBListModel(Activity activity, RecordDB db) {
		super(activity);
		this.db = db;
		setRecs(db);
	}

	/**
	 * add a record to the underlying modelDB if it isn't already in the model
	 * 
	 * @param newRec
	 *            Record to add to the model.
	 * @return true if the record was added, false if it was already in the
	 *         model
	 */
	@Override
	public boolean addRecord(Record newRec) {
		// Update the time before calling addRec which may remove the oldest rec
		// from the queue. This is important when the historyQueue is full.
		newRec.setTime(System.currentTimeMillis());
		boolean added = super.addRecord(newRec);
		// if the record wasn't in the history, add it to the db.
		if (added) {
			db.addRecord(newRec);
		} else {
			// the record was already there, update its timestamp in the db
			if (!added && newRec != null)
				db.updateRecordTime(newRec, newRec.getTime());
		}
		return added;
	}

	/** remove the oldest items from the db */
	public void rotateHistory() {
		db.rotateHistory();
	}

	@Override
	public boolean remove(Record r) {
		boolean removed = super.remove(r);
		if (removed)
			db.removeRecord(r);
		return removed;
	}

	@Override
	public void removeAll() {
		super.removeAll();
		db.removeAll();
	}

	public boolean containsRecord(Record r) {
		return db.containsRecord(getContext(), r);
	}
	/**
	 * pull all the records from the db to synchronize the model in
	 * case they have been added by background threads
	 */
	public void refreshFromDB() {
		setRecs(db);
	}
}
