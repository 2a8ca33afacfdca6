package com.valrera.android.xsbusi.module;

import java.util.List;

/**
 * Reply holding the user's withdraw records; also built locally to carry a failure.
 */
public class WithdrawRecordList extends BaseRespBean {
    public List<WithdrawRecord> data;
}
