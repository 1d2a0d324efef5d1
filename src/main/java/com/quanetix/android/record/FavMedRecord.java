/*
 * Wraps either a saved Medline item or a favorite Record as one list entry. It copies the title
 * and time at construction so both kinds can be sorted and shown together, and the getter for
 * whichever source was not given returns null.
 */
package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.medline.MedlineDBSavable;

import java.sql.Date;

public class FavMedRecord implements Comparable<FavMedRecord>
{
    private String title;
    Record rec;
    long time;
    MedlineDBSavable medSave;
    public FavMedRecord(Context c, MedlineDBSavable mdbs)
    {
        title = mdbs.getDisplayString();
        time = mdbs.getSaveDate();
        medSave = mdbs;

    }
    public FavMedRecord(Context c, Record r)
    {
        title = r.getTitle(c);
        time = r.getTime();
        rec = r;
    }
    public CharSequence getDisplayString()
    {
        return null;
    }
    public String getTitle()
    {
        return title;
    }
    public long getTime()
    {
        return time;
    }
    public int compareTo(FavMedRecord another)
    {
        // Orders entries alphabetically by the title captured at construction, ignoring case.
        return title.toLowerCase().compareTo(another.getTitle().toLowerCase());
    }

    public int compareDateTo(FavMedRecord date)
    {
        Date d1 = new Date(getTime());
        Date d2 = new Date(date.getTime());
        // The argument order is reversed so a later time sorts first; with this time 200 and the
        // other 100, 100 compared to 200 is negative and this entry comes first.
        return d2.compareTo(d1);
    }
    public Record getRecord()
    {
        return rec;
    }
    public void setAnchor(String anchor)
    {
        rec.setAnchor(anchor);
    }
    public MedlineDBSavable getMedlineSavable()
    {
        return medSave;
    }
}
