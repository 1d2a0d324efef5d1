package com.quanetix.android.record;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;

import java.io.File;
import java.util.ArrayList;

/**
 * A journal issue. Its table of contents is the journal database DATA/journal_<id>.db, table
 * articles(toc INTEGER, title TEXT, url TEXT), one row per article (toc > 0), read in toc order.
 */
public class Journal extends Record {
	private ArrayList<JournalArticle> articles = null;

	public Journal(int id, ContentCategory cat, String title, long time) {
		super(id, cat, title, time);
	}

	public Journal(Parcel source) {
		super(source);
	}

	public static final Parcelable.Creator<Journal> CREATOR = new Parcelable.Creator<Journal>() {
		public Journal createFromParcel(Parcel source) {
			return new Journal(source);
		}

		public Journal[] newArray(int size) {
			return new Journal[size];
		}
	};

	static String getDBPath(Context context, int id) {
		return UBActivity.getDataDir(context) + "journal_" + id + ".db";
	}

	public static boolean dbExists(Context context, int id) {
		return new File(getDBPath(context, id)).exists();
	}

	/** The articles, read from the journal database on the first call. */
	public ArrayList<JournalArticle> getArticles(Context context) {
		if (articles == null) {
			articles = new ArrayList<JournalArticle>();
			SQLiteDatabase sqlDB = null;
			Cursor c = null;
			try {
				sqlDB = SQLiteDatabase.openDatabase(getDBPath(context, id), null,
						SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				c = sqlDB.query("articles", new String[]{"toc", "title", "url"}, null, null, null, null, "toc");
				while (c.moveToNext()) {
					JournalArticle ja = new JournalArticle(id, c.getInt(0), category, c.getString(1), time);
					ja.webUrl = c.getString(2);
					articles.add(ja);
				}
			} catch (SQLiteException e) {
				Log.i("ub", "Journal " + id + ": " + e.getMessage());
			} finally {
				if (c != null) c.close();
				if (sqlDB != null) sqlDB.close();
			}
		}
		return articles;
	}

	/** The article with this toc number, or null; the articles must have been read (processHTML). */
	public JournalArticle getArticle(int toc) {
		for (int i = 0; articles != null && i < articles.size(); i++) {
			if (articles.get(i).getToc() == toc) {
				return articles.get(i);
			}
		}
		return null;
	}

	@Override
	public String getUrl() {
		return RecordUrl.PREFIX + id + "-0-0";
	}

	@Override
	public int getCatCode() {
		return category != null ? category.getCatCode() : -1;
	}

	/** The table of contents; each article links as "<journal id>-<toc>". */
	@Override
	public String getHTML() {
		String html = "<html><body><ul>";
		for (int i = 0; articles != null && i < articles.size(); i++) {
			JournalArticle ja = articles.get(i);
			html += "<li><a href=\"batman:" + id + "-" + ja.getToc() + "\">" + TextUtils.htmlEncode(String.valueOf(ja.title)) + "</a></li>";
		}
		return html + "</ul></body></html>";
	}

	@Override
	public LoadResult processHTML(Context context) {
		return getArticles(context).size() > 0 ? LoadResult.load_success : LoadResult.load_failure;
	}

	@Override
	public void writeHTML(Context context) {
	}
}
