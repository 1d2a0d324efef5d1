/*
 * Hosts the drug interaction screens and picks between two layouts by UBActivity.getTabMode(): a
 * single-column flow where difView sits in a frame, or a tablet layout where an IndexPanel and a
 * DIFResultsTablet fill two side-by-side areas. Drug lists, adapters and interaction fragments
 * call back into it, and each callback is sent to whichever of difView or difResultsTablet owns
 * that job in the current mode. The last interaction count is cached for back navigation. Back and
 * home step backward through difView's pages and keep the action bar title and menu items in step
 * with the page shown.
 */
package com.quanetix.android.dif;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.view.IndexPanel;

import java.util.ArrayList;

/**
 * Implements five listener interfaces so fragments and adapters can report selection and count
 * changes here; almost every callback branches on tab mode.
 */
public class DIFActivity extends UBActivity implements InteractionListAdapter.InteractionsChangedListener, AllDrugsFragment.DrugSelectedListener, SelectedDrugsFragment.SelDrugSelectedListener, InteractionSignificanceFragment.InteractionSelectedListener, InteractionNameFragment.InteractionSelectedListener {
    private final String TAG = "DIFActivity";
    private DrawerLayout difTopLL;
    private RelativeLayout searchFormRL;
    private RelativeLayout searchResultsRL;
    private DrugInteractionsCategory difCategory = null;
    private IndexPanel indexPanel = null;
    private FrameLayout difVFFL;
    private DIFView difView;
    private DIFResultsTablet difResultsTablet;
    private RelativeLayout recordBlack;
    private NavDrawer drawer;

    /**
     * Count from the most recent onInteractionsChanged; goBackDIF reads it to decide whether
     * landing on page 1 should step back once more.
     */
    private int numInteractions;

    /**
     * Never reassigned in this class, so in portrait the tablet index panel is opened on its first
     * creation.
     */
    private boolean setIndexToOpen = true;
    private boolean isLandscape = false;

    /**
     * Given to IndexPanel; any message it posts only invalidates the options menu, so
     * onCreateOptionsMenu runs again and re-evaluates which items are visible.
     */
    private Handler updateActionBarHandler;

    public DIFActivity() {
        super();

        searchResultsRL = null;

        numInteractions = 0;

        updateActionBarHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                invalidateOptionsMenu();
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle intentBundle = getIntent().getExtras();

        isLandscape = UBActivity.isLandscape(DIFActivity.this);
        drawer = new NavDrawer(getApplicationContext());

        if(intentBundle != null) {
            // Left null when the intent carries no extras.
            difCategory = (DrugInteractionsCategory)intentBundle.get(IntentExtraField.dif_category.name());
        }


        difTopLL = (DrawerLayout)getLayoutInflater().inflate(R.layout.dif_top_ll, null);
        difVFFL = (FrameLayout)difTopLL.findViewById(R.id.dif_vf_fl);

        // Created in both modes: on tablets it is not attached to the frame but is still handed to
        // IndexPanel and DIFResultsTablet, and several callbacks below call into it directly.
        difView = new DIFView(this, difCategory);

        setContentView(difTopLL);

        if(UBActivity.getTabMode()) {
            difVFFL.setVisibility(View.GONE);
            initTabletDIF();
        } else {
            difVFFL.addView(difView);
        }

        // The toolbar lookup must come after setContentView, because findViewById searches the
        // content view set there.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar(); // set up back arrow and title
    }

