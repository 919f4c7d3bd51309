// Stand-in for the ad SDK's InterstitialAd (ad services are not rebuilt here). It answers as an
// ad server with no ad to give: loadAd reports onAdFailedToLoad on the main thread after it has
// returned, so no ad is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    /** The error code of a request that got no ad. */
    private static final int NO_FILL = 3;

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) adListener.onAdFailedToLoad(NO_FILL);
            }
        });
    }

    /**
     * Shows nothing in this stub, unlike the SDK, which displays a loaded ad.
     */
    public void show() {
    }
}
