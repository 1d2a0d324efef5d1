/*
 * Keeps the app's settings in one cached Properties object that mirrors a properties file in the
 * app directory. getProperties builds the object on first use or whenever the file has vanished;
 * the constructor then either loads the file or fills in defaults and writes them out. Typed
 * getters and setters keyed by the Property enum sit on top. The setters that take a Context save
 * at once, while the others change only memory until some later save(context). Changing the
 * customer key also wipes the data and app directories.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

/*
 * app properties, kept in unbound.properties in the app directory
 */
public class PropsLoader extends Properties {

    public static final String FAM_DRUG_CID = "CQfd";
    public static final String PROPS_FILE_NAME = "unbound.properties";

    private static final long serialVersionUID = 1712505737022212965L;
    /**
     * Shared cache; null means the next getProperties builds a fresh object.
     */
    private static PropsLoader instance = null;

    /**
     * Because the file is checked on every call, once it is deleted the next call discards the
     * cached values and starts again from defaults.
     */
    public static PropsLoader getProperties(android.content.Context context) {
        File dbFile = new File(UBActivity.getAppDir(context) + PROPS_FILE_NAME);
        if (!dbFile.exists()) {
            Log.i("sync", "new props");
            instance = null;
        }
        if (instance == null) {
            instance = new PropsLoader(context);
        }
        return instance;
    }

    private PropsLoader(Context context) {
        try {
            String fileName = UBActivity.getAppDir(context) + PROPS_FILE_NAME;
            File f = new File(fileName);
            if (f.exists()) {
                // A load failure is logged and leaves the object with whatever was read so far.
                try (InputStream is = new DataInputStream(new FileInputStream(fileName))) {
                    load(is);
                }
            } else {  //puts default values into properties
                // Defaults exist only for a brand-new file; loading an existing file adds none, so
                // a key missing from it falls back to each getter's own default.
                setProperty(Property.base_url.name(), PalmHelper.DEFAULT_BASE_URL);
                setProperty(Property.du, "0");
                setProperty(Property.dustats, "0");
                setProperty(Property.rating_open_ctr, "1");
                setProperty(Property.preview_status, "0");
                // Writing at once means the next getProperties finds the file and keeps this
                // instance.
                save(context);//write properties file to storage
            }
        } catch (Exception e) {
            Log.e("ub", "could not load Properties file [" + PROPS_FILE_NAME + "]: " + e);
        }
    }

    /**
     * checks for the existence of the properties file
     *
     * @return true if the props file exists. false otherwise.
     */
    public boolean fileInitiated(Context context) {
        String fileName = UBActivity.getAppDir(context) + PROPS_FILE_NAME;
        File f = new File(fileName);
        return f.exists();
    }

    /**
     * A URL containing the substring tested here is replaced by the default; any other gains a
     * trailing slash if it lacks one. Applied both when storing and when reading, so values loaded
     * from an older file are normalised too.
     */
    private String correctBaseUrl(Context context, String baseUrl) {
        return (baseUrl.contains("cogniq")) ? PalmHelper.DEFAULT_BASE_URL
                : !baseUrl.endsWith("/") ? baseUrl + "/" : baseUrl;
    }

    public String getBaseUrl(Context context) {
        return correctBaseUrl(context, getProperty(Property.base_url, PalmHelper.DEFAULT_BASE_URL));
    }

    /**
     * The stored key defaults to "", never null, so setting the first non-empty key already counts
     * as a change and wipes both directories. The new key is set in memory only: it reaches disk
     * on a later save(context), and if the wipe removed the properties file, a getProperties
     * before that save rebuilds from defaults and drops it.
     */
    public void setCustomerKey(Context context, String customerKey) {
        ResourceDB.getResourceDB(context);

        String curKey = this.getCustomerKey();
        boolean custKeyChanging = false;
        if (curKey == null || !curKey.equals(customerKey)) {
            custKeyChanging = true;
        }

        if (custKeyChanging) // customer key changed
        {
            String dataDir = UBActivity.getDataDir(context);
            // deleteDir reports trouble through a non-empty returned message; an empty string
            // means the deletion went through.
            String dataDirExceptionStr = UBActivity.deleteDir(new File(dataDir));

            String appDir = UBActivity.getAppDir(context);
            String appDirExceptionStr = UBActivity.deleteDir(new File(appDir));

            if (dataDirExceptionStr.length() > 0 || appDirExceptionStr.length() > 0) {
                Log.e("jjj", "could not remove encrypted resources due to change in customer key, curKey: " + curKey + ", customerKey: " + customerKey);
                String toastMsg = "";
                // When both deletions fail, the toast names the data directory path.
                if (dataDirExceptionStr.length() > 0) {
                    toastMsg = "Could not remove the data directory. Please remove it manually. Path: " + dataDir;
                } else {
                    toastMsg = "Could not remove the app data. Please reinstall the app and try again.";
                }

                Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();

            } else {
                Log.i("jjj", "successfully removed previously downloaded data while storing customer key");
            }
        }

        setProperty(Property.customer_key, customerKey);
    }

    public boolean containsCustomerKey() {
        return containsKey(Property.customer_key.name());
    }

    public String getCustomerKey() {
        return getProperty(Property.customer_key, "");
    }

    public void setCreatorId(String creatorId) {
        setProperty(Property.creator_id, creatorId);
    }

    /**
     * Falls back to the app's string resource when no creator id is stored or it is empty.
     */
    public static String getCreatorId(Context c) {
        PropsLoader pl = getProperties(c);
        String crId = pl.getCreatorId();
        if (crId.length() == 0) {
            crId = c.getString(R.string.creator_id);
        }

        return crId;
    }

