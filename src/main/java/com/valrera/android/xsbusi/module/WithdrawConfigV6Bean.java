/*
 * Plain data holder with public fields and no logic, nested three levels: the outer object holds
 * one explain object, which carries scalar values, text, a string array and a list of per-entry
 * config objects.
 */
package com.valrera.android.xsbusi.module;

import java.util.List;

public class WithdrawConfigV6Bean {

    public XiGuaExplainV3 xiGuaExplainV3;

    public static class XiGuaExplainV3 {

        public String balance;
        public int level;
        public int spTotalGate;
        public int dayCount;
        public int daysLogin;
        public int nextLevelTitleCount;
        public String tipBar1;
        public String titleCountConfig;
        public String[] tipBarList;
        /**
         * Holds nested WithdrawConfigs entries; it stays null until something assigns it, since
         * nothing here initializes it.
         */
        public List<WithdrawConfigs> withdrawConfigs;

        public int dayWithdrawStatus;

        public static class WithdrawConfigs {
            public int id;
            public String info;
            public int type;
            public String tipBar1;
            public int totalDdays;
            public int total;
            public String balance;
            public int spTotalGates;
            public int residue;
            public int totalLevel;
            public int daysLogin;
            public int daysUp;
        }
    }
}
