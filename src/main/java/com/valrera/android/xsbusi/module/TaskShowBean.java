package com.valrera.android.xsbusi.module;

/**
 * Reply to a task's show or draw request.
 */
public class TaskShowBean extends BaseRespBean {

    public Data data;

    public static class Data {
        public String amount;
        public boolean huanChongStatus;
        public String balance;
    }
}
