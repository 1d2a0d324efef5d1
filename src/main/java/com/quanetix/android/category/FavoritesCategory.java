package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.UBActivity;

/**
 * The user's favorites shown as a category (cattype 3, or the favorites entry of the home screens).
 */
public class FavoritesCategory extends ContentCategory
{
	public FavoritesCategory(String name)
	{
		setName(name);
	}

	public FavoritesCategory(Context context)
	{
		setName(UBActivity.getFavoritesString(context));
	}

	public FavoritesCategory(Parcel source)
	{
		super(source);
	}

	public static final Parcelable.Creator<ContentCategory> CREATOR = new Parcelable.Creator<ContentCategory>()
	{
		public ContentCategory createFromParcel(Parcel in)
		{
			return new FavoritesCategory(in);
		}

		public ContentCategory[] newArray(int size)
		{
			return new FavoritesCategory[size];
		}
	};
}
