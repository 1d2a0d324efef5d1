/*
 * Builds the interactions screen: a tabbed ViewPager of interaction fragments with two banners
 * above it, one showing the interaction count and one, shown only when there are effects or
 * duplicates, that opens the effects view when tapped. Counts arrive asynchronously as Message
 * objects from DIFDB or from the pager adapter. Each banner method finds the banner views again,
 * rewrites their text and replaces the click listener. Refresh methods hand the reload to the
 * adapter and then request fresh effect and duplicate counts. The same class serves phone mode
 * inside DIFView and tablet mode inside DIFResultsTablet, and it branches on the activity's tab
 * mode.
 */
package com.quanetix.android.dif;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.DrugInteractionsCategory;

public class DIFInteractionsView extends LinearLayout {
    private DIFActivity activity;
    private DIFView df;
    private DIFDB difDB;

    private LinearLayout interactionsView;
    private RelativeLayout progressBarHolder;

    public InteractionsFragmentPagerAdapter intFragmentPagerAdapter;

	private FrameLayout interactionsBannerLL;
	private FrameLayout effectsBannerLL;

	private TextView interactionsTV;

    /**
     * Tablet flipper that hosts this view; in tab mode a banner tap switches it to its effects
     * child.
     */
    private DIFResultsTablet drt;

