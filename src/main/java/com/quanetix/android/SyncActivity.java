/*
 * Signs an account in at the server, downloads and installs its content, and reports the outcome
 * to the caller. startSync sends the sign-in from a worker thread, and the reply returns through
 * uiHandler as SIGNED_IN or FAILED. signedIn then starts a second worker that downloads into the
 * temp dir, installs, sends kept forms and syncs favorites and notes before posting DONE.
 * syncStatus is shared with the workers: it carries progress to the UI and the cancel request
 * back, and while it is non-null a sync is running.
 */
package com.quanetix.android;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.sync.KeepDB;
import com.quanetix.android.sync.KeepRec;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncStatus;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sync screen: asks for what the login method needs, signs in at the server (appinit),
 * downloads the account's content files into the temp data dir, moves them into the data dir only
 * when all arrived, syncs favorites and notes, marks the sync done and returns to the home activity.
 */
public class SyncActivity extends UBActivity {

	private static final String TAG = "SyncActivity";
	private EditText keyET, usernameET, passwordET, emailET;
	private Button startB, cancelB;
	private ProgressBar progressPB;
	private TextView statusTV;
	/**
	 * One of the FLAG_LOGIN_METHOD_ values; it decides which fields show and which parameters the
	 * sign-in sends.
	 */
	private String loginMethod;
	private boolean previewSyncing, iapLoginSyncing;
	/**
	 * Volatile because worker threads read it while the UI thread sets and clears it.
	 */
	private volatile SyncStatus syncStatus = null;

