package com.valrera.android.xsbusi.module;

/**
 * A reward of the wheel, and the reward a draw wins. rewardType 1 is cash, 2 a withdraw
 * voucher; a kept voucher carries its expiry time.
 */
public class LuckDrawReward {
    public int rewardId;
    public int rewardUpId;
    public int rewardType;
    public String rewardValue;
    public String balance;
    public long expireTimeStamp;
}
