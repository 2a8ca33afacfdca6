package com.valrera.android.sdk.mediation;

/**
 * What a video manager has to offer: a ready ad, a load in flight, and the ready ad's eCPM.
 */
public class AdStatusInfo {
    public boolean hasReward;
    public boolean loading;
    /**
     * The eCPM of the ready ad. TopOn placements always report 0.
     */
    public double preReward;

    public AdStatusInfo(boolean hasReward, boolean loading, double preReward) {
        this.hasReward = hasReward;
        this.loading = loading;
        this.preReward = preReward;
    }
}
