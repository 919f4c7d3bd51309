package app.splash;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import app.Tracker;

import com.valmerio.fakeGPS.MainActivity;
import com.valmerio.fakeGPS.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows a full-screen splash while an interstitial ad loads and hides it once the ad is shown or
 * fails. The dialog, handler and hide task are static, so a new instance replaces those of the
 * previous one.
 */
public class SplashAd {

    private static Timer timer;
    private Activity activity;

    public static Dialog splashDialog;
    public InterstitialAd interstitialAd;
    public static Handler handler;
    public static Runnable hideTask;

    private boolean splashEnabled = false;

    /**
     * With enabled false, no ad or dialog is created, interstitialAd stays null and only the
     * tracker starts.
     */
    public SplashAd(final MainActivity mainActivity, ViewGroup viewGroup, boolean enabled) {

        activity = mainActivity; // save instance for private use
        splashEnabled = enabled; // save enable for private use

        if (enabled) {

            // create the interstitial ad
            interstitialAd = new InterstitialAd(mainActivity);
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            splashDialog = new Dialog(mainActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            splashDialog.setContentView(R.layout.splash);
            splashDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            // Back cannot close the splash; only the ad callbacks, dismissDialog or the scheduled
            // hide can.
            splashDialog.setCancelable(false);

            // show this screen directly if we have network
            if (isNetworkAvailable()) {

                splashDialog.show();
            }

            // set ad callback
            interstitialAd.setAdListener(new AdListener() {

                // Location permission is asked only after the ad closes, so the prompt never
                // appears over the ad.
                @Override
                public void onAdClosed() {
                    Log.v("TAG", "onAdClosed");

                    // check if have location permission
                    if (!mainActivity.hasLocationPermission()) {
                        // no access to location, so we ask for it
                        mainActivity.requestLocationPermission();
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    Log.v("TAG", "onAdLeftApplication");
                }

                @Override
                public void onAdLoaded() {
                    Log.v("TAG", "onAdLoaded");
                    super.onAdLoaded();
                    interstitialAd.show(); // show the interstitial

                    // scheduler to hide the waiting for ads
                    // ad is already shown at this time
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {

                            if (splashDialog != null && splashDialog.isShowing()) {
                                // Close the dialog
                                splashDialog.dismiss();
                            }
                            // The one task is done, so the timer's thread ends too.
                            timer.cancel();
                        }
                    }, 1000); // delay for 1s
                }

                @Override
                public void onAdOpened() {
                    Log.v("TAG", "onAdOpened");
                }

                // On failure the splash goes at once and the same permission check runs as after a
                // closed ad.
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.v("TAG", "onAdFailedToLoad");
                    if (splashDialog != null && splashDialog.isShowing()) {
                        // Close the splash screen
                        splashDialog.dismiss();
                    }

                    // check if have location permission
                    if (!mainActivity.hasLocationPermission()) {
                        // no access to location, so we ask for it
                        mainActivity.requestLocationPermission();
                    }
                }
            });

            // The listener is set before loading so that no load callback is missed.
            requestAd();
        }

        new Tracker(mainActivity, "FakeGPSAds");
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void requestAd() {

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    public void dismissDialog() {
        if (splashDialog != null && splashDialog.isShowing()) {
            // Close the splash screen
            splashDialog.dismiss();
        }
    }

    public void cancelScheduledHide() {
        if (handler != null) {
            handler.removeCallbacks(hideTask);
        }
    }

    // this handler is used to hide the dialog
    public void scheduleHide() {

        if (isNetworkAvailable() && splashEnabled) {

            // Each call replaces handler and hideTask, so cancelScheduledHide removes only the
            // latest task.
            handler = new Handler();
            hideTask = new Runnable() {
                @Override
                public void run() {

                    if (splashDialog != null && splashDialog.isShowing()) {
                        // Close the dialog
                        splashDialog.dismiss();
                    }
                }
            };

            // run after 10s
            handler.postDelayed(hideTask, 10000);

        }
    }

}
