package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The journals category (cattype 2). Only the name is known; its journals come from the legacy
 * DatabaseFile found by that name (ContentCategory.getJournals).
 */
public class JournalCategory extends ContentCategory
{
	public JournalCategory(String name)
	{
		setName(name);
	}

	public JournalCategory(Parcel source)
	{
		super(source);
	}

	public static final Parcelable.Creator<ContentCategory> CREATOR = new Parcelable.Creator<ContentCategory>()
	{
		public ContentCategory createFromParcel(Parcel in)
		{
			return new JournalCategory(in);
		}

		public ContentCategory[] newArray(int size)
		{
			return new JournalCategory[size];
		}
	};
}
