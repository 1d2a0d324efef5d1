/*
 * Abstract parcelable base that holds a category's name, version and meta id, with a factory that
 * turns a stored integer type into a concrete subclass. createCategory indexes CatType by ordinal,
 * so stored values depend on the enum's order. writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public abstract class Category  implements Parcelable
{
	protected String name;
	/**
	 * Not written to the parcel, so a category read from one starts as not_loaded.
	 */
	protected LoadResult loadResult = LoadResult.not_loaded;
	private int version;
	private int metaId;
		
    public enum LoadResult 
    {
        not_loaded,
        load_failure,
        load_success
    }

    /**
     * Ordinals are what the cattype column stores; reordering or inserting constants changes the
     * meaning of existing rows.
     */
    public enum CatType
    {
    	unspecified,		// 0
    	index,				// 1
		journals,			// 2
		favorites,			// 3
		history,			// 4
		interactions,		// 5
		medline,			// 6
		weblink,			// 7
		grasp,				// 8
		notes,				// 9
		exams
    }
	
	protected Category()
	{
		this.name = null;
		this.version = 0;
		this.metaId = 0;
	}

	public Category(Parcel source) 
	{
	    name = source.readString();
	    version = source.readInt();
	    metaId = source.readInt();
	}	
	
	public Category( String name, int version, int metaId)
	{
		this.name = name;
		this.version = version;
		this.metaId = metaId;
	}
	
	/**
	 * Example: 3 maps to favorites and gives FavoritesCategory(catName), dropping the version,
	 * code and meta id, which only interactions and the default branch keep. A negative value or
	 * one above 10 throws, is logged, and falls back to unspecified, giving a ContentCategory.
	 */
	public static Category createCategory(String catName, int version, int catCode, int metaId, int catTypeInt)
	{
		Category category;
		
		CatType catType = CatType.unspecified;
		
		try {
			catType = CatType.values()[catTypeInt];
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			Log.i("ub", "Categories.createCategory(), catName: " + catName + ", " + aioobe);
		}
		
		switch(catType)
		{
    		case interactions:
    			category = new DrugInteractionsCategory(catName, version, catCode, metaId);
    			break;
    		case journals:
    			category = new JournalCategory(catName);
    			break;
    		case favorites:
    			category = new FavoritesCategory(catName);
    			break;
    		case history:
    			category = new HistoryCategory(catName);
    			break;
    		case notes:
    			category = new NotesCategory(catName);
    			break;
    		case medline:
    			category = new MedlineCategory(catName, null);
    			break;
    		case grasp:
    			category = new GraspCategory(catName);
    			break;
    		case weblink:
    			category = new WebCategory(catName);
    			break;
    		default:
    			category = new ContentCategory(catName, version, catCode, metaId);
    			break;
		}
	
		return category;
	}
	
    public String getName()
    {
    	return name;
    }

    protected void setName( String name ) 
    {
    	this.name=name;
    }  
    
    public int getVersion()
    {
    	return version;
    }
    
    public int getMetaId()
    {
    	return metaId;
    }
	
	@Override
	public String toString()
	{
		return name;
	}	
	
	@Override
	  public int describeContents() 
	  {
		return 0;
	  }
	
	  @Override
	  public void writeToParcel(Parcel dest, int flags) 
	  {
		dest.writeString(name);
		dest.writeInt(version);
		dest.writeInt(metaId);
	  }  	
	  
	  public abstract boolean getIsClickable()	;
	  
}
