// Stand-in for the Google Mobile Ads SDK (not served here): with no ad server every load fails
// with "no fill", so the ad is never loaded or shown.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest adRequest, RewardedAdLoadCallback callback) {
        handler.post(() -> callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
    }

    public boolean isLoaded() {
        return false;
    }

    // Not loaded: fails with the SDK's "not ready" code 2.
    public void show(Activity activity, RewardedAdCallback callback) {
        handler.post(() -> callback.onRewardedAdFailedToShow(2));
    }
}
