/*
 * Builds one sorted list from saved Medline items and stored favorite records. Medline items are
 * included only when a resource of type "MLC" exists at construction, while favorites always come
 * from FavoritesDB. Each refresh discards the previous list and builds a new one, so callers
 * holding getList's result must fetch it again afterward.
 */
package com.quanetix.android.record;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.FavMedSavableComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class FavoritesMedlineDB
{
    private FavoritesDB fdb;
    private ArrayList<FavMedRecord> list;
    private MedlineDB mdb = null;
    private Context context;

    public FavoritesMedlineDB(Activity activity, FavMedSavableComparator.SORT initSort)
    {
        context = activity.getBaseContext();
        // The Medline database is opened only when this resource is present; otherwise mdb stays
        // null and refresh leaves Medline items out.
        if(ResourceDB.getResourceDB(activity).getResourceByType(activity, "MLC") != null)
            mdb = MedlineDB.getDB(context);
        fdb = new FavoritesDB(context);
        refresh(initSort);
    }
    public void refresh( FavMedSavableComparator.SORT sort )
    {
        list = new ArrayList<FavMedRecord>();
        //add medlines
        if( mdb != null )
        {
            Vector<MedlineDBSavable> savables = new Vector<MedlineDBSavable>();
            mdb.getSavables(savables, true);
            for( int i = 0; i < savables.size(); i++ )
            {
                list.add(new FavMedRecord(context, savables.get(i)));
            }
        }
        //add favs
        Vector<Record> records = fdb.getAllRecords(context);
        Log.i("jjj", "favs/medline refresh() - number of saved records: " + records.size());
        for( int j = 0; j < records.size(); j++ )
        {
            list.add(new FavMedRecord(context, records.get(j)));
        }
        // Medline items are added first and favorites second, but the comparator for the chosen
        // sort sets the final order; ties keep that insertion order because Collections.sort is
        // stable.
        Collections.sort(list, new FavMedSavableComparator(sort));
    }
    public int size()
    {
        return list.size();
    }
    public ArrayList<FavMedRecord> getList()
    {
        return list;
    }
}
