/*
 * Hosts a category's index panel next to a record view, or next to a Grasp study view for Grasp
 * categories, and wires the two together through Handler callbacks. onCreate reads the intent
 * extras to pick a record or a category. Web and drug-interaction categories are sent on to other
 * screens. Otherwise init builds the layout and the views, and update fills the index panel; init
 * must come first because update and the menu callbacks use indexPanel and recordView. The panel
 * and the record view post messages to the handler fields, and navigationHandler routes every link
 * event from the record view. The fields category, stayInCategory, isSections, isDefaultRecord and
 * showSpecificRecord carry state between these handlers.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quanetix.android.analytics.AnalyticsHelper;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.SectionsIndexCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.dif.DIFActivity;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.drawer.NavDrawerItem;
import com.quanetix.android.glimpse.GlimpseSearcher;
import com.quanetix.android.images.CatIcon;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.itemizedcontent.Deck;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.model.RecordListModel;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.WebRecord;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.FavsAndHistoryView;
import com.quanetix.android.view.GraspDeckInfoView;
import com.quanetix.android.view.GraspStudyView;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.IndexPanel;
import com.quanetix.android.view.IndexView;
import com.quanetix.android.view.JournalsView;
import com.quanetix.android.view.MediaView;
import com.quanetix.android.view.RecPopupViews;
import com.quanetix.android.view.RecordView;
import com.quanetix.android.view.RecordViewTablet;
import com.quanetix.android.view.SearchView;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Helpers called without qualification here, such as isSingleChannel, isLandscape, getTabMode,
 * getDisplayMetrics and callOpenSync, come from UBActivity. Another category or index node is
 * opened as a new instance of this same class with startActivityForResult.
 */
public class IndexAndRecActivity extends UBActivity {
    @SuppressWarnings("unused")
    private final String TAG = "IndexAndRecActivity"; //may use for debug

    /**
     * Container for indexPanel. It is looked up again after each setContentView, because init
     * replaces the whole content view, and the panel is detached and re-added to the new
     * container.
     */
    private RelativeLayout indexRL;                   //used to add the index panel layout
    /**
     * Created once, on the first init, and reused on configuration changes, so its navigation
     * state is kept. Most handlers below dereference it.
     */
    private IndexPanel indexPanel;                    //index panel
    /**
     * Left null when init runs for a Grasp category, because graspStudyView takes the record area.
     * The paths that can run in Grasp mode test it for null.
     */
    private RecordViewTablet recordView;              //record view -- embedded web view
    /**
     * Set only when init runs with a GraspCategory. After that, init(null, null) on a
     * configuration change sees it is non-null and stays in Grasp mode, and navigationHandler
     * opens any loaded record in a new activity instead of in place.
     */
    private GraspStudyView graspStudyView;

    private Button backButton;                     //back and forward buttons for the bottom of the record view
    private Button forwardButton;

    /**
     * Set to null when isOK reports false. That null state is what showGlimpse tests when the
     * selection menu is built, and onDestroy unregisters it only when it is set.
     */
    private GlimpseSearcher glimpseSearcher;          //if glimpse is installed, glimpseSearcher gets initialized
    /**
     * Replaced by each run of showGlimpseDialogHandler. It is dismissed when a glimpse link loads
     * a record and when the configuration changes.
     */
    private Dialog glimpseDialog;

    /**
     * Set by index and favourite clicks just before setRecord. The record-loaded branch of
     * navigationHandler then passes null instead of the record's category to update, and clears
     * the flag afterwards.
     */
    private boolean stayInCategory;                   //used to let us know not to update the index view when we're about to show a record

    private SearchView searchView;                    //the search view we'll bring up on a search

    /**
     * Filled from the enable_top_back extra, which defaults to false. When true, the back item
     * stays enabled with no web history, and pressing it then finishes this activity.
     */
    private boolean enableRecordTopBackButton;        //flag used to find whether we should have a back button at the top of the
    //record view which would take us out of the record view and to wherever we came from

    private boolean isGrasp;

    /**
     * onCreate sets it from the record extra or the category extra. onActivityResult replaces it
     * through setCategory when a returned record carries its own category. A sections index goes
     * to the panel as a SectionsIndexCategory and leaves this field unchanged.
     */
    private Category category;
    /**
     * Created in onCreate with the application context. It has to be bound again to the
     * drawer_layout and left_drawer views after every setContentView, which init and
     * onActivityResult do in single-channel mode.
     */
    private NavDrawer drawer;
    /**
     * True when the favorites_or_history_or_notes extra was present. The home item then finishes
     * in single-channel mode, or returns go_home otherwise.
     */
    private boolean isFavs;

    /**
     * True when the intent carried a record. The index panel then stays closed at start, and the
     * record-loaded branch of navigationHandler tries to show that record's sections index.
     */
    private boolean showSpecificRecord;
    /**
     * True while the index panel shows a record's sections index. The home item checks it first,
     * so it can leave that view before any other navigation.
     */
    private boolean isSections;
    /**
     * Marks that the category's default record was chosen in onCreate. showSectionsIndex skips
     * sections for that one record and then resets the flag, so later records get their sections.
     */
    private boolean isDefaultRecord;

    /**
     * Stores this as c, the Context used by showSectionsIndex and the handlers. No views are built
     * here; that starts in onCreate.
     */
    public IndexAndRecActivity() {
        super();
        c = this;
        indexRL = null;
        indexPanel = null;
        recordView = null;
        graspStudyView = null;
        backButton = null;
        forwardButton = null;
        glimpseSearcher = null;
        glimpseDialog = null;
        stayInCategory = false;
        searchView = null;
        enableRecordTopBackButton = false;
        isGrasp = false;
        isFavs = false;
        showSpecificRecord = false;
        isSections = false;
        isDefaultRecord = false;
        curActionMode = null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before anything else so that init can bind it to the layout.
        drawer = new NavDrawer(getApplicationContext());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //run full screen
        Window window = getWindow();
        // Hides the status bar before any content is set.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Without extras nothing is built. The menu callbacks then return early, or finish,
        // because indexPanel and recordView stay null.
        Bundle intentBundle = getIntent().getExtras();
        if (intentBundle != null) {
            showSpecificRecord = false;
            // A record extra wins over a category extra. The record's own category is used, so the
            // index panel matches the record shown.
            Record r = (Record) intentBundle.get(IntentExtraField.record.name());
            //either the record or the category should be passed in... if there was a valid record, show it
            if (r != null) {
                showSpecificRecord = true;
                category = r.getCategory(this);
            } else {
                category = (Category) intentBundle.get(IntentExtraField.category.name());
                //if we have a valid category, get the default record for that category
                if (category != null && category instanceof ContentCategory) {
                    isDefaultRecord = true;
                    // isDefaultRecord is set first, so the sections index is not shown for this
                    // automatically chosen record.
                    r = IndexRecord.getDefaultRecordForCategory(this, (ContentCategory) category);
                }

                //set category icon in the action bar
                if (category != null ) {
                    if (category instanceof GraspCategory){
                        getSupportActionBar().setIcon(R.drawable.grasp_category_icon);
                    } else {
                        // Non-Grasp categories get an action-bar icon built from the category
                        // name.
                        CatIcon actionBarCI = new CatIcon(this, category.getName(), -1, false);
                        getSupportActionBar().setIcon(actionBarCI.getBd());
                    }
                }

            }

            FavsAndHistoryView.ViewAllClickType vact = null;
            // The extra holds an ordinal of ViewAllClickType, and it overrides any category found
            // above: history and notes get their own categories, and favourites, like any other
            // value, gets FavoritesCategory.
            if (intentBundle.containsKey(IntentExtraField.favorites_or_history_or_notes.name())) {
                isFavs = true;
                // use the launcher icon when we launched from ViewAll
                getSupportActionBar().setIcon(R.drawable.ic_launcher);
                vact = FavsAndHistoryView.ViewAllClickType.values()[intentBundle.getInt(IntentExtraField.favorites_or_history_or_notes.name())];
                category = (vact == FavsAndHistoryView.ViewAllClickType.history) ? new HistoryCategory(this) : new FavoritesCategory(this);
                switch (vact) {
                    case history:
                        category = new HistoryCategory(this);
                        break;
                    case notes:
                        category = new NotesCategory(this);
                        break;
                    case favorites:
                    default:
                        category = new FavoritesCategory(this);
                        break;
                }
            }

            // With no category nothing is built, and the activity shows an empty window.
            if (category != null) {
                // A web category opens its URL outside the app and closes this screen without
                // building any views.
                if (category instanceof WebCategory) {
                    WebCategory wc = (WebCategory) category;
                    UBUrl.webLaunch(wc.getUrl(), this);
                    finish();
                } else if (category instanceof DrugInteractionsCategory && !showSpecificRecord) {
                    Intent i = new Intent(this, DIFActivity.class);
                    i.putExtra(IntentExtraField.dif_category.name(), category);
                    startActivity(i);
                    finish();
                } else {
                    enableRecordTopBackButton = intentBundle.getBoolean(IntentExtraField.enable_top_back.name());

                    // Builds the layout, the index panel and the record or Grasp view. update, the
                    // GlimpseSearcher and the index-node lookup below all depend on it.
                    init(category, vact);

                    // Given navigationHandler, so record links from glimpse results take the same
                    // routing as links from the record view.
                    glimpseSearcher = new GlimpseSearcher(this, null, navigationHandler);
                    if (!glimpseSearcher.isOK()) {
                        glimpseSearcher = null;
                    }

                    // Grasp categories have no record view, so the record is not shown for them.
                    if (recordView != null) {
                        recordView.setRecord(r);
                    }

                    update(category, vact);

                    // A category launch lands on its open index. A launch with a specific record
                    // keeps the index closed so the record is visible.
                    if (!showSpecificRecord) {

                        indexPanel.setOpen(true, true);
                    }

                    //see if we want to open the pane to show a certain index node in the category
                    int indexNodeNumToOpen = intentBundle.getInt(IntentExtraField.index_node.name(), -1);
                    // The extra defaults to -1, meaning no node. A node number selects that node
                    // in the panel's index view.
                    if (indexNodeNumToOpen != -1) {
                        IndexView iview = indexPanel.getIndexView();
                        iview.setIndexNode((ContentCategory) category, indexNodeNumToOpen);
                        //open the index view in portrait mode -- in landscape mode it'll already be open
                        if (!isLandscape(this)) {
                            indexPanel.setOpen(true, false);
                        }
                    }

                }
            }
        }
    }
    @Override
    public void onStart() {
        // Adds nothing to the base class.
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, and only when the searcher passed isOK in onCreate.
        if (glimpseSearcher != null) {
            glimpseSearcher.unregister();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in this order: close find-on-page, step back in the record's web
        // history, step back in the open index panel. Only when none of these applies does the
        // default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (recordView != null) {
                // While find-on-page is showing, back only refreshes the action bar and leaves the
                // history unchanged.
                if (recordView.getShowingFind()) {
                    recordView.refreshActionBar();
                    return true;
                } else if (recordView.canGoBack()) {
                    recordView.goBack();
                    return true;
                }
            }
            if (indexPanel != null) {
                if (indexPanel.isOpen()) {
                    // A false result means the panel is already at its top level, so the key falls
                    // through to the default.
                    if (indexPanel.goBack()) {
                        return true;
                    }
                }
            }
        }
        //back to home screen
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data can be null, for example when the child activity set no result, so every extra read
        // below is guarded through intentBundle.
        Bundle intentBundle = (data != null) ? data.getExtras() : null;

