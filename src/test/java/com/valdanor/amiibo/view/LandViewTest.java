/*
 * Builds a LandView in a resumed Robolectric activity and checks its WebView setup, url loading
 * and back button. The default user agent is read from a separate WebView first, so the view's
 * agent can be compared with that string plus the SDK suffix. The back click is counted through
 * the LandViewListener, which BackClickListener calls only when the WebView has no page to go back
 * to.
 */
package com.valdanor.amiibo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valdanor.amiibo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.lib.ad.land.LandViewListener;
import sdk.lib.ad.land.LandWebViewClient;
import sdk.lib.ad.util.UserAgentUtils;

@RunWith(RobolectricTestRunner.class)
public class LandViewTest {

    @Test
    public void inflatesSetsUpLoadsAndGoesBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String defaultUserAgent = new WebView(activity).getSettings().getUserAgentString();
        // A one-element array lets the anonymous listener count calls, since a captured local must
        // be effectively final.
        final int[] backs = {0};
        LandView view = new LandView(activity, new LandViewListener() {
            @Override
            public void onBack() {
                backs[0]++;
            }
        });
        activity.setContentView(view);

        assertEquals(view.webView, view.findViewById(R.id.app_amiibo_web_view));
        WebSettings settings = view.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getUseWideViewPort());
        assertTrue(shadowOf(view.webView).getWebViewClient() instanceof LandWebViewClient);
        assertEquals(defaultUserAgent + " " + UserAgentUtils.getUserAgentSuffix(), settings.getUserAgentString());

        view.loadUrl("http://127.0.0.1/landing.html");
        // The shadow records the last url without fetching it, so a loopback address works without
        // any server.
        assertEquals("http://127.0.0.1/landing.html", shadowOf(view.webView).getLastLoadedUrl());

        // The shadow WebView has no history, so the click falls through to onBack exactly once.
        view.findViewById(R.id.back).performClick();
        assertEquals(1, backs[0]);
    }
}
