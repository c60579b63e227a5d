/*
 * Gates app features behind rewarded video ads and runs the feature's processOk callback
 * afterwards. initOnStart starts the mobile ads SDK and, once it is ready, creates and loads the
 * one rewarded ad held in a static field. show picks that ad for the requested feature, shows it,
 * and reloads it when it is closed so a later call has an ad ready. The static mEarned flag is set
 * by the reward callback and read by the close callback, so the feature runs only when the reward
 * was earned during that showing. If the ad is not loaded yet, a toast is shown and the feature
 * runs anyway.
 */
package com.calroren.paintbynumber;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdsManager{

    /**
     * Null until the SDK initialization callback in initOnStart has run; after that the same
     * object is reloaded and reused after each showing.
     */
    private static RewardedAd mRewardAdNC;

    private static final String numColorsID = "ca-app-pub-0000000000000000/0000000000";
    private static final String appID = "ca-app-pub-0000000000000000~0000000000";

    /**
     * Shared between the reward and close callbacks of the current showing; show resets it first
     * so a reward from an earlier showing cannot carry over.
     */
    static boolean mEarned;

    public static void initOnStart(Context context)
    {
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

                // Created inside the completion callback, so the ad exists only after
                // initialization has finished.
                mRewardAdNC = new RewardedAd(context,
                        numColorsID);
                RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {

                    @Override
                    public void onRewardedAdLoaded() {
                        // Ad successfully loaded.

                    }

                    @Override
                    public void onRewardedAdFailedToLoad(int errorCode) {
                        // Ad failed to load.
                    }
                };
                // Set globally before the first load, so child-directed tagging also applies to
                // the reloads done in show.
                RequestConfiguration requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()
                        .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                        .build();
                MobileAds.setRequestConfiguration(requestConfiguration);

                Bundle extras = new Bundle();
                // Caps ad content at the G rating; "npa" set to "1" asks AdMob for
                // non-personalized ads. The reload in show sends the same extras.
                extras.putString("max_ad_content_rating", "G");
                extras.putString("npa", "1");

                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                mRewardAdNC.loadAd(adRequest, adLoadCallback);
            }
        });
    }

    public static void show(Activity activity, Monetization.FEATURES feature, Monetization.IFeatureProcess featureProcess) {

        RewardedAd adToShow = null;
        switch (feature)
        {
            case MORE_COLORS:
                adToShow = mRewardAdNC;
                break;
        }
        // Reached for any other feature and before initialization has finished; featureProcess is
        // then never called.
        if (adToShow == null)
            return;
        // The anonymous callback below needs an effectively final local to reload the ad, and
        // adToShow is assigned more than once.
        RewardedAd finalAdToShow = adToShow;

        if (adToShow.isLoaded()) {

            mEarned = false;
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                public void onRewardedAdOpened() {
                }

                public void onRewardedAdClosed() {
                    RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {

                        @Override
                        public void onRewardedAdLoaded() {
                            // Ad successfully loaded.

                        }

                        @Override
                        public void onRewardedAdFailedToLoad(int errorCode) {
                            // Ad failed to load.

                        }
                    };
                    Bundle extras = new Bundle();
                    extras.putString("max_ad_content_rating", "G");
                    extras.putString("npa", "1");

                    AdRequest adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                    // The reload starts whether or not a reward was earned, so the next call to
                    // show can find a loaded ad.
                    finalAdToShow.loadAd(adRequest, adLoadCallback);
                    // A user who closes the ad without earning the reward leaves the flag false,
                    // and the feature does not run.
                    if (mEarned) {
                        mEarned = false;
                        featureProcess.processOk(activity);
                    }
                }

                public void onUserEarnedReward(RewardItem reward) {
                    // User earned reward.
                    mEarned = true;
                }

                public void onRewardedAdFailedToShow(int errorCode) {
                    // Ad failed to display.

                }
            };
            adToShow.show(activity, adCallback);
        }
        else {
            // Covers both an ad still loading and one that failed to load: the user is told, and
            // the feature is granted without an ad.
            Toast.makeText(activity, R.string.video_not_ready, Toast.LENGTH_LONG).show();
            featureProcess.processOk(activity);
        }
    }
}
