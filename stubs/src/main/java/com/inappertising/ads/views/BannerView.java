// Stand-in for the vendor's banner view: no ad network is reachable here, so it stays empty and
// every loadAd is reported to the listener as onAdLoadFailed, posted to the main thread (at once
// if the listener is already set, else when setListener is called).
package com.inappertising.ads.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.inappertising.ads.ad.AdParameters;

public class BannerView extends View {
    public interface Listener {
        void onAdLoaded();

        void onAdLoadFailed();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private boolean failurePending;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdParameters params) {
        failurePending = true;
        reportFailure();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        reportFailure();
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        failurePending = false;
    }

    private void reportFailure() {
        if (failurePending && listener != null) {
            failurePending = false;
            final Listener target = listener;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onAdLoadFailed();
                }
            });
        }
    }
}
