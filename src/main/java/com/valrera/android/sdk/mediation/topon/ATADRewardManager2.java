package com.valrera.android.sdk.mediation.topon;

/**
 * The second TopOn rewarded placement, which plays when it has an ad and the first has none.
 */
public class ATADRewardManager2 extends ATADRewardManager {

    /**
     * This static is separate from the parent's, so the two placements are distinct objects with
     * their own state.
     */
    private static ATADRewardManager2 adManager;

    public static ATADRewardManager2 getInstance() {
        if (adManager == null) {
            adManager = new ATADRewardManager2();
        }
        return adManager;
    }

    private ATADRewardManager2() {
        // Only the placement id and the event prefix differ from the first placement.
        super(ATAdID.getReward2AdId());
    }

    @Override
    public String getVideoType() {
        return "ATReward2";
    }
}
