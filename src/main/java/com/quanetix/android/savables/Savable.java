package com.quanetix.android.savables;

import com.quanetix.android.view.FavsAndHistoryView;

/**
 * A page of saved items (favorites, history, notes) that can be (re)filled and saved.
 */
public interface Savable {
	void initialize(FavsAndHistoryView.ViewAllClickType initWith, boolean onlyUpdate);

	void save();
}
