package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

/**
 * The user's history shown as a category (cattype 4, or the history entry of the home screens).
 */
public class HistoryCategory extends ContentCategory
{
	public HistoryCategory(String name)
	{
		setName(name);
	}

	public HistoryCategory(Context context)
	{
		setName(context.getString(R.string.history));
	}

	public HistoryCategory(Parcel source)
	{
		super(source);
	}

	public static final Parcelable.Creator<ContentCategory> CREATOR = new Parcelable.Creator<ContentCategory>()
	{
		public ContentCategory createFromParcel(Parcel in)
		{
			return new HistoryCategory(in);
		}

		public ContentCategory[] newArray(int size)
		{
			return new HistoryCategory[size];
		}
	};
}
