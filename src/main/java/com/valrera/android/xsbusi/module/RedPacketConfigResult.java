package com.valrera.android.xsbusi.module;

/**
 * Sent to the game as "redpacket_config": code 0 with the packet, or -1 with a message.
 */
public class RedPacketConfigResult {
    public int code;
    public String msg;
    /**
     * The packet the game later claims by its configId.
     */
    public RedPacketRewardConfig config;

    public RedPacketConfigResult(int code, String msg, RedPacketRewardConfig config) {
        this.code = code;
        this.msg = msg;
        this.config = config;
    }
}
