package com.valrera.android.xsbusi.gamemodule;

/**
 * The outcome of a red packet claim, sent to the game as "redpacket_got": code 0 with the cash
 * value paid, -1 failure, -2 ad error, -3 ad cooldown.
 */
public class RedPacketRewardResult {
    public int code;
    public String msg;
    public String configId;
    // 1: the reward is cash
    public int rewardType;
    public float value;
    public int realSource;
    /**
     * huanChongStatus and isVideo are not set by the constructor; they stay false unless assigned
     * later.
     */
    public boolean huanChongStatus;
    public boolean isVideo;

    public RedPacketRewardResult(int code, String msg, String configId, int rewardType, float value, int realSource) {
        this.code = code;
        this.msg = msg;
        this.configId = configId;
        this.rewardType = rewardType;
        this.value = value;
        this.realSource = realSource;
    }
}
