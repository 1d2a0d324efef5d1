/*
 * Tablet results panel: a ViewFlipper whose four children are added in the constructor in the
 * order interactions, effects and duplicates, about page, empty-interactions notice, matching the
 * index constants. It starts on the interactions child when any drug is selected and on the about
 * page otherwise. Interaction and effect refreshes are forwarded to the two child views.
 * Single-drug loads show a spinner until the interactions view signals completion through
 * postShowSingleHandler.
 */
package com.quanetix.android.dif;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;

public class DIFResultsTablet extends ViewFlipper {
    private DIFActivity activity;
    private DIFSelectedDB selectedDB;
    private DIFInteractionsView interactionsView;

    /**
     * These indices hold only while the addView calls below keep the same order.
     */
    private final int INTERACTIONS_VIEW_INDEX = 0;
    private final int EFFECTS_DUPES_VIEW_INDEX = 1;
    private final int ABOUT_VIEW_INDEX = 2;
    private  final int EMPTY_INTERACTIONS_VIEW_INDEX = 3;

    private DIFEffectsView effectsView;
    private RelativeLayout emptyInteractionsView;

    public DIFResultsTablet(DIFActivity activity, DrugInteractionsCategory category, DIFView difView) {
        super(activity);

        this.activity = activity;
        selectedDB = DIFSelectedDB.getInstance(activity);

        activity.getLayoutInflater().inflate(R.layout.dif_results_ll_tab, null);

        interactionsView = new DIFInteractionsView(activity, difView, this);
        effectsView = new DIFEffectsView(activity, category);

        emptyInteractionsView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.dif_empty_interactions_tab_ll, null);

        addView(interactionsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(effectsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(getAboutView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(emptyInteractionsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // With nothing selected the about page is shown, so a start with an empty selection opens
        // on child 2.
        if (selectedDB.size() > 0) {
            setDisplayedChild(INTERACTIONS_VIEW_INDEX);
        } else {
            setDisplayedChild(ABOUT_VIEW_INDEX);
        }
    }

    public void refreshInteractions() {
        activity.googleAnalytics("druginteractions_view", "", getClass().getSimpleName(), "");
        interactionsView.refreshInteractionsList();
        
        effectsView.refreshEffectsDupes();
    }

    public void tabletBannerClear() {
        interactionsView.tabletBannerClear();
    }

    public void refreshEffectsDupes() {
        effectsView.refreshEffectsDupes();
    }

    /**
     * Chooses between the empty notice and the interactions child; the banner is refreshed only
     * when the interactions child is shown.
     */
    public void updateEffectsDupesBanner(Drug drug, int numInteractions, int numSelected) {

        if (shouldShowEmptyInteractionsView(numSelected)) {
            setDisplayedChild(EMPTY_INTERACTIONS_VIEW_INDEX);
        } else {
            setDisplayedChild(INTERACTIONS_VIEW_INDEX);
            interactionsView.updateEffectsDupesBanner(drug, numInteractions);
        }
    }

    /**
     * True only when effects, duplicates and the activity's interaction count are all zero and at
     * most one drug is selected. With numSelected 1 and no results it returns true; with
     * numSelected 2 it returns false whatever the counts.
     */
    private boolean shouldShowEmptyInteractionsView(int numSelected) {
        boolean show = true;
        
        if (effectsView.getEffectsSize() > 0) show = false;
        if (effectsView.getDuplicateSize() > 0) show = false;
        if (activity.getNumInteractions() > 0) show = false;
        if (numSelected > 1) show = false;

        return show;
    }

    /**
     * Called back when a single-drug interaction load finishes: it hides the spinner and returns
     * the flipper to the interactions child.
     */
    private Handler postShowSingleHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            interactionsView.hideLoading();
            setDisplayedChild(INTERACTIONS_VIEW_INDEX);

            return true;
        }
    });

    public void showSingleInteractions(Drug drug) {
        activity.googleAnalytics("druginteractions_view", "", getClass().getSimpleName(), "");
        interactionsView.showLoading();

        effectsView.refreshEffectsDupesSingle(drug);
        interactionsView.refreshInteractionsListWithSingle(drug, postShowSingleHandler);
    }

    /**
     * Builds the about page from an index record for the activity's about code and renders its
     * HTML in a WebView with no base URL.
     */
    private WebView getAboutView() {
        IndexRecord ir = new IndexRecord(new RecordUrl(activity.getAboutCode(), 0), null);
        ir.init(activity);

        String mime = "text/html";
        String encoding = "utf-8";

        WebView wv = new WebView(activity);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadDataWithBaseURL(null, ir.getHTML(), mime, encoding, null);

        return wv;
    }

}
