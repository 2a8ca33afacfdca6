package com.valrera.android.xsbusi.module;

import java.util.UUID;

/**
 * A red packet offered to the game; the game claims it back by configId, which each config
 * gets when it is made.
 */
public class RedPacketRewardConfig {
    /**
     * Each new object gets a fresh random id. A config parsed from JSON takes the id it carried.
     */
    public String configId = UUID.randomUUID().toString();
    public int realSource;
    public int source;
    public float value;
    public int type;
    public boolean antiMode;
    public boolean hasExtraRewardv2;
    public boolean isFullVideo;
    public int times;
    public int index;
    public String uwAmount;
    public boolean hasWithdrawPop;
    public boolean isMoveDown;
    public boolean showRedPop;
    public int redUIType;
    public int nextLevelTitleCount;
    public int level;
    public boolean huanChongStatus;
}
