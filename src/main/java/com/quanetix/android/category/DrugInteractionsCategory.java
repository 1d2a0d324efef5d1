/*
 * A ContentCategory that adds no state of its own: both constructors hand straight to the
 * superclass, and its CREATOR rebuilds a parcelled instance as this class rather than as a plain
 * ContentCategory.
 */
package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The drug interaction category (cattype 5, or property type "interactions"); it opens DIFActivity.
 */
public class DrugInteractionsCategory extends ContentCategory
{
	public DrugInteractionsCategory(String name, int version, int catCode, int metaId)
	{
		super(name, version, catCode, metaId);
	}

	public DrugInteractionsCategory(Parcel source)
	{
		super(source);
	}

	public static final Parcelable.Creator<ContentCategory> CREATOR = new Parcelable.Creator<ContentCategory>()
	{
		public ContentCategory createFromParcel(Parcel in)
		{
			return new DrugInteractionsCategory(in);
		}

		public ContentCategory[] newArray(int size)
		{
			return new DrugInteractionsCategory[size];
		}
	};
}
