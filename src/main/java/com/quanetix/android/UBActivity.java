/*
 * Acts as the common base activity for the app's screens. onCreate sizes the device as tablet or
 * phone, caches which optional resources exist, binds in-app billing for previewable apps and
 * installs a process-wide cookie store. onStart and onResume decide whether to offer a content
 * sync or a rating prompt. onActivityResult passes navigation results up the activity stack by
 * finishing with the same extras. A sync check fetches a keysum on a background thread and hands
 * it to a main-thread Handler, which reports that content is current, offers an update or opens
 * SyncActivity. Static helpers cover settings lookups, dialogs, mail, dialer and store launches,
 * and directory deletion.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quanetix.android.analytics.AnalyticsHelper;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.dif.DIFActivity;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.drawer.NavDrawerItem;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.DanFish;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SplashScreen;
import com.quanetix.android.utility.SuperUserSettings;
import com.quanetix.android.view.AboutView;
import com.quanetix.android.view.InAppWebView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static state here (tabletMode, the resource flags, the single-channel cache, the cookie manager)
 * is shared by every subclass instance in the process, so a value written by one screen is what
 * every other screen reads.
 */
public class UBActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

	public final static int VOICE_RECOGNITION_REQUEST_CODE = 15589;
	/**
	 * Each of these three flags is true when ResourceDB returns a resource of the matching
	 * ResourceType. They are written in onCreate and again by recheckResources, so they reflect
	 * the last of those calls.
	 */
	private static boolean hasNotesResource = false;
	private static boolean hasBlueNotesResource = false;
	private static boolean hasFulltextSearchResource = false;
	public final int NOTES_LIST_REQUEST_CODE = 7;
	/**
	 * MAIN_SERVLET_NAME is the path segment placed right after the base URL when this class builds
	 * the keysum, mobile and about requests.
	 */
	public static final String MAIN_SERVLET_NAME = "apis",
			SIGNIN_API_NAME = "appinit",
			KEYSUM_API_NAME = "keysum";
	/**
	 * getLoginMethodFlag's result is compared with these values; the stored login_method property
	 * overrides the string resource default.
	 */
	public static final String FLAG_LOGIN_METHOD_USERNAME_PASSWORD = "up",
			FLAG_LOGIN_METHOD_REGISTRATION = "reg",
			FLAG_LOGIN_METHOD_PREVIEW = "pre",
			FLAG_LOGIN_METHOD_REGISTRATION_OPTIONAL = "rego";
	/**
	 * Sent as the pl parameter of the keysum request; getPlatform substitutes "antab" in tablet
	 * mode.
	 */
	private static final String PLATFORM = "an";
	protected static final boolean HIDE_TITLE_BAR = false;
	/**
	 * Set when the about dialog is built so onConfigurationChanged can resize it after a rotation;
	 * it stays null until then.
	 */
	private AboutView aboutView = null;
	/**
	 * Null until the billing connection reports connected, and set back to null on disconnect, so
	 * callers of getBillingService must handle null even for previewable apps.
	 */
	private IInAppBillingService billingService = null;
	/**
	 * Non-null only when bindService was called in onCreate; onDestroy unbinds only in that case,
	 * so it must not be assigned anywhere else.
	 */
	private ServiceConnection billingServiceConn = null;
	/**
	 * Shared by the sync prompt and the rating prompt. Each dismisses a showing dialog before
	 * replacing it, so at most one of the two is on screen.
	 */
	private Dialog startupDialog = null;
	protected SplashScreen splashScreen;

	private NavDrawer drawer;
	/**
	 * Set in onCreate from the screen size and then cleared when force phone mode is on;
	 * tabletModeStatic below gets the same size test but ignores force phone mode.
	 */
	private static boolean tabletMode = false;

	public static boolean tabletModeStatic = false;

	/**
	 * Cache for isSingleChannel: -1 means not computed yet, 1 means a single channel, 0 means
	 * several. It is recomputed only when it is -1 or a reset is requested.
	 */
	private static int isSingleChannel = -1;
	/**
	 * Created once per process by loadCookieManager and installed as the default CookieHandler.
	 */
	private static CookieManager cookieManager = null;
	private static final String TAG = "UBActivity";

	protected SwipeRefreshLayout swipeLayout;
	/**
	 * Guards against starting a second swipe-triggered sync while one is running; postCheckHandler
	 * clears it when the check ends.
	 */
	private boolean isRefreshing = false;
	protected boolean isKindleFire = false;
	/**
	 * Set by onActivityResult so that the onStart following a return from a child activity skips
	 * the account refresh and the sync and rating prompts.
	 */
	protected boolean comingBack = false;
	/**
	 * False during the first onStart, so custom foreground splash content is added only on later
	 * starts, not on the initial launch.
	 */
	protected boolean alreadyLaunched = false;

    /**
     * Built while the activity is constructed, so it runs on the main thread. callOpenSync and the
     * no-connection dialog send to it when a sync check ends, to stop the pull-to-refresh spinner
     * and allow the next refresh.
     */
    public Handler postCheckHandler = new Handler(new Handler.Callback() {
	    @Override
	    public boolean handleMessage(Message msg) {
		    // the swipe layout is only used in phone mode and outside single channel mode
		    if (!getTabMode()) {
			    if (swipeLayout != null && !isSingleChannel(getApplicationContext())) {
				    swipeLayout.setRefreshing(false);
			    }
		    }
		    isRefreshing = false;
		    return true;
	    }
    });

    /**
     * Ordinals are the ids given to showDialog and decoded in onCreateDialog, so reordering these
     * constants changes which dialog an id builds.
     */
    public enum DialogType {
		progress,
		mcheck_failed,
		mcheck_error_1,
		mcheck_error_2,
		mcheck_error_3,
		no_connection,
		should_use_wifi,
		memory_ran_out,
		mem_card_unavailable,
		search,
		about,
		sections,
		glimpse,
		update_available
	}

	/**
	 * Each constant's ordinal is both the menu item id and its order. onOptionsItemSelected maps
	 * an id back through MenuType.values(), so the order of these constants must stay stable.
	 */
	public enum MenuType {
		superuser_settings,
		about,
		home,
		survey,
		find_on_page,
		back_button,
		forward_button,
		home_button, update_content
	}

	/**
	 * Constant names serve as intent extra keys. For flag-like extras the value equals the key,
	 * and receivers only test that the string is non-null.
	 */
	public enum IntentExtraField {
		notes_record, notes_edit, notes_list, sync_check, go_home, goto_search,
		goto_favs_history, category, index_node, record, deck_id, update_decks_from_web,
		update_journals_from_web, enable_top_back, favorites_or_history_or_notes,
		widget_search, sync_notification, image_link_info, url, wide_zoom, single_channel,
		reset_app, sync_start, exit_app, search_data, medline_citation,
		preview_syncing, iap_login_syncing, iap_buy, bypass_splash_screen,
		exam_link, dif_category, dif_ubactivity
	}

	/**
	 * Names are passed as the type string to ResourceDB.getResourceByType.
	 */
	public enum ResourceType {
		NTS, MBN, FTR
	}

	/**
	 * Holds the most recently created instance and is returned by getmContext; every onCreate
	 * overwrites it.
	 */
	private static UBActivity mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mContext = this;

        // Runs before any layout or dialog is made so the recents-screen colour is set first.
        setupOverview();
		// Runs before the settings and resource lookups below, so the two files still under the
		// old data path are moved into getFilesDir before anything reads them.
		migrateAppFiles(this);

		// Created here so onStart can later add custom foreground splash content.
		splashScreen = new SplashScreen(this);

		DisplayMetrics dm = UBActivity.getDisplayMetrics(this);
		boolean isKindleFire = getIsKindleFire();
		// Tablet mode is chosen when the longer screen side, in inches (pixels divided by dpi), is
		// at least 5.5, or on a Kindle Fire. For example, 1920 px at 320 dpi gives 6.0 and selects
		// tablet, while 1280 px at 320 dpi gives 4.0 and selects phone.
		tabletMode = ((float) Math.max(dm.widthPixels, dm.heightPixels) / dm.densityDpi
				>= 5.5) || isKindleFire;
		tabletModeStatic = ((float) Math.max(dm.widthPixels, dm.heightPixels) / dm.densityDpi
				>= 5.5) || isKindleFire;

		// Looked up once per onCreate. Code that installs or removes resources later must call
		// recheckResources to refresh these flags.
		hasNotesResource = ResourceDB.getResourceDB(this).getResourceByType(this,
				ResourceType.NTS.name()) != null;

		hasBlueNotesResource = ResourceDB.getResourceDB(this).getResourceByType(this,
				ResourceType.MBN.name()) != null;

		hasFulltextSearchResource = ResourceDB.getResourceDB(this).getResourceByType(this,
				ResourceType.FTR.name()) != null;

		// Force phone mode overrides only tabletMode; tabletModeStatic keeps the size-based
		// answer.
		if (getForcePhoneMode(this)) {
			tabletMode = false;
		}

		/**
		 * set up in-app billings
		 */
		if (UBActivity.appIsPreviewable(this)) {
			billingServiceConn = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					// Dropping the reference makes getBillingService return null until the service
					// reconnects.
					billingService = null;
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					billingService = IInAppBillingService.Stub.asInterface(service);
				}
			};
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			intent.setPackage("com.android.vending");
			bindService(intent, billingServiceConn, BIND_AUTO_CREATE);
		}

		// Safe to call on every onCreate, because the cookie manager is created only once per
		// process.
		loadCookieManager();
	}

	/**
	 * Called each time this activity comes to the foreground. Unless returning from a
	 * child activity, shows the sync dialog or the rating dialog when appropriate.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// A return from a child activity only clears comingBack. That keeps a prompt from
		// reappearing each time a child screen closes.
		if (!comingBack) {
			// Refreshes the stored account email and username in the background on each fresh
			// start, with no callback.
			updateAccountInfo(this, null);
			boolean isHomeActivity = getIsHomeActivity(this);

			// Only later foreground starts, with a custom splash set to show in the foreground,
			// add splash content again.
			if(alreadyLaunched && splashScreen.getIsCustom() && splashScreen.getWhen() == SplashScreen.When.FG){
                splashScreen.addContent();
			}
			alreadyLaunched = true;
			
			if (isHomeActivity) {
				// Only home activities count app opens, so moving between child screens does not
				// inflate the counters.
				incrementNAO();
				// When the sync prompt is shown, the rating check is skipped so the two dialogs do
				// not compete for startupDialog.
				if (showYouShouldSyncDialog()) {
					return;
				}
			} else if (!(this instanceof MedlineActivity)) {
				return;
			}

			// The rating prompt's dismiss callback has no work to do at this call site; the
			// prompt's own dismiss listener persists its state.
			ratingCheck(new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// Do nothing for now.
					return false;
				}
			}));
		}
		else {
			comingBack = false;
		}
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}


	/**
	 * Subclasses call this after setting a layout that contains drawer_layout and left_drawer.
	 * Only home activities get a NavDrawer; elsewhere drawer stays null, which
	 * onOptionsItemSelected and onConfigurationChanged both check for.
	 */
	protected void setUpActionBar() {
		boolean isHomeActivity = getIsHomeActivity(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

		if (isHomeActivity) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);

			drawer = new NavDrawer(getApplicationContext());
			DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);
			drawer.init(this, mDrawerLayout, mDrawerList);
			drawer.getDrawerList().setOnItemClickListener(new DrawerItemClickListener());
			// Syncing the toggle after init makes the drawer icon match the drawer's current open
			// or closed state.
			drawer.getToggle().syncState();
			drawer.getToggle().setDrawerIndicatorEnabled(true);
		}
	}

	/**
	 * Pull-to-refresh starts a sync check that offers an update dialog instead of opening sync
	 * directly; postCheckHandler ends the refresh state afterwards.
	 */
	@Override
	public void onRefresh() {
		if (!isRefreshing) {
			callOpenSync(true, postCheckHandler);
		}
		// Set even when a check is already running, so repeated pulls leave the flag true until
		// postCheckHandler clears it.
		isRefreshing = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		boolean notifLaunched = false;

		// The notification-launch flag is read and then cleared at once, so only the first resume
		// after a notification is treated as notification-launched.
		PropsLoader props = PropsLoader.getProperties(this);
		if (props.getNotifLaunched()) {
			Log.i("jjj", "notif launched");
			notifLaunched = true;
			props.setNotifLaunched(false, this);
		}
		// When a sync is pending, a notification launch goes straight to sync. Otherwise the user
		// is asked first, which needs a network and Profile.shouldWeSync to agree.
		if (props.getDoSync()) {
			if (!notifLaunched) {
				showYouShouldSyncDialog();
			} else {
				openSyncActivity(this);
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		// A layout with a search button gets the device search key routed to that button's click
		// handler; other layouts fall back to the default search.
		Button searchB = (Button) findViewById(R.id.search_b);
		boolean handled = false;
		if (searchB != null) {
			searchB.performClick();
			handled = true;
		} else {
			handled = super.onSearchRequested();
		}
		return handled;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The about dialog is sized from the screen, so it must be resized after rotation.
		if (aboutView != null) {
			aboutView.updateHeight(this);
		}
		// Any exception from the drawer toggle during a configuration change is ignored so
		// rotation cannot crash the activity.
		try {
			if (drawer != null) {
				drawer.getToggle().onConfigurationChanged(newConfig);
			}
		} catch (Exception e) {}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The superuser settings item appears only when the superuser property is "true" and the
		// screen is a MedlineActivity in the Medline app, or a home-like or sync screen in other
		// apps.
		boolean handled = true;
		PropsLoader ubProps = PropsLoader.getProperties(this);
		if (isMedlApp(this)) {
			if (this instanceof MedlineActivity) {
				if (ubProps.getSuperUser().equalsIgnoreCase("true")) {
					addMenuItem(menu, MenuType.superuser_settings, getString(R.string.settings),
							R.drawable.ic_menu_about);
				}
				//Turn off action bar home button for medline
				menu.findItem(R.id.home_button).setVisible(false);
			}
			handled = super.onCreateOptionsMenu(menu);
		} else {
			boolean singleChannel = isSingleChannel(this);
			if (((singleChannel && (this instanceof IndexAndRecActivity ||
					this instanceof IndexActivity)) || this instanceof MainActivity) ||
					this instanceof SyncActivity) {
				if (ubProps.getSuperUser().equalsIgnoreCase("true")) {
					addMenuItem(menu, MenuType.superuser_settings, getString(R.string.settings),
							R.drawable.ic_menu_about);
				}
			}
			handled = super.onCreateOptionsMenu(menu);
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		// The drawer toggle sees the selection first, so tapping the drawer icon on a home
		// activity only opens or closes the drawer.
		ActionBarDrawerToggle abdt = drawer == null ? null : drawer.getToggle();
		//Pass the event to abdt, if it returns true, abdt has consumed the event
		if (abdt != null && abdt.onOptionsItemSelected(item)) {
			handled = true;
		} else {
			handled = true;
			int itemId = item.getItemId();

			// Closing with result 1 and go_home makes the parent's onActivityResult finish in turn
			// with the same extra, so the stack unwinds one activity at a time.
			if (itemId == R.id.home_button) {
				Intent i = new Intent();
				i.putExtra(UBActivity.IntentExtraField.go_home.name(),
						UBActivity.IntentExtraField.go_home.name());
				setResult(1, i);
				finish();
			} else {
				MenuType mt = null;
				// Ids outside the MenuType range, such as layout resource ids, leave mt null. The
				// method then returns true without calling super for those items.
				if (itemId >= 0 && itemId < MenuType.values().length) {
					mt = MenuType.values()[itemId];
				}
				if (mt != null) {
					switch (mt) {
						case about:
							// Triggers onCreateDialog with the about ordinal; the activity caches
							// the built dialog for later showDialog calls.
							showDialog(DialogType.about.ordinal());
							break;
						case superuser_settings:
							SuperUserSettings.showSuperuserOptionsDialog(this,
									new Handler(new Handler.Callback() {
								@Override
								public boolean handleMessage(Message msg) {
									// Re-runs the subclass's init hook once the superuser options
									// dialog reports back, so changed options take effect.
									init();
									return false;
								}
							}));
							break;
						case home:
							Intent i = new Intent();
							i.putExtra(UBActivity.IntentExtraField.go_home.name(),
									UBActivity.IntentExtraField.go_home.name());
							setResult(1, i);
							finish();
							break;
						default:
							// Menu types with no case here, such as survey or find_on_page, fall
							// through to the framework handler.
							handled = super.onOptionsItemSelected(item);
							break;
					}
				}
			}
		}

		return handled;
	}

	@Override
	public void onDestroy() {
		// Unbinding only when a connection was made avoids an IllegalArgumentException for a
		// service that was never bound.
		if (billingServiceConn != null) {
			unbindService(billingServiceConn);
		}
		super.onDestroy();
	}

	/**
	 * Reflects the last onCreate of any instance, including the force-phone-mode override.
	 */
	public static boolean getTabMode() {
		return tabletMode;
	}

	public static boolean hasNotesResource() {
		return hasNotesResource;
	}

	/**
	 * Repeats the onCreate lookups so the static flags match ResourceDB after content changes,
	 * without recreating an activity.
	 */
	public static void recheckResources(Context c) {
		hasNotesResource = ResourceDB.getResourceDB(c).getResourceByType(c,
				ResourceType.NTS.name()) != null;
		hasBlueNotesResource = ResourceDB.getResourceDB(c).getResourceByType(c,
				ResourceType.MBN.name()) != null;
		hasFulltextSearchResource = ResourceDB.getResourceDB(c).getResourceByType(c,
				ResourceType.FTR.name()) != null;
	}

	public static boolean hasBlueNotesResource() {
		return hasBlueNotesResource;
	}

	public static boolean hasFulltextSearchResource() {
		return hasFulltextSearchResource;
	}

	/**
	 * Returns null before the billing service connects, after it disconnects, and for apps that
	 * are not previewable.
	 */
	public IInAppBillingService getBillingService() {
		return billingService;
	}

	/**
	 * Uses the enum ordinal as both id and order, and returns early when the item exists, so
	 * repeated onCreateOptionsMenu calls do not duplicate it.
	 */
	protected void addMenuItem(Menu menu, MenuType mt, String name, int iconResId) {
		//if menu item does not exist
		if (menu.findItem(mt.ordinal()) == null) {
			menu.add(Menu.NONE, mt.ordinal(), mt.ordinal(), name);
			menu.findItem(mt.ordinal()).setIcon(iconResId);
		}
	}

	protected void removeMenuItem(Menu menu, MenuType mt) {
		if (menu.findItem(mt.ordinal()) != null) {
			menu.removeItem(mt.ordinal());
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id must be a DialogType ordinal, because it indexes values() directly.
		DialogType dt = DialogType.values()[id];
		Dialog dialog = null;

		switch (dt) {

			case about:
				// The about view's handler receives a Record in msg.obj and opens it in
				// IndexAndRecActivity in tablet mode, or RecordActivity on phones.
				aboutView = new AboutView(this, new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						Intent i = new Intent();
						i.setClass(UBActivity.this, UBActivity.tabletMode ?
								IndexAndRecActivity.class : RecordActivity.class);
						i.putExtra(IntentExtraField.record.name(), (Record) msg.obj);
						startActivityForResult(i, 0);
						return false;
					}
				}));
				dialog = new Dialog(this, R.style.no_heading_dialog_style);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(aboutView);
				dialog.setCanceledOnTouchOutside(true);

				// The dialog is centred with a 50% dim behind it and is kept out of fullscreen so
				// the status bar stays visible.
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				lp.gravity = Gravity.CENTER;
				lp.dimAmount = .5f;
				lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
				dialog.getWindow().setAttributes(lp);
				break;

			case no_connection:
				dialog = getNoConnectionDialog(this);
				break;

			case update_available:

				AlertDialog.Builder updateBuilder = new AlertDialog.Builder(this)
						.setTitle(R.string.notice);
				updateBuilder.setMessage(R.string.update_available);
				updateBuilder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Re-runs the check without the dialog flag; a changed keysum then
								// stores the new value and opens sync.
								callOpenSync(false, null);
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				dialog = updateBuilder.create();
				break;

			case mem_card_unavailable:

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.notice);
				builder.setMessage(R.string.no_storage_media);

				builder.setPositiveButton(getString(R.string.exit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Both the exit button and cancelling finish the activity, so this
								// dialog cannot be dismissed while staying on the screen.
								finish();
							}
						});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
				dialog = builder.create();
				break;

			default:

				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Hook for subclasses to (re)build their content; the superuser settings callback calls it. It
	 * is empty here.
	 */
	protected void init() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Set first so the onStart that follows this result skips the startup prompts.
		comingBack = true;
		// Extras are tested in a fixed order: category, purchase, favourites/history, go home,
		// sync start, reset, exit. The first one present is copied into this activity's result
		// with the same result code and this activity finishes, which carries it one level up the
		// stack.
		Bundle intentBundle = (data != null ? data.getExtras() : null);
		if (intentBundle != null) {
			Category cat = intentBundle.getParcelable(IntentExtraField.category.name());
			if (cat != null) {
				Intent dataImSendingBack = new Intent();
				dataImSendingBack.putExtra(IntentExtraField.category.name(), cat);
				setResult(resultCode, dataImSendingBack);
				finish();
				return;
			}
			InAppAction iaa = intentBundle.getParcelable(UBActivity.IntentExtraField.iap_buy.name());
			if (iaa != null) {
				Intent dataImSendingBack = new Intent();
				dataImSendingBack.putExtra(IntentExtraField.iap_buy.name(), iaa);
				setResult(resultCode, dataImSendingBack);
				finish();
				return;
			}
			String gotoFavsHistory = intentBundle.getString(IntentExtraField.goto_favs_history
					.name());
			if (gotoFavsHistory != null) {
				// The favourites/history/notes choice travels as an int alongside the
				// goto_favs_history marker and is forwarded unchanged.
				int ord = intentBundle.getInt(IntentExtraField.favorites_or_history_or_notes
						.name());
				Intent dataImSendingBack = new Intent();
				dataImSendingBack.putExtra(IntentExtraField.goto_favs_history.name(),
						IntentExtraField.goto_favs_history.name());
				dataImSendingBack.putExtra(IntentExtraField.favorites_or_history_or_notes.name(),
						ord);
				setResult(resultCode, dataImSendingBack);
				finish();
				return;
			}
			String goHome = intentBundle.getString(IntentExtraField.go_home.name());
			if (goHome != null) {
				Intent dataImSendingBack = new Intent();
				dataImSendingBack.putExtra(IntentExtraField.go_home.name(),
						IntentExtraField.go_home.name());
				setResult(resultCode, dataImSendingBack);
				finish();
				return;
			}
			String startsync = intentBundle.getString(IntentExtraField.sync_start.name());
			if (startsync != null) {
				Intent dataImSendingBack = new Intent();
				dataImSendingBack.putExtra(IntentExtraField.sync_start.name(),
						IntentExtraField.sync_start.name());
				setResult(resultCode, dataImSendingBack);
				finish();
				return;
			}
			String resetApp = intentBundle.getString(IntentExtraField.reset_app.name());
			if (resetApp != null) {
				Intent dataImSendingBack = new Intent();
				dataImSendingBack.putExtra(IntentExtraField.reset_app.name(),
						IntentExtraField.reset_app.name());
				setResult(resultCode, dataImSendingBack);
				finish();
				return;
			}
			String exitApp = intentBundle.getString(IntentExtraField.exit_app.name());
			if (exitApp != null) {
				Intent dataImSendingBack = new Intent();
				dataImSendingBack.putExtra(IntentExtraField.exit_app.name(),
						IntentExtraField.exit_app.name());
				setResult(resultCode, dataImSendingBack);
				finish();
				return;
			}
		}
		// Results with no recognised extra, or no extras at all, reach the framework's default
		// handling and leave this activity running.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads resource record 2. When it is absent the check passes. Otherwise DanFish.isOK is given
	 * the blob, a buffer two bytes larger than the blob, the device id and the lowercased key. A
	 * false result deletes the external data directory and the app files directory and returns
	 * false.
	 */
	public static boolean testDRM(Context context, String deviceID, String key) {
		ResourceRec testResRec = ResourceDB.getResourceDB(context).getResourceByID(context, 2);
		if (testResRec != null) {
			byte[] src = testResRec.getBlob();
			int destsize = testResRec.getBlobSize() + 2;
			byte[] dest = new byte[destsize];
			DanFish fish = new DanFish();
			if (!fish.isOK(src, dest, deviceID, key.toLowerCase())) {
				Log.e("jjj", "nay you are bad");
				UBActivity.deleteDir(new File(UBActivity.getDataDir(context)));
				UBActivity.deleteDir(new File(UBActivity.getAppDir(context)));
				return false;
			}
		}
		Log.i("jjj", "yea all is ok");
		return true;
	}

	/**
	 * Home means MainActivity, or in single-channel mode one of the DIF, index-and-record or index
	 * activities. These are the screens that get the drawer and count app opens.
	 */
	public static boolean getIsHomeActivity(UBActivity activity) {
		boolean singleChannel = isSingleChannel(activity);
		return (singleChannel && (activity instanceof DIFActivity ||
				activity instanceof IndexAndRecActivity ||
				activity instanceof IndexActivity)) ||
				activity instanceof MainActivity;
	}

	/**
	 * A home activity starts SyncActivity itself. Any other activity finishes with sync_start, and
	 * each parent's onActivityResult forwards that extra until a home activity handles it.
	 */
	protected static void openSyncActivity(UBActivity activity) {
		if (getIsHomeActivity(activity)) {
			openSyncActivity(activity, false, false);
		} else {
			Intent i = new Intent();
			i.putExtra(UBActivity.IntentExtraField.sync_start.name(),
					UBActivity.IntentExtraField.sync_start.name());
			activity.setResult(1, i);
			activity.finish();
		}
	}

	/**
	 * Uses request code 1. The preview and IAP-login flags are added as key-equals-value extras
	 * only when true, so SyncActivity sees them only in that case.
	 */
	protected static void openSyncActivity(UBActivity activity, boolean previewSyncing,
			boolean iapLoginSyncing) {
		Intent i = new Intent();
		i.setClass(activity, SyncActivity.class);
		if (previewSyncing) {
			i.putExtra(IntentExtraField.preview_syncing.name(),
					IntentExtraField.preview_syncing.name());
		}
		if (iapLoginSyncing) {
			i.putExtra(IntentExtraField.iap_login_syncing.name(),
					IntentExtraField.iap_login_syncing.name());
		}
		activity.startActivityForResult(i, 1);
	}

	public static void emailLaunch(String url, final Activity activity) {
		// Only %20 and %0D are decoded. For example, "mailto:x?subject=Hi%20there&body=Yo" becomes
		// "mailto:x?subject=Hi there&body=Yo", giving address "x", subject "Hi there" and body
		// "Yo".
		url = url.replace("%20", " ");
		url = url.replace("%0D", "\n");
		int paramsLoc = url.indexOf('?');
		// The added 8 and 5 are the lengths of "subject=" and "body=", so each value starts right
		// after its key and ends at the next '&' or at the end of the string. A key that is not
		// there (indexOf -1, so 7 or 4) leaves its value null.
		int paramLoc = url.indexOf("subject=", paramsLoc) + 8;
		int ampLoc = url.indexOf('&', paramLoc);
		String subject = null;
		if (paramLoc == 7) {
			subject = null;
		} else if (ampLoc == -1) {
			subject = url.substring(paramLoc);
		} else {
			subject = url.substring(paramLoc, ampLoc);
		}

		paramLoc = url.indexOf("body=", paramsLoc) + 5;
		ampLoc = url.indexOf('&', paramLoc);
		String body = null;
		if (paramLoc == 4) {
			body = null;
		} else if (ampLoc == -1) {
			body = url.substring(paramLoc);
		} else {
			body = url.substring(paramLoc, ampLoc);
		}

		// ACTION_SEND inside a chooser lets the user pick any app that accepts the share rather
		// than only mail clients.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		// the address is the part between "mailto:" and the '?'
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{url.substring(url.indexOf(':') + 1, paramsLoc == -1 ? url.length() : paramsLoc)});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		activity.startActivity(Intent.createChooser(emailIntent,
				activity.getString(R.string.send_mail)));
	}

	/**
	 * Builds a share intent to the fixed support address, with a subject made from the app name
	 * followed by " Android support".
	 */
	private void supportEmailOpen(String appName) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[]{"support@helpdesk.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " Android support");
		startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
	 */
	public static void phoneLaunch(String url, Activity activity) {
		Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		activity.startActivity(dialIntent);
	}

	//returns true if dialog shown
	protected boolean showYouShouldSyncDialog() {
		// Needs an active network (getConnectionType not -1) and Profile.shouldWeSync. Choosing
		// update goes through openSyncActivity, so a non-home screen hands the sync request up the
		// stack.
		boolean shown = false;
		if (getConnectionType(this) != -1) {
			if (Profile.shouldWeSync(this)) {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle(R.string.notice);
				b.setMessage(R.string.new_update_avail_message);
				b.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						openSyncActivity(UBActivity.this);
					}
				});
				b.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// A prompt already on screen is dismissed before startupDialog is replaced, so the
				// old dialog does not leak.
				if (startupDialog != null && startupDialog.isShowing()) {
					startupDialog.dismiss();
				}
				startupDialog = b.create();
				startupDialog.show();
				shown = true;
			}
		}
		return shown;
	}

	/**
	 * Previewable apps are skipped while their preview status is below 3, and nothing is shown
	 * once rating_done is "true". Otherwise each check raises rating_open_ctr and the dialog shows
	 * when it reaches 10. Starting from the default 1, checks one to nine raise it to 10, and the
	 * tenth check shows the dialog.
	 */
	private boolean ratingCheck(Handler dismissCallbackHandler) {
		boolean shown = false;
		PropsLoader ubProps = PropsLoader.getProperties(this);
		// previewable apps are only asked for a rating once past the preview stage
		if (appIsPreviewable(this) && ubProps.getPreviewStatus() < 3) {
			return false;
		}

		boolean doneRating = ubProps.getProperty(PropsLoader.Property.rating_done, "false")
				.equals("true");
		if (doneRating) {
			return false;
		} else {
			boolean remindLater = ubProps.getProperty(PropsLoader.Property.rating_remind_later,
					"false").equals("true");
			String openCtrStr = ubProps.getProperty(PropsLoader.Property.rating_open_ctr, "1");
			int openCtr = 1;
			try {
				// A stored counter that is not a number is treated as 1.
				openCtr = Integer.parseInt(openCtrStr);
			} catch (NumberFormatException e) {
				Log.e("ub", "MainActivity run(): " + e);
			}
			// A counter below 10 is increased and saved whatever remindLater holds; at 10 or more
			// the dialog is shown and the counter is left for the dismiss listener to reset.
			if ((remindLater && openCtr < 10) || (!remindLater && openCtr < 10)) {
				++openCtr;
				ubProps.setProperty(PropsLoader.Property.rating_open_ctr, "" + openCtr);
				ubProps.save(this);
			} else {
				showRatingDialog(dismissCallbackHandler);
				shown = true;
			}
		}

		return shown;
	}

	private void showRatingDialog(Handler dismissCallbackHandler) {
		if (startupDialog != null && startupDialog.isShowing()) {
			startupDialog.dismiss();
		}
		// Logs that the prompt appeared. The screen name is the concrete subclass's simple name.
		googleAnalytics("review_prompt", "", getClass().getSimpleName(), "");
		startupDialog = new Dialog(this);
		ScrollView sv = (ScrollView) getLayoutInflater().inflate(R.layout.rating_dialog_ll, null);

		final String appName = getString(R.string.app_name);

		TextView ratingMsgTV = (TextView) sv.findViewById(R.id.rating_msg_tv);
		ratingMsgTV.setText(getString(R.string.review_app_msg_1) + " "
				+ getString(R.string.app_name) + getString(R.string.review_app_msg_2));
		Button rateNowB = (Button) sv.findViewById(R.id.rate_now_b);
		rateNowB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				googleAnalytics("review_prompt", "yes_im_satisfied",
						getClass().getSimpleName(), "");
				PropsLoader ubProps = PropsLoader.getProperties(UBActivity.this);
				// Rating now or declining sets rating_done so ratingCheck never prompts again; the
				// dismiss listener below also runs, because each button dismisses the dialog.
				ubProps.setProperty(PropsLoader.Property.rating_done, "true");
				marketLaunch(UBActivity.this);
				startupDialog.dismiss();
			}
		});

		Button noThanksB = (Button) sv.findViewById(R.id.no_thanks_b);
		noThanksB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				googleAnalytics("review_prompt", "no_im_not", getClass().getSimpleName(), "");
				PropsLoader ubProps = PropsLoader.getProperties(UBActivity.this);
				ubProps.setProperty(PropsLoader.Property.rating_done, "true");
				startupDialog.dismiss();
			}
		});

		Button remindLaterB = (Button) sv.findViewById(R.id.remind_me_later_b);
		remindLaterB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				googleAnalytics("review_prompt", "ask_me_later", getClass().getSimpleName(), "");
				startupDialog.dismiss();
			}
		});

		// The support link is underlined and focusable. The focus listener turns it red while
		// focused so a D-pad user can see the selection.
		final TextView contactLinkTV = (TextView) sv.findViewById(R.id.contact_support_tv);
		SpannableString content = new SpannableString(getString(R.string.contact_support));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

		contactLinkTV.setText(content);
		contactLinkTV.setClickable(true);

		contactLinkTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				supportEmailOpen(appName);
			}
		});

		contactLinkTV.setFocusable(true);
		contactLinkTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				TextView tv = (TextView) v;
				if (!hasFocus) {
					tv.setTextColor(Color.BLACK);
				} else {
					tv.setTextColor(Color.RED);
				}
			}
		});

		LinearLayout bottomLL = (LinearLayout) sv.findViewById(R.id.bottom_ll);
		// Down and move events turn the link red and are consumed. Any other action, such as
		// ACTION_UP, opens the support mail and restores black, and is not consumed.
		bottomLL.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_MOVE) {
					contactLinkTV.setTextColor(Color.RED);
					consumed = true;
				} else {
					supportEmailOpen(appName);
					contactLinkTV.setTextColor(Color.BLACK);
				}
				return consumed;
			}
		});

		startupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		startupDialog.setCanceledOnTouchOutside(true);
		startupDialog.setContentView(sv);
		// Runs on every dismissal, including the buttons and taps outside. It sets remind_later,
		// resets the open counter to 1 and saves, so without rating_done the prompt returns after
		// another ten eligible starts. It then notifies the caller's handler, which must be
		// non-null.
		startupDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						PropsLoader ubProps = PropsLoader.getProperties(UBActivity.this);
						ubProps.setProperty(PropsLoader.Property.rating_remind_later, "true");
						ubProps.setProperty(PropsLoader.Property.rating_open_ctr, "1");
						ubProps.save(UBActivity.this);
						dismissCallbackHandler.sendEmptyMessage(0);
					}
				});

		WindowManager.LayoutParams lp = startupDialog.getWindow().getAttributes();
		DisplayMetrics dm = UBActivity.getDisplayMetrics(this);
		// Width is 2.5 inches or the screen width minus 40 px, whichever is smaller. At 320 dpi on
		// a 720 px wide screen that is min(800, 680) = 680 px.
		lp.width = Math.min((int) (2.5 * dm.densityDpi), dm.widthPixels - 40);
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		lp.dimAmount = .5f;
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		// Overrides the 0.5 set a few lines above, so the dialog dims what is behind it by 0.7.
		lp.dimAmount = 0.7f;
		startupDialog.getWindow().setAttributes(lp);
		startupDialog.show();
	}

	/**
	 * Plain form with no callback that leaves the activity open.
	 */
	public static Dialog getNoConnectionDialog(final Activity activity) {
		return getNoConnectionDialog(activity, null, false);
	}

	/**
	 * OK and cancel both notify the callback and optionally finish the activity. The
	 * device-settings button opens system settings and may finish, but sends no callback.
	 */
	public static Dialog getNoConnectionDialog(final Activity activity, final Handler callback,
			final boolean exitActivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.notice);
		builder.setMessage(R.string.no_connection_msg);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (callback != null) {
					callback.sendEmptyMessage(0);
				}
				if (exitActivity) {
					activity.finish();
				}
			}
		});
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null) {
					callback.sendEmptyMessage(0);
				}
				if (exitActivity) {
					activity.finish();
				}
			}
		});
		builder.setPositiveButton(R.string.device_settings,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
						if (exitActivity) {
							activity.finish();
						}
					}
				});
		return builder.create();
	}

	/**
	 * Opens the store page for this package. When no app handles market URIs the failure is only
	 * logged.
	 */
	public static void marketLaunch(Activity comingFrom) {
		String pn = comingFrom.getPackageName();
		String url = "market://details?id=" + pn;
		try {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			comingFrom.startActivity(marketIntent);
		} catch (ActivityNotFoundException anfe) {
			Log.e("ub", "marketLaunch(): " + anfe);
		}
	}

	/**
	 * Searches the store for the publisher name taken from a string resource; a missing store app
	 * is only logged.
	 */
	public static void marketLaunchForUnboundApps(Activity comingFrom) {
		String companyNameForSearch = comingFrom.getString(R.string.company_name_for_store_search);
		String url = "market://search?c=apps&q=pub:"+companyNameForSearch;
		try {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			comingFrom.startActivity(marketIntent);
		} catch (ActivityNotFoundException anfe) {
			Log.e("ub", "marketLaunch(): " + anfe);
		}
	}

	/**
	 * A BadTokenException, raised when the activity's window is already gone, is swallowed so a
	 * late message cannot crash the app.
	 */
	public static void showMessageDialog(final Activity activity, String message,
			final Handler dismissHandler) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(R.string.notice);
		b.setMessage(message);
		b.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog d = b.create();
		if (dismissHandler != null) {
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					dismissHandler.sendEmptyMessage(0);
				}
			});
		}
		try {
			d.show();
		} catch (WindowManager.BadTokenException ignored) {
			// swallow this type of error
		}
	}

	/**
	 * Sign In sets preview status 4, finishes this activity with reset_app so parents unwind too,
	 * and starts the package's launch intent to restart the app.
	 */
	public static void showInAppErrorMessageDialog(final Activity activity, String message,
			final Handler dismissHandler) {
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(R.string.notice);
		b.setMessage(message);
		b.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		b.setNegativeButton("Sign In", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PropsLoader.getProperties(activity).setPreviewStatus(4);
				dialog.dismiss();
				Intent dataImSendingBack = new Intent();
				dataImSendingBack.putExtra(IntentExtraField.reset_app.name(),
						IntentExtraField.reset_app.name());
				activity.setResult(1, dataImSendingBack);
				activity.finish();
				Intent launchIntent = activity.getPackageManager().
						getLaunchIntentForPackage(activity.getPackageName());
				activity.startActivity(launchIntent);
			}
		});

		Dialog d = b.create();
		if (dismissHandler != null) {
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					dismissHandler.sendEmptyMessage(0);
				}
			});
		}
		try {
			d.show();
		} catch (WindowManager.BadTokenException ignored) {
			// swallow this type of error
		}
	}

	/**
	 * Returns the package version name, or "NA" when the package lookup fails.
	 */
	public static String getBuildString(Context c) {
		String buildString = "NA";
		try {
			PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			buildString = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("ub", "getBuildString: " + e);
		}
		return buildString;
	}

	/**
	 * The creator id chooses between two wordings for favourites.
	 */
	public static String getFavoritesString(Context context) {
		return context.getString(PropsLoader.getCreatorId(context).equals("CQfd") ?
				R.string.favorites_cqfd : R.string.favorites_default);
	}

	/**
	 * Returns a ConnectivityManager network type constant, or -1 with no service or no active
	 * network; every caller here treats -1 as offline.
	 */
	public static int getConnectionType(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		int connectionType = -1;
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				connectionType = ni.getType();
			}
		}
		return connectionType;
	}

	/**
	 * Installing it as the CookieHandler default lets java.net URL connections in the process
	 * share one cookie store.
	 */
	public static void loadCookieManager() {
		if (cookieManager == null) {
			cookieManager = new CookieManager();
			CookieHandler.setDefault(cookieManager);
		}
	}

	/**
	 * Joins brand, device and model with dashes and turns any '|' or space into '-'.
	 */
	public static String getUserName() {
		return (Build.BRAND + "-" + Build.DEVICE + "-" +
				Build.MODEL).replace("|", "-").replace(" ", "-");
	}

	/**
	 * Case-sensitive substring match on the brand-device-model string.
	 */
	public static boolean getIsKindleFire() {
		String handheldUser = UBActivity.getUserName();
		return handheldUser.contains("Amazon") || handheldUser.contains("Kindle");
	}

	/**
	 * Falls back to Settings.Secure.ANDROID_ID when the telephony id is null.
	 */
	public static String getDeviceID(Context c) {
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		if (deviceId == null) {
			deviceId = Settings.Secure.getString(c.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}

	public static String getDeviceType(Context c) {
		Log.i("TTT", "profile RELEASE: " + Build.VERSION.RELEASE);
		// Joins JVM OS name, version, arch and the Android release with '|' separators, then
		// URL-encodes the result for use as a query value. If encoding fails, the unencoded string
		// is returned.
		String deviceType = System.getProperty("os.name") + "|" + System.getProperty("os.version") +
				"|" + System.getProperty("os.arch") + "|OS." + getDeviceSoftwareVersion(c);
		Log.i("TTT", "profile DT: " + deviceType);
		try {
			deviceType = URLEncoder.encode(deviceType, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return deviceType;
	}

	public static String getPlatform(boolean isTabletMode) {
		return isTabletMode ? "antab" : PLATFORM;
	}

	@Deprecated
	public static boolean isTabletStatic() {
		return tabletModeStatic;
	}

	private static String getDeviceSoftwareVersion(Context c) {
		return Build.VERSION.RELEASE;
	}

	/**
	 * A stored partner_id property wins over the string resource default.
	 */
	public static String getPartnerId(Context c) {
		return PropsLoader.getProperties(c).getProperty(PropsLoader.Property.partner_id,
				c.getString(R.string.partner_id));
	}

	/**
	 * A stored inventory_id property wins over the resource default; "medl" marks the Medline app.
	 */
	public static String getInventoryId(Context c) {
		return PropsLoader.getProperties(c).getProperty(PropsLoader.Property.inventory_id,
				c.getString(R.string.inventory_id));
	}

	public static String getLoginMethodFlag(Context c) {
		String loginMethod = c.getString(R.string.login_method);
		return PropsLoader.getProperties(c).getProperty(PropsLoader.Property.login_method,
				loginMethod);
	}

	/**
	 * Reads a "true"/"false" property that defaults to false; the setter saves right away.
	 */
	public static boolean getBypassCentralSignIn(Context c) {
		return PropsLoader.getProperties(c).getProperty(PropsLoader.Property.
				bypass_central_sign_in, "false").equals("true");
	}

	public static void setBypassCentralSignIn(Context c, boolean to) {
		PropsLoader props = PropsLoader.getProperties(c);
		props.setProperty(PropsLoader.Property.bypass_central_sign_in, to ? "true" : "false");
		props.save(c);
	}

	/**
	 * Read by onCreate to clear tabletMode; changing it takes effect on the next onCreate.
	 */
	public static boolean getForcePhoneMode(Context c) {
		return PropsLoader.getProperties(c).getProperty(PropsLoader.Property.
				force_phone_mode, "false").equals("true");
	}

	public static void setForcePhoneMode(Context c, boolean forcePhoneMode) {
		PropsLoader props = PropsLoader.getProperties(c);
		props.setProperty(PropsLoader.Property.force_phone_mode, forcePhoneMode ? "true" : "false");
		props.save(c);
	}

	public static int getCurrentYear() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.YEAR);
	}

	/**
	 * A Kindle Fire is always treated as a username/password app, whatever login flag is stored.
	 */
	public static boolean isUsernamePasswordApp(Context c) {
		return getLoginMethodFlag(c).equals(FLAG_LOGIN_METHOD_USERNAME_PASSWORD) ||
				UBActivity.getIsKindleFire();
	}

	public static boolean isRegistrationApp(Context c) {
		return getLoginMethodFlag(c).equals(FLAG_LOGIN_METHOD_REGISTRATION);
	}

	public static boolean isOptionalRegistrationApp(Context c) {
		return getLoginMethodFlag(c).equals(FLAG_LOGIN_METHOD_REGISTRATION_OPTIONAL);
	}

	/**
	 * Needs the preview login flag and a device that is not a Kindle Fire, which is why billing is
	 * never bound on Kindle.
	 */
	public static boolean appIsPreviewable(Context c) {
		return !(getIsKindleFire()) && getLoginMethodFlag(c).equals(FLAG_LOGIN_METHOD_PREVIEW);
	}

	public static boolean isSandbox(Context c) {
		return c.getString(R.string.sandbox_mode).equals("sb");
	}

	public static String getAppDir(Context c) {
		// The trailing slash lets callers append a file name directly.
		String newPath = c.getFilesDir().getAbsolutePath() + "/";
		return newPath;
	}

	/**
	 * Legacy location, used as the source for migrateAppFiles and wiped by the full reset.
	 */
	public static String getOldAppDir(Context c) {
		return "data/data/" + c.getPackageName() + "/";
	}

	/**
	 * For each of the two files missing from getAppDir, it tries to rename the copy from the old
	 * directory. A failed rename is only logged, and the method returns true in every case.
	 */
	public boolean migrateAppFiles(Context c) {
		boolean success = true;
		ArrayList<String> filesToMigrate = new ArrayList<String>();
		filesToMigrate.add("unbound.properties");
		filesToMigrate.add("profilefile");
		for (String migrationFile : filesToMigrate) {
			File file = new File(getAppDir(c) + migrationFile);
			if (!file.exists()) {
				File oldFile = new File(getOldAppDir(c) + migrationFile);
				File newFile = new File(getAppDir(c) + migrationFile);
				if (!oldFile.renameTo(newFile)) {
					Log.e(TAG, "Could not move " + migrationFile + " from " + getOldAppDir(c));
				}
			}
		}
		return success;
	}

	/**
	 * A null or empty path means the app directory. The path is joined to file names without a
	 * separator, so it should end with '/'. Errors, including a null listing for a missing
	 * directory, are caught and logged.
	 */
	public static void listAllFiles(String path, Context c) {
		if (path == null || path.equalsIgnoreCase("") ) {
			path = getAppDir(c);
		}
		try {
			File f = new File(path);
			File[] file = f.listFiles();
			Log.d(TAG, "Size: " + file.length + " -> " + path);
			for (int i = 0; i < file.length; i++) {
				if (!file[i].isDirectory())
					Log.i(TAG, "File: " + path + file[i].getName());
			}
		} catch (Exception e){
			Log.e(TAG, "listAllFiles( '" + path + "' )-> " + e.getMessage());
		}
	}

	/**
	 * Builds external storage root, base directory and creator id, with a trailing slash.
	 */
	public static String getDataDir(String baseDataDir, String creatorId) {
		return Environment.getExternalStorageDirectory() + "/" + baseDataDir + "/" + creatorId + "/";
	}

	public static String getDataDir(Context c) {
		return getDataDir(c.getString(R.string.base_data_dir), PropsLoader.getCreatorId(c));
	}

	public static String getDataTempDir(Context c) {
		return getDataDir(c) + "tempData/";
	}

	/**
	 * Raises two counters: du, the running total of opens, and dustats, the opens not yet
	 * reported. For example du "4" and dustats "1" become 5 and 2. A non-numeric value stops the
	 * method before save, so neither change is written.
	 */
	protected void incrementNAO() {
		try {
			PropsLoader ubProps = PropsLoader.getProperties(this);
			String numAppOpens = ubProps.getProperty(PropsLoader.Property.du, "0");
			int nao = Integer.parseInt(numAppOpens);
			nao++;
			ubProps.setProperty(PropsLoader.Property.du, "" + nao);
			nao = Integer.parseInt(ubProps.getProperty(PropsLoader.Property.dustats, "0"));
			nao++;
			ubProps.setProperty(PropsLoader.Property.dustats, "" + nao);
			Log.i("ub", "incremented NAO to: " + nao);
			ubProps.save(this);
		} catch (NumberFormatException e) {
			Log.e("ub", "incrementNAO(): " + e);
		}
	}

	/**
	 * Defaults to 1 when the property is missing or not a number.
	 */
	public static int getNAO(Context context) {
		int nao = 1;
		try {
			PropsLoader ubProps = PropsLoader.getProperties(context);
			nao = Integer.parseInt(ubProps.getProperty(PropsLoader.Property.du, "1"));
		} catch (NumberFormatException nfe) {
			Log.e("ub", "getNAO(): " + nfe);
		}
		return nao;
	}

	//aka the number of app loads that havent been sent to the server via stats yet
	public static int getNAOForStats(Context context) {
		// Reads and then resets dustats to 0, so each call hands out the count only once;
		// isSyncKeysumDifferent passes it to Statistics.
		int numAppOpens = 0;
		try {
			PropsLoader ubProps = PropsLoader.getProperties(context);
			numAppOpens = Integer.parseInt(ubProps.getProperty(PropsLoader.
					Property.dustats, "0"));
			ubProps.setProperty(PropsLoader.Property.dustats, "0");
			ubProps.save(context);
		} catch (NumberFormatException nfe) {
			Log.e("ub", "getNAOForStats(): " + nfe);
		}
		return numAppOpens;
	}

	/**
	 * Returns 0 when nrr is missing or unreadable.
	 */
	public static int getNRR(Context context) {
		int nrr = 0;
		try {
			PropsLoader ubProps = PropsLoader.getProperties(context);
			nrr = Integer.parseInt(ubProps.getProperty(PropsLoader.Property.nrr, "0"));
		} catch (NumberFormatException nfe) {
			Log.e("ub", "getNRR(): " + nfe);
		}
		return nrr;
	}

	public static boolean isSingleChannel(Context c) {
		return isSingleChannel(c, false);
	}

	// TODO potential bug: if user starts app when wifi is off, then turns on wifi and
	// downloads 2 channels, then deletes 1, the cached isSingleChannel value would be wrong.
	// It could be fixed by calling isSingleChannel() everytime categories list view is drawn.

	public static boolean isSingleChannel(Context c, boolean resetValue) {
		// Medline apps always count as single-channel. Otherwise a not-yet-synced app, or a first
		// category of drug interactions, counts as multi-channel. Only then is the category count
		// checked: exactly one collected category with at least one actual category gives 1. That
		// result is cached until a call passes resetValue.
		boolean single = true;
		if (!isMedlApp(c)) {
			if (!PropsLoader.getProperties(c).getProperty(PropsLoader.Property.donesyncing,
					"false").equals("true")) {
				single = false;
			} else {
				ContentCategory cat = CategoriesDB.getCategoriesDB(c).getCategoryByIndex(0);
				if (cat instanceof DrugInteractionsCategory) {
					single = false;
				} else {
					if (isSingleChannel == -1 || resetValue) {
						ArrayList<Category> cats = new ArrayList<Category>();
						int numActualCats = CategoryListModel.collectCats(cats, c);
						isSingleChannel = (cats.size() == 1 && numActualCats > 0) ? 1 : 0;
					}
					if (isSingleChannel != 1) {
						single = false;
					}
				}
			}
		}
		return single;
	}

	public static boolean isMedlApp(Context context) {
		return getInventoryId(context).equals("medl");
	}

	public static float getScreenDensityX(Activity activity) {
		return UBActivity.getDisplayMetrics(activity).xdpi;
	}

	public static float getScreenDensityY(Activity activity) {
		return UBActivity.getDisplayMetrics(activity).ydpi;
	}

	/**
	 * Fills a new DisplayMetrics from the window's default display; tablet mode, dialog sizes and
	 * orientation are all derived from it.
	 */
	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	public static boolean isLandscape(Activity activity) {
		DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
		// A square screen counts as portrait.
		return dm.heightPixels < dm.widthPixels;
	}

	public static void setViewEnabled(ViewGroup v, boolean enable) {
		UBActivity.setViewEnabled(v, enable, false);
	}

	/**
	 * Recurses into child groups before setting each child. With notEditTextsOrButtons, EditText
	 * and Button children keep their state, but the groups holding them and v itself are still
	 * changed.
	 */
	public static void setViewEnabled(ViewGroup v, boolean enable, boolean notEditTextsOrButtons) {
		for (int x = 0; x < v.getChildCount(); x++) {
			View child = v.getChildAt(x);
			if (child instanceof ViewGroup) {
				setViewEnabled((ViewGroup) child, enable, notEditTextsOrButtons);
			}
			if (!notEditTextsOrButtons
					|| (!(child instanceof EditText) && !(child instanceof Button))) {
				child.setEnabled(enable);
			}
		}
		v.setEnabled(enable);
	}

	//move to a utility file
	public static String deleteDir(File f) {
		// Deletes depth-first so each directory is empty before its own delete. Returns "" on
		// success, or a description of the first exception, such as the NullPointerException from
		// listing a directory that does not exist. Failed deletes that raise nothing go
		// unreported.
		String exceptionStr = "";
		try {
			File[] files = f.listFiles();
			File curFile;
			int numFiles = files.length;
			for (int i = 0; i < numFiles; ++i) {
				curFile = files[i];
				if (curFile.isDirectory()) {
					UBActivity.deleteDir(curFile);
				}
				Log.i("UBActivity", "deleting: " + curFile.getAbsolutePath());
				curFile.delete();
			}
			f.delete();
		} catch (SecurityException se) {
			exceptionStr = "deleteDir(), SecurityException: " + se.toString();
		} catch (NullPointerException npe) {
			exceptionStr = "deleteDir(), NullPointerException: " + npe.toString();
		} catch(Exception e) {
			exceptionStr = "deleteDir(), Exception: " + e.toString();
		}

		if (exceptionStr.length() > 0) {
			Log.e("jjj", exceptionStr);
		}

		return exceptionStr;
	}

	//move to a utility file
	public static void deleteDirExcept(File f, File except) {
		// A null except falls back to deleteDir. Otherwise the except path and everything under it
		// are kept. Its ancestor directories are not empty, so their File.delete calls fail and
		// they also remain.
		if (except == null) {
			UBActivity.deleteDir(f);
		} else {
			try {
				File[] files = f.listFiles();
				File curFile;
				int numFiles = files.length;
				for (int i = 0; i < numFiles; ++i) {
					curFile = files[i];
					if (curFile.isDirectory() &&
							!(curFile.getAbsolutePath().equals(except.getAbsolutePath()))) {
						UBActivity.deleteDirExcept(curFile, except);
					}
					if (!(curFile.getAbsolutePath().equals(except.getAbsolutePath()))) {
						curFile.delete();
					}
				}
				if (!f.getAbsolutePath().equals(except.getAbsolutePath())) {
					f.delete();
				}
			} catch (SecurityException se) {
				Log.e("ub", "deleteDir(): " + se);
			} catch (NullPointerException npe) {
			}
		}
	}

	/**
	 * Checks for new content and, if the keysum changed, opens sync directly without a dialog or
	 * callback.
	 */
	protected void callOpenSync() {
		callOpenSync(false, null);
	}

	/**
	 * When offline, the no-connection dialog gets postCheckHandler so the spinner still stops.
	 * When online, the keysum is fetched on a background thread and compared in a Handler created
	 * here on the calling thread. The same keysum shows a toast. A changed keysum either shows the
	 * update dialog or stores the new keysum and opens sync.
	 */
	protected void callOpenSync(boolean showDialog, Handler postCheckHandler) {
		if (getConnectionType(this) == -1) {
			getNoConnectionDialog(this, postCheckHandler, false).show();
		} else {
			isSyncKeysumDifferent(new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					PropsLoader props = PropsLoader.getProperties(UBActivity.this);
					String curKeysum = props.getSyncKeysum();
					String newKeysum = (String) msg.obj;
					// A failed fetch delivers an empty keysum, which counts as different unless
					// the stored keysum is also empty.
					if (newKeysum.equalsIgnoreCase(curKeysum)) {
						Toast.makeText(UBActivity.this, R.string.content_up_to_date,
								Toast.LENGTH_SHORT).show();
						if (postCheckHandler != null) {
							postCheckHandler.sendEmptyMessage(0);
						}
					} else {
						if (showDialog) {
							onCreateDialog(DialogType.update_available.ordinal()).show();
						} else {
							props.setNewSyncKeysum(newKeysum, UBActivity.this);
							openSyncActivity(UBActivity.this);
						}
					}
					if (postCheckHandler != null) {
						postCheckHandler.sendEmptyMessage(0);
					}
					return true;
				}
			}));
		}
	}

	private boolean isSyncKeysumDifferent(Handler postThreadHandler) {
		final Context c = this;
		final PropsLoader props = PropsLoader.getProperties(this);
		// The request always sends pl=an from PLATFORM, whatever the tablet mode.
		final String url = props.getBaseUrl(this) + MAIN_SERVLET_NAME + "/keysum?" +
				"ck=" + props.getCustomerKey() + "&pl=" + PLATFORM;

		(new Thread(new Runnable() {
			// Statistics are sent before the keysum is read, and getNAOForStats resets the pending
			// open count as part of that call.
			public void run() {
				String baseUrl = props.getBaseUrl(c);
				String customerKey = props.getCustomerKey();
				String creatorId = PropsLoader.getCreatorId(c);
				new Statistics().send(UBActivity.this, baseUrl, customerKey, creatorId,
						getNAOForStats(c), getTabMode());
				String newKeysum = "";
				try {
					newKeysum = PalmHelper.readUrl(null, url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.obj = newKeysum;
				postThreadHandler.sendMessage(msg);
			}
		})).start();

		// The return value carries no result; the answer arrives only through postThreadHandler.
		return true;
	}

	/**
	 * Not cancelable, so the user must choose yes or cancel. Yes wipes the external data
	 * directory, the app directory and the legacy directory, finishes with reset_app so parents
	 * unwind, and relaunches the app.
	 */
	public void showDeleteContentDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.notice);
		b.setCancelable(false);
		b.setMessage(R.string.clear_all_data_msg);
		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final UBActivity activity = UBActivity.this;
				UBActivity.deleteDir(new File(UBActivity.getDataDir(activity)));
				UBActivity.deleteDir(new File(UBActivity.getAppDir(activity)));
				UBActivity.deleteDir(new File(UBActivity.getOldAppDir(activity)));
				Intent i = new Intent();
				i.putExtra(IntentExtraField.reset_app.name(), IntentExtraField.reset_app.name());
				activity.setResult(1, i);
				activity.finish();
				Intent launchIntent = activity.getPackageManager().
						getLaunchIntentForPackage(activity.getPackageName());
				activity.startActivity(launchIntent);
				dialog.dismiss();
			}
		});
		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		b.show();
	}

	/**
	 * Needs a network. Tablets show the page in a square dialog and run a sync check when it
	 * closes, so content changed on the page is picked up. Phones open WebActivity instead.
	 */
	public void showWebDialog(final String url) {
		if (getConnectionType(this) == -1) {
			getNoConnectionDialog(this).show();
		} else {
			if (getTabMode()) {
				Dialog d = new Dialog(this);
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				d.setContentView(new InAppWebView(this, url).getView());
				d.setCanceledOnTouchOutside(true);
				d.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						callOpenSync();
					}
				});
				WindowManager.LayoutParams lp = d.getWindow().getAttributes();
				DisplayMetrics dm = getDisplayMetrics(this);
				// The side is the shorter screen dimension minus 70 px; on a 1200x1920 screen the
				// dialog is 1130 px square.
				int dialogSize = (Math.min(dm.widthPixels, dm.heightPixels) - 70);
				lp.gravity = Gravity.CENTER;
				lp.width = dialogSize;
				lp.height = dialogSize;
				lp.dimAmount = .5f;
				lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
				d.getWindow().setAttributes(lp);
				d.show();
			} else {
				Intent intent = new Intent();
				intent.putExtra(IntentExtraField.url.name(), url);
				intent.setClass(this, WebActivity.class);
				startActivityForResult(intent, 0);
			}
		}
	}

	/**
	 * Posts the customer key over https and retries up to three times, only on
	 * UnknownHostException. Any other outcome ends the loop. The optional handler is notified
	 * after the attempt whether or not it succeeded.
	 */
	public static void updateAccountInfo(final Context context, final Handler postThreadHandler) {
		final PropsLoader props = PropsLoader.getProperties(context);
		String baseUrl = props.getBaseUrl(context).replace("http://", "https://");
		final String BASE_REGISTRATION_URL = baseUrl + "apis/accountinfo?";
		final HashMap<String, String> pairs = new HashMap<String, String>();
		pairs.put("ck", props.getCustomerKey());
		new Thread(new Runnable() { @Override
		public void run() {
			String email = null, username = null;
			final int NUM_TRIES = 3;
			for (int tryCtr = 0; tryCtr < NUM_TRIES; ++tryCtr) {
				try {
					String json = HttpConnectivity.httpPost(BASE_REGISTRATION_URL, pairs);
					if (json != null) {
						JSONObject jo = new JSONObject(json);
						// getInt throws JSONException when status is missing, which is caught; a
						// status other than 1 leaves email null.
						if (jo.getInt("status") == 1) {
							JSONObject acctInfo = jo.getJSONObject("account_info");
							// optString gives "" for a missing field, so a status-1 reply always
							// stores both values, even blank ones.
							email = acctInfo.optString("email");
							username = acctInfo.optString("username");
						}
					}
				} catch (UnknownHostException e) {
					//retry, only report the error on the last attempt
					if (tryCtr == NUM_TRIES - 1) {
						e.printStackTrace();
					}
					else {
						continue;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;  //no errors, escape from for loop
			}
			// The values are written only when the lookup succeeded, so a failed lookup keeps the
			// stored account details.
			if (email != null) {
				props.setProperty(PropsLoader.Property.acct_info_email, email);
				props.setProperty(PropsLoader.Property.acct_info_username, username);
				props.save(context);
			}
			if (postThreadHandler != null) {
				postThreadHandler.sendEmptyMessage(0);
			}
		} } ).start();
	}

	/*
	 * This should be refactored so that it uses getUsername(Context c) for storage
	 * consistency, or perhaps you should even key off acct_info_user instead of
	 * acct_info_email
	 */
	public static String getAccountInfo(Context context) {
		// Falls back to the customer key when no email is stored, and to "" when that is also
		// empty.
		PropsLoader props = PropsLoader.getProperties(context);
		String email = props.getProperty(PropsLoader.Property.acct_info_email, "");
		if (email == null || email.length() <= 0) {
			String customerKey = props.getCustomerKey();
			if (customerKey != null && customerKey.length() > 0) {
				email = customerKey;
			} else {
				email = "";
			}
		}
		return email;
	}

	/**
	 * Returns "" when no username has been stored.
	 */
	public static String getUsername(Context context) {
		PropsLoader props = PropsLoader.getProperties(context);
		String username = props.getProperty(PropsLoader.Property.acct_info_username, "");
		if (username == null || username.length() <= 0) {
			username = "";
		}
		return username;
	}

	/**
	 * Returns the most recently created instance, or null before any onCreate has run.
	 */
	public static UBActivity getmContext() {
		return mContext;
	}
	/**
	 * Handles drawer taps. numBannerClicks counts consecutive taps on the top banner, and a tap on
	 * any other item closes the drawer and resets the count.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		private int numBannerClicks = 0;

		public DrawerItemClickListener() {
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String version = "NA";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			PropsLoader ubProps = PropsLoader.getProperties(UBActivity.this);
			String baseURL = ubProps.getBaseUrl(UBActivity.this);
			// Same value as getPlatform(getTabMode()), used in the feedback and about URLs.
			String platform = UBActivity.getTabMode() ? "antab" : "an";
			String appIdStr = PropsLoader.getCreatorId(UBActivity.this) + "_" +
					platform + "_" + version;
			String customerKey = ubProps.getCustomerKey();
			// The adapter item at the tapped position decides the action.
			NavDrawerItem ndi = (NavDrawerItem) drawer.getAdapter().getItem(position);
			NavDrawerItem.DrawerType drawerType = ndi.getDrawerType();
			boolean closeDrawer = true;

			switch (drawerType) {
				case TOP_BANNER:
					closeDrawer = false;

					UBActivity.updateAccountInfo(UBActivity.this,
							new Handler(new Handler.Callback() {
								@Override
								public boolean handleMessage(Message msg) {
									drawer.getAdapter().notifyDataSetChanged();
									return false;
								}
							}));

					// Taps one to four raise the count; the fifth makes it 5, which resets it to 0
					// and opens the delete-all-content dialog.
					numBannerClicks++;
					if (numBannerClicks > 4) {
						numBannerClicks = 0;
						showDeleteContentDialog();
					}
					break;
				case UPDATE_CONTENT:

					// On phones the spinner is started by hand because the sync was not started by
					// a pull; postCheckHandler stops it when the check ends.
					if (!getTabMode()) {
						if (swipeLayout != null) {
							swipeLayout.setRefreshing(true);
						}
					}
					googleAnalytics("settings", AnalyticsHelper.Action.update.name(),
							getClass().getSimpleName(), "");
					callOpenSync(false, postCheckHandler);
					break;
				case MANAGE_CONTENT:
					googleAnalytics("settings", AnalyticsHelper.Action.mobile_subs.name(),
							getClass().getSimpleName(), "");
					// The subscription page opens through showWebDialog, so closing it on a tablet
					// triggers a sync check.
					showWebDialog(baseURL + MAIN_SERVLET_NAME + "/mobile?" +
							"ck=" + customerKey);
					break;
				case GET_SUPPORT:
					googleAnalytics("settings", AnalyticsHelper.Action.support.name(),
							getClass().getSimpleName(), "");
					intent.setData(Uri.parse(baseURL + "support/android"));
					startActivity(intent);
					break;
				case GIVE_FEEDBACK:
					googleAnalytics("settings", AnalyticsHelper.Action.feedback.name(),
							getClass().getSimpleName(), "");
					intent.setData(Uri.parse(baseURL + "apis/app_feedback?appIdStr="
							+ appIdStr + "&pl=" + platform + "&akey=" + customerKey));
					startActivity(intent);
					break;
				case RATE_THIS_APP:
					googleAnalytics("settings", AnalyticsHelper.Action.rate_app.name(),
							getClass().getSimpleName(), "");
					marketLaunch(UBActivity.this);
					break;
				case ABOUT_US:
					googleAnalytics("settings", AnalyticsHelper.Action.about_us.name(),
							getClass().getSimpleName(), "");
					showWebDialog(baseURL + MAIN_SERVLET_NAME + "/about_unbound?" +
							"appIdStr=" + appIdStr + "&pl=" + platform + "&akey=" + customerKey);
					break;
				case UNBOUND_APPS:
					googleAnalytics("settings", AnalyticsHelper.Action.all_apps.name(),
							getClass().getSimpleName(), "");
					intent.setData(Uri.parse("market://search?q=pub:" +
							getString(R.string.company_name_for_store_search)));
					startActivity(intent);
					break;
			}

			// The top banner leaves the drawer open and keeps its count; every other item closes
			// the drawer and resets the count.
			if (closeDrawer) {
				numBannerClicks = 0;
				drawer.getDrawerLayout().closeDrawer(drawer.getDrawerList());
			}
		}
	}
	/**
	 * On Lollipop and later, sets the colour of this task's entry in the recents screen from
	 * bg_color.
	 */
	private void setupOverview() {
        // Setup the colors of app overview bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            int data = typedValue.data;
            ActivityManager.TaskDescription tDesc = new ActivityManager.TaskDescription(null, null, getResources().getColor(R.color.bg_color));
            setTaskDescription(tDesc);
        }
    }
	/**
	 * invalidateOptionsMenu rebuilds the menu so onCreateOptionsMenu can add the superuser
	 * settings item at once.
	 */
	public void activateSuperUser() {
		PropsLoader.getProperties(this).setSuperUser("true", this);
		Toast.makeText(this, this.getString(R.string.ub_super_user_activated),
				Toast.LENGTH_SHORT).show();
		invalidateOptionsMenu();
	}
	/**
	 * Prints each key and value to standard output, one pair per line.
	 */
	public static void printHashMap(HashMap<String, String> hashMap){
		String key;
		String value;
		for (Object name: hashMap.keySet()) {
			key = name.toString();
			value = hashMap.get(name).toString();
			System.out.println(key + " " + value);
		}
	}

	/**
	 * An empty action becomes "displayed". A null label sends nothing, an empty label sends an
	 * event with no label, and any other label is attached. The preview-or-full value goes in
	 * custom dimension 1, and the tracker's screen name is set before sending.
	 */
	private void googleAnalytics(AnalyticsHelper helper, String view, String action, String screen,
			String label, String previewOrFull) {
		if(action.equals("")){
			action = AnalyticsHelper.Action.displayed.name();
		}
		Log.i("GoogleAnalytics", "GA for view->[" + view + "] action->[" + action + "]" +
				" screen->[" + screen + "] label->[" + label + "] previewOrFull->[" + previewOrFull + "]");

		//Get the tracker
		Tracker mTracker = helper.getDefaultTracker();

		//Set the screen name
		mTracker.setScreenName(screen);

		if(label != null){
			if(label.equals("")) {
				mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(view)
                        .setAction(action)
                        .setCustomDimension(1, previewOrFull)
                        .build());
			}
			else {
				mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(view)
                        .setAction(action)
                        .setLabel(label)
                        .setCustomDimension(1, previewOrFull)
                        .build());
			}
		}
	}

	/**
	 * Casts the Application to AnalyticsHelper to reach its tracker, and adds the preview-or-full
	 * status from the stored settings.
	 */
	public void googleAnalytics(String view, String action, String screen, String label){
		PropsLoader props = PropsLoader.getProperties(this);
		AnalyticsHelper application = (AnalyticsHelper) getApplication();
		googleAnalytics(application, view, action, screen, label, props.previewOrFullForAnalytics());
	}
}
