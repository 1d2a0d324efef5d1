/*
 * Gives one content category access to its records, properties, images and exams, stored either in
 * a SQLite database or in a record file with a separate code index. Public accessors call
 * initialize on first use while loadResult is not_loaded. initialize runs initSQL, which marks the
 * category SQL-style when the SQLite file has a "ct" table and exam-capable when it has a "ts"
 * table; only if the category is not SQL-style does initialize open the record file and its index.
 * SQL-style lookups open the database read-only on each call and close it in a finally block,
 * reading properties from "pt", blobs from "dt", membership from "ct" and exams from "ts", "tq"
 * and "tp". setBanner builds a header view sized from the chosen image, and parcels carry catCode
 * on top of the superclass state.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.Question;
import com.quanetix.android.images.CatIcon;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SectionLevelStyle;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContentCategory extends Category
{
    /**
     * Prefix for the record file name built by getDBNAME.
     */
    private static final String    CAT_PREFIX = "z_";
    /**
     * Prefix for the code index file name; unlike the record file name, this name carries no
     * creator id.
     */
    private static final String    INDEX_PREFIX = "i_";
    /**
     * Record file, set only when initialize takes the non-SQL path; it is read by the position the
     * code index gives.
     */
    private DatabaseFile        dbf = null;
    /**
     * Maps record ids to positions in dbf; callers treat a negative position as not found.
     */
    private CodeIndex            codeIndex = null;
    /**
     * Key used to find this category's SQLite record; it is also the one field this class adds to
     * the parcel.
     */
    private int                    catCode;
    /**
     * Full path of the SQLite file, built from the data directory plus the record's database name;
     * initSQL sets it before opening the file.
     */
    private String                sqlDBPath = null;
    /**
     * Set once initSQL finds a "ct" table and the mask loads; nearly every lookup branches on it.
     */
    private boolean                sqlstyle = false;
    /**
     * Set when the SQLite file has a "ts" table, independently of sqlstyle.
     */
    private boolean                examsCat = false;
    /**
     * Exams already loaded, keyed by test id; only found exams are stored, so a missing id is
     * queried again on each call.
     */
    private HashMap<Integer, Exam>    examCache = new HashMap<Integer, Exam>();        
    /**
     * Bytes copied from the resource named by the "rid" property and sized by the "len" property;
     * stays null for non-SQL categories.
     */
    private byte[]                mask = null;
    /**
     * Banner height in pixels, -1 until the first banner image is measured; after that, every
     * later banner of this instance reuses it.
     */
    private int                    panelHeight = -1;
    /**
     * Styles for section index levels 0 to 3, filled by initSectionsIndexLevelStyles.
     */
    public HashMap<Integer, SectionLevelStyle>    sectionLevelStyleMap = new HashMap<Integer, SectionLevelStyle>();        
    
    /**
     * Leaves catCode at 0 and every other field at its default.
     */
    protected ContentCategory()
    {
        ;
    }
    
    // parcelable constructor
    public ContentCategory(Parcel in)
    {
        // Reads the superclass fields first and catCode last, the same order writeToParcel writes
        // them; all other fields start at their defaults.
        super(in);
        this.catCode = in.readInt();
    }
    
    public ContentCategory(String name, int version, int catCode, int metaId)
    {
        super(name, version, metaId);
        this.catCode = catCode;
    }
    
    public int getCatCode()
    {
        return this.catCode;
    }
    
    /**
     * Sets loadResult to load_success for a SQL-style category or for a record-file category whose
     * file opened, and to load_failure when context is null or the record file is not OK.
     */
    protected void initialize(Context context)
    {
        if (context != null)
        {
            // initSQL must run first, because the sqlstyle flag it sets picks which branch
            // follows.
            this.initSQL(context);
            if (this.sqlstyle == false)
            {
                String crId = PropsLoader.getCreatorId(context);
                String baseDataDir = context.getString(R.string.base_data_dir);
                String dataDir = UBActivity.getDataDir(baseDataDir, crId);
                String pkg = context.getPackageName();
                this.dbf = initializeDBFile(crId, dataDir, pkg);
                if (this.dbf.isOK() == true)
                {
                    // Trim down cat name to 24 chars
                    String filename = ContentCategory.INDEX_PREFIX + this.name.substring(0, Math.min(24, this.name.length()));
                    // The index file uses the category name cut to 24 characters, like getDBNAME,
                    // but with the i_ prefix and no creator id; for the name "Cardiology" it is
                    // "i_Cardiology".
                    this.codeIndex = new CodeIndex(filename, baseDataDir, crId, pkg);
                    this.loadResult = LoadResult.load_success;
                    return;
                }
            }
            else
            {
                this.loadResult = LoadResult.load_success;
                return;
            }
        }
        // Reached when context is null or the record file failed to open.
        this.loadResult = LoadResult.load_failure;    
    }
    
    /**
     * Opens the record file named by getDBNAME in the creator's data directory; subclasses can
     * override how it is opened.
     */
    protected DatabaseFile initializeDBFile(String crId, String dataDir, String pkg)
    {
        DatabaseFile dbf = new DatabaseFile(dataDir, crId);
        dbf.open(getDBNAME(this.name, crId), crId, true, true);
        return dbf;
    }
    
    /**
     * With no SQLite record for catCode, the category stays record-file based. Otherwise the file
     * is opened read-only, sqlite_master is checked for the "ct" and "ts" tables, and then the
     * mask is loaded.
     */
    protected void initSQL(Context context)
    {
        // init boolean sqlstyle and String sqlDBPath
        String baseDataDir = context.getString(R.string.base_data_dir);
        String crId = PropsLoader.getCreatorId(context);
        SQLiteRec srec = SQLiteDB.getRecByCatcode(this.catCode, baseDataDir, crId);
        if (srec != null)
        {
            SQLiteDatabase sqlDB = null;
            Cursor c = null;
            try
            {
                // sqlDBPath is kept even if later steps clear sqlstyle.
                this.sqlDBPath = UBActivity.getDataDir(baseDataDir, crId) + srec.getDBName();
                sqlDB = SQLiteDatabase.openDatabase(this.sqlDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
                if (sqlDB == null)
                {
                    return;
                }
                String tablename = "ct";
                String columns[] = {"name"};
                String where = "type='table' AND name='" + tablename + "'";
                c = sqlDB.query("sqlite_master", columns, where, null, null, null, null);
                c.moveToFirst();
                // Any row for "ct" in sqlite_master makes this a SQL-style category.
                if (c.getCount() > 0)
                    this.sqlstyle = true;
                c.close();
                c = null;
                tablename = "ts";
                where = "type='table' AND name='" + tablename + "'";
                c = sqlDB.query("sqlite_master", columns, where, null, null, null, null);
                c.moveToFirst();
                // A "ts" table marks the file as holding exams.
                if (c.getCount() > 0)
                    this.examsCat = true;
            }
            catch (SQLiteException sql) { sql.printStackTrace(); }
            finally
            {
                // Both handles are closed here whether or not a query threw.
                if (c != null)
                    c.close();
                if (sqlDB != null)
                    sqlDB.close();
            }
        }
        else
        {
            this.sqlstyle = false;
            return;
        }

        // Mask loading runs after the database is closed; getProperty reopens the file per lookup,
        // and it queries only because sqlstyle is already true here.
        if (this.sqlstyle)
        {
            String rids = this.getProperty("rid");
            String lens = this.getProperty("len");
            int rid = 0;
            try
            {
                // A missing "rid" or "len" property gives null, which parseInt rejects with
                // NumberFormatException, sending the category back to record-file mode.
                rid = Integer.parseInt(rids);
                int len = Integer.parseInt(lens);
                this.mask = new byte[len];
                ResourceDB resDB = ResourceDB.getResourceDB(context);
                ResourceRec r = resDB.getResourceByID(context, rid);
                byte[] d = r.getBlob();
                // Copies at most len bytes. With len 16 and a 10-byte blob, the last 6 mask bytes
                // keep their default zero; with a 20-byte blob, only the first 16 are kept.
                System.arraycopy(d, 0, this.mask, 0, Math.min(len, d.length));
            }
            catch (NullPointerException npe)
            {
                // A missing resource record or blob lands here and reverts the category to
                // record-file mode.
                this.sqlstyle = false;
                Log.e("ub", "ContentCategory.initSQL, " + npe + ", rid: " + rid);
            }
            catch (NumberFormatException nfe)
            {
                this.sqlstyle = false;
                Log.e("ub", "ContentCategory.initSQL, " + nfe + ", rids: " + rids + ", lens: " + lens);            
            }
        }
    }
    
    public byte[] getMask()
    {
        return this.mask;
    }
    
    /**
     * Returns null for SQL-style or failed categories and for ids missing from the index. It
     * returns "no title" when the indexed record cannot be read, and otherwise the title parsed
     * from the record bytes.
     */
    public String getTitleFromRecordId(Context context, int id)
    {
        String title = null;
        // The first call to any accessor triggers initialization; later calls skip it, including
        // after a failure, since loadResult is then no longer not_loaded.
        if (this.loadResult == LoadResult.not_loaded)
            this.initialize(context);
        if (this.loadResult != LoadResult.load_failure && this.sqlstyle == false)
        {
            // Record-file path only: the index gives the record's position in dbf.
            int pos = this.codeIndex.getPosition(id);
            if (pos >= 0)
            {
                DatabaseRec rec = this.dbf.readNthItem(pos);
                if (rec == null)
                    title = "no title";
                else
                {
                    byte[] recBytes = rec.getRecordBytes();
                    StringBuilder titleSB = new StringBuilder();
                    // Only the title builder is passed, because the other parsed parts are not
                    // needed here.
                    Record.parseRecordData(recBytes, titleSB, null, null, null, null);
                    title = titleSB.toString();
                }
            }
        }
        return title;
    }
    
    /**
     * SQL-style categories are checked against the "ct" table, and record-file ones through the
     * code index; a failed load gives false.
     */
    public boolean contains(Context context, int id)
    {
        boolean result = false;
        if (this.loadResult == LoadResult.not_loaded)
            this.initialize(context);
        if (this.loadResult != LoadResult.load_failure)
        {
            if (this.sqlstyle)
                return this.sqlcontains(id);
            else
            {
                int pos = this.codeIndex.getPosition(id);
                if (pos >= 0)
                    result = true;
            }
        }
        return result;
    }

    /**
     * Returns the raw record from the record file; SQL-style or failed categories get null.
     */
    public DatabaseRec getDBRec(Context context, int id)
    {
        DatabaseRec rec = null;
        if (this.loadResult == LoadResult.not_loaded)
            this.initialize(context);
        if (this.loadResult != LoadResult.load_failure && this.sqlstyle == false)
        {
            int pos = this.codeIndex.getPosition(id);
            if (pos >= 0)
                rec = this.dbf.readNthItem(pos);
        }
        return rec;
    }
    
    /**
     * Appends one Journal per record, in file order, and returns true; SQL-style or failed
     * categories add nothing and return false.
     */
    public boolean getJournals(Context context, List<Journal> journalsList)
    {
        boolean result = false;
        if (this.loadResult == LoadResult.not_loaded)
            this.initialize(context);
        if (this.loadResult != LoadResult.load_failure)
        {
            if (this.sqlstyle)
                result = false;
            else
            {
                int numRecs = this.dbf.getNumberOfRecords();
                for (int i = 0; i < numRecs; i++)
                {
                    DatabaseRec rec = this.dbf.get(i);
                    byte[] recBytes = rec.getRecordBytes();
                    // The record id is built from the first four record bytes, so each record
                    // needs at least four bytes.
                    int id = PalmHelper.getInt(recBytes[0], recBytes[1], recBytes[2], recBytes[3]);
                    // parse recBytes to get title
                    StringBuilder titleSB = new StringBuilder();
                    Record.parseRecordData(recBytes, titleSB, null, null, null, null);
                    // Journals are created with a time value of 0.
                    journalsList.add(new Journal(id, this, titleSB.toString(), 0L));
                }
                result = true;
            }            
        }
        return result;
    }

    /**
     * Replaces vg's contents with a banner. In tab mode or portrait this is an image scaled to
     * panel width; otherwise it is the icon-and-text row, which also serves as the fallback.
     */
    public void setBanner(UBActivity activity, ViewGroup vg)
    {
        // remove prior banner images
        vg.removeAllViews();
        
        if (UBActivity.getTabMode() == true || UBActivity.isLandscape(activity) == false)       // tab mode OR portrait
        {
            DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
            int panelWidth;
            // In tab mode the width is twice the screen density, for example 480 pixels at 240
            // dpi; in portrait it is the full screen width.
            if (UBActivity.getTabMode() == true)
                panelWidth = dm.densityDpi*2;
            else
                panelWidth = dm.widthPixels;
            // Records whether something was added, so the icon-and-text fallback at the end runs
            // only when nothing was.
            boolean bannerHeightProcessed = false;
            if (UBActivity.isSingleChannel(activity))
            {
                // Single-channel builds use the bundled banner drawable.
                if (this.processPanelHeightFromResource(activity.getResources(), R.drawable.banner, panelWidth) == true)
                {
                    bannerHeightProcessed = true;
                    ImageView iv = new ImageView(activity);
                    iv.setImageResource(R.drawable.banner);
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, this.panelHeight);
                    vg.addView(iv, lp);
                }
            }
            else    // multi-channel
            {
                // Multi-channel lookup order: the "banner480" property blob, then an ACB resource
                // picked for panelWidth, then the DHI resource for this category name.
                byte[] imageData = this.getPropertyBytes(activity, "banner480");
                if (imageData == null)
                {
                    ResourceDB resDB = ResourceDB.getResourceDB(activity);
                    ArrayList<ResourceRec> acbRRs = new ArrayList<ResourceRec>();
                    if (resDB.getResourcesByTypeExtra(activity, "ACB", this.name, acbRRs) == true)
                        imageData = CatIcon.getImageBlobForDesiredWidth(activity, acbRRs, panelWidth);
                    if (imageData == null)
                    {
                        ResourceRec rr = resDB.getResourceByExtra(activity, this.name, "DHI");
                        if (rr != null)
                            imageData = rr.getBlob();
                    }
                    // With no banner image the icon-and-text row is added here, once.
                    if (imageData == null)
                    {
                        this.setIconAndTextBanner(activity, vg);
                        bannerHeightProcessed = true;
                    }
                }
                
                if (imageData != null)
                {
                    // A blob whose decoded width is not positive is not shown; the fallback below
                    // adds the icon row instead.
                    if (this.processPanelHeightFromBlob(imageData, panelWidth) == true)
                    {
                        bannerHeightProcessed = true;
                        BitmapDrawable bd = new BitmapDrawable(new ByteArrayInputStream(imageData));
                        ImageView iv = new ImageView(activity);
                        iv.setImageDrawable(bd);
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                        // The height from processPanelHeightFromBlob keeps the image's aspect
                        // ratio at full width, and FIT_XY stretches the image into that box.
                        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, this.panelHeight);
                        vg.addView(iv, lp);
                    }
                }
            }
            if (bannerHeightProcessed == false)
                this.setIconAndTextBanner(activity, vg);
        }
        else        // landscape, not tab mode
            this.setIconAndTextBanner(activity, vg);
    }
    
    /**
     * Computes panelHeight only while it is -1, as height * panelWidth / width in integer math, so
     * a 480x120 image at panelWidth 720 gives 120*720/480 = 180. Once the height is set, the
     * method returns true without decoding.
     */
    private boolean processPanelHeightFromBlob(byte[] blob, int panelWidth)
    {
        boolean result = true;
        if (this.panelHeight == -1)
        {
            Bitmap bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
            int w = bmp.getWidth();
            if (w > 0)
                this.panelHeight = ((bmp.getHeight()*panelWidth)/w);
            else
                result = false;
        }
        return result;
    }
    
    /**
     * Same height rule as processPanelHeightFromBlob, but measured from the bundled banner
     * drawable.
     */
    private boolean processPanelHeightFromResource(Resources r, int resId, int panelWidth)
    {
        boolean result = true;
        if (this.panelHeight == -1)
        {
            Bitmap bmp = BitmapFactory.decodeResource(r, R.drawable.banner);
            int w = bmp.getWidth();
            if (w > 0)
                this.panelHeight = ((bmp.getHeight()*panelWidth)/w);
            else
                result = false;
        }
        return result;
    }
    
    /**
     * Inflates a category list row, sets its text to the category name, and has the shared image
     * cache load the icon into the row's image view, then appends the row to vg.
     */
    private void setIconAndTextBanner(UBActivity activity, ViewGroup vg)
    {
        LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.cat_list_item, null);
        TextView tv = (TextView) ll.findViewById(R.id.list_item_text);
        tv.setText(this.getName());
        ImageView iv = (ImageView) ll.findViewById(R.id.list_item_image);
        
        CatImageCache.getCatImageCache().getCatIcon(activity, this, iv, false);

        vg.addView(ll);
    }

    /**
     * Returns false, with a log line, when loading failed; otherwise it returns the flag initSQL
     * set.
     */
    public boolean getIsSQLStyle(Context context)
    {
        if (this.loadResult == LoadResult.not_loaded)
            this.initialize(context);
        if (this.loadResult == LoadResult.load_failure)
        {
            Log.i("ub", "load fail");
            return false;
        }
        return this.sqlstyle;
    }
    
    /**
     * Returns null on load failure, and also when no SQLite record exists for catCode.
     */
    public String getSQLStyleDBPath(Context context)
    {
        if (this.loadResult == LoadResult.not_loaded)
            this.initialize(context);
        if (this.loadResult == LoadResult.load_failure)
        {
            return null;
        }
        return this.sqlDBPath;
    }
    
    /**
     * Matches the id, as text, against the name column of "ct"; any SQLite error, such as a
     * missing table, counts as not contained.
     */
    private boolean sqlcontains(int id)
    {
        boolean result = false;
        
        SQLiteDatabase sqlDB = null;
        Cursor c = null;
        try
        {
            sqlDB = SQLiteDatabase.openDatabase(this.sqlDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
            String tablename = "ct";
            String columns[] = {"*"};
            String where = "name='" + id + "'";
            c = sqlDB.query(tablename, columns, where, null, null, null, null);
            c.moveToFirst();
            if (c.getCount() > 0)
                result = true;
        }
        catch (SQLiteException sql) { ; }
        finally
        {
            if (c != null)
                c.close();
            if (sqlDB != null)
                sqlDB.close();
        }
        return result;
    }
    
    /**
     * Loads the category first; record-file categories get null, because the private lookup
     * queries only SQL-style files.
     */
    public String getProperty(Context context, String name)
    {
        if (this.loadResult == LoadResult.not_loaded)
            this.initialize(context);
        if (this.loadResult == LoadResult.load_failure)
            return null;
        return this.getProperty(name);        
    }
    
    /**
     * Reads the "value" column of the first "pt" row whose name matches; returns null when none
     * matches or a SQLite error occurs.
     */
    private String getProperty(String name)
    {
        String result = null;
        if (this.sqlstyle)
        {
            SQLiteDatabase sqlDB = null;
            Cursor c = null;
            try
            {
                sqlDB = SQLiteDatabase.openDatabase(this.sqlDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
                String tablename = "pt";
                String columns[] = {"*"};
                String where = "name=?";
                // String.valueOf turns a null name into the text "null", so a null name would
                // match a row named "null".
                c = sqlDB.query(tablename, columns, where, new String[]{String.valueOf(name)}, null, null, null);
                c.moveToFirst();
                if (c.getCount() > 0)
                    result = c.getString(c.getColumnIndexOrThrow("value"));
            }
            catch (SQLiteException sql) { ; }
            finally
            {
                if (c != null)
                    c.close();
                if (sqlDB != null)
                    sqlDB.close();
            }            
        }
        return result;        
    }

    /**
     * Delegates to the static form, which does not need this instance to be loaded.
     */
    public byte[] getPropertyBytes(Context context, String name)
    {
        return ContentCategory.getPropertyBytes(context, this.catCode, name);
    }
    
    /**
     * Two-step lookup: the property value is not the data itself but the name of a "dt" row, whose
     * "data" blob is returned. Returns null when either step finds nothing, and each step opens
     * the database separately.
     */
    public static byte[] getPropertyBytes(Context context, int catCode, String name)
    {
        byte[] result = null;

        String propertyRid = ContentCategory.getProperty(context, catCode, name);
        Log.i("jjj", "catCode: " + catCode + "getPropertyBytes(), name: " + name);
        
        if (propertyRid != null)
        {
            String baseDataDir = context.getString(R.string.base_data_dir);
            String crId = PropsLoader.getCreatorId(context);
            SQLiteRec srec = SQLiteDB.getRecByCatcode(catCode, baseDataDir, crId);
            if (srec != null)
            {
                SQLiteDatabase sqlDB = null;
                Cursor c = null;
                try
                {
                    sqlDB = SQLiteDatabase.openDatabase(UBActivity.getDataDir(baseDataDir, crId) + srec.getDBName(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
                    String tablename = "dt";
                    String columns[] = {"*"};
                    String where = "name=?";
                    c = sqlDB.query(tablename, columns, where, new String[]{propertyRid}, null, null, null);
                    c.moveToFirst();
                    if (c.getCount() > 0)
                        result = c.getBlob(c.getColumnIndexOrThrow("data"));
                }
                catch (SQLiteException sql) { ; }
                finally
                {
                    if (c != null)
                        c.close();
                    if (sqlDB != null)
                        sqlDB.close();
                }                
            }
        }
        return result;        
    }
    
    /**
     * Finds the database through catCode alone, so it works without a loaded instance and
     * regardless of sqlstyle; any SQLite error, such as a missing "pt" table, yields null.
     */
    public static String getProperty(Context context, int catCode, String name)
    {
        String result = null;
        String baseDataDir = context.getString(R.string.base_data_dir);
        String crId = PropsLoader.getCreatorId(context);
        SQLiteRec srec = SQLiteDB.getRecByCatcode(catCode, baseDataDir, crId);
        if (srec != null)
        {
            SQLiteDatabase sqlDB = null;
            Cursor c = null;
            try
            {
                sqlDB = SQLiteDatabase.openDatabase(UBActivity.getDataDir(baseDataDir, crId) + srec.getDBName(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
                String tablename = "pt";
                String columns[] = {"*"};
                String where = "name=?";
                c = sqlDB.query(tablename, columns, where, new String[]{String.valueOf(name)}, null, null, null);
                c.moveToFirst();
                if (c.getCount() > 0)
                    result = c.getString(c.getColumnIndexOrThrow("value"));
            }
            catch (SQLiteException sql) { ; }
            finally
            {
                if (c != null)
                    c.close();
                if (sqlDB != null)
                    sqlDB.close();
            }                
        }
        return result;
    }
    
    /**
     * Does not check for load failure; returns whatever initSQL set, false by default.
     */
    public boolean getIsExamsCat(Context context)
    {
        if (this.loadResult == LoadResult.not_loaded)
            this.initialize(context);
        return this.examsCat;
    }
    
    /**
     * Runs even if initialization failed; the exam comes from the cache or the database.
     */
    public Exam getExam(Context context, int testId)
    {
        if (this.loadResult == LoadResult.not_loaded)
            this.initialize(context);
        return loadExam(testId);
    }

    /**
     * Builds an exam from the "ts" row with this id, adds its "tq" questions sorted by q_order,
     * reads the "randomize" flag from "tp", and caches the result. Returns null when no test row
     * exists or a SQLite error occurs.
     */
    private Exam loadExam(int testId)
    {
        Exam exam = null;
        if (this.examCache.containsKey(testId) == true)
            exam = this.examCache.get(testId);
        else
        {
            SQLiteDatabase sqlDB = null;
            Cursor c = null;
            try
            {
                sqlDB = SQLiteDatabase.openDatabase(this.sqlDBPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
                String tablename = "ts";
                String columns[] = {"*"};
                String where = Exam.TSDBCol.id.name() + "=" + testId;
                c = sqlDB.query(tablename, columns, where, null, null, null, null);
                c.moveToFirst();
                if (c.getCount() > 0)
                {
                    // Exam reads its fields from the cursor's current row, so moveToFirst must
                    // come before this call.
                    exam = new Exam(c, this.catCode);
                    tablename = "tq";
                    columns = new String[]{"*"};
                    where = Question.TQDBCol.test_id.name() + "=" + testId;
                    String orderBy = Question.TQDBCol.q_order.name();
                    Cursor qc = sqlDB.query(tablename, columns, where, null, null, null, orderBy);
                    qc.moveToFirst();
                    final int numQuestions = qc.getCount();
                    // Each Question reads the row under the cursor before the cursor advances, so
                    // questions are added in q_order.
                    for (int qI = 0; qI < numQuestions; qI++)
                    {
                        Question q = new Question(qc, this);
                        exam.addQuestion(q);
                        qc.moveToNext();
                    }
                    qc.close();
                    // test parameters:
                    tablename = "tp";
                    columns = new String[]{"*"};
                    where = "test_id=" + testId + " and name='randomize'";
                    Cursor pc = sqlDB.query(tablename, columns, where, null, null, null, null);
                    pc.moveToFirst();
                    boolean randomize = false;
                    // Randomization is on only when a "randomize" parameter exists with the value
                    // exactly "true"; a missing row leaves it off.
                    if (pc.getCount() > 0)
                        randomize = pc.getString(pc.getColumnIndexOrThrow("value")).equals("true");
                    exam.setRandomize(randomize);
                    pc.close();
                    // Only exams that were actually found reach the cache.
                    this.examCache.put(testId, exam);
                }
            }
            catch (SQLiteException sql)
            {
                Log.e("jjj", "ContentCategory loadExam(): " + sql.toString());
            }
            finally
            {
                if (c != null)
                    c.close();
                if (sqlDB != null)
                    sqlDB.close();
            }
        }
        return exam;
    }
    
    /**
     * Builds "z_" + the name cut to 24 characters + "_" + the creator id. For example,
     * "Cardiology" with creator "AB12" gives "z_Cardiology_AB12", and a 30-character name keeps
     * only its first 24 characters.
     */
    public static String getDBNAME(String catName, String creatorId)
    {
        String dbName = CAT_PREFIX;
        if (catName.length() > 24)
            dbName += catName.substring(0,24);
        else
            dbName += catName;
        dbName += "_";
        dbName += creatorId;
        
        return dbName;
    }
    
    @Override
    public boolean getIsClickable()
    {
        // Every content category reports itself as clickable.
        return true;
    }
    
    @Override
    public String toString()
    {
        // Appends the category code in parentheses, such as "(42)", after the superclass text.
        return super.toString() + "(" + this.catCode + ")";
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    /**
     * Writes the superclass state and then catCode; the Parcel constructor must read them back in
     * that order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.catCode);
    }

    /**
     * Lets Android rebuild instances from a parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<ContentCategory> CREATOR = new Parcelable.Creator<ContentCategory>()
    {
        public ContentCategory createFromParcel(Parcel source)
        {
            return new ContentCategory(source);
        }
    
        public ContentCategory[] newArray(int size)
        {
            return new ContentCategory[size];
        }
    };
    
    /**
     * Creates one style per level 0 to 3 from the "css" property, using an empty string when the
     * property is missing or the category failed to load.
     */
    public void initSectionsIndexLevelStyles(Context context)
    {
        String css = this.getProperty(context, "css");
        if (css == null)
            css = "";
        for (int i = 0; i < 4; i++)
        {
            SectionLevelStyle sls = new SectionLevelStyle();
            sls.setBackgroundColorForLevel(css, i);
            sls.setFontColorForLevel(css, i);
            this.sectionLevelStyleMap.put(i, sls);
        }
    }

	/**
	 * True only when the "fts" property equals "true", ignoring case; null or any other value
	 * gives false.
	 */
	public boolean getIsFTSCategory(Context context)
	{
		boolean result = false;
		String fts = this.getProperty(context, "fts");
		Log.i("fts", "FTSL: " + fts);
		if (fts != null && fts.equalsIgnoreCase("true"))
			result = true;
		return result;
	}
}
