package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.utility.DatabaseRec;

/**
 * Base for index, journal and journal article records; title and category load lazily through
 * initialize.
 */
public abstract class Record implements Parcelable
{
    public enum LoadResult { not_loaded, load_failure, load_success }
    public enum RecordType { index, journal, journalarticle }
    public static final String ENCODING = "utf-8";
    public static final String MIME_TYPE = "text/html";
    public static final String DEFAULT_CSS_LINK = "<link REL=StyleSheet href=\"file:///android_asset/rec_style.css\" type=\"text/css\">";

    protected ContentCategory category = null;
    protected String title = null;
    protected LoadResult loadResult = LoadResult.not_loaded;
    protected SQLStyleRecord sqlStyleRec = null;
    protected long time = 0;
    protected String curUrl = "";   // Url of current section viewed (section is '#anchor appended to main Url)
    private String anchor = "";
    private String searchString = null;
    public int id;

    public Record(int id, ContentCategory category)
    {
        super();
        this.id = id;
        this.category = category;
    }
    public Record(int id, ContentCategory category, String title)
    {
        super();
        this.id = id;
        this.category = category;
        this.title = title;
    }

    public Record(int id, ContentCategory category, String title, long time) {
        super();
        this.id = id;
        this.category = category;
        this.title = title;
        this.time = time;
    }

    /**
     * Constructs a record from a parcel.
     *
     * @param source The parcel object to get data from
     */
    public Record(Parcel source) {
        this.id = source.readInt();
        // Read order must match writeToParcel exactly: id, category, title, anchor, searchString.
        category = (ContentCategory) source.readParcelable(Category.class.getClassLoader());
        title = source.readString();
        this.anchor = source.readString();
        this.searchString = source.readString();
    }
    protected byte[] initialize(Context context)
    {
        byte[] recBytes = null;
        // The category is re-resolved by id, using the current category name only as a hint.
        category = CategoriesDB.getCategoriesDB(context)
                                .find(context, id , category==null?null:category.getName());
        if(category != null)
        {
            // SQL-style categories take title and load state from SQLStyleRecord and return null
            // bytes.
            if(category.getIsSQLStyle(context))
            {
                Log.i("jjj","Record sqlite cat");
                sqlStyleRec = new SQLStyleRecord(context, id, category, category.getProperty(context, "css"),
                										category.getMask(), null, !UBActivity.getTabMode());
                this.title = sqlStyleRec.title;
                loadResult = sqlStyleRec.loadResult;
                return recBytes;
            }
            else
            {
                DatabaseRec rec = category.getDBRec(context, id);
                if (rec != null)
                {
                    Log.i("jjj","Record rec!=null");
                    recBytes = rec.getRecordBytes();
                    StringBuilder titleSB = new StringBuilder();
                    // Only the title is extracted here; the other fields are skipped.
                    parseRecordData(recBytes, titleSB, null, null, null, null);
                    this.title = titleSB.toString();
                    loadResult = LoadResult.load_success;
                    return recBytes;
                }
                else
                {
                    Log.i("jjj","Record rec is null");
                }
            }
        }
        else
        {
            Log.i("ub","cat is null");
        }
        // Reached when the category or its database record is missing; later lazy getters then
        // return null.
        loadResult = LoadResult.load_failure;
        return recBytes;
    }
    /**
     * Gets record date from passed in recBytes array and fills in passed in string builders
     * with corresponding data.
     * @param recBytes Uncompressed record data.
     * @param titleSB if not null then will receive title data
     * @param jCodeSB if not null then will receive journal code data
     * @param issueSB if not null then will receive issue data
     * @param messSB if not null then will receive message data
     * @param numData 0 will contain record's content start byte and 1 will contain record's number.
     *                if numData is not null, then issueSB will be used internally to get number
     *                data whether issueSB is null or not
     */
    public static void parseRecordData(byte[] recBytes, StringBuilder titleSB, StringBuilder jCodeSB,
            											StringBuilder issueSB, StringBuilder messSB, int[] numData) {
        // The data begins with an 8-byte header, then four zero-terminated strings in order:
        // title, journal code, issue, message.
        int pos = 8; //skip DATA string
        // The issue string is needed to derive the number, so a scratch builder is made when the
        // caller passed none.
        if (numData != null
                && issueSB == null) // if don't need to return issue data, still need an issueSB
        {
            issueSB = new StringBuilder();
        }
        pos = parseStringInData(recBytes, pos, titleSB);
        pos = parseStringInData(recBytes, pos, jCodeSB);
        pos = parseStringInData(recBytes, pos, issueSB);
        pos = parseStringInData(recBytes, pos, messSB);
        if(numData != null)
        {
            boolean gotCount = false;
            // Tries the last 3, then 2, 1 and 0 characters of the issue as a number; for an issue
            // ending "x12", 3 chars fails and 2 gives 12.
            int offset = 3;
            do {
                try
                { // some db's have three digit issue numbers
                    numData[1] = Integer.parseInt(issueSB.substring(issueSB.length() - offset,
                            issueSB.length()));
                    gotCount = true;
                }
                catch (StringIndexOutOfBoundsException sioobe)
                {
                    Log.e("ub", "Record.parseRecordData sioobe: " + sioobe + " issueSB: "
                                    + issueSB.toString());
                }
                catch (NumberFormatException nfe)
                {
                    Log.e("ub", "Record.parseRecordData nfe: " + nfe + " issueSB: "
                            + issueSB.toString());
                }
                offset--;
            }
            while ( !gotCount
                   && offset >= 0);
            // Falls back to 1 when no trailing digits parse.
            if (!gotCount)
            {
                numData[1] = 1;
            }
            // pos is one past the message terminator, so this points at that terminator byte
            // itself.
            numData[0] = pos - 1; // pos is position of next non-string item (the html data)
        }
    }
    /**
     * Advances the pos cursor in recBytes past the next 0 byte.
     * @param recBytes The record data
     * @param pos The current position in recBytes
     * @param sb The string builder to append with. If sb is null nothing is appended and pos is
     *              moved past the next 0 byte in recBytes.
     * @return The position in recBytes after another 0 byte.
     * Position of next non-string data
     */
    private static int parseStringInData(byte[] recBytes, int pos, StringBuilder sb) {
        if (sb == null) {
            // Throws ArrayIndexOutOfBoundsException if no zero byte follows pos.
            while (recBytes[pos] != 0) {
                pos++;
            }
        } else {
            while (recBytes[pos] != 0) {
                // Each byte becomes one char, so multi-byte UTF-8 text is not decoded.
                sb.append((char) recBytes[pos++]);
            }
        }
        return pos + 1; //skip zero
    }

