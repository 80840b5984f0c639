/*
 * Stand-in for the ad SDK, which can't be had: called members only, enough for the views to run.
 */
package sdk.lib.ad.model;

import java.util.List;

public class AdInfo {

    public static class Creative {
        public final List<String> imageUrls;

        public Creative(List<String> imageUrls) {
            this.imageUrls = imageUrls;
        }

        public List<String> getImageUrls() {
            return imageUrls;
        }
    }

    public final Creative creative;

    public AdInfo(Creative creative) {
        this.creative = creative;
    }

    public Creative getCreative() {
        return creative;
    }
}