    private String getCreatorId() {
        return getProperty(Property.creator_id, "");
    }

    public void setBaseUrl(Context context, String newBaseUrl) {
        setProperty(Property.base_url, correctBaseUrl(context, newBaseUrl));
    }

    /**
     * Stored text "0" to "4" maps to the same number; a missing key or any other text gives -1.
     */
    public int getPreviewStatus() {
        if (containsKey(Property.preview_status)) {
            String pStatusStr = getProperty(Property.preview_status, " ");
            if (pStatusStr.equals("0")) {
                return 0;
            } else if (pStatusStr.equals("1")) {
                return 1;
            } else if (pStatusStr.equals("2")) {
                return 2;
            } else if (pStatusStr.equals("3")) {
                return 3;
            } else if (pStatusStr.equals("4")) {
                return 4;
            }
        }
        return -1;
    }

    /**
     * -1, meaning no status or an unknown one, counts as FULL along with 3 and 4.
     */
    public String previewOrFullForAnalytics() {
        int previewStatus = getPreviewStatus();
        if (previewStatus == 0 || previewStatus == 1 || previewStatus == 2) {
            return "PREVIEW";
        } else {
            return "FULL";
        }
    }

    /*
     * 0, 1, 2 - preview modes
     * 3 - full mode
     * 4 - reported as full for analytics
     * other values are ignored
     */
    public void setPreviewStatus(int pStatus) {
        switch (pStatus) {
            case 0:
                setProperty(Property.preview_status, "0");
                break;
            case 1:
                setProperty(Property.preview_status, "1");
                break;
            case 2:
                setProperty(Property.preview_status, "2");
                break;
            case 3:
                setProperty(Property.preview_status, "3");
                break;
            case 4:
                setProperty(Property.preview_status, "4");
                break;
        }
    }

    /**
     * Only the exact text "true" counts; a missing key or anything else reads as false.
     */
    public boolean getDoSync() {
        return getProperty(Property.do_a_sync, "false").equals("true");
    }

    /**
     * Saving writes the whole object, so changes made earlier through the setters without a
     * Context are written too.
     */
    public void setDoSync(boolean b, Context context) {
        setProperty(Property.do_a_sync, b ? "true" : "false");
        save(context);
    }

    public boolean getNotifLaunched() {
        return getProperty(Property.notif_launched, "false").equals("true");
    }

    public void setNotifLaunched(boolean b, Context context) {
        setProperty(Property.notif_launched, b ? "true" : "false");
        save(context);
    }

    public String getNewSyncKeysum() {
        return getProperty(Property.new_sync_keysum, "");
    }

    public void setNewSyncKeysum(String keysum, Context context) {
        setProperty(Property.new_sync_keysum, keysum);
        save(context);
    }

    public String getSyncKeysum() {
        return getProperty(Property.sync_keysum, "");
    }

    public void setSyncKeysum(String keysum, Context context) {
        setProperty(Property.sync_keysum, keysum);
        save(context);
    }

    public void setSuperUser( String superUser, Context context )
    {
        setProperty(Property.super_user, superUser);
        save(context);
    }

    public String getSuperUser() {
        // Returns text, defaulting to "false", rather than a boolean.
        return getProperty(Property.super_user, "false");
    }

    public Object setProperty(Property prop, String value)  {
        return setProperty(prop.name(), value);
    }

    public String getProperty(Property prop, String defaultValue) {
        return getProperty(prop.name(), defaultValue);
    }

    public boolean containsKey(Property prop) {
        return containsKey(prop.name());
    }

    public void remove(Property prop) {
        remove(prop.name());
    }

    /**
     * save properties to default file that we keep all this nonsense in
     */
    public void save(Context context) {
        try {
            String fullFileName = UBActivity.getAppDir(
                    context) + PropsLoader.PROPS_FILE_NAME;

            File f = new File(fullFileName);
            if (!f.exists()) {
                f.createNewFile();
            }
            if (f.exists()) {
                try (FileOutputStream os = new FileOutputStream(fullFileName)) {
                    store(os, "");
                    os.flush();
                }
            }
        } catch (Exception e) {
            Log.e("ub", e.toString());
            Log.e("ub", "could not save Properties file [" + PropsLoader.PROPS_FILE_NAME + "]");
        }
    }

    /**
     * Removes only the file; the cached instance keeps its values until the next getProperties
     * sees the file missing and replaces it with defaults.
     */
    public void deletePropertiesFile(Context context) {
        try {
            String fullFileName = UBActivity.getAppDir(
                    context) + PropsLoader.PROPS_FILE_NAME;
            File f = new File(fullFileName);
            //make sure the file is present before attempting to delete.
            //if it does not exist, we get a false return from f.delete()
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
            Log.e("ub", "could not delete Properties file: " + e.toString());
        }
    }

    /**
     * Makes the next getProperties build a new object from whatever file is on disk.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Stored keys are the constant names, so renaming a constant leaves values saved under the old
     * name unreachable.
     */
    public static enum Property {

        base_url,
        customer_key,
        creator_id,
        preview_status,
        partner_id,
        inventory_id,
        login_method,
        bypass_central_sign_in,
        force_phone_mode,

        du,
        dustats,
        nrr,

        rating_open_ctr,
        rating_done,
        rating_remind_later,
        syncing,
        donesyncing,
        lastsync,
        lastsyncbuild,
        decksupdating,

        PRE_KEY_ACTIVATE_URL,

        do_a_sync,

        notif_launched,

        sync_keysum,
        new_sync_keysum,

        super_user,

        acct_info_email,
        acct_info_username,

        interactionskey,

        favs_filter;
    }
}
