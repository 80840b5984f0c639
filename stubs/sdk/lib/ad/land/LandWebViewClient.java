/*
 * Stand-in for the ad SDK, which can't be had: called members only, enough for the views to run.
 */
package sdk.lib.ad.land;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdanor.amiibo.view.LandView;

import sdk.lib.ad.model.AdCallback;
import sdk.lib.ad.util.Logger;

/**
 * Tells the LandView's callback when a page has loaded, and opens a link the WebView can't show
 * through the host context.
 */
public class LandWebViewClient extends WebViewClient {

    private final LandView landView;

    public LandWebViewClient(LandView landView) {
        this.landView = landView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        AdCallback<Long> callback = LandView.getCallback(landView);
        if (callback != null) {
            callback.onCallback(System.currentTimeMillis());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            return false;
        }
        Context context = LandView.getHostContext(landView);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.info("LandWebViewClient", "no app for " + uri);
        }
        return true;
    }
}
