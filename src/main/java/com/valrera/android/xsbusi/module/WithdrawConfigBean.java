package com.valrera.android.xsbusi.module;

import java.util.List;

/**
 * The cash withdraw config: the amounts on offer, the rule texts and the user's level.
 */
public class WithdrawConfigBean {
    public List<WithdrawItemV3> withdrawConfigs;
    public String[] tipBarList;
    public int level;
}
