package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A web link category (cattype 7). Its cats.db name has the form "name^url": the part before the
 * first caret is shown, the rest is the page opened in the browser. With no caret the URL is null.
 */
public class WebCategory extends ContentCategory
{
	private String url = null;

	public WebCategory(String name)
	{
		int caretLoc = name.indexOf('^');
		setName((caretLoc == -1) ? name : name.substring(0, caretLoc));
		if (caretLoc != -1)
			url = name.substring(caretLoc + 1);
	}

	public String getUrl()
	{
		return url;
	}

	public WebCategory(Parcel source)
	{
		super(source);
		url = source.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(url);
	}

	public static final Parcelable.Creator<ContentCategory> CREATOR = new Parcelable.Creator<ContentCategory>()
	{
		public ContentCategory createFromParcel(Parcel in)
		{
			return new WebCategory(in);
		}

		public ContentCategory[] newArray(int size)
		{
			return new WebCategory[size];
		}
	};
}
