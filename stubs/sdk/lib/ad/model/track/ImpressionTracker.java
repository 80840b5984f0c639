/*
 * Stand-in for the ad SDK, which can't be had: called members only, enough for the views to run.
 */
package sdk.lib.ad.model.track;

import java.util.ArrayList;
import java.util.List;

import sdk.lib.ad.model.AdInfo;

/**
 * Keeps the impressions it is given instead of sending them to the ad server.
 */
public class ImpressionTracker {

    private static final ImpressionTracker instance = new ImpressionTracker();
    private final List<AdInfo> impressions = new ArrayList<>();

    public static ImpressionTracker getInstance() {
        return instance;
    }

    public synchronized void reportImpression(AdInfo adInfo) {
        impressions.add(adInfo);
    }

    public synchronized List<AdInfo> getImpressions() {
        return new ArrayList<>(impressions);
    }
}
