/*
 * Stand-in for the ad SDK, which can't be had: called members only, enough for the views to run.
 */
package sdk.lib.ad.land;

public interface LandViewListener {
    /** The back button was pressed with no page to go back to. */
    void onBack();
}
