package com.valrera.android.xsbusi.module;

import java.util.List;

/**
 * The task list; timeStamp (the server time of the reply) tells which day the list belongs to.
 */
public class TaskConfig extends BaseRespBean {

    /**
     * Compare the reply's timeStamp with the current day before trusting these statuses.
     */
    public List<TaskListBean> data;

    public static class TaskListBean {
        public int taskId;
        // 1 once the task's reward has been claimed
        public int status;
    }
}
