/*
 * Measures how long a splash ad stays at least half on screen and reports one impression when a
 * visible stretch of 1000 ms or more ends. A self-reposting task polls every 50 ms, and layout and
 * focus changes also feed updateVisibility. These share impressionVisible, impressionStartTime and
 * finished. adListener must be set before the view is attached, since attaching calls it at once.
 */
package com.valdanor.amiibo.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.widget.FrameLayout;

import sdk.lib.ad.SplashAdListener;
import sdk.lib.ad.model.AdInfo;
import sdk.lib.ad.model.track.ImpressionTracker;
import sdk.lib.ad.thread.HandlerUtils;
import sdk.lib.ad.util.ActivityUtils;
import sdk.lib.ad.util.Logger;

public class SplashView extends FrameLayout {
    /**
     * Once first posted, each run schedules itself again 50 ms later, so polling keeps going with
     * no end condition here.
     */
    class ImpressionTask implements Runnable {
        @Override
        public void run() {
            SplashView.this.updateVisibility(SplashView.this.isVisibleEnough());
            HandlerUtils.getHandler().postDelayed(this, 50);
        }
    }

    public AdInfo adInfo;
    public SplashAdListener adListener;
    public boolean finished;
    public ImpressionTask impressionTask = new ImpressionTask();
    public long impressionStartTime;
    public boolean impressionVisible;
    public boolean pendingDismiss;

    protected SplashView(Context context) {
        super(context);
    }

    /**
     * Any exception, such as a null creative or an empty URL list, yields "" instead of a URL.
     */
    private String getImageUrl() {
        try {
            return (String) adInfo.getCreative().getImageUrls().get(0);
        } catch (Exception e) {
            return "";
        }
    }

    public final boolean isVisibleEnough() {
        Context context = getContext();
        boolean visible = false;
        // On API 20 and below the top-activity check is skipped; above it, the host context's
        // class name must equal the top activity's name.
        if (context != null && (Build.VERSION.SDK_INT <= 20
                || getContext().getClass().getName().equals(ActivityUtils.getTopActivityName(getContext())))) {
            int width = getWidth();
            int height = getHeight();
            // A view with zero width or height counts as not visible.
            if (width != 0 && height != 0) {
                Rect rect = new Rect();
                if (!(isShown() && getLocalVisibleRect(rect))) {
                    return false;
                }
                // at least half of the view area has to be visible
                if (width * height <= (rect.right - rect.left) * (rect.bottom - rect.top) << 1) {
                    visible = true;
                }
            }
        }
        return visible;
    }

    public final void reportImpression() {
        Logger.info("SplashView", "onImpression");
        ImpressionTracker.getInstance().reportImpression(adInfo);
        adListener.onADExposure();
    }

    public final void updateVisibility(boolean shown) {
        // This check comes before the finished check, so a pending dismissal still fires after the
        // impression was reported, but only on an update where the view is shown.
        if (pendingDismiss && shown) {
            adListener.onADDismissed();
            pendingDismiss = false;
            return;
        }
        if (finished) {
            return;
        }
        if (shown) {
            // A true shown (for example, gained focus) only starts timing if the half-visible test
            // also passes.
            if (!impressionVisible && isVisibleEnough()) {
                Logger.info("SplashView", "onAdViewShowStateChanged becomeVisible");
                impressionStartTime = System.currentTimeMillis();
                impressionVisible = true;
            }
        } else if (impressionVisible) {
            long currentTimeMillis = System.currentTimeMillis();
            Logger.info("SplashView", "trackImpression" + (currentTimeMillis - impressionStartTime));
            // Visible from 5000 to 5800 gives 800 ms, so nothing is reported; impressionVisible is
            // still cleared, so the next stretch is timed from zero with no carry-over.
            if (currentTimeMillis - impressionStartTime >= 1000L) {
                reportImpression();
                // One impression a view: later intervals report nothing.
                finished = true;
            }
            impressionVisible = false;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        adListener.onADPresent();
        // onADPresent fires on every attach, and each attach posts another polling task.
        HandlerUtils.getHandler().post(impressionTask);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateVisibility(isVisibleEnough());
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Logger.info("SplashView", "onWindowFocusChanged: " + hasWindowFocus);
        super.onWindowFocusChanged(hasWindowFocus);
        // The focus flag is used directly as shown, so losing focus ends a visible stretch
        // whatever the geometry.
        updateVisibility(hasWindowFocus);
    }
}
