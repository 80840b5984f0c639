/*
 * Hosts a full-page WebView with a back button: the constructors chain down to the four-argument
 * one, which inflates the layout into this view and then wires the WebView. The WebView is set to
 * a wide viewport, runs JavaScript and sends the default user agent with a suffix appended. Page
 * handling goes to LandWebViewClient and back clicks go to BackClickListener, each given this
 * view. The static getters hand this view's callback and host context to other code.
 */
package com.valdanor.amiibo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.valdanor.amiibo.R;

import sdk.lib.ad.land.BackClickListener;
import sdk.lib.ad.land.LandViewListener;
import sdk.lib.ad.land.LandWebViewClient;
import sdk.lib.ad.model.AdCallback;
import sdk.lib.ad.util.Logger;
import sdk.lib.ad.util.UserAgentUtils;

public class LandView extends FrameLayout {

    public final Context context;
    public WebView webView;

    public AdCallback<Long> callback;

    public LandView(Context context, AttributeSet attrs, int defStyleAttr, LandViewListener listener) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Attaching the inflated layout to this view must come before initWebView, because its
        // findViewById calls only search this view's children and would return null without it.
        LayoutInflater.from(context).inflate(R.layout.app_amiibo_land_view, this, true);
        initWebView(listener);
    }

    public LandView(Context context, AttributeSet attrs, LandViewListener listener) {
        this(context, attrs, 0, listener);
    }

    public LandView(Context context, LandViewListener listener) {
        this(context, null, listener);
    }

    /**
     * Returns whatever setCallback last stored, or null if it was never called.
     */
    public static AdCallback<Long> getCallback(LandView landView) {
        return landView.callback;
    }

    public static Context getHostContext(LandView landView) {
        return landView.context;
    }

    public final void initWebView(final LandViewListener listener) {
        webView = findViewById(R.id.app_amiibo_web_view);
        findViewById(R.id.back).setOnClickListener(new BackClickListener(this, listener));
        final WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        // The suffix is joined to the WebView's default agent with one space, giving "<default
        // agent> <suffix>".
        final String loadUa = settings.getUserAgentString() + " " + UserAgentUtils.getUserAgentSuffix();
        settings.setUserAgentString(loadUa);
        Logger.debug("ULinkLandView", "ua : " + loadUa);

        webView.setWebViewClient(new LandWebViewClient(this));
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void setCallback(AdCallback<Long> callback) {
        this.callback = callback;
    }
}
