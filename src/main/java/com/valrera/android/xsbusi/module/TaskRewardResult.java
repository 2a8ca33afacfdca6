package com.valrera.android.xsbusi.module;

/**
 * Sent to the game as "task_show_info" or "task_reward_result"; code 0 is success, -1 failure.
 */
public class TaskRewardResult {
    public int code;
    public String amount;
    public int taskId;
    public String msg;
    public boolean huanChongStatus;
}
