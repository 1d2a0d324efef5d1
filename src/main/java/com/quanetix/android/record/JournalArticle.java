package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.category.ContentCategory;

/**
 * An article of a journal issue (code = journal id, toc = its number in the issue): a web page
 * whose URL and title come from the journal database.
 */
public class JournalArticle extends WebRecord {
	private int toc;

	public JournalArticle(int code, int toc, ContentCategory cat, String title, long time) {
		super(code, cat, title, time);
		this.toc = toc;
	}

	public JournalArticle(Parcel source) {
		super(source);
		toc = source.readInt();
	}

	public static final Parcelable.Creator<JournalArticle> CREATOR = new Parcelable.Creator<JournalArticle>() {
		public JournalArticle createFromParcel(Parcel source) {
			return new JournalArticle(source);
		}

		public JournalArticle[] newArray(int size) {
			return new JournalArticle[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(toc);
	}

	public int getToc() {
		return toc;
	}

	/** The article's web URL once known, otherwise its record address "ap:<journal id>-<toc>-0". */
	@Override
	public String getUrl() {
		return webUrl != null ? webUrl : RecordUrl.PREFIX + id + "-" + toc + "-0";
	}

	@Override
	public boolean isSameAs(Record rec) {
		return rec instanceof JournalArticle && rec.id == id && ((JournalArticle) rec).toc == toc;
	}

	@Override
	public LoadResult processHTML(Context context) {
		if (webUrl == null) {
			Journal j = new Journal(id, category, null, time);
			j.getArticles(context);
			JournalArticle ja = j.getArticle(toc);
			if (ja != null) {
				webUrl = ja.webUrl;
				title = (title == null) ? ja.title : title;
			}
		}
		loadResult = (webUrl != null) ? LoadResult.load_success : LoadResult.load_failure;
		return loadResult;
	}
}
