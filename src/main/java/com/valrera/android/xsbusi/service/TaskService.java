/*
 * Fetches the day's task list through BaseService and serves task show and claim requests over the
 * bridge. The list counts as expired once its timestamp falls on another day, and after a
 * successful fetch, task states saved locally for the same day replace the fetched list. A claim
 * goes through getTaskReward, optionally after a rewarded video, and then getTask, which refuses
 * tasks already at status 1. A successful claim marks the task, saves the list with its timestamp
 * and passes on the new balance, and results go out on the task_show_info or task_reward_result
 * bridge callbacks.
 */
package com.valrera.android.xsbusi.service;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.XSSdk;
import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.TaskConfig;
import com.valrera.android.xsbusi.module.TaskRewardResult;
import com.valrera.android.xsbusi.module.TaskShowBean;
import com.valrera.android.xsbusi.utils.Utils;

import java.util.HashMap;

public class TaskService extends BaseService<TaskConfig> {
    @Override
    protected String getRequestAction() {
        return "xigua/commonTask/redPackList";
    }

    @Override
    protected boolean isExpired() {
        if (config != null && config.data != null) {
            // Compares the current time with the config's timestamp, so the list is fetched again
            // once the day changes.
            return !Utils.isSameDay(XSSdk.getCurrentTime(),config.timeStamp);
        }
        return true;
    }

    @Override
    protected void onUpdateConfigSuccess() {
        super.onUpdateConfigSuccess();
        String taskInfo = DataCenter.getString(TASK_INFO,null);
        // Locally saved task states replace the freshly fetched list so tasks already claimed
        // today stay claimed; states saved on an earlier day give way to the new day's list.
        if(!TextUtils.isEmpty(taskInfo)&&config!=null&&config.data!=null&&Utils.isSameDay(config.timeStamp,DataCenter.getLong(TASK_INFO_TIME,0))){
            config.data = JSON.parseArray(taskInfo, TaskConfig.TaskListBean.class);
            restoreConfig();
        }
    }

    @Override
    protected void onUpdateConfigFailOver() {
        super.onUpdateConfigFailOver();
    }

    /**
     * Null until a config with data exists; otherwise the list serialized as JSON.
     */
    public String getTaskListData(){
        if(config!=null&&config.data!=null){
            return JSON.toJSONString(config.data);
        }
        return null;
    }

    /**
     * Chooses both the request action and which bridge callback gets the result.
     */
    private static final int TASK_TYPE_INFO = 0x01; // 获取任务显示信息
    private static final int TASK_TYPE_REWARD = 0x02; // 获取任务奖励
    private static final String TASK_INFO = "task_info"; // 本地保存的任务列表
    private static final String TASK_INFO_TIME = "task_info_time"; // 本地保存的任务列表所属的时间

    public void getTaskInfo(final int taskId) {
        getTask(taskId,TASK_TYPE_INFO,false);
    }

    public void getTaskReward(final int taskId, final boolean isVideo) {

        if (isVideo) {
            AdData adData = new AdData();
            adData.setType("reward_video");
            adData.setAction("task_reward");
            adData.setSource("task_reward");
            // Both a finished video and a failed one lead to the claim request with the video flag
            // set; play start and cooldown do nothing, so no result is sent in those cases.
            XSAdSdk.showAd(adData, new XSAdSdk.VideoRewardCallback() {
                @Override
                public void onAdPlay() {

                }

                @Override
                public void onAdOver() {
                    getTask(taskId,TASK_TYPE_REWARD,true);
                }

                @Override
                public void onAdError() {
                    getTask(taskId,TASK_TYPE_REWARD,true);
                }

                @Override
                public void onAdCD() {

                }
            });
        } else {
            getTask(taskId,TASK_TYPE_REWARD,false);
        }
    }

