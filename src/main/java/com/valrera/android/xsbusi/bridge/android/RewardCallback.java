package com.valrera.android.xsbusi.bridge.android;

import com.valrera.android.xsbusi.gamemodule.RedPacketRewardResult;

/**
 * Hears how a red packet claim ended.
 */
public interface RewardCallback {
    /**
     * Codes -2 and -3 come from the ad step, not from the claim itself.
     */
    void onRedPacketReward(RedPacketRewardResult result);
}
