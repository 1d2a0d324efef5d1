/*
 * Suggests completions for the last word typed. It opens each category's database in turn and
 * reads a temporary fts4aux view of its docs table, taking the ten terms with that prefix found in
 * the most documents. Counts of the same term are summed over categories, and the sums are sorted.
 * At most ten suggestions come back, each being the earlier text plus a term.
 */
package com.quanetix.android.search;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.ContentCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Completes the last word of the search text from the vocabulary of the categories' full-text
 * "docs" tables (read through a temporary fts4aux table), most frequent terms first.
 */
public class FTAutoComplete {
	private static final int MAX_SUGGESTIONS = 10;

	public ArrayList<SuggestedWord> getSuggestions(Activity act, ArrayList<ContentCategory> categories, String searchText) {
		// The greedy ".* " removes everything up to the last space, so "Heart fail" gives "fail"
		// and earlier becomes "Heart ", keeping its case.
		String lastWord = searchText.replaceAll(".* ", "").toLowerCase();
		String earlier = searchText.substring(0, searchText.length() - searchText.replaceAll(".* ", "").length());
		final HashMap<String, Integer> counts = new HashMap<String, Integer>();

		for (ContentCategory cat : categories) {
			SQLiteDatabase sqlDB = null;
			Cursor c = null;
			try {
				sqlDB = SQLiteDatabase.openDatabase(cat.getSQLStyleDBPath(act), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				// A temp table lives only in this connection, so it has to be set up each time a
				// file is opened.
				sqlDB.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS temp.docs_terms USING fts4aux(main, docs)");
				c = sqlDB.rawQuery("SELECT term, documents FROM temp.docs_terms WHERE col='*' AND term LIKE ? ORDER BY documents DESC LIMIT " + MAX_SUGGESTIONS,
						new String[]{lastWord.replace("%", "").replace("_", "") + "%"});
				while (c.moveToNext()) {
					String term = c.getString(0);
					Integer n = counts.get(term);
					counts.put(term, (n == null ? 0 : n) + c.getInt(1));
				}
			} catch (SQLiteException e) {
				// A category whose file or table can't be read is logged and skipped, and the
				// others still count.
				Log.e("fts", "autocomplete: " + e);
			} finally {
				if (c != null) c.close();
				if (sqlDB != null) sqlDB.close();
			}
		}

		ArrayList<Map.Entry<String, Integer>> terms = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
		Collections.sort(terms, new Comparator<Map.Entry<String, Integer>>() {
			public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
				// Largest summed count first; ties come out in HashMap order, which is
				// unspecified.
				return b.getValue() - a.getValue();
			}
		});
		ArrayList<SuggestedWord> result = new ArrayList<SuggestedWord>();
		for (int i = 0; i < terms.size() && i < MAX_SUGGESTIONS; i++)
			result.add(new SuggestedWord(earlier + terms.get(i).getKey()));
		return result;
	}
}