    private void initTabletDIF() {
        recordBlack = (RelativeLayout) findViewById(R.id.record_black);

        // The first call builds the panel and results view; later calls, made from
        // onConfigurationChanged, reuse them and only re-attach the freshly looked-up recordBlack.
        if(indexPanel == null) {
            indexPanel = new IndexPanel(difCategory, UBActivity.getmContext(), null, null, null, null, null, null, null, recordBlack, updateActionBarHandler, difView);
            difResultsTablet = new DIFResultsTablet(DIFActivity.this, difCategory, difView);

            if(!isLandscape)
                indexPanel.setOpen(setIndexToOpen, false);
        } else {
            indexPanel.configChanged(DIFActivity.this);
            indexPanel.setRecordBlack(recordBlack);
        }

        searchFormRL = (RelativeLayout)findViewById(R.id.search_form_rl);

        // Clearing before adding matters on re-init: the panel still has this layout as its
        // parent, and addView refuses a child that already has a parent.
        searchFormRL.removeAllViews();
        searchFormRL.addView(indexPanel);

        searchResultsRL = (RelativeLayout)findViewById(R.id.search_results_layout_lrg);
        searchResultsRL.removeAllViews();
        searchResultsRL.addView(difResultsTablet);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void finish() {
        super.finish();
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.app_name);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // Info and clear are shown only while difView is on its first page (child 0); deeper pages
        // hide both.
        if(difView.getDisplayedChild() != DIFView.DRUGS_VIEW_DISPLAY) {
            menu.findItem(R.id.action_dif_info).setVisible(false);
            menu.findItem(R.id.action_dif_clear).setVisible(false);
        } else {
            menu.findItem(R.id.action_dif_info).setVisible(true);
            menu.findItem(R.id.action_dif_clear).setVisible(true);
        }
        menu.findItem(R.id.action_search).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();

        // Phone mode walks back through difView's pages before finishing. Tablet mode first
        // returns the results pane from child 1 to child 0, then either passes the event to the
        // drawer toggle or finishes.
        if(itemId == android.R.id.home) {
            if(!UBActivity.getTabMode()) {
                if(difView.canGoBack()) {
                    goBackDIF();
                } else {
                    if(isSingleChannel(DIFActivity.this) && UBActivity.getTabMode()) {
                        ActionBarDrawerToggle toggle = drawer != null ? drawer.getToggle() : null;
                        if(toggle != null && toggle.onOptionsItemSelected(item)) {}
                    }
                    else
                        finish();
                }
            } else {
                if(difResultsTablet.getDisplayedChild() == 1) {
                    difResultsTablet.setDisplayedChild(0);
                    googleAnalytics("drugselection_view", "", DIFActivity.this.getClass().getSimpleName(), "");
                } else {
                    if(isSingleChannel(DIFActivity.this)) {
                        ActionBarDrawerToggle toggle = drawer != null ? drawer.getToggle() : null;
                        if(toggle != null && toggle.onOptionsItemSelected(item)) {}
                    }
                    else
                        finish();
                }
            }
        } else if(itemId == R.id.action_dif_clear) {
            // The store is emptied, along with the static single-selection position and
            // DIFDB.noInteractions, before any refresh, so the lists and banners read the cleared
            // state.
            DIFSelectedDB dif = DIFSelectedDB.getInstance(DIFActivity.this);

            dif.removeAllDrugs();
            DrugListAdapter.curSinglePos = DrugListAdapter.CUR_SINGLE_NONE;
            DIFDB.noInteractions.clear();

            if(UBActivity.getTabMode()) {
                difResultsTablet.refreshInteractions();
                difView.updateSelectedNumber();
                difView.refreshBothDrugLists();
                // Zero interactions and zero selected drugs give the tablet banner an empty state
                // before tabletBannerClear removes it.
                difResultsTablet.updateEffectsDupesBanner(null, 0, 0);
                difResultsTablet.tabletBannerClear(); // clear banner when clear all selected
                difView.clearAndResetFindDrugsList();
            } else {
                difView.updateSelectedNumber();
                difView.refreshBothDrugLists();
                difView.updateBanner(difCategory, -1);
                difView.clearAndResetFindDrugsList();
            }
            Toast.makeText(DIFActivity.this, R.string.dif_clear_message, Toast.LENGTH_SHORT).show();

        } else if(itemId == R.id.action_dif_info) {
            // Both branches wrap the same code in an IndexRecord with RecordUrl(aboutCode, 0);
            // only the target activity differs. The result is ignored, since onActivityResult does
            // nothing.
            int aboutCode = getAboutCode();

            if (getTabMode()) {
                IndexRecord ir = new IndexRecord(new RecordUrl(aboutCode, 0), null);
                Intent i = new Intent();
                i.setClass(DIFActivity.this, IndexAndRecActivity.class); // launch as modal
                i.putExtra(UBActivity.IntentExtraField.record.name(), ir); // put our record wrapper
                startActivityForResult(i, 0); // start activity
            } else {
                IndexRecord ir = new IndexRecord(new RecordUrl(aboutCode, 0), null);
                Intent i = new Intent();
                i.setClass(DIFActivity.this, RecordActivity.class); // launch as modal
                i.putExtra(UBActivity.IntentExtraField.record.name(), ir); // put our record wrapper
                startActivityForResult(i, 0); // start activity
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onDrugSelected(int position) {
        if(!UBActivity.getTabMode()) {
            difView.refreshInterations();
        } else {
            // In tablet mode, a change to the full drug list drops any single-drug view by
            // resetting curSinglePos to -1 before the results are refreshed.
            DrugListAdapter.curSinglePos = DrugListAdapter.CUR_SINGLE_NONE; // now clear the single selected pos
            difResultsTablet.refreshInteractions();
        }

        difView.updateSelectedNumber();
    }

    @Override
    public void onSelDrugSelected(int position) {
        if(!UBActivity.getTabMode()) {
            difView.refreshInterations();
        } else {
            difResultsTablet.refreshInteractions();
        }

        difView.updateSelectedNumber();
    }

    /**
     * A tap on one drug shows that drug's interactions in the results pane on tablets, or in
     * difView on phones.
     */
    @Override
    public void onSingleDrugSelected(Drug drug) {
        if(UBActivity.getTabMode())
            difResultsTablet.showSingleInteractions(drug);
        else
            difView.showSingleInteractions(drug);
    }

    /**
     * A position of -1 closes the activity and 0 restores the default action bar; any other
     * position is ignored.
     */
    @Override
    public void onInteractionSelected(int position) {
        if(position == -1) {
            finish();
        } else if(position == 0) {
            setupActionBar();
        }
    }

    /**
     * The count is stored before the banner update, so a later goBackDIF sees the newest value.
     */
    @Override
    public void onInteractionsChanged(int numInteractions, int numSelected) {
        this.numInteractions = numInteractions;

        if(UBActivity.getTabMode())
            difResultsTablet.updateEffectsDupesBanner(null, numInteractions, numSelected);
        else
            difView.updateBanner(difCategory, numInteractions);
    }

    /**
     * difView is checked first in both modes, then the tablet results pane, and only then does the
     * default back behaviour run.
     */
    @Override
    public void onBackPressed() {
        if(difView.canGoBack()) {
            goBackDIF();
        } else if(UBActivity.getTabMode()) {
            if(difResultsTablet.getDisplayedChild() == 1) {
                difResultsTablet.setDisplayedChild(0);
                googleAnalytics("drugselection_view", "", DIFActivity.this.getClass().getSimpleName(), "");
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    public Category getCategory() {
        return difCategory;
    }

    /**
     * Left empty without calling super, so results from the info record activity started above are
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On tablets the panel and results views are detached and rebuilt so they pick up the new
        // configuration; IndexPanel is then told the new configuration as well.
        if(UBActivity.getTabMode()) {
            // re-init this stuff so it reflects changes to configuration (especially to record black)
            searchFormRL.removeAllViews();
            searchResultsRL.removeAllViews();

            initTabletDIF();

            if(indexPanel != null)
                indexPanel.changedConfiguration(newConfig);
        } else {
             difView.setBanner(difCategory);
        }

        invalidateOptionsMenu(); // force refreshing of action bar on rotation to ensure proper title
    }

    /**
     * Each entry is a regular expression, which is why the parentheses are escaped. For example,
     * "Alcohol (lifestyle factor)" becomes "Alcohol"; a name without the suffix comes back
     * unchanged.
     */
    public static String drugReplaces(String drugName) {
        ArrayList<String> replacements = new ArrayList<String>();
        replacements.add(" \\(lifestyle factor\\)");

        for(String replacement : replacements)
            drugName = drugName.replaceAll(replacement, "");

        return drugName;
    }

    /**
     * Looks up the category's "default" property, then its "cdr" property, and returns the first
     * one that parses as an int. A value that does not parse is logged and the next source is
     * tried. For example, default "abc" and cdr "42" log one error and return 42. When neither
     * works, the fixed code at the end is returned.
     */
    public int getAboutCode() {
        // Get a default record code from the category.
        String aboutCode = CategoriesDB.getCategoriesDB(this).getCategory(difCategory.getCatCode()).getProperty(this, "default");

        if(aboutCode != null) {
            try {
                return Integer.parseInt(aboutCode);
            }
            catch(NumberFormatException nfe) {
                Log.e(TAG, "getAboutCode()-> " + nfe.getMessage());
            }
        }

        // If the default is not found try to find a cdr code
        aboutCode = CategoriesDB.getCategoriesDB(this).getCategory(difCategory.getCatCode()).getProperty(this, "cdr");

        if(aboutCode != null) {
            try {
                return Integer.parseInt(aboutCode);
            }
            catch(NumberFormatException nfe) {
                Log.e(TAG, "getAboutCode()-> " + nfe.getMessage());
            }
        }

        // fallback record code
        return 1245000;
    }

    /**
     * Values other than 0 to 2 leave the title as it is, but the menu is still invalidated.
     */
    public void updateActionBar(int displayChild) {
        switch(displayChild) {
            case DIFView.DRUGS_VIEW_DISPLAY:
                getSupportActionBar().setTitle(getString(R.string.app_title));
                break;
            case DIFView.INTERACTIONS_VIEW_DISPLAY:
                getSupportActionBar().setTitle(getString(R.string.dif_category_name));
                break;
            case DIFView.EFFECTS_VIEW_DISPLAY:
                getSupportActionBar().setTitle(getString(R.string.dif_effects_header));
                break;
        }

        invalidateOptionsMenu(); // force refreshing of action bar to properly update title
    }

    /**
     * Steps difView back one page, then sets the title for the page it lands on. When that is page
     * 1 and numInteractions is 0, it steps back once more. For example, from page 2 with no
     * interactions, two showPrevious calls reach page 0. Where setupActionBar follows setTitle, it
     * sets the title again to app_name and turns the up arrow back on.
     */
    private void goBackDIF() {
        if(difView.canGoBack()) {
            difView.showPrevious();

            if(difView.getDisplayedChild()==DIFView.DRUGS_VIEW_DISPLAY) {
                getSupportActionBar().setTitle(getString(R.string.app_title));
                setupActionBar();
            }
            else if(difView.getDisplayedChild()==DIFView.INTERACTIONS_VIEW_DISPLAY && numInteractions==0) {
                difView.showPrevious();
                getSupportActionBar().setTitle(getString(R.string.app_title));
                setupActionBar();
            }
            else if(difView.getDisplayedChild()==DIFView.INTERACTIONS_VIEW_DISPLAY) {
                getSupportActionBar().setTitle(getString(R.string.dif_category_name));
            }
            else if(difView.getDisplayedChild()==DIFView.EFFECTS_VIEW_DISPLAY) {
                getSupportActionBar().setTitle(getString(R.string.dif_effects_header));
            }
            invalidateOptionsMenu(); // force refreshing of action bar to properly update title
        } else {
            setupActionBar();
        }
    }

    /**
     * Returns the cached value from the last onInteractionsChanged, or 0 if none has arrived yet.
     */
    public int getNumInteractions() {
        return numInteractions;
    }

}
