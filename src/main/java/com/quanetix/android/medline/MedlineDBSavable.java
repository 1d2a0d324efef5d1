package com.quanetix.android.medline;

import android.os.Parcelable;

/**
 * Something the user can keep from MEDLINE: a citation or a search. Stored in MedlineDB under
 * (type, key) and synced as a favourite.
 */
public abstract class MedlineDBSavable implements Parcelable {
	protected long saveDate = System.currentTimeMillis();

	public abstract MedlineDB.SavableType getSavableType();

	public abstract String getDisplayString();

	public abstract String getKeyString();

	public abstract String getParamsString();

	/** The key of this item's slide in a MedlineResultsFlipper. */
	public String getViewKey() {
		return getSavableType().name() + ":" + getKeyString();
	}

	public long getSaveDate() {
		return saveDate;
	}

	public void setSaveDate(long saveDate) {
		this.saveDate = saveDate;
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