    /**
     * df and drt are the two possible parents: in phone mode a banner tap advances df, and in tab
     * mode it flips drt.
     */
    public DIFInteractionsView(final DIFActivity activity, final DIFView df,
            DIFResultsTablet drt) {
        super(activity);
        this.activity = activity;
        this.df = df;
        this.drt = drt;

        difDB = DIFDB.getInstance(activity);

        // Inflated with a null parent, so the layout is attached only by the addView call at the
        // end of the constructor, with match-parent size.
        interactionsView = (LinearLayout) activity.getLayoutInflater().inflate(
                        R.layout.dif_interactions_ll, null);
        progressBarHolder = (RelativeLayout) interactionsView.findViewById(R.id.progressBarHolder);

        intFragmentPagerAdapter = new InteractionsFragmentPagerAdapter(activity.getFragmentManager(), activity);

        ViewPager mViewPager = (ViewPager) interactionsView.findViewById(R.id.viewpager2);
        mViewPager.setAdapter(intFragmentPagerAdapter);

        TabLayout tabLayout = (TabLayout) interactionsView.findViewById(R.id.sliding_tabs2);
        // setupWithViewPager builds the tabs from the adapter's page titles and keeps tab and page
        // selection in sync.
        tabLayout.setupWithViewPager(mViewPager);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            // The adapter scrolls each newly selected page back to the top.
            public void onPageSelected(int position) {
                intFragmentPagerAdapter.scrollToTop();
            }

            public void onPageScrollStateChanged(int state) {}
        });

        // In tab mode the banner is loaded here; in phone mode DIFView requests the banner data
        // itself and passes the reply to updateBanner(category, msg).
        if (DIFActivity.getTabMode()) {
            updateBanner();
        }

        addView(interactionsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Asks DIFDB for the interaction, effect and duplicate counts and fills both banners when the
     * reply message reaches this Handler on the thread that created it.
     */
    private void updateBanner() {
        final DIFActivity difActivity = activity;

        DIFDB.getBannerData(new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                Bundle b = msg.getData();
                // Bundle.getInt returns 0 for a missing key, so an absent count hides the effects
                // banner instead of failing.
                Integer interactionsSize = b.getInt(DIFDrugsView.DrugKeys.INTERACTIONS_SIZE.name());
                Integer effectsSize = b.getInt(DIFDrugsView.DrugKeys.EFFECTS_SIZE.name());
                Integer dupesSize = b.getInt(DIFDrugsView.DrugKeys.DUPES_SIZE.name());

                String finalBannerText = "";

                interactionsBannerLL = (FrameLayout) interactionsView.findViewById(R.id.interactions_banner_ll);
                effectsBannerLL = (FrameLayout) interactionsView.findViewById(R.id.effects_banner_ll);

                interactionsTV = (TextView) interactionsBannerLL.findViewById(R.id.interactions_banner_tv);
                final TextView effectsTV = (TextView) effectsBannerLL.findViewById(R.id.effects_banner_tv);

                // Only a count of exactly 1 takes the singular string; 0 and larger counts take
                // the plural, so 0 gives "0 " plus the plural interactions string.
                interactionsTV.setText(interactionsSize+" "+activity.getString((interactionsSize==1?R.string.dif_interaction_found:R.string.dif_interactions_found)));

                if (effectsSize > 0 || dupesSize > 0) {
                    effectsBannerLL.setVisibility(View.VISIBLE);

                    // Worked example: effectsSize 2 and dupesSize 1 give "2 " plus the plural
                    // effects string, then " / ", then "1 " plus the singular duplicate string,
                    // then " found". The separator is added only when both counts are positive.
                    if (effectsSize > 0) finalBannerText+=effectsSize+" "+activity.getString((effectsSize==1?R.string.dif_effect_found:R.string.dif_effects_found));

                    if (dupesSize > 0) {
                        if (effectsSize > 0) finalBannerText+=" / ";
                        finalBannerText+=dupesSize+" "+activity.getString((dupesSize==1?R.string.dif_duplicate_found:R.string.dif_duplicates_found));
                    }

                    finalBannerText+=" found";
                    effectsTV.setText(finalBannerText);

                    // Replaced on each banner update. A tap records an analytics event, then in
                    // tab mode shows drt's child 1, and in phone mode advances df from the
                    // interactions child to the effects child and updates the action bar.
                    effectsBannerLL.setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(View v) {

                            difActivity.googleAnalytics("drugeffects_view", "", getClass().getSimpleName(), "");
                            if (difActivity.getTabMode()) {
                                drt.setDisplayedChild(1);
                            } else {
                                df.showNext();
                                difActivity.updateActionBar(DIFView.EFFECTS_VIEW_DISPLAY);
                            }
                        }
                    });
                } else {
                    effectsBannerLL.setVisibility(View.GONE);
                }

                // The interactions banner becomes visible only after its text has been set.
                interactionsBannerLL.setVisibility(View.VISIBLE);
                
                return true;
            }
        }),activity);
    }

    /**
     * Fills the banners the same way as the private overload, but synchronously: the counts come
     * from a message DIFView has already received, and the strings and tab-mode check use
     * UBActivity.getmContext() instead of this view's activity.
     */
    public void updateBanner(DrugInteractionsCategory category, Message msg) {
        Bundle b = msg.getData();

        final Integer interactionsSize = b.getInt(DIFDrugsView.DrugKeys.INTERACTIONS_SIZE.name());
        Integer effectsSize = b.getInt(DIFDrugsView.DrugKeys.EFFECTS_SIZE.name());
        Integer dupesSize= b.getInt(DIFDrugsView.DrugKeys.DUPES_SIZE.name());

        final UBActivity activity = UBActivity.getmContext();
        final DIFActivity difActivity = this.activity;
        
        String finalBannerText = "";
        
        interactionsBannerLL = (FrameLayout) interactionsView.findViewById(R.id.interactions_banner_ll);
        effectsBannerLL = (FrameLayout) interactionsView.findViewById(R.id.effects_banner_ll);

        interactionsTV = (TextView) interactionsBannerLL.findViewById(R.id.interactions_banner_tv);
        final TextView effectsTV = (TextView) effectsBannerLL.findViewById(R.id.effects_banner_tv);

        interactionsTV.setText(interactionsSize+" "+activity.getString((interactionsSize==1?R.string.dif_interaction_found:R.string.dif_interactions_found)));
        
        if (effectsSize > 0 || dupesSize > 0) {
            effectsBannerLL.setVisibility(View.VISIBLE);
            
            if (effectsSize > 0) finalBannerText+=effectsSize+" "+activity.getString((effectsSize==1?R.string.dif_effect_found:R.string.dif_effects_found));
            
            if (dupesSize > 0) {
                if (effectsSize > 0) finalBannerText+=" / ";
                finalBannerText+=dupesSize+" "+activity.getString((dupesSize==1?R.string.dif_duplicate_found:R.string.dif_duplicates_found));
            }
            
            finalBannerText+=" found";
            effectsTV.setText(finalBannerText);
            
            effectsBannerLL.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {

				    difActivity.googleAnalytics("drugeffects_view", "", getClass().getSimpleName(), "");
				    if (activity.getTabMode()) {
				        drt.setDisplayedChild(1);
				    } else {
				        df.showNext();
				        difActivity.updateActionBar(DIFView.EFFECTS_VIEW_DISPLAY);
				    }
				}
			});
        } else {
            effectsBannerLL.setVisibility(View.GONE);
        }
        
        interactionsBannerLL.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads every pager page. In phone mode it also recounts effects and duplicates for the
     * whole selection (null drug), passing -1 so the interaction count text is left as it is.
     */
    public void refreshInteractionsList() {
        intFragmentPagerAdapter.refreshAll();

        if (!DIFActivity.getTabMode()) updateEffectsDupesBanner(null, -1);
    }

    /**
     * Receives the interaction count from the adapter in msg.what: -1 leaves the text untouched, 1
     * uses the singular string, and any other value, 0 included, uses the plural.
     */
    Handler refreshInteractionBanner = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            
            if (msg.what == -1) {
                // no nothing, "loading..."
            } else if (msg.what == 1) {
                interactionsTV.setText(msg.what + " "+activity.getString(R.string.dif_interaction_found));
            } else {
                interactionsTV.setText(msg.what + " "+activity.getString(R.string.dif_interactions_found));
            }

            return true;
        }
    });

    /**
     * Limits the pager to one drug. The adapter reports the count through refreshInteractionBanner
     * and signals the caller's postShowSingleHandler when it is done, and the effects banner is
     * refreshed for the same drug.
     */
    public void refreshInteractionsListWithSingle(Drug drug,
            Handler postShowSingleHandler) {
        intFragmentPagerAdapter.refreshWithSingle(drug, refreshInteractionBanner, postShowSingleHandler);

        updateEffectsDupesBanner(drug, -1);
    }

    /**
     * Resets the tablet banners to the empty state: the effects banner is hidden and the
     * interaction text becomes "0 " with the plural string. interactionsTV is assigned only by the
     * banner updates, so one of them must have run first.
     */
    public void tabletBannerClear() {
        effectsBannerLL = (FrameLayout) interactionsView.findViewById(R.id.effects_banner_ll);
        
        effectsBannerLL.setVisibility(View.GONE);
        interactionsTV.setText("0 "+activity.getString(R.string.dif_interactions_found));
    }

    /**
     * Sets the interaction count and recounts effects and duplicates for the whole selection (null
     * drug).
     */
    public void updateInteractionBannerNum(int numInteractions) {
        updateEffectsDupesBanner(null, numInteractions);
    }

    /**
     * drug selects one drug, or the whole selection when null; a numInteractions of -1 keeps the
     * current interaction text. Unlike the other banner fills, this one never changes the
     * interactions banner's visibility.
     */
    public void updateEffectsDupesBanner(Drug drug, int numInteractions) {

        final UBActivity activity = UBActivity.getmContext();      
        final DIFActivity difActivity = this.activity;

        DIFDB.getEffectsDupesData(drug, new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                Bundle b = msg.getData();
                Integer effectsSize = b.getInt(DIFDrugsView.DrugKeys.EFFECTS_SIZE.name());
                Integer dupesSize = b.getInt(DIFDrugsView.DrugKeys.DUPES_SIZE.name());

                String finalBannerText = "";
                
                interactionsBannerLL = (FrameLayout) interactionsView.findViewById(R.id.interactions_banner_ll);
                effectsBannerLL = (FrameLayout) interactionsView.findViewById(R.id.effects_banner_ll);
                
                interactionsTV = (TextView) interactionsBannerLL.findViewById(R.id.interactions_banner_tv);
                final TextView effectsTV = (TextView) effectsBannerLL.findViewById(R.id.effects_banner_tv);
                
                if (numInteractions == 1) {
                    interactionsTV.setText(numInteractions + " "+activity.getString(R.string.dif_interaction_found));
                } else if (numInteractions != -1){
                    interactionsTV.setText(numInteractions + " "+activity.getString(R.string.dif_interactions_found));
                } // else leave as is, loading currently...
                
               if (effectsSize > 0 || dupesSize > 0) {
                    effectsBannerLL.setVisibility(View.VISIBLE);
                    
                    if (effectsSize > 0) finalBannerText+=effectsSize+" "+activity.getString((effectsSize==1?R.string.dif_effect_found:R.string.dif_effects_found));
                    
                    if (dupesSize > 0) {
                        if (effectsSize > 0) finalBannerText+=" / ";
                        finalBannerText+=dupesSize+" "+activity.getString((dupesSize==1?R.string.dif_duplicate_found:R.string.dif_duplicates_found));
                    }
                    
                    finalBannerText+=" found";
                    effectsTV.setText(finalBannerText);
                    
                    // Here a tap also queues a refresh of the effects and duplicates list with
                    // post, so the refresh runs on a later pass of the message loop, after the
                    // flipper has switched children.
                    effectsBannerLL.setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(View v) {
                            

                            difActivity.googleAnalytics("drugeffects_view", "", getClass().getSimpleName(), "");
                            if (activity.getTabMode()) {
                                drt.setDisplayedChild(1);
                                drt.post(new Runnable() {
                                    
                                    public void run() {
                                        drt.refreshEffectsDupes();
                                    }
                                });
                            } else {
                                df.showNext();
                                difActivity.updateActionBar(DIFView.EFFECTS_VIEW_DISPLAY);
                                df.post(new Runnable() {
                                    
                                    public void run() {
                                        df.refreshEffectsDupes();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    effectsBannerLL.setVisibility(View.GONE);
                }
                
                return true;
            }
        }));
    }

    /**
     * The progress overlay is part of the inflated layout; single-drug loads show it here and hide
     * it through hideLoading once the load finishes.
     */
    public void showLoading() {
        progressBarHolder.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        progressBarHolder.setVisibility(View.GONE);
    }

    public void scrollToTop() {
        intFragmentPagerAdapter.scrollToTop();
    }
}
