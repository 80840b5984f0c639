/*
 * Stand-in for the ad SDK, which can't be had: called members only, enough for the views to run.
 */
package sdk.lib.ad.land;

import android.view.View;

import com.valdanor.amiibo.view.LandView;

/**
 * Goes back in the web view when it can, else tells the listener.
 */
public class BackClickListener implements View.OnClickListener {

    private final LandView landView;
    private final LandViewListener listener;

    public BackClickListener(LandView landView, LandViewListener listener) {
        this.landView = landView;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (landView.webView.canGoBack()) {
            landView.webView.goBack();
        } else if (listener != null) {
            listener.onBack();
        }
    }
}
