/*
 * Stand-in for the ad SDK, which can't be had: called members only, enough for the views to run.
 */
package sdk.lib.ad.model;

public interface AdCallback<T> {
    void onCallback(T data);
}
