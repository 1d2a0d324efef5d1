/*
 * Phone-mode navigation: a ViewFlipper that steps from drug selection to interactions to effects
 * and duplicates, with indices matching the three DISPLAY constants. In tab mode only the drug
 * view is added, and DIFResultsTablet shows interactions and effects instead. For phone mode, the
 * constructor fetches the banner counts once and passes them to the drug and interaction views.
 * The other public methods delegate to the child views.
 */
package com.quanetix.android.dif;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.category.DrugInteractionsCategory;

public class DIFView extends ViewFlipper {
    public static final int DRUGS_VIEW_DISPLAY = 0;
    public static final int INTERACTIONS_VIEW_DISPLAY = 1;
    public static final int EFFECTS_VIEW_DISPLAY = 2;

    private DIFActivity activity;

    private DIFDrugsView drugsView;
    private DIFInteractionsView interactionsView;
    private DIFEffectsView effectsView;

    private DrugInteractionsCategory category;

    public DIFView(DIFActivity activity, DrugInteractionsCategory category) {
        super(activity);

        this.activity = activity;
        this.category = category;

        drugsView = new DIFDrugsView(activity, category, this);
        // Built with no tablet flipper; it is added as a child only in phone mode.
        interactionsView = new DIFInteractionsView(activity, this, null);
        effectsView = new DIFEffectsView(activity, category);

        // Banner data is requested before the children are added, and the reply goes to
        // updateBannerHandler.
        if (!DIFActivity.getTabMode()) {
            DIFDB.getBannerData(updateBannerHandler, activity);
        }
        
        addView(drugsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (!DIFActivity.getTabMode()) {
            addView(interactionsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(effectsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        setDisplayedChild(DRUGS_VIEW_DISPLAY);
        activity.googleAnalytics("drugselection_view", "", getClass().getSimpleName(), "");
    }
    
    /**
     * Slide animations are set only in goBack, so transitions made before the first goBack use the
     * flipper's defaults.
     */
    private void setUpAnimations(Context context) {
        setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftin));
        setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftout));
    }

    /**
     * Runs when the single-drug interaction load finishes: it hides the drug view's spinner, moves
     * to child 1 and updates the action bar to match.
     */
    private Handler postShowSingleHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            drugsView.hideLoading();
            setDisplayedChild(INTERACTIONS_VIEW_DISPLAY);
            activity.updateActionBar(getDisplayedChild());
            interactionsView.scrollToTop();

            return true;
        }
    });

    /**
     * Passes the same count message to both the interactions and drug views, and each reads the
     * counts it needs.
     */
    private Handler updateBannerHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            if (!activity.getTabMode()) {
                interactionsView.updateBanner(category, msg);
                drugsView.updateBanner(category, msg);
            }

            return true;
        }
    });

    /**
     * In tab mode only the interactions view's effects banner is refreshed, with a null drug
     * meaning the whole selection.
     */
    public void updateBanner(DrugInteractionsCategory category, int numInteractions) {

        if (!activity.getTabMode()) {
            interactionsView.updateInteractionBannerNum(numInteractions);
            drugsView.updateBanner(category, numInteractions, activity);
        } else {
            interactionsView.updateEffectsDupesBanner(null, numInteractions);
        }
    }

    /**
     * True from the interactions (1) or effects (2) child; on the drug list (0) it returns false.
     */
    public boolean canGoBack() {
        
        int currentDisplay = getDisplayedChild();
        boolean canGoBack = false;
        
        if (currentDisplay > 0) canGoBack = true;
        
        return canGoBack;
    }

    public void goBack() {
        setUpAnimations(activity);
        showPrevious();
    }

    public void refreshInterations() {
        interactionsView.refreshInteractionsList();
    }

    public void refreshEffectsDupes() {
        effectsView.refreshEffectsDupes();
    }

    public void refreshBothDrugLists() {
        drugsView.refreshBothDrugLists();
    }

    public void updateSelectedNumber() {
        drugsView.updateSelectedNumber();
    }

    /**
     * The action bar is updated for the child still shown before loading starts;
     * postShowSingleHandler switches to interactions when the load completes.
     */
    public void showSingleInteractions(Drug drug) {
        activity.googleAnalytics("druginteractions_view", "", getClass().getSimpleName(), "");
        drugsView.showLoading();

        activity.updateActionBar(getDisplayedChild());

        effectsView.refreshEffectsDupesSingle(drug);
        interactionsView.refreshInteractionsListWithSingle(drug, postShowSingleHandler);
    }

    public void clearAndResetFindDrugsList() {
        drugsView.clearAndResetFindDrugsList();
    }

    public void setBanner(DrugInteractionsCategory cateogory) {
        drugsView.setBanner(cateogory);
    }

}