    public void getTask(final int taskId, final int taskType, final boolean isVideo) {

        // A claim for an unknown task, or one already at status 1, returns with no request and no
        // callback, so the caller gets no result.
        if(taskType == TASK_TYPE_REWARD && !hasTaskReward(taskId)){
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("taskId", taskId);
        String action;
        if(TASK_TYPE_INFO == taskType){
            action = "xigua/commonTask/redPackShow";
        }else{
            action = "xigua/commonTask/redPackDraw";
            params.put("rewardType", isVideo?1:0);//金额类型：1 看视频领取
        }
        postRequest(action, params, new RequestHandler<TaskShowBean>() {

            @Override
            public void onPostRequestSuccess(String msgTag, TaskShowBean data, String msg) {

                TaskRewardResult result = new TaskRewardResult();
                result.code = 0;
                // The balance string is parsed as a double; text that is not a number throws.
                double balance_double = Double.parseDouble(XSBusiSdk.getUserAmount());

                // 余额在280-300之间时显示0.01
                if (balance_double >= 280.00 && balance_double < 300.00 && taskType == TASK_TYPE_INFO) {
                    result.amount = "0.01";
                } else {
                    result.amount = data.data.amount;
                }

                result.taskId = taskId;
                result.msg = data.msg;
                result.huanChongStatus = data.data.huanChongStatus;
                // Only claims log the event, mark the task and update the balance; info requests
                // just report the amount.
                if(TASK_TYPE_REWARD == taskType){
                    HashMap<String, Object> eventData = new HashMap<>();
                    eventData.put("amount", result.amount);
                    eventData.put("isVideo", isVideo);
                    XSSdk.onEvent("Task_AD_01", new Gson().toJson(eventData));

                    // The task is marked locally before the result goes out, so a second claim is
                    // refused, even after a refetch on the same day.
                    checkTaskReward(taskId);

                    // 刷新账户数据
                    ServiceManager.getService(GameDataService.class).onReward(0,"",data.data.balance);
                }

                sendTaskRewardResult(result,taskType);
            }

            @Override
            public void onPostRequestFail(String msgTag, int code, String msg) {
                // Failures send code -1 without amount or task id, on the callback for the same
                // request type.
                TaskRewardResult result = new TaskRewardResult();
                result.code = -1;
                sendTaskRewardResult(result,taskType);
            }

            @Override
            public void onPostRequestServerError(String msgTag, String code, String msg) {
                TaskRewardResult result = new TaskRewardResult();
                result.code = -1;
                sendTaskRewardResult(result,taskType);
            }
        });
    }

    public void sendTaskRewardResult(TaskRewardResult result,int taskType){
        if(TASK_TYPE_INFO == taskType){
            BridgeHelper.getBridge().XSSdkCallback("task_show_info", JSON.toJSONString(result));
        }else if(TASK_TYPE_REWARD == taskType){
            BridgeHelper.getBridge().XSSdkCallback("task_reward_result", JSON.toJSONString(result));
        }
    }


    /**
     * Sets status 1 on the first task with this id, then saves the whole list with the config's
     * timestamp, which onUpdateConfigSuccess uses to restore it on the same day only.
     */
    public void checkTaskReward(int taskId){
        if(config!=null&& config.data!=null){
            for(int i=0;i< config.data.size();i++){
                if(config.data.get(i).taskId == taskId){
                    config.data.get(i).status = 1;
                    restoreConfig();
                    DataCenter.putString(TASK_INFO,JSON.toJSONString(config.data));
                    DataCenter.putLong(TASK_INFO_TIME,config.timeStamp);
                    break;
                }
            }
        }
    }

    /**
     * True only when a task with this id exists and its status is not 1; with duplicate ids, it
     * returns true if any copy is unclaimed.
     */
    public boolean hasTaskReward(int taskId){
        if(config!=null&& config.data!=null){
            for(int i=0;i< config.data.size();i++){
                if(config.data.get(i).taskId == taskId){
                    if(config.data.get(i).status != 1){
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
