/*
 * Serves the server's init config to the rest of the SDK, with one accessor per setting. Each
 * accessor reads through getData, which falls back to a single shared default Data while the
 * inherited config or its data is null, so no accessor throws for want of a reply. Only the
 * insertion config adds a null check of its own.
 */
package com.valrera.android.xsbusi.service;

import com.valrera.android.xsbusi.module.AdRule;
import com.valrera.android.xsbusi.module.CombineRule;
import com.valrera.android.xsbusi.module.InitConfigBean;
import com.valrera.android.xsbusi.module.LuckyDrawRules;

import java.util.List;

/**
 * The init config, fetched from the server at start and kept; until one arrives every rule reads
 * as off or empty.
 */
public class InitConfigService extends BaseService<InitConfigBean> {
    /**
     * One instance for the whole class, returned by getData until a config with data is held.
     */
    private static final InitConfigBean.Data EMPTY = new InitConfigBean.Data();

    @Override
    protected String getRequestAction() {
        return "base/init/config";
    }

    public InitConfigBean.Data getData() {
        return config != null && config.data != null ? config.data : EMPTY;
    }

    public int getMediation() {
        return getData().mediation;
    }

    public int getAdCD() {
        return getData().adCD;
    }

    public int forecastAmount() {
        return getData().forecastAmount;
    }

    /**
     * Array and list accessors return the held objects themselves, not copies, so a caller's
     * change would alter the kept config.
     */
    public int[] bScore() {
        return getData().bScore;
    }

    public boolean getNGProControl() {
        return getData().ngProControl;
    }

    public int[] ngPCSCope() {
        return getData().ngPCSCope;
    }

    public String[] ngPro() {
        return getData().ngPro;
    }

    public String[] ngPro2() {
        return getData().ngPro2;
    }

    public boolean redPopOpen() {
        return getData().redPopOpen;
    }

    public boolean floatRed() {
        return getData().floatRed;
    }

    public List<AdRule> getForceCfgs() {
        return getData().forceCfgs;
    }

    public int getFullVideo() {
        return getData().fullVideo;
    }

    public String getInsertionConfig() {
        // A missing insertion config reads as an empty string rather than null.
        return getData().insertionConfig == null ? "" : getData().insertionConfig;
    }

    public List<CombineRule> getCombineRules() {
        return getData().combineRules;
    }

    public boolean uwPop() {
        return getData().uwPop;
    }

    public int[] uwNum() {
        return getData().uwNum;
    }

    public int hwPop() {
        return getData().hwPop;
    }

    public List<LuckyDrawRules> getLuckyDrawRules() {
        return getData().luckyDrawRules;
    }

    public double getWarningDiffAmount() {
        return getData().warningDiffAmount;
    }

    public int getWithdrawMode() {
        return getData().withdrawMode;
    }

    public int getWithdrawLimit() {
        return getData().withdrawLimit;
    }

    public int getWithdrawSecondLimit() {
        return getData().withdrawSecondLimit;
    }
}
