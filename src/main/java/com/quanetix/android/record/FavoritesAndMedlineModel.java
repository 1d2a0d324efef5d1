/*
 * Adapts the combined favorites and Medline list for an Android list view. It takes its list from
 * the FavoritesMedlineDB passed in. Each row gets a category icon for a favorite, or a search or
 * citation icon for a Medline item. refreshFromDB rebuilds the list in the current sort order, and
 * setSort only records the order, which applies on the next refresh.
 */
package com.quanetix.android.record;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.model.ListModel;
import com.quanetix.android.utility.FavMedSavableComparator;

import java.util.ArrayList;

public class FavoritesAndMedlineModel extends ListModel
{
    private ArrayList<FavMedRecord> list;
    private FavoritesMedlineDB data;
    private Activity act;
    /**
     * Starts in date order; it is read only by refreshFromDB, so a value set through setSort takes
     * effect on the next refresh.
     */
    private FavMedSavableComparator.SORT sort = FavMedSavableComparator.SORT.DATE;

    public FavoritesAndMedlineModel(Activity activity, FavoritesMedlineDB fmdb)
    {
        act = activity;
        data = fmdb;
        list = fmdb.getList();
    }

    public void setRecs(RecordDB db) {}
    public int size() { return list.size(); }
    public int getCount() { return list.size(); }
    public Object getItem(int position) { return list.get(position); }
    public long getItemId (int position) { return list.size(); }
    public void setCurSelectedItem(int pos) {}

    public View getView(int position, View convertView, ViewGroup parent)
    {
        RelativeLayout rl = null;
        // The row handed back by the list view is reused when present, and a new row is inflated
        // only when there is none.
        if( convertView == null )
            rl = (RelativeLayout) act.getLayoutInflater().inflate(R.layout.record_list_item_rl, null);
        else
            rl = (RelativeLayout) convertView;

        FavMedRecord fms = (FavMedRecord) getItem(position);
        Record rec = fms.getRecord();
        MedlineDBSavable med = fms.getMedlineSavable();
        ImageView itemIV = null;
        // A row shows exactly one of the two icons. Each branch hides the other ImageView because
        // a reused row may still show the icon set for a different kind of entry.
        if( rec != null )
        {
            itemIV = (ImageView) rl.findViewById(R.id.record_list_item_iv);
            itemIV.setVisibility(View.VISIBLE);
            CatImageCache.getCatImageCache().getCatIcon(act, rec.getCategory(act), itemIV, false);
            itemIV = (ImageView) rl.findViewById(R.id.medline_list_item_iv);
            itemIV.setVisibility(View.GONE);
        }
        else if( med != null )
        {
            itemIV = (ImageView) rl.findViewById(R.id.medline_list_item_iv);
            itemIV.setVisibility(View.VISIBLE);
            if( med.getSavableType() == MedlineDB.SavableType.search )
                itemIV.setImageResource(R.drawable.ic_medline_search);
            else
                itemIV.setImageResource(R.drawable.ic_medline_citation);
            itemIV = (ImageView) rl.findViewById(R.id.record_list_item_iv);
            itemIV.setVisibility(View.GONE);
        }

        // The title comes from the wrapper for both kinds of entry, so it shows whichever branch
        // ran.
        TextView tv = (TextView) rl.findViewById(R.id.record_list_item_tv);
        tv.setText(fms.getTitle());
        return rl;
    }

    public void refreshFromDB()
    {
        data.refresh(sort);
        // refresh builds a new list inside the DB, so the reference has to be fetched again or the
        // adapter would keep showing the old entries.
        list = data.getList();
    }
    public void setSort(FavMedSavableComparator.SORT sort)
    {
        this.sort = sort;
    }
}