        // In single-channel mode the drawer is bound again to this layout's views on each return,
        // and comingBack is set for UBActivity.
        if (isSingleChannel(this)) {
            comingBack = true;

            DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);
            drawer.init(this, mDrawerLayout, mDrawerList);
            drawer.getDrawerList().setOnItemClickListener(new DrawerItemClickListener());

            drawer.getToggle().syncState();

            if (intentBundle != null) {
                String goHome = intentBundle.getString(IntentExtraField.go_home.name());
                // In single-channel mode a go_home result ends the handling here, so this screen
                // is left as it is.
                if (goHome != null) {
                    return;
                }
            }

        }

        if (intentBundle != null) {
            //see if we want to open a record
            Record r = (Record) intentBundle.get(IntentExtraField.record.name());
            // setRecord is called even when the returned bundle has no record, which passes null
            // to the record view. Grasp mode has no record view.
            if (recordView != null) {
                recordView.setRecord(r);
            }
            if (r != null) {
                // Only the field changes; the index panel keeps its content until a later update.
                setCategory(r.getCategory(this));
                getSupportActionBar().setTitle(r.getTitle(getApplicationContext()));
            }

        }

        //speech recognition result
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() > 0) {
                searchView.search(matches.get(0));
                showDialog(DialogType.search.ordinal());
            }
        } else {
            // Returning from the notes list refreshes notes in both the index panel and the record
            // view.
            if (requestCode == NOTES_LIST_REQUEST_CODE) {
                indexPanel.updateNotes();
                recordView.updateNotes();
            }
            // Every non-voice return refreshes the index list and then defers to UBActivity for
            // the remaining request codes.
            indexPanel.notifyListModelChange();
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the views exist the menu is left unchanged.
        if (recordView == null || indexPanel == null) {
            return true;
        }
        // Runs before each display of the menu, so the back and forward items track the web
        // history as it changes.
        super.onPrepareOptionsMenu(menu);

        if (!isGrasp) {
            boolean canBack = recordView.canGoBack();
            // With enable_top_back the back item stays enabled, because pressing it finishes the
            // activity when there is no history.
            if (enableRecordTopBackButton) {
                canBack = true;
            }
            boolean canForward = recordView.canGoForward();

            menu.findItem(R.id.forward_button).setEnabled(canForward);
            menu.findItem(R.id.back_button).setEnabled(canBack);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The properties are loaded before the early return, although they are used only after it.
        PropsLoader ubProps = PropsLoader.getProperties(this);

        // Before init has built both views no items are inflated, so the menu stays empty.
        if (recordView == null || indexPanel == null) {
            return true;
        }
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);

        // The write-record item is shown when the super-user property equals true, ignoring case,
        // or when the customer key has that prefix.
        if (ubProps.getSuperUser().equalsIgnoreCase("true") || ubProps.getCustomerKey().startsWith("vt9n")) {
            //for super user, show a write record to file menu item
            MenuItem writeRecordMI = menu.findItem(R.id.action_write_record);
            writeRecordMI.setVisible(true);
        }

        // Grasp mode has no record view, so there are no back or forward items.
        if (!isGrasp) {
            menu.findItem(R.id.back_button).setVisible(true);
            menu.findItem(R.id.forward_button).setVisible(true);

            //determine if the back and forward options should be greyed out
            boolean canBack = recordView.canGoBack();
            if (enableRecordTopBackButton) {
                canBack = true;
            }
            boolean canForward = recordView.canGoForward();

            menu.findItem(R.id.forward_button).setEnabled(canForward);
            menu.findItem(R.id.back_button).setEnabled(canBack);
        }

        // on multi-channel, show the home button
        if (!UBActivity.isSingleChannel(getApplicationContext())) {
            menu.findItem(R.id.home_button).setVisible(true);
        }

        // The add/remove journal item needs both a journal category in the panel and a UAL
        // resource for that category.
        Category curCat = indexPanel.getCategory();
        boolean isJournalCat = (curCat instanceof JournalCategory);
        if (isJournalCat && hasUALResource()) {
            menu.findItem(R.id.action_add_remove_journal).setVisible(true);
        }

        // Called after this class's items are set up, so UBActivity adds its items to the inflated
        // menu.
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without both views, any item finishes the activity, except in Grasp mode, where
        // recordView is null by design and handling continues.
        if (recordView == null || indexPanel == null) {
            if (!isGrasp) {
                finish();
                return true;
            }
        }
        switch (item.getItemId()) {
            // With no web history, back finishes the activity only when enable_top_back was set;
            // otherwise the press does nothing.
            case R.id.back_button:
                if (recordView != null && recordView.canGoBack()) {
                    recordView.goBack();
                    // For journal categories each press steps back twice in the record's history.
                    if (category instanceof JournalCategory) {
                        recordView.goBack();
                    }
                } else if (enableRecordTopBackButton) {
                    finish();
                }
                break;
            case R.id.forward_button:
                recordView.goForward();
                break;
            // Multi-channel builds return go_home to the caller with RESULT_FIRST_USER.
            // Single-channel builds just hide the item.
            case R.id.home_button:
                if (!isSingleChannel(this)) {
                    Intent i = new Intent();
                    i.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
                    setResult(RESULT_FIRST_USER, i);
                    finish();
                } else item.setVisible(false);
                break;
            case R.id.action_search:
                // searchView is null until onCreateDialog first builds the search dialog; after
                // that the old query is cleared before the cached dialog is shown again.
                if (searchView != null) {
                    searchView.clearEditText();
                }
                showDialog(DialogType.search.ordinal());
                break;
            case R.id.action_write_record:
                Context context = getApplicationContext();

                // Writes the current record's HTML using the application context.
                recordView.getRecord().writeHTML(context);
                break;
            // The up/home button tries each case in order, and the first match wins. For example,
            // with single-channel, no find bar, no sections, not favourites and the panel at its
            // root in portrait with the panel closed, the panel opens.
            case android.R.id.home:
                if (recordView != null && recordView.getShowingFind()) {
                    recordView.refreshActionBar();
                } else if (isSections) {
                    if (!isLandscape(this) && ! indexPanel.isOpen()) {
                        indexPanel.setOpen(true, false);
                        drawer.getToggle().syncState();
                    } else {
                        isSections = false;

                        if (category instanceof DrugInteractionsCategory) {
                            finish();
                        } else if (indexPanel != null) {
                            indexPanel.removeSectionsView();
                        }
                    }
                } else if (isSingleChannel(getApplicationContext()) && isFavs) {
                    finish();
                } else if (isSingleChannel(getApplicationContext()) && !indexPanel.canGoBack()) {
                    // it already has Hamburger, opens the side menu in portrait mode and also in landscape when the side pane is hidden
                    if (!isLandscape(this) && !indexPanel.isOpen()){
                        indexPanel.setOpen(true, false);
                    } else {
                        ActionBarDrawerToggle toggle = (drawer == null) ? null : drawer.getToggle();
                        if (toggle != null && toggle.onOptionsItemSelected(item)) {
                        }
                    }
                } else if (category instanceof DrugInteractionsCategory && getTabMode()){
                    finish();
                } else if (getTabMode() && !isLandscape(this) && ! indexPanel.isOpen()) {
                    indexPanel.setOpen(true, false);
                } else if ((indexPanel.getCategory() instanceof JournalCategory) || isFavs || isGrasp || !indexPanel.canGoBack()) {
                    Intent i = new Intent();
                    i.putExtra(IntentExtraField.go_home.name(), IntentExtraField.go_home.name());
                    setResult(RESULT_FIRST_USER, i);
                    finish();
                } else {
                    indexPanel.goBack();
                }


                break;
            case R.id.action_add_remove_journal:
                Category curCat = indexPanel.getCategory();
                showAddRemoveJournalWeb(curCat);
                break;
            // Any other id is read as a MenuType ordinal, so ids reaching here must be within that
            // enum, or the lookup throws. find_on_page and update_content act here, and UBActivity
            // then gets the item as well.
            default:
                //we will get here for find_on_page regardless, and we will do the find just below
                MenuType mt = MenuType.values()[item.getItemId()];
                switch (mt) {
                    case find_on_page:
                        recordView.showFindDialog();
                        break;
                    case update_content:
                        callOpenSync();
                        break;
                    default:
                        break;
                }
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Called by showDialog only the first time for each id; the dialog is cached after that, which
     * is why searchView outlives one search.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // The id is a DialogType ordinal; no_connection and search are built here and all other
        // ids go to UBActivity.
        DialogType dt = DialogType.values()[id];
        switch (dt) {
            case no_connection:
                dialog = getNoConnectionDialog(this);
                break;
            case search:
                LinearLayout searchViewLL = (LinearLayout)getLayoutInflater().inflate(R.layout.search_view_ll_tab, null);
                //load the search filter view
                LinearLayout searchFilterLL = (LinearLayout)getLayoutInflater().inflate(R.layout.search_filter_ll_tab, null);

                //create our dialog object and set the search view as its content
                dialog = new Dialog(this, R.style.right_arrow_dialog_style);

                //when the item is clicked, take us back to this activity so that we can view the item
                searchView = new SearchView(this, searchViewLL, searchFilterLL, null, new Handler(new Handler.Callback(){
                    @Override
                    public boolean handleMessage(android.os.Message msg) {
                        //dismiss the dialog which is showing the search view
                        dismissDialog(DialogType.search.ordinal());
                        IndexEntry ie = (IndexEntry) msg.obj;
                        if (ie != null) {
                            Activity activity = IndexAndRecActivity.this;
                            // The record is built from the entry's URL and the category looked up
                            // by the entry's category code, and the entry's search string is
                            // carried over when there is one.
                            Record r = Record.createRecord(activity, ie.getUrl(), CategoriesDB.getCategoriesDB(activity).getCategory(ie.getCatCode()), null);
                            if (ie.getSearchString() != null) {
                                r.setSearchString(ie.getSearchString());
                            }
                            //an exam record is shown in the exam activity
                            if (r.getType(activity) == 2) {
                                Intent i = new Intent();
                                i.setClass(activity, ExamActivity.class);
                                i.putExtra(IntentExtraField.record.name(), r);
                                startActivityForResult(i, 0);
                            } else {
                                //let the navigation handler show the record, marked as a search link
                                Bundle b = new Bundle();
                                b.putBoolean(RecordView.BundleKey.SEARCH_LINK.name(), true);
                                android.os.Message msgForNavHandler = new android.os.Message();
                                msgForNavHandler.obj = r;
                                msgForNavHandler.setData(b);
                                navigationHandler.sendMessage(msgForNavHandler);
                                // We need to hide the keyboard
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                                }

                                // close the index panel, as we're about to respond to selecting an index item
                                if (indexPanel != null) {
                                    indexPanel.setOpen(false, false);
                                }
                            }
                        }
                        // Returning false lets the Handler's own handleMessage run too, which for
                        // a plain Handler does nothing; the other callbacks below follow the same
                        // pattern.
                        return false;
                    }
                }), false, false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(searchView);
                dialog.setCanceledOnTouchOutside(true);

                //now configure the dialog's window
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                DisplayMetrics dm = UBActivity.getDisplayMetrics(this);
                // Positions are given in density-independent units and scaled by densityDpi / 160.
                // At 320 dpi the ratio is 2, so the dialog sits 20 px from the right edge and 74
                // px from the top.
                float nativeDensityRatio = (float)dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT; //scale positions by the screen density

                // The size is a fixed 2 by 2.5 inches: at 320 dpi that is 640 by 800 px.
                lp.width = 2*dm.densityDpi;
                lp.height = (int)(2.5*dm.densityDpi);
                lp.x = (int)(10.0f * nativeDensityRatio);
                lp.y = (int)(37.0f * nativeDensityRatio);
                lp.gravity = Gravity.TOP | Gravity.RIGHT;
                lp.dimAmount = .5f; //dim the background
                lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                dialog.getWindow().setAttributes(lp);
                // The keyboard is always shown, so the search field can be typed into at once.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }



    /**
     * Runs in place of a restart only for changes the manifest declares as handled. The layout for
     * the new orientation is rebuilt around the views that already exist.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A null category leaves the action-bar title alone and reuses the existing panel and
        // record or Grasp view; only the layout and drawer are refreshed.
        init(null, null);
        indexPanel.configChanged(this);

        // The panel is detached from the container it sits in and added to the index_layout of the
        // new content view, so it is measured at the new size.
        if (indexRL != null) {
            //re-add the index panel so it is the correct pixel size
            RelativeLayout recordBlack = (RelativeLayout)findViewById(R.id.record_black);
            indexPanel.setRecordBlack(recordBlack);

            indexRL.removeAllViews();
            indexRL = (RelativeLayout) findViewById(R.id.index_layout);
            indexRL.addView(indexPanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }

        //update index panel and record view content - for configuration change in the middle of showing a record
        update(null, null);

        // The glimpse dialog was sized from the old screen dimensions, so it is closed rather than
        // left at the wrong size.
        if(glimpseDialog != null && glimpseDialog.isShowing()){
            glimpseDialog.dismiss();
        }

        indexPanel.changedConfiguration(newConfig);
        if (!isLandscape(this)) {
        }
    }

    /**
     * Called with a category from onCreate, and with null from onConfigurationChanged. A null
     * category skips the title and decides Grasp mode from whether graspStudyView already exists.
     */
    private void init(Category category, FavsAndHistoryView.ViewAllClickType vact) {
        boolean showHamburger = true;
        if(category != null) {
            // List screens for history, favourites and notes show the app name, and they never get
            // the hamburger.
            if (category instanceof HistoryCategory || category instanceof FavoritesCategory || category instanceof NotesCategory) {
                getSupportActionBar().setElevation(0);
                String appName = getResources().getString(R.string.app_name);
                getSupportActionBar().setTitle(appName);
                showHamburger = false;
            } else {
                getSupportActionBar().setTitle(category.getName());
            }
        }

        // setContentView replaces the whole hierarchy, so every view found or attached below has
        // to be found or attached again on each call.
        setContentView((isLandscape(this) ?
                R.layout.index_and_rec_activity_land : R.layout.index_and_rec_activity));

        if (isSingleChannel(getApplicationContext())    ) {
            getSupportActionBar().setElevation(0);
            // An index that can go back shows the up arrow instead of the hamburger.
            if (indexPanel != null && indexPanel.canGoBack()) {
                showHamburger = false;
            }

            //set hamburger icon here    
            if (showHamburger) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
            }

            DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);
            // The drawer is bound again to the freshly inflated views, and a new click listener
            // replaces the old one.
            drawer.init(this, mDrawerLayout, mDrawerList);
            drawer.getDrawerList().setOnItemClickListener(new DrawerItemClickListener());

            drawer.getToggle().syncState();

        } else {
            DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Multi-channel builds keep the drawer locked closed when the layout contains one.
            if (mDrawerLayout != null) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }

        LayoutInflater li = getLayoutInflater();

        //add the record view to the record layout so it shows up on the screen
        RelativeLayout recordRL = (RelativeLayout)findViewById(R.id.record_layout);
        RelativeLayout recordBlack = (RelativeLayout)findViewById(R.id.record_black);
        // The first call creates the panel with all of its callback handlers. Later calls keep the
        // same panel and only tell it about the new configuration.
        if (indexPanel == null) {
            indexPanel = new IndexPanel(category, this, indexItemHandler, journalItemHandler, favRecClickHandler, medlineClickHandler, unfavoriteHandler, deckItemHandler, vact, recordBlack, updateActionBarHandler, null);
            indexRL = (RelativeLayout) findViewById(R.id.index_layout);
            indexRL.removeAllViews();
            indexRL.addView(indexPanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        } else {
            indexPanel.configChanged(this);
        }

        // Grasp mode is entered for a GraspCategory, or, on a null-category call, when a study
        // view already exists. A content category on rotation therefore gets a record view again.
        if ((category != null && category instanceof GraspCategory) || (category == null && graspStudyView != null)) {
            isGrasp = true;

            LinearLayout graspViewLL = (LinearLayout)li.inflate(R.layout.grasp_study_view_ll_tab, null);

            //add the web view to the record layout so it shows up on the screen
            recordRL.addView(graspViewLL, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

            // The first Grasp call creates the study view; later calls move the existing one into
            // the newly inflated layout.
            if (graspStudyView == null) {
                graspStudyView = new GraspStudyView(this, (GraspCategory) category, graspViewLL, navigationHandler, progChangedHandler);
            } else {
                graspStudyView.setNewRecordViewGroup(graspViewLL, RecordView.getLayoutConfig(this));
            }

        } else {
            LinearLayout recordViewLL = (LinearLayout)li.inflate(R.layout.record_view_ll_tab, null);

            //add the web view to the record layout so it shows up on the screen
            recordRL.addView(recordViewLL, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

            // The record view is created once with its nine handlers; later calls hand it the new
            // layout so it keeps its record and history.
            if (recordView == null) {

                recordView = new RecordViewTablet(this, recordViewLL, navigationHandler, dataLoadedHandler, updateActionBarHandler, updateNotesHandler, updateSectionsIndexHandler, updateSectionsIndexNewRecord, fulltextSearchHandler, showGlimpseDialogHandler);

            } else {
                recordView.setNewRecordViewGroup(recordViewLL);
            }
            // Registered again after each rebuild, because the web view now sits in a new layout.
            recordView.registerWebViewForContextMenu(this);
        }
    }

    /**
     * Kept so that onContextualMenuItemClicked can finish the selection mode after acting.
     */
    private ActionMode curActionMode;
    @Override
    public void onActionModeStarted(ActionMode mode) {
        curActionMode = mode;
        Menu menu = mode.getMenu();
        // The platform's default selection items are removed before this activity's own items are
        // added.
        if (menu != null) { menu.clear(); }

        if (curActionMode == null) {
            //show only the actions that are available
            boolean showGlimpse = (glimpseSearcher != null);
            boolean showNote = hasNotesResource();
            boolean showFTS = hasFulltextSearchResource();

            MenuInflater inflater = new MenuInflater(this);
            inflater.inflate(R.menu.rec_view_action, menu);

            menu.findItem(R.id.action_glimpse).setVisible(showGlimpse);
            menu.findItem(R.id.action_note).setVisible(showNote);
            menu.findItem(R.id.action_fts).setVisible(showFTS);

        }

        // Outside find mode the default selection menu is replaced with the record-view actions.
        // Glimpse, notes and full-text search each appear only when that feature is available.
        // Grasp mode has no record view, and so none of its actions.
        if (recordView != null && !recordView.getShowingFind()) {
            //show only the actions that are available
            boolean showGlimpse = (glimpseSearcher != null);
            boolean showNote = hasNotesResource();
            boolean showFTS = hasFulltextSearchResource();

            MenuInflater inflater = new MenuInflater(this);
            inflater.inflate(R.menu.rec_view_action, menu);

            menu.findItem(R.id.action_glimpse).setVisible(showGlimpse);
            menu.findItem(R.id.action_note).setVisible(showNote);
            menu.findItem(R.id.action_fts).setVisible(showFTS);
        }
        super.onActionModeStarted(mode);
    }

    /**
     * Cleared so that a later contextual click does not try to finish a mode that has already
     * ended.
     */
    @Override
    public void onActionModeFinished(ActionMode mode) {
        curActionMode = null;
        super.onActionModeFinished(mode);
    }

    /**
     * Each action runs a script in the page. The result comes back as the text of a JavaScript
     * alert, prefixed with ubcopy, ubglimpse, ubnote or fts, so whatever handles the alert can
     * tell the actions apart.
     */
    public void onContextualMenuItemClicked(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_copy:
                recordView.getWV().loadUrl("javascript: alert('ubcopy:' + JSON.stringify(getTextForCopying()))");
                break;
            case R.id.action_glimpse:
                recordView.getWV().loadUrl("javascript: alert('ubglimpse:' + JSON.stringify(getHTMLOfSelection(50)))");
                break;
            case R.id.action_note:
                recordView.getWV().loadUrl("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))");
                break;
            case R.id.action_fts:
                recordView.getWV().loadUrl("javascript: alert('fts:' + window.getSelection().toString())");
                break;
        }
        // Finishing the mode closes the selection bar once the action has been sent.
        if (curActionMode != null) {
            curActionMode.finish();
        }
    }

    private void update(Category newCategory, FavsAndHistoryView.ViewAllClickType vact) {
        // Makes the options menu rebuild, so the journal item and the back/forward state follow
        // the new content.
        invalidateOptionsMenu();

        // setContent returns true when the panel added a new index view. The panel is then
        // re-added at once so it is laid out at its correct pixel size.
        boolean addedIndex = indexPanel.setContent(newCategory, vact, updateRecordSection);

        if (addedIndex) {
            //re-add the view immediately so it is the correct pixel size
            indexRL = (RelativeLayout) findViewById(R.id.index_layout);
            // An IllegalArgumentException from removeAllViews is logged and skipped, and the panel
            // is still added.
            try {
                indexRL.removeAllViews();
            } catch (IllegalArgumentException e) {
                Log.e("ub", e.toString());
            }
            indexRL.addView(indexPanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }

        // Back and forward follow the same rule as the menu: history, or enable_top_back, enables
        // back.
        if (backButton != null && forwardButton != null) {
            boolean canBack = recordView.canGoBack();
            if (enableRecordTopBackButton) {
                canBack = true;
            }
            boolean canForward = recordView.canGoForward();
            backButton.setEnabled(canBack);
            backButton.setFocusable(canBack);
            forwardButton.setEnabled(canForward);
            forwardButton.setFocusable(canForward);
        }

    }

    /**
     * Only the field is replaced; nothing on screen changes until the next update.
     */
    public void setCategory(Category inCategory) { category = inCategory; }


    /**
     * The shorter screen side minus 100 px: on a 1200 by 1920 screen this gives 1100 px.
     */
    private int getPreferredDialogHeight() {
        DisplayMetrics dm = getDisplayMetrics(this);
        int dialogSize = Math.min(dm.widthPixels, dm.heightPixels) - 100;
        return dialogSize;
    }

    /**
     * Lists the crosslinked records in a popup. Picking one loads it into the record view and
     * dismisses the popup.
     */
    private void showCrosslinksDialog(ArrayList<Parcelable> crosslinks) {
        final Dialog dialog = new Dialog(this, R.style.right_arrow_dialog_style);
        LinearLayout crosslinksLL = (LinearLayout)getLayoutInflater().inflate(R.layout.crosslinks_ll, null);
        ListView crosslinksLV = (ListView)crosslinksLL.findViewById(R.id.crosslinks_lv);
        RecordListModel rlm = new RecordListModel(this);

        //configure the record list model with the crosslinks for the pop-up to show
        rlm.setRecs(crosslinks);
        crosslinksLV.setAdapter(rlm);
        //configure the crosslinks list view so when we click on an item the record is loaded, and we dismiss the pop-up
        crosslinksLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View arg1, int position, long arg3) {
                //get the record at the selected position in the record list
                RecordListModel rlm = (RecordListModel)listView.getAdapter();
                Record r = (Record)rlm.getItem(position);
                //set the record on the right panel
                recordView.setRecord(r);
                //dismiss the pop-up
                dialog.dismiss();
            }
        });


        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(crosslinksLL);
        dialog.setCanceledOnTouchOutside(true);

        //now configure the dialog's window
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics dm = getDisplayMetrics(this);
        // Same scaling as the search dialog: at 240 dpi the ratio is 1.5, giving a 480 by 600 px
        // dialog placed 162 px from the right and 130 px from the top.
        float nativeDensityRatio = (float)dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT; //scale positions by the screen density
        lp.width = 2*dm.densityDpi;
        lp.height = (int)(2.5*dm.densityDpi);
        lp.x = (int)(108.0f * nativeDensityRatio);
        lp.y = (int)(87.0f * nativeDensityRatio);
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.dimAmount = .5f; //dim the background
        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialog.getWindow().setAttributes(lp);


        dialog.show();
    }

    //gets a dialog box that shows our recently viewed items
    private void showRecentlyViewedDialog() {
        final Dialog dialog = new Dialog(this, R.style.heading_dialog_style);
        // The callback loads the chosen record, sending records of type 2 to ExamActivity. The
        // dialog is dismissed even when no record came back.
        LinearLayout rvLL = RecPopupViews.getRecentlyViewedLayout(this, recordView, new Handler(new Handler.Callback(){
            @Override
            public boolean handleMessage(android.os.Message msg) {
                Record r = (Record) msg.obj;
                if (r != null) {
                    Activity a = IndexAndRecActivity.this;
                    if (r.getType(a) == 2) {
                        //an exam record is shown in the exam activity
                        Intent i = new Intent();
                        i.setClass(a, ExamActivity.class);
                        i.putExtra(IntentExtraField.record.name(), r);
                        startActivityForResult(i, 0);
                    } else {
                        recordView.setRecord(r, false);
                    }
                }
                dialog.dismiss();
                return false;
            }
        }));

        // When RecPopupViews returns no layout, nothing is shown and the dialog is discarded.
        if (rvLL != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(rvLL);
            dialog.setCanceledOnTouchOutside(true);

            //now configure the dialog's window
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            DisplayMetrics dm = getDisplayMetrics(this);
            lp.width = 2*dm.densityDpi;
            lp.height = (int)(2.5*dm.densityDpi);
            lp.gravity = Gravity.CENTER;
            lp.dimAmount = .5f; //dim the background
            lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            dialog.getWindow().setAttributes(lp);


            dialog.show();
        }
    }
    //show dialog with the media player and video player
    private void showMediaDialog(String mediaUrl) {

        final MediaView mv = new MediaView(this, mediaUrl);
        Dialog dialog = new Dialog(this, R.style.no_heading_dialog_style);
        FrameLayout fl = new FrameLayout(this);
        int mvHeight = mv.getPreferredDialogHeight();
        //when the height is MATCH_PARENT, we have -1 for the preferred height of the MediaView -- replace with our preferred size
        int flDim = getPreferredDialogHeight();
        RelativeLayout mediaPlayerRL = mv.getMediaPlayerRL();
        // A MediaView height of MATCH_PARENT (-1) is turned into the preferred dialog height. On
        // an 800 by 1280 screen both sides become 700 px, making a square dialog.
        if (mvHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
            mvHeight = flDim; //assign height
        }
        fl.addView(mediaPlayerRL, new FrameLayout.LayoutParams(flDim, mvHeight));

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(fl);
        dialog.setCanceledOnTouchOutside(true);

        //now configure the dialog's window
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = .5f; //dim the background
        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialog.getWindow().setAttributes(lp);

        //stop the media player when the dialog is dismissed
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                mv.stop();
            }
        });

        dialog.show();
    }
    /**
     * Looks up the category's UAL resource and puts the customer key in place of %id% in its URL.
     * Without a UAL resource nothing happens.
     */
    private void showAddRemoveJournalWeb(Category category) {
        //need  to get the url from resource db
        ResourceDB resDB = ResourceDB.getResourceDB(this);
        ResourceRec ualRR = resDB.getResourceByExtra(this, category.getName(), "UAL");
        if (ualRR != null) {
            PropsLoader ubProps = PropsLoader.getProperties(this);
            String ualUrl = ualRR.getBlobAsString().replace("%id%", ubProps.getCustomerKey());
            // A connection type of -1 shows the no-connection dialog instead of loading the page.
            if (UBActivity.getConnectionType(this) == -1) {
                UBActivity.getNoConnectionDialog(this).show();
            } else {
                // Tablets show the page in a dialog; phones open WebActivity with the category and
                // URL instead.
                if (getTabMode()) {
                    Dialog d = new Dialog(this);
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    InAppWebView iapwv = new InAppWebView(this, ualUrl);

                    d.setContentView(iapwv.getView());

                    d.setCanceledOnTouchOutside(true);

                    //update library for journals when dismissed.

                    d.setOnDismissListener(new DialogInterface.OnDismissListener(){
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            JournalsView.updateJournalsFromWeb(IndexAndRecActivity.this);
                        }
                    });

                    WindowManager.LayoutParams lp = d.getWindow().getAttributes();
                    DisplayMetrics dm = UBActivity.getDisplayMetrics(this);
                    // Square dialog of the shorter side minus 70: on an 800 by 1280 screen, 730 by
                    // 730 px.
                    int dialogSize = Math.min(dm.widthPixels, dm.heightPixels) - 70;

                    lp.gravity = Gravity.CENTER;
                    lp.width = dialogSize;
                    lp.height = dialogSize;
                    lp.dimAmount = .5f; //dim the background
                    lp.flags = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    d.getWindow().setAttributes(lp);

                    d.show();

                } else {
                    Intent intent = new Intent();
                    intent.putExtra(IntentExtraField.category.name(), category);
                    intent.putExtra(IntentExtraField.url.name(), ualUrl);
                    intent.setClass(this, WebActivity.class);
                    startActivityForResult(intent, 0);
                }
            }
        }
    }
    /**
     * Checks the panel's current category, not the category field, so the menu follows what the
     * panel is showing.
     */
    private boolean hasUALResource() {

        //first check if the we have UAL resource

        ResourceDB resDB = ResourceDB.getResourceDB(this);
        ResourceRec ualRR = resDB.getResourceByExtra(this, indexPanel.getCategory().getName(), "UAL");

        return ualRR != null;
    }

    /**
     * Returns true only when a sections index was shown, and callers set isSections to false
     * otherwise. The default record is always skipped, and the flag is cleared afterwards in every
     * case. A record with a single section shows nothing, so the old index stays in place.
     */
    private boolean showSectionsIndex(IndexRecord r) {
        boolean hasSections = false;

        if (! isDefaultRecord) {
            IndexRecordSection irs = r.getSections(c);

            //array of each level depth section styles. 0 indexed.
            ContentCategory cc = (ContentCategory) category;
            cc.initSectionsIndexLevelStyles(c);

            //create adapter using the array of entries and the array of styles
            if (irs != null) {

                // The section tree is flattened into rows for the adapter, which takes its styles
                // from the category.
                SectionsIndexAdapter sectionsAdapter = new SectionsIndexAdapter(c, irs.flatten(),(ContentCategory) category);
                hasSections = (irs.getNumSections() > 1);

                if (hasSections) {
                    isSections = true;

                    // The sections go to the panel as their own category; the category field is
                    // left unchanged.
                    update(new SectionsIndexCategory(c, sectionsAdapter), null);

                    setDefaultSectionIndex(r);
                }
            }
        }
        isDefaultRecord = false;

        return hasSections;
    }

    private void setDefaultSectionIndex(IndexRecord r) {
        //show the current section line when coming to the Sections Index View.
        android.os.Message msg = new android.os.Message();
        // Builds the section's anchor name: section 3 becomes page3. updateSectionsIndexHandler
        // then marks it and closes the panel.
        String page = "page" + r.getSectionNum();
        msg.obj = page;
        msg.setTarget(updateSectionsIndexHandler);
        msg.sendToTarget();
    }

    /**
     * Set to this in the constructor; used where the code needs a Context.
     */
    private Context c;
    /**
     * Called by the record view when notes change, so the notes shown in the index panel are
     * refreshed.
     */
    private Handler updateNotesHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(android.os.Message msg) {
            if (indexPanel != null) {
                indexPanel.updateNotes();
            }
            return false;
        }
    });

    /**
     * Marks the given section in the sections index and closes the panel, so the record is visible
     * at that section.
     */
    private Handler updateSectionsIndexHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(android.os.Message msg) {
            String section = (String) msg.obj;
            //if we are on an activity of the index and record views side by side, reference the indexPanel
            if (indexPanel != null) {
                indexPanel.updateSection(section);
                indexPanel.setOpen(false, false);
            }
            return false;
        }
    });

    /**
     * The record view reports a new IndexRecord. The old sections view is removed first so it does
     * not stay behind for the wrong record, and then the new record's sections are shown if it has
     * more than one.
     */
    private Handler updateSectionsIndexNewRecord = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            //get the record from the message encapsulating it
            IndexRecord r = (IndexRecord) msg.obj;

            if (indexPanel != null) {
                indexPanel.removeSectionsView();
            }

            if (! showSectionsIndex(r)) {
                isSections = false;
            }

            return false;
        }
    });

    /**
     * Opens SearchActivity for the selected text. The current record's title is passed under the
     * record key, so recordView must hold a record.
     */
    private Handler fulltextSearchHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            String search = (String) msg.obj;
            //bring up the fts activity with the search string
            Intent i = new Intent();
            i.setClass(IndexAndRecActivity.this, SearchActivity.class);
            i.putExtra(IntentExtraField.record.name(), recordView.getRecord().getTitle(c));
            i.putExtra(IntentExtraField.search_data.name(), search);
            startActivityForResult(i, 0);

            return false;
        }
    });

    /**
     * Passed to the panel in update. When a section is picked in the sections index, the record
     * view moves to it.
     */
    private Handler updateRecordSection = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            String section = (String) msg.obj;
            if (recordView != null) {
                recordView.setSection(section);
            }
            return false;
        }
    });

    /**
     * The title comes, in order of preference, from the message, then the category name, then the
     * app name.
     */
    private Handler updateActionBarHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            String title = (String) msg.obj;
            if (title != null) {
                getSupportActionBar().setTitle(title);
            } else if (category != null && title == null) {
                getSupportActionBar().setTitle(category.getName());
            } else {
                String appName = getResources().getString(R.string.app_name);
                getSupportActionBar().setTitle(appName);
            }

            // In single-channel mode a null indicator puts back the default up arrow while the
            // index can go back, and the hamburger returns at its root.
            if (isSingleChannel(getApplicationContext())) {
                boolean canBack = indexPanel.canGoBack();
                if (canBack) {
                    getSupportActionBar().setHomeAsUpIndicator(null);
                } else {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
                }
            }

            return false;
        }
    });

    /**
     * Receives an index entry's URL. A null URL only hides the keyboard.
     */
    private Handler indexItemHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(android.os.Message msg) {
            String url = (String) msg.obj;
            if (url != null) {
                IndexRecord r = new IndexRecord(new RecordUrl(url), (ContentCategory) indexPanel.getCategory());

                // arg1 of 2 opens the record in ExamActivity, together with the link, and returns
                // early without hiding the keyboard.
                if (msg.arg1 == 2) {
                    //an exam record is shown in the exam activity
                    Intent i = new Intent();

                    i.setClass(IndexAndRecActivity.this, ExamActivity.class);

                    i.putExtra(IntentExtraField.record.name(), r);
                    i.putExtra(IntentExtraField.exam_link.name(), url);
                    startActivityForResult(i, 0);
                    return false;

                } else {

                    // Set before setRecord, so the navigationHandler pass for this record passes
                    // null to update.
                    stayInCategory = true;

                    //see if the record has sections available -- if so display toc - index of subsections in the record

                    recordView.setRecord(r);

                    indexPanel.setOpen(false, true);

                    if (! showSectionsIndex(r)) {
                        isSections = false;
                    }

                }
            }
            // We need to hide the keyboard
            EditText jumpToET = indexPanel.getJumpToET();
            if (jumpToET != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(jumpToET.getWindowToken(), 0);
            }
            return false;
        }
    });


    /**
     * Dispatcher for events from the record view, the search dialog and the glimpse searcher. The
     * popup type comes first. In the default case the bundle keys are tried in a fixed order:
     * image link, MEDLINE link, buy action, open index, web links, mail, phone, favourite added,
     * favourite removed, and finally a loaded record.
     */
    private Handler navigationHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(android.os.Message msg) {
            Bundle b = msg.getData();

            switch (RecPopupViews.getPopupViewType(b)) {
                // Sections and crosslinks need nothing here; crosslinks are shown through
                // dataLoadedHandler.
                case sections:
                case crosslinks:
                    break;
                case recently_viewed:                   
                    showRecentlyViewedDialog();
                    break;
                case audio_media_player:
                    String audioMediaUrl = b.getString(RecordView.BundleKey.AUDIO_MEDIA_URL.name());
                    showMediaDialog(audioMediaUrl);
                    break;
                case video_media_player:
                    String videoMediaUrl = b.getString(RecordView.BundleKey.VIDEO_MEDIA_URL.name());
                    showMediaDialog(videoMediaUrl);
                    break;
                default:
                    // The array holds the name passed first to createImage, the resource bundle id
                    // as text, and the file name.
                    String[] imgLinkInfo = b.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
                    if (imgLinkInfo != null) {
                        boolean testPDF = false;// for testing
                        String fileName = imgLinkInfo[2];
                        // The .pdf or .PDF suffix sends the file to an external PDF viewer; every
                        // other file opens in ImageActivity.
                        if (fileName.endsWith(".pdf") || fileName.endsWith(".PDF") || testPDF) {
                            StringBuilder reasonForNullImage = new StringBuilder();
                            String imgResBundleIdStr = imgLinkInfo[1];
                            int imgResBundleId;
                            try {
                                // A bundle id that is not a number logs the array in brackets, for
                                // example [a][x][f.pdf], and the break leaves the switch.
                                imgResBundleId = Integer.parseInt(imgResBundleIdStr);
                            } catch (NumberFormatException e) {
                                String linkInfoString = "";
                                for (String s : imgLinkInfo) { linkInfoString += "[" + s + "]"; }
                                Log.e("ub", "RecordActivity: could not display image: " + linkInfoString);
                                break;
                            }
                            ResourceBundle rb = ResourceBundle.getResourceBundle(IndexAndRecActivity.this, imgResBundleId);
                            // When the image cannot be created, createImage appends the reason to
                            // reasonForNullImage, which is shown and nothing is opened.
                            ContentImage ci = rb.createImage(IndexAndRecActivity.this, imgLinkInfo[0], imgResBundleIdStr, imgLinkInfo[2], reasonForNullImage /* will get message in reason var on failure */);
                            if (ci == null) {
                                Toast.makeText(IndexAndRecActivity.this, reasonForNullImage, Toast.LENGTH_LONG).show();
                                break;
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(ci.getFileUri(), "application/pdf");
                            // NO_HISTORY keeps the viewer off the back stack once the user leaves
                            // it. If no app handles the intent, a chooser is started instead.
                            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            try {
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                Intent intent = Intent.createChooser(i, "Open File");
                                startActivity(intent);
                            }

                        } else {
                            Intent i = new Intent();

                            i.setClass(IndexAndRecActivity.this, ImageActivity.class);

                            i.putExtra(IntentExtraField.image_link_info.name(), imgLinkInfo);

                            startActivityForResult(i, 0);
                        }

                    } else {
                        String mlLink = b.getString(RecordView.BundleKey.MEDLINE_LINK.name());
                        if (mlLink != null) {
                            try {
                                MedlineCategory mc = new MedlineCategory(IndexAndRecActivity.this);
                                // A resource id of -1 means the MEDLINE category is not available,
                                // and the link is ignored. A link that cannot be parsed is only
                                // printed.
                                if (mc.getResId() != -1) {
                                    Citation cit = new Citation(mlLink);
                                    Intent i = new Intent();
                                    i.setClass(IndexAndRecActivity.this, MedlineActivity.class);
                                    i.putExtra(IntentExtraField.medline_citation.name(), cit);
                                    i.putExtra(IntentExtraField.category.name(), mc);
                                    startActivityForResult(i, 1);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // A purchase is not handled here: it goes back to the calling activity
                            // as a RESULT_FIRST_USER result, and this screen closes.
                            InAppAction iaa = (InAppAction)b.getParcelable(RecordView.BundleKey.BUY_ACTION.name());
                            if (iaa != null) {
                                Intent i = new Intent();
                                i.putExtra(IntentExtraField.iap_buy.name(), iaa);
                                setResult(RESULT_FIRST_USER, i);
                                finish();
                            } else {
                                // arg1 carries the category code and arg2 the index node. A new
                                // instance of this activity opens that node through its index_node
                                // extra.
                                if (b.getBoolean(RecordView.BundleKey.OPEN_INDEX.name(), false)){
                                    //open the given index node of the category in a new activity
                                    int catCode = msg.arg1;
                                    int indexNode = msg.arg2;
                                    ContentCategory cc = CategoriesDB.getCategoriesDB(IndexAndRecActivity.this).getCategory(catCode);
                                    Intent i = new Intent();
                                    i.setClass(IndexAndRecActivity.this, IndexAndRecActivity.class);
                                    i.putExtra(IntentExtraField.category.name(), cc);
                                    i.putExtra(IntentExtraField.index_node.name(), indexNode);
                                    startActivityForResult(i, 0);
                                } else {
                                    String webUrl = b.getString(RecordView.BundleKey.WEB_LINK.name());
                                    String internalWebUrl = b.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
                                    // Links that need the network are handled after the connection
                                    // check further down; messages without them try mail, phone
                                    // and the favourite keys first.
                                    if (webUrl == null && internalWebUrl == null) {
                                        String mailto = b.getString(RecordView.BundleKey.MAILTO.name());
                                        if (mailto != null) {
                                            UBActivity.emailLaunch(mailto, IndexAndRecActivity.this);
                                        } else {
                                            String tel = b.getString(RecordView.BundleKey.PHONE.name());
                                            if (tel != null) {
                                                UBActivity.phoneLaunch(tel, IndexAndRecActivity.this);
                                            } else {
                                                // Runs for every message that gets past the mail and
                                                // phone checks, before the favourite keys are read.
                                                indexPanel.initFAHFV();
                                                String favoriteName = b.getString(RecordView.BundleKey.FAVORITE_ADDED.name());
                                                if (favoriteName != null) {
                                                    String creatorID = PropsLoader.getCreatorId(IndexAndRecActivity.this);
                                                    // A match on the creator id picks an alternative
                                                    // wording for the added-to-favourites message.
                                                    int msgResId = (creatorID.equals("CQfd")) ? R.string.added_to_favs_msg_cqfd : R.string.added_to_favs_msg_default;
                                                    Toast t = Toast.makeText(IndexAndRecActivity.this, favoriteName + " " + getString(msgResId), Toast.LENGTH_SHORT);
                                                    t.setGravity(Gravity.CENTER, 0, 0);
                                                    t.show();
                                                } else {
                                                    String removedFromFavsTitle = b.getString(RecordView.BundleKey.FAVORITE_REMOVED.name());
                                                    // A favourite removal needs no action here; only a
                                                    // message with no removed title goes on to the
                                                    // record branch.
                                                    if (removedFromFavsTitle == null) {
                                                        // The index view is told the record's current URL,
                                                        // so its selection follows the record.
                                                        Record r = (Record) msg.obj; //get the record object stored in the handler's message (may be null)
                                                        if (r != null) {
                                                            //let the index view know that we've switched the URL
                                                            IndexView indexView = indexPanel.getIndexView();
                                                            if (indexView != null) {
                                                                indexView.setCurURL(r.getCurUrl());
                                                            }

                                                            Bundle recBundle = msg.getData();

                                                            Category rCat = r.getCategory(IndexAndRecActivity.this);

                                                            // In Grasp mode the record cannot be shown in place,
                                                            // so it opens in a new activity, ExamActivity for
                                                            // type 2 or else this class. enable_top_back lets
                                                            // the user get back here.
                                                            if (graspStudyView != null) {

                                                                Activity activity = IndexAndRecActivity.this;

                                                                Intent i = new Intent();

                                                                int type = r.getType(activity);
                                                                i.setClass(activity, (type == 2) ?  ExamActivity.class : IndexAndRecActivity.class);
                                                                i.putExtra(IntentExtraField.record.name(), r);
                                                                i.putExtra(IntentExtraField.enable_top_back.name(), true);

                                                                IndexAndRecActivity.this.startActivityForResult(i, 0);

                                                            } else {
                                                                 // For a launch with a specific record, its sections
                                                                 // index is tried first; update runs only when there
                                                                 // are no sections, or when the category is not a
                                                                 // content category.
                                                                 if(showSpecificRecord) {
                                                                     if (category!= null && category instanceof ContentCategory) {
                                                                         RecordUrl recordUrl = new RecordUrl(r.getUrl());
                                                                         IndexRecord ir = new IndexRecord(recordUrl, (ContentCategory)category);
                                                                         if (! showSectionsIndex(ir)) {
                                                                             isSections = false;
                                                                             // stayInCategory decides between null and the
                                                                             // record's own category.
                                                                             update(stayInCategory ? null : rCat, null);
                                                                         }
                                                                     }
                                                                 } else {
                                                                     update(stayInCategory ? null : rCat, null);
                                                                 }
                                                            }
                                                            // Cleared after one record, so only the load that
                                                            // set it is affected.
                                                            stayInCategory = false;

                                                            //now see if the record was a glimpse link -- if it was, we should dismiss the glimpse result dialog
                                                            if (recBundle.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name())) {
                                                                //dismiss the glimpse result dialog box, as we've just loaded a record
                                                                if (glimpseDialog != null && glimpseDialog.isShowing()) {
                                                                    glimpseDialog.dismiss();
                                                                }
                                                            }

                                                            //if the record was a search or glimpse link, show it in the record view
                                                            if (recBundle.getBoolean(RecordView.BundleKey.SEARCH_LINK.name()) || recBundle.getBoolean(RecordView.BundleKey.GLIMPSE_LINK.name())) {
                                                                if (recordView != null) {
                                                                    recordView.setRecord(r);
                                                                }
                                                            }
                                                        }
                                                    }

                                                }
                                            }
                                        }


                                    } else if (UBActivity.getConnectionType(IndexAndRecActivity.this) == -1) {
                                        showDialog(DialogType.no_connection.ordinal());
                                    } else {
                                        if (webUrl != null) {
                                            //the url is predetermined (on the internet) -- we can use the webLaunch method to load the link
                                            UBUrl.webLaunch(webUrl, IndexAndRecActivity.this);
                                        } else {

                                            // With no record view, as in Grasp mode, the internal
                                            // link opens externally. Otherwise it is shown as a
                                            // WebRecord under the current record's category and
                                            // title.
                                            if (recordView == null) {
                                                UBUrl.webLaunch(internalWebUrl, IndexAndRecActivity.this);
                                            } else {
                                                //show the internal web link as a web record in the record view
                                                Record r = recordView.getRecord();
                                                WebRecord wr = new WebRecord(internalWebUrl, (ContentCategory) r.getCategory(IndexAndRecActivity.this), r.getTitle(IndexAndRecActivity.this));
                                                recordView.setRecord(wr);
                                            }
                                        }
                                    }

                                }

                            }
                        }

                    }


                    break;
            }
            return false;
        }

    });

    /**
     * Shows the recently-viewed popup for any message it receives.
     */
    private Handler navButtonLongClickHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(android.os.Message msg) {
            showRecentlyViewedDialog();
            return false;
        }
    });

    /**
     * The crosslinks popup is shown only when the loaded data carries no sections array and does
     * carry a crosslinks list.
     */
    private Handler dataLoadedHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(android.os.Message msg) {
            Bundle b = msg.getData();
            IndexRecordSection irs = b.getParcelable(RecordView.BundleKey.SECTIONS_ARRAY.name());
            if (irs == null) {
                ArrayList<Parcelable> crosslinks = b.getParcelableArrayList(RecordView.BundleKey.CROSSLINKS_ARRAY.name());
                if (crosslinks != null) {
                    showCrosslinksDialog(crosslinks);
                }
            }

            return false;
        }
    });



    /**
     * Builds a Journal from arg1, the panel's category and the issue title in msg.obj, with 0 as
     * its last argument, then shows it and closes the panel.
     */
    private Handler journalItemHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {

            String issueTitle = (String)msg.obj;
            long aulId = 0;

            Journal j = new Journal(msg.arg1, (ContentCategory)indexPanel.getCategory(), issueTitle, aulId);
            recordView.setRecord(j);

            indexPanel.setOpen(false, true); 
            return false;
        }
    });

    /**
     * msg.obj must be a FavMedRecord. The favourite icon is reset when everything was removed or
     * when the current record is the one removed.
     */
    private Handler unfavoriteHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {

            FavMedRecord fmr = (FavMedRecord)msg.obj;
            Record unfavoritedRec = fmr.getRecord();
            MedlineDBSavable unfavoritedMed = fmr.getMedlineSavable();

            //update the record view icon if necessary
            Record r = recordView.getRecord();
            if (unfavoritedRec == null || (r != null && r.isSameAs(unfavoritedRec))) {
                Button favB = (Button)recordView.findChildViewById(R.id.favorite_b);
                favB.setBackgroundResource(R.drawable.btn_states_favorite_tab_off);
            } 
            //there are 3 cases here:
            //case 1: there is a record that is being "unfavorited"
            //case 2: there is a medline record that is being "unfavorited"
            //case 3: both unfavoritedRec and unfavoritedMed are null -- all favorites are removed
            if (unfavoritedRec != null) {

                // The order matters: a record is removed through the record view, a MEDLINE item
                // through MedlineDB, and when both are null all favourites are removed.
                recordView.removeFavorite(unfavoritedRec);
            } else if (unfavoritedMed != null) {
                MedlineDB mdb = MedlineDB.getDB(getBaseContext());
                mdb.deleteSavable(unfavoritedMed.getSavableType(), unfavoritedMed.getKeyString(), true);

            } else {
                //case 3
                recordView.removeAllFavorites();
            }

            return false;
        }
    });

    /**
     * A favourite picked in the panel is loaded with stayInCategory set, and the panel closes to
     * show it.
     */
    private Handler favRecClickHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            Record r = (Record)msg.obj;
            if (r != null) {
                stayInCategory = true;
                recordView.setRecord(r);
                indexPanel.setOpen(false, true);
            }
            return false;
        }
    });

    /**
     * A saved MEDLINE item opens MedlineActivity with that item as search_data. A null item is
     * ignored.
     */
    private Handler medlineClickHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            MedlineDBSavable mdbs = (MedlineDBSavable)msg.obj;
            if (mdbs != null) {
                Intent i = new Intent();
                i.setClass(IndexAndRecActivity.this, MedlineActivity.class);
                MedlineCategory mc = new MedlineCategory(IndexAndRecActivity.this);
                i.putExtra(IntentExtraField.category.name(), mc);
                i.putExtra(IntentExtraField.search_data.name(), mdbs);
                startActivityForResult(i, 0);
            }
            return false;
        }
    });

    /**
     * Shows the chosen deck in the study view and closes the panel. Each call sets a new click
     * listener on the deck info button, replacing the one set before.
     */
    private Handler deckItemHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            graspStudyView.setDeck((Deck)msg.obj);
            //close the index view so we can see the record

            indexPanel.setOpen(false, true);

            //show deck info button on  the main study page
            RelativeLayout recordRL = (RelativeLayout)findViewById(R.id.record_layout);
            Button b = (Button) recordRL.findViewById(R.id.deck_info_b);
            b.setVisibility(View.VISIBLE);

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //show the dialog with deck info:
                    UBActivity a = IndexAndRecActivity.this;
                    GraspCategory cat = graspStudyView.getCategory();
                    final Dialog dialog = new Dialog(a);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    GraspDeckInfoView graspDeckInfoView = new GraspDeckInfoView(a, cat, Deck.getDeckFromDB(a, cat, graspStudyView.getDeckId()),  new Handler(new Handler.Callback(){
                        @Override
                        public boolean handleMessage(android.os.Message msg) {
                            //exit dialog and update array
                            graspStudyView.showNewCard();
                            return false;
                        }
                    }));

                    dialog.setContentView(graspDeckInfoView);

                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

                    DisplayMetrics dm = getDisplayMetrics(a);
                    // Square dialog of the shorter side minus 120: on an 800 by 1280 screen, 680
                    // by 680 px.
                    int dialogSize = Math.min(dm.widthPixels, dm.heightPixels) - 120;

                    lp.gravity = Gravity.CENTER;
                    lp.width = dialogSize;
                    lp.height = dialogSize;
                    lp.dimAmount = .5f; //dim the background
                    lp.flags = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    dialog.getWindow().setAttributes(lp);
                    dialog.setCanceledOnTouchOutside(true);

                    dialog.show();



                }
            });
            return false;
        }
    });

    /**
     * Passes arg1 from the study view to the panel's deck display.
     */
    private Handler progChangedHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            if (indexPanel != null) {
                indexPanel.updateDeck(msg.arg1);
            }
            return false;
        }
    });

    /**
     * msg.obj is the selected text. The searcher fills the inflated layout with results, and
     * glimpseDialog keeps the dialog so that navigationHandler and onConfigurationChanged can
     * dismiss it.
     */
    private Handler showGlimpseDialogHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            //create a new dialog showing the glimpse results for the search text
            String searchText = (String) msg.obj;

            Activity activity = IndexAndRecActivity.this;

            //inflate the linear layout (ll) with the activity as the parent
            LinearLayout glimpseLL = (LinearLayout)getLayoutInflater().inflate(R.layout.glimpse_ll, null);

            //search with Glimpse on the main glimpse linear layout
            glimpseSearcher.search(glimpseLL, searchText); //the Glimpse search results (with the linear layout as the argument (passed to Glimpse))

            //construct a new frame layout to contain the linear layout
            FrameLayout glimpseContainerFL = new FrameLayout(IndexAndRecActivity.this);
            glimpseContainerFL.addView(glimpseLL, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            glimpseDialog = new Dialog(IndexAndRecActivity.this, R.style.no_heading_dialog_style);
            glimpseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            glimpseDialog.setContentView(glimpseContainerFL);

            glimpseDialog.setCanceledOnTouchOutside(true);
            //now configure the dialog's window
            WindowManager.LayoutParams lp = glimpseDialog.getWindow().getAttributes();
            // Half the screen width and the full height minus 100: on a 1280 by 800 screen, 640 by
            // 700 px.
            lp.width = getDisplayMetrics(activity).widthPixels / 2;
            lp.height = getDisplayMetrics(activity).heightPixels - 100;
            lp.gravity = Gravity.CENTER;
            lp.dimAmount = .5f; //dim the background
            lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            glimpseDialog.getWindow().setAttributes(lp);
            glimpseDialog.show();

            return false;
        }
    });

    /**
     * Given to callOpenSync from the drawer. Returning true marks the message as handled, and
     * nothing else runs.
     */
    private Handler postCheckHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            return true;
        }
    });
    /**
     * Handles taps on the side drawer. It builds the values shared by the web links first, then
     * acts on the item's DrawerType.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        /**
         * Kept per listener; init and onActivityResult attach a new listener, which restarts the
         * count.
         */
        private int numBannerClicks = 0;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            String version = "NA";
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

            try {
                // If the package lookup fails, the version stays NA.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            PropsLoader ubProps = PropsLoader.getProperties(IndexAndRecActivity.this);
            String baseURL = ubProps.getBaseUrl(IndexAndRecActivity.this);
            String platform = getTabMode() ? "antab" : "an";
            // The app id joins the creator id, the platform and the version name, for example
            // <creator>_antab_<versionName> on a tablet.
            String appIdStr = PropsLoader.getCreatorId(IndexAndRecActivity.this) + "_" + platform + "_" + version;
            String customerKey = ubProps.getCustomerKey();

            NavDrawerItem ndi = (NavDrawerItem) drawer.getAdapter().getItem(position);
            NavDrawerItem.DrawerType drawerType = ndi.getDrawerType();

            boolean closeDrawer = true;

            switch (drawerType) {
                case TOP_BANNER:
                    // The banner keeps the drawer open, and the drawer list is refreshed once the
                    // account update reports back.
                    closeDrawer = false;
                    UBActivity.updateAccountInfo(IndexAndRecActivity.this, new Handler(new Handler.Callback(){
                        @Override
                        public boolean handleMessage(android.os.Message msg) {
                            //re-init the drawer list view as account info has been updated (or a check has been made)
                            drawer.getAdapter().notifyDataSetChanged();
                            return false;
                        }
                    }));
                    //hidden way to show the delete content dialog
                    ++numBannerClicks;
                    // The fifth banner tap in a row shows the delete-content dialog and resets the
                    // count: taps one to four do nothing else.
                    if (numBannerClicks > 4) {
                        numBannerClicks = 0;
                        showDeleteContentDialog();
                    }
                    break;
                case ABOUT_US:
                    // Each remaining item logs an analytics event under settings before it acts.
                    googleAnalytics("settings", AnalyticsHelper.Action.about_us.name(), getClass().getSimpleName(), "");
                    showWebDialog(baseURL + "apis/about_unbound?" + "appIdStr=" + appIdStr + "&pl=" +
                            platform + "&" + "akey=" + customerKey);
                    break;
                case MANAGE_CONTENT:
                    googleAnalytics("settings", AnalyticsHelper.Action.mobile_subs.name(),getClass().getSimpleName(), "");
                    showWebDialog(baseURL + "apis/mobile?ck=" + customerKey);
                    break;
                case UPDATE_CONTENT:
                    googleAnalytics("settings", AnalyticsHelper.Action.update.name(), getClass().getSimpleName(),"");
                    // postCheckHandler receives the sync result and consumes it without further
                    // action.
                    callOpenSync(false, postCheckHandler);
                    break;
                case RATE_THIS_APP:
                    googleAnalytics("settings", AnalyticsHelper.Action.rate_app.name(),getClass().getSimpleName(), "");
                    marketLaunch(IndexAndRecActivity.this);
                    break;
                case GET_SUPPORT:
                    googleAnalytics("settings", AnalyticsHelper.Action.support.name(),getClass().getSimpleName(), "");
                    intent.setData(Uri.parse(baseURL + "support/android"));
                    startActivity(intent);
                    break;
                case UNBOUND_APPS:
                    googleAnalytics("settings", AnalyticsHelper.Action.all_apps.name(),getClass().getSimpleName(), "");
                    // Opens a store search for this publisher's apps, using the name from a string
                    // resource.
                    intent.setData(Uri.parse("market://search?q=pub:" + getString(R.string.company_name_for_store_search)));
                    startActivity(intent);
                    break;
                case GIVE_FEEDBACK:
                    googleAnalytics("settings", AnalyticsHelper.Action.feedback.name(),getClass().getSimpleName(), "");
                    intent.setData(Uri.parse(baseURL + "apis/app_feedback?" + "appIdStr=" + appIdStr + "&pl=" +
                            platform + "&" + "akey=" + customerKey));
                    startActivity(intent);
                    break;
            }
            // Every item except the top banner closes the drawer once it has acted.
            if (closeDrawer) {
                drawer.getDrawerLayout().closeDrawer(drawer.getDrawerList());
            }
        }
    }
}
