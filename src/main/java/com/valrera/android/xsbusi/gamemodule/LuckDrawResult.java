package com.valrera.android.xsbusi.gamemodule;

/**
 * The outcome of a draw, also sent to the game as "lucky_result": code "0" with the reward won,
 * or "-1" with a message.
 */
public class LuckDrawResult {
    public String code;
    public String msg;
    public int rewardId;
    public int rewardUpId;
    public int rewardType;
    public String rewardValue;

    public LuckDrawResult(int code, String msg, int rewardId) {
        // Stored as a string, so 0 becomes "0". rewardUpId, rewardType and rewardValue are set
        // after construction.
        this.code = "" + code;
        this.msg = msg;
        this.rewardId = rewardId;
    }
}
