package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;

/**
 * The user's notes shown as a category (cattype 9, or the notes entry of the home screens).
 */
public class NotesCategory extends ContentCategory
{
	public NotesCategory(String name)
	{
		setName(name);
	}

	public NotesCategory(Context context)
	{
		setName(context.getString(R.string.notes_category_title));
	}

	public NotesCategory(Parcel source)
	{
		super(source);
	}

	public static final Parcelable.Creator<ContentCategory> CREATOR = new Parcelable.Creator<ContentCategory>()
	{
		public ContentCategory createFromParcel(Parcel in)
		{
			return new NotesCategory(in);
		}

		public ContentCategory[] newArray(int size)
		{
			return new NotesCategory[size];
		}
	};
}