    public static RecordType getRecordType(Context context, int id, int toc)
    {
        // Only ids with a journal database are journals; a positive toc then makes it an article.
        return Journal.dbExists(context, id) ? (toc > 0 ? RecordType.journalarticle : RecordType.journal) :
            RecordType.index;
    }
    public static Record createRecord(Context context, String url, ContentCategory category, String title)
    {
        Record record = null;
        if (url != null)
        {
            RecordUrl ru = new RecordUrl(url);
            RecordType rt = Record.getRecordType(context, ru.getCode(), ru.getToc());
            // This overload stamps the record with the current time.
            record = createRecord(rt, ru, category, title, System.currentTimeMillis());
        }
        return record;
    }
    public static Record createRecord(Context context, String url, ContentCategory category, String title, long time)
    {
        Record record = null;
        if(url != null)
        {
            RecordUrl ru = new RecordUrl(url);
            RecordType rt = Record.getRecordType(context, ru.getCode(), ru.getToc());
            record = createRecord(rt, ru, category, title, time);
        }
        return record;
    }

    public static Record createRecord(RecordType rt, RecordUrl ru, ContentCategory category, String title, long time)
    {
        Record record = null;
        switch(rt)
        {
        case index:
            record = new IndexRecord(ru, category, title, time);
            break;
        case journal:
            record = new Journal(ru.getCode(), category, title, time);
            break;
        case journalarticle:
            record = new JournalArticle(ru.getCode(), ru.getToc(), category, title, time);
            break;
        }
        // Returns null for no type match, since there is no default branch.
        return record;
    }

    public abstract String getUrl();
    public abstract int getCatCode();
    public abstract String getHTML();
    public abstract LoadResult processHTML(Context context);
    public abstract void writeHTML(Context context);

    public Category getCategory(Context context)
    {
        // Loads only once; after a failure both getters return null without retrying.
        if(category == null && loadResult == LoadResult.not_loaded)
        {
            initialize(context);
        }
        return loadResult == LoadResult.load_failure?null:category;
    }
    public String getTitle(Context context)
    {
        if(title == null && loadResult == LoadResult.not_loaded)
        {
            initialize(context);
        }
        return loadResult == LoadResult.load_failure?null:title;
    }
    // some Classes with above methods return null or a valid value
    // depending on whether the record was loaded correctly.
    public boolean appendToHTMLBody(String str)
    {
        return sqlStyleRec != null ? sqlStyleRec.appendToHTMLBody(str) : false;
    }
    public boolean successfullyLoaded()
    {
        return loadResult == LoadResult.load_success;
    }
    public boolean isSameAs(Record rec)
    {
        return rec.id == id;
    }
    public long getTime()
    {
        return time;
    }
    public void setTime(long t)
    {
        time = t;
    }
    public String toString()
    {
        // Shows at most the first 15 title characters, e.g. "12:Abdominal Pain  - cat".
        return id+":"+(title==null?"":title.substring(0,Math.min(title.length(),15)))+" - "+category;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeParcelable(category, flags);
        dest.writeString(title);
        dest.writeString(anchor);
        dest.writeString(searchString);
    }

    public String getCurUrl() {
        return curUrl;
    }

    public void setCurUrl(String curUrl) {
        // A URL without "#" gets "#page" plus the text after its last "-"; "rec-7" becomes
        // "rec-7#page7".
        if(curUrl.contains("#"))
            this.curUrl = curUrl;
        else
            this.curUrl = curUrl + "#page" + curUrl.substring(curUrl.lastIndexOf("-") + 1);
    }
    public void setAnchor(String anchor)
    {
        this.anchor = anchor;
    }
    public String getAnchor()
    {
        return anchor;
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }
    public int getType(Context context)
    {
        if(loadResult == LoadResult.not_loaded)
        {
            initialize(context);
        }
        // Non-SQL-style records report type 1 and exam id -1.
        return sqlStyleRec != null ? sqlStyleRec.getType() : 1;
    }
    public int getExamId(Context context)
    {
        if(loadResult == LoadResult.not_loaded)
        {
            initialize(context);
        }
        return sqlStyleRec != null ? sqlStyleRec.getExamId() : -1;
    }
    public int getId() {
    	return id;
    }
}
