/*
 * The reply's data block is parsed by field name into Data; fields the reply omits keep their Java
 * defaults.
 */
package com.valrera.android.xsbusi.module;

import java.util.List;

/**
 * The init config the server sends at start; its rules drive red packets, lucky draws, withdraws
 * and ads.
 */
public class InitConfigBean extends BaseRespBean {

    public Data data;

    public static class Data {
        public int mediation;
        public int adCD;
        /**
         * True opens WithdrawActivity2 instead of WithdrawActivity in XSBusiSdk.openWithdraw.
         */
        public boolean moreWd;
        public boolean qtUI;
        public double qtUIAmount;
        public boolean forecast;
        public int forecastAmount;
        public boolean insertion;
        /**
         * Starts as an empty string, so it is not null when the reply leaves it out.
         */
        public String insertionConfig = "";
        public boolean wInfoPop;
        public int questionMarkNum;
        public boolean luckyDrawEnable;
        public boolean hasDelete;
        public int withdrawMode;
        public int withdrawLimit;
        public int withdrawSecondLimit;
        /**
         * Matched against ChannelTools.getChannel() by XSBusiSdk.isCoopChannel; null means no
         * channel counts.
         */
        public String[] coopChannels;
        public boolean attr;
        public int[] bScore;
        public boolean ngProControl;
        public int[] ngPCSCope;
        public String[] ngPro;
        public String[] ngPro2;
        public boolean redPopOpen;
        public boolean floatRed;
        /**
         * Forced extra-reward rules; AdRule tells how times and rate are read.
         */
        public List<AdRule> forceCfgs;
        public int fullVideo;
        public List<CombineRule> combineRules;
        public boolean uwPop;
        public int[] uwNum;
        public int hwPop;
        public List<LuckyDrawRules> luckyDrawRules;
        public double warningDiffAmount;
    }
}