	/** UI side of the worker: SyncStatus reports, then DONE / FAILED / SIGNED_IN. */
	private static final int SIGNED_IN = 10, DONE = 11, FAILED = 12;
	/**
	 * Handles messages on the main thread, where workers post because views may be touched only
	 * there.
	 */
	private final Handler uiHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case SyncStatus.TEXT:
					statusTV.setText((String) msg.obj);
					break;
				case SyncStatus.PROGRESS:
					// PROGRESS messages carry the done count in arg1 and the total in arg2.
					progressPB.setMax(msg.arg2);
					progressPB.setProgress(msg.arg1);
					break;
				case SIGNED_IN:
					signedIn((JSONObject) msg.obj);
					break;
				case DONE:
					syncDone((String) msg.obj);
					break;
				case FAILED:
					syncFailed((String) msg.obj);
					break;
			}
			return true;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_activity_ll);
		previewSyncing = getIntent().getStringExtra(IntentExtraField.preview_syncing.name()) != null;
		iapLoginSyncing = getIntent().getStringExtra(IntentExtraField.iap_login_syncing.name()) != null;
		PropsLoader props = PropsLoader.getProperties(this);
		// this screen is the sync: UBActivity.onResume must not ask for another one
		props.setDoSync(false, this);

		keyET = (EditText) findViewById(R.id.sync_key_et);
		usernameET = (EditText) findViewById(R.id.sync_username_et);
		passwordET = (EditText) findViewById(R.id.sync_password_et);
		emailET = (EditText) findViewById(R.id.sync_email_et);
		startB = (Button) findViewById(R.id.sync_start_b);
		cancelB = (Button) findViewById(R.id.sync_cancel_b);
		progressPB = (ProgressBar) findViewById(R.id.sync_pb);
		statusTV = (TextView) findViewById(R.id.sync_status_tv);
		TextView promptTV = (TextView) findViewById(R.id.sync_prompt_tv);

		// Purchase logins and username/password apps always use username and password; any other
		// method not matched below keeps the layout's fields as they are.
		loginMethod = iapLoginSyncing || isUsernamePasswordApp(this) ? FLAG_LOGIN_METHOD_USERNAME_PASSWORD
				: getLoginMethodFlag(this);
		if (loginMethod.equals(FLAG_LOGIN_METHOD_USERNAME_PASSWORD)) {
			promptTV.setText(R.string.sync_screen_prompt_up);
			keyET.setVisibility(View.GONE);
			usernameET.setVisibility(View.VISIBLE);
			passwordET.setVisibility(View.VISIBLE);
		} else if (loginMethod.equals(FLAG_LOGIN_METHOD_REGISTRATION) ||
				loginMethod.equals(FLAG_LOGIN_METHOD_REGISTRATION_OPTIONAL)) {
			boolean reg = loginMethod.equals(FLAG_LOGIN_METHOD_REGISTRATION);
			promptTV.setText(reg ? R.string.sync_screen_prompt_reg : R.string.sync_screen_prompt_rego);
			keyET.setVisibility(reg ? View.GONE : View.VISIBLE);
			emailET.setVisibility(View.VISIBLE);
		}
		// The stored key pre-fills the key field.
		keyET.setText(props.getCustomerKey());

		startB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSync(false);
			}
		});
		cancelB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// An account that already has a key (an update, an interrupted sync, a preview key) syncs
		// at once; a first sign-in waits for the user.
		if (!iapLoginSyncing && props.getCustomerKey().length() > 0) {
			startSync(true);
		}
	}

	@Override
	public void onBackPressed() {
		// While a sync runs, back only asks the workers to stop; the failure message that follows
		// gives the form back.
		if (syncStatus != null) {
			syncStatus.requestCancel();
			return;
		}
		Intent i = new Intent();
		// With content the app starts again on it; without any, leaving the sync screen ends the app.
		IntentExtraField f = PropsLoader.getProperties(this).getProperty(PropsLoader.Property.donesyncing,
				"false").equals("true") ? IntentExtraField.reset_app : IntentExtraField.exit_app;
		i.putExtra(f.name(), f.name());
		// Result code 1, with reset_app or exit_app as an extra whose value is its own name.
		setResult(1, i);
		finish();
	}

	private void startSync(boolean withStoredKey) {
		final PropsLoader props = PropsLoader.getProperties(this);
		final HashMap<String, String> params = new HashMap<String, String>();
		// A stored key signs in by itself; otherwise the parameters follow the login method.
		// Example: registration sends only em, while optional registration sends ck plus em when
		// an address is typed.
		if (withStoredKey) {
			params.put("ck", props.getCustomerKey());
		} else if (loginMethod.equals(FLAG_LOGIN_METHOD_USERNAME_PASSWORD)) {
			params.put("un", usernameET.getText().toString().trim());
			params.put("pw", passwordET.getText().toString());
		} else if (loginMethod.equals(FLAG_LOGIN_METHOD_REGISTRATION)) {
			params.put("em", emailET.getText().toString().trim());
		} else {
			params.put("ck", keyET.getText().toString().trim());
			// optional registration: the e-mail address, when given, is registered with the key
			String email = emailET.getText().toString().trim();
			if (loginMethod.equals(FLAG_LOGIN_METHOD_REGISTRATION_OPTIONAL) && email.length() > 0) {
				params.put("em", email);
			}
		}
		// This check runs before the fixed parameters are added, so only what the user typed, or
		// the stored key, can trigger the empty-field message.
		for (String v : params.values()) {
			if (v.length() == 0) {
				showMessage(getString(R.string.sync_screen_empty_field));
				return;
			}
		}
		// -1 from getConnectionType means there is no network.
		if (getConnectionType(this) == -1) {
			showMessage(getString(R.string.no_connection_msg));
			return;
		}
		params.put("lm", loginMethod);
		params.put("pl", getPlatform(getTabMode()));
		params.put("dt", getDeviceType(this));
		params.put("hh", getUserName());
		params.put("bs", getBuildString(this));
		params.put("cid", PropsLoader.getCreatorId(this));
		params.put("nao", "" + getNAO(this));
		params.put("nrr", "" + getNRR(this));

		// The form is locked before the worker starts, so a second tap cannot start another
		// sign-in.
		setBusy(true);
		syncStatus = new SyncStatus(uiHandler);
		syncStatus.setText(getString(R.string.sync_screen_signing_in));
		final String url = props.getBaseUrl(this) + MAIN_SERVLET_NAME + "/" + SIGNIN_API_NAME;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// An IOException leaves reply empty, which is reported as the server being
				// unreachable.
				String reply = "";
				try {
					reply = PalmHelper.readPost(url, params);
				} catch (IOException e) {
					Log.e(TAG, "appinit: " + e);
				}
				String error = getString(R.string.sync_screen_server_unreachable);
				if (reply.length() > 0) {
					try {
						JSONObject jo = new JSONObject(reply);
						// Only status 1 with a non-empty customer_key counts as signed in;
						// otherwise the server's message, or a generic failure, is posted as
						// FAILED.
						if (jo.optInt("status") == 1 && jo.optString("customer_key").length() > 0) {
							uiHandler.sendMessage(uiHandler.obtainMessage(SIGNED_IN, jo));
							return;
						}
						error = jo.optString("message", getString(R.string.sync_screen_sign_in_failed));
					} catch (JSONException e) {
						error = getString(R.string.sync_screen_sign_in_failed);
					}
				}
				uiHandler.sendMessage(uiHandler.obtainMessage(FAILED, error));
			}
		}).start();
	}

	/** Stores the account's key (a new key clears the old account's files) and starts the download. */
	private void signedIn(final JSONObject account) {
		PropsLoader props = PropsLoader.getProperties(this);
		final String customerKey = account.optString("customer_key");
		// SyncNotes state belongs to the previous key, so its instance is reset before the new key
		// is stored.
		if (!customerKey.equals(props.getCustomerKey())) {
			SyncNotes.resetInstance();
		}
		props.setCustomerKey(this, customerKey);
		props.setProperty(PropsLoader.Property.acct_info_email, account.optString("email"));
		props.setProperty(PropsLoader.Property.acct_info_username, account.optString("username"));
		// syncing stays true until syncDone or syncFailed sets it back, so an interrupted sync
		// leaves it set.
		props.setProperty(PropsLoader.Property.syncing, "true");
		props.save(this);
		final String baseUrl = props.getBaseUrl(this);
		final String dataDir = getDataDir(this);
		final String tempDir = getDataTempDir(this);
		final JSONArray files = account.optJSONArray("files");
		final String ck = Uri.encode(customerKey);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = download(baseUrl, ck, files, tempDir);
				// Catches a cancel that arrives after the last file, which would otherwise go on
				// to install.
				if (error == null && syncStatus.getCancelRequested()) {
					error = getString(R.string.sync_screen_cancelled);
				}
				if (error != null) {
					// On any failure the temp dir is removed and dataDir is left as it was.
					deleteDir(new File(tempDir));
					uiHandler.sendMessage(uiHandler.obtainMessage(FAILED, error));
					return;
				}
				syncStatus.setText(getString(R.string.sync_screen_installing));
				// Fetched before installing and carried through DONE, so syncDone can store it as
				// sync_keysum.
				String keysum = PalmHelper.readUrl(null, baseUrl + MAIN_SERVLET_NAME + "/" + KEYSUM_API_NAME +
						"?ck=" + ck + "&pl=an");
				install(files, tempDir, dataDir);
				sendKept(baseUrl, customerKey);
				syncStatus.setText(getString(R.string.sync_screen_syncing_savables));
				// A runtime failure in the favorites or notes sync is logged and does not keep the
				// sync from being marked done.
				try {
					SyncFavorites.getSyncFavorites(getApplicationContext()).syncUnthreaded(syncStatus, customerKey);
					SyncNotes.getSyncNotes(getApplicationContext()).syncUnthreaded(syncStatus, false, customerKey);
				} catch (RuntimeException e) {
					Log.e(TAG, "favorites/notes sync: " + e);
				}
				uiHandler.sendMessage(uiHandler.obtainMessage(DONE, keysum));
			}
		}).start();
	}

	/** Downloads every file into tempDir; returns null, or the reason it failed. */
	private String download(String baseUrl, String ck, JSONArray files, String tempDir) {
		// Starting from an emptied temp dir keeps leftovers of an interrupted sync out of the
		// install.
		deleteDir(new File(tempDir));
		new File(tempDir).mkdirs();
		if (files == null || files.length() == 0) {
			return "the account has no content";
		}
		int n = files.length();
		// A cancel request ends the loop between files; the caller then reports cancellation.
		for (int i = 0; i < n && !syncStatus.getCancelRequested(); i++) {
			JSONObject f = files.optJSONObject(i);
			String name = f.optString("name");
			String title = f.optString("title", name);
			// tempDir + name is used directly as the path, so names with a slash are refused and
			// tempDir must end with a separator.
			if (name.length() == 0 || name.contains("/")) {
				return "bad file name: " + name;
			}
			// Progress before file i is i of n, for example 0 of 3 first and 3 of 3 after the
			// loop.
			syncStatus.setProg(i, n);
			boolean ok;
			try {
				FileOutputStream fos = new FileOutputStream(tempDir + name);
				ok = PalmHelper.readBinaryUrlToFile(fos, baseUrl + MAIN_SERVLET_NAME + "/content?ck=" + ck +
						"&f=" + Uri.encode(name), syncStatus, getString(R.string.sync_screen_downloading, title,
						i + 1, n), true);
				fos.close();
			} catch (IOException e) {
				return e.toString();
			}
			// A failed read that was not a cancel returns the status error, or the file's title
			// when there is no error.
			if (!ok && !syncStatus.getCancelRequested()) {
				return syncStatus.getError() != null ? syncStatus.getError() : title;
			}
		}
		syncStatus.setProg(n, n);
		return null;
	}

	/** Replaces the content files in dataDir with the downloaded ones; user files stay. */
	private void install(JSONArray files, String tempDir, String dataDir) {
		// Counting has to happen while the old category DBs are still in dataDir.
		countNewRecords(files, tempDir, dataDir);
		File[] old = new File(dataDir).listFiles();
		if (old != null) {
			for (File f : old) {
				// Only content files and their journal, WAL and shm companions are deleted; other
				// files in dataDir stay.
				if (f.isFile() && isContentFile(f.getName())) {
					f.delete();
				}
			}
		}
		for (int i = 0; i < files.length(); i++) {
			String name = files.optJSONObject(i).optString("name");
			// A file that fails to move is logged, and the install goes on with the rest.
			if (!new File(tempDir + name).renameTo(new File(dataDir + name))) {
				Log.e(TAG, "could not move " + name);
			}
		}
		deleteDir(new File(tempDir));
		// the cached category list was read from the old cats.db
		CategoriesDB.resetInstance();
	}

	/**
	 * For each category DB that replaces one the app has, adds the number of records the new one brings to the
	 * category's count of new items (BadgePropsLoader, by category code), which the tablet home shows on its tile.
	 */
	private void countNewRecords(JSONArray files, String tempDir, String dataDir) {
		BadgePropsLoader badges = BadgePropsLoader.getProperties(this);
		for (int i = 0; i < files.length(); i++) {
			String name = files.optJSONObject(i).optString("name");
			// Only numbered category DBs already present in dataDir are compared; a brand-new
			// category adds nothing.
			if (!name.matches("[0-9]+\\.db") || !new File(dataDir + name).exists()) {
				continue;
			}
			try (SQLiteDatabase db = SQLiteDatabase.openDatabase(tempDir + name, null, SQLiteDatabase.OPEN_READONLY)) {
				db.execSQL("ATTACH DATABASE ? AS old", new Object[]{dataDir + name});
				// With the old DB attached, a record counts as new when its name is absent from
				// the old ct table. Example: 5 new names and a stored badge of 2 give 7.
				Cursor c = db.rawQuery("SELECT count(*) FROM ct WHERE name NOT IN (SELECT name FROM old.ct)", null);
				int n = c.moveToFirst() ? c.getInt(0) : 0;
				c.close();
				String catCode = name.replace(".db", "");
				if (n > 0) {
					badges.setProperty(catCode, "" + (n + Integer.parseInt(badges.getProperty(catCode, "0"))), this);
				}
			} catch (SQLiteException e) {
				Log.e(TAG, "new records of " + name + ": " + e);
			}
		}
	}

	private static boolean isContentFile(String name) {
		// Strips a trailing -journal, -wal or -shm, so "12.db-wal" is judged as "12.db".
		String base = name.replaceAll("-(journal|wal|shm)$", "");
		return base.equals("cats.db") || base.equals("resources.db") || base.matches("[0-9]+\\.db") ||
				base.startsWith("z_") || base.startsWith("i_") || base.matches("journal_[0-9]+\\.db");
	}

	/** Sends the survey forms kept since the last sync; each one the server took is dropped. */
	private void sendKept(String baseUrl, String customerKey) {
		KeepDB kdb = new KeepDB();
		ArrayList<KeepRec> recs = kdb.getEntries(this);
		for (KeepRec r : recs) {
			HashMap<String, String> p = new HashMap<String, String>();
			p.put("cmd", "keepapi");
			p.put("ck", customerKey);
			p.put("url", r.getUrl());
			p.put("code", "" + r.getCode());
			p.put("ui", "" + r.getUi());
			p.put("bundle", "" + r.getBundleResID());
			p.put("time", "" + r.getTime());
			try {
				// A failed post or a reply that is not JSON keeps the entry for the next sync.
				if (new JSONObject(PalmHelper.readPost(baseUrl + MAIN_SERVLET_NAME, p)).optInt("status") == 1) {
					kdb.deleteEntry(this, r);
				}
			} catch (IOException | JSONException e) {
				Log.e(TAG, "keep: " + e);
			}
		}
	}

	private void syncDone(String keysum) {
		// Cleared first, so back no longer cancels and behaves as on the idle form.
		syncStatus = null;
		PropsLoader props = PropsLoader.getProperties(this);
		props.setProperty(PropsLoader.Property.syncing, "false");
		props.setProperty(PropsLoader.Property.donesyncing, "true");
		props.setProperty(PropsLoader.Property.lastsync, "" + System.currentTimeMillis());
		props.setProperty(PropsLoader.Property.lastsyncbuild, getBuildString(this));
		props.setProperty(PropsLoader.Property.sync_keysum, keysum);
		props.remove(PropsLoader.Property.new_sync_keysum);
		props.save(this);
		recheckResources(this);
		isSingleChannel(this, true);
		statusTV.setText(R.string.content_up_to_date);
		Intent i = new Intent();
		// The preview home screen draws itself again; otherwise the app starts again on the new content.
		IntentExtraField f = previewSyncing ? IntentExtraField.preview_syncing : IntentExtraField.reset_app;
		i.putExtra(f.name(), f.name());
		setResult(1, i);
		finish();
	}

	private void syncFailed(String message) {
		syncStatus = null;
		PropsLoader props = PropsLoader.getProperties(this);
		props.setProperty(PropsLoader.Property.syncing, "false");
		props.save(this);
		setBusy(false);
		// a cancelled download says so in its own words, not as a failure
		showMessage(message.equals(getString(R.string.sync_screen_cancelled)) ? message
				: getString(R.string.sync_screen_failed, message));
	}

	/**
	 * Locks the inputs while a sync runs; the progress bar shows only then and restarts at zero.
	 */
	private void setBusy(boolean busy) {
		startB.setEnabled(!busy);
		keyET.setEnabled(!busy);
		usernameET.setEnabled(!busy);
		passwordET.setEnabled(!busy);
		emailET.setEnabled(!busy);
		progressPB.setVisibility(busy ? View.VISIBLE : View.GONE);
		progressPB.setProgress(0);
	}

	/**
	 * Shows the message both in the status line and in a dialog.
	 */
	private void showMessage(String message) {
		statusTV.setText(message);
		showMessageDialog(this, message, null);
	}
}
