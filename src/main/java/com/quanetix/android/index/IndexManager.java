package com.quanetix.android.index;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;

import java.util.Vector;

/**
 * The top-level tabs of a category's index and the index behind each, read from the catind table
 * (or, for interactions, the id table) of the category's SQLite database.
 */
public class IndexManager {
	private Vector<IndexNode> nodes = new Vector<IndexNode>();
	private Vector<Index> indexes = new Vector<Index>();

	public void read(UBActivity activity, String catName, boolean isInteraction, String creatorId) {
		nodes.clear();
		indexes.clear();
		ContentCategory cat = CategoriesDB.getCategoriesDB(activity).getCategory(catName);
		String dbPath = (cat == null) ? null : cat.getSQLStyleDBPath(activity);
		if (dbPath == null) {
			return;
		}
		if (isInteraction) {
			SQLiteIndex.getInteractionTabs(dbPath, cat.getCatCode(), nodes, indexes);
		} else {
			SQLiteIndex.getTabs(dbPath, cat.getCatCode(), nodes, indexes);
		}
	}

	public int getNumberOfTabs() {
		return nodes.size();
	}

	public IndexNode getIndexNode(int i) {
		return nodes.get(i);
	}

	public Index getIndex(int i) {
		return i < indexes.size() ? indexes.get(i) : null;
	}

	public int getSize() {
		return indexes.size();
	}
}
