/*
 * Keeps the user's account as a UserInfoBean held in the inherited config: a balance string plus
 * the bound WeChat nickname and icon. Every read and write goes through data(), which fills in
 * empty objects, so none of these methods need the server's reply to have arrived. Balance changes
 * from rewards and withdrawals, and a successful bind, each update the fields and then call the
 * inherited restoreConfig.
 */
package com.valrera.android.xsbusi.service;

import android.text.TextUtils;

import com.valrera.android.sdk.utils.WxHandler;
import com.valrera.android.xsbusi.module.UserInfoBean;
import com.valrera.android.xsbusi.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's account: the balance from the server, kept and followed through rewards and
 * withdrawals, and the WeChat user it is bound to.
 */
public class GameDataService extends BaseService<UserInfoBean> {

    @Override
    protected String getRequestAction() {
        return "base/user/info";
    }

    /**
     * Creates the bean and its data on first use, so the getters return null or "0" instead of
     * throwing before any reply.
     */
    private UserInfoBean.Data data() {
        if (config == null) {
            config = new UserInfoBean();
        }
        if (config.data == null) {
            config.data = new UserInfoBean.Data();
        }
        return config.data;
    }

    /**
     * Empty or null reads as "0"; getAmount parses it, and any non-numeric text also becomes 0.
     */
    public String getAmountString() {
        return TextUtils.isEmpty(data().amount) ? "0" : data().amount;
    }

    public float getAmount() {
        return Utils.getFloatValue(getAmountString());
    }

    /**
     * The server's balance after the reward becomes the user's amount.
     */
    public void onReward(int source, String amount, String balance) {
        setBalance(balance);
    }

    public void onWithdraw(String balance) {
        setBalance(balance);
    }

    /**
     * An empty or null balance is ignored, which leaves the current amount in place.
     */
    private void setBalance(String balance) {
        if (!TextUtils.isEmpty(balance)) {
            data().amount = balance;
            restoreConfig();
        }
    }

    public String getUserName() {
        return data().nickName;
    }

    public String getUserIcon() {
        return data().headImgUrl;
    }

    public boolean isWxBound() {
        // Bound means any non-null nickname, including the "" that wxBind stores when the server
        // sends none.
        return data().nickName != null;
    }

    /**
     * Binds the WeChat user the auth code stands for; the server answers with the user's name and
     * icon.
     */
    public void wxBind(String code, final WxHandler.WXLoginResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        postRequest("base/user/wxBind", params, new RequestHandler<UserInfoBean>() {
            @Override
            public void onPostRequestSuccess(String action, UserInfoBean result, String msg) {
                data().nickName = result.data == null || result.data.nickName == null ? "" : result.data.nickName;
                data().headImgUrl = result.data == null ? null : result.data.headImgUrl;
                restoreConfig();
                // The fields are set and restoreConfig is called before the callback, so the
                // callback already sees isWxBound as true.
                callback.onWxBindSuccess();
            }

            @Override
            public void onPostRequestFail(String action, int code, String msg) {
                // A failed request gets a fixed message, while a server error passes on the
                // server's own msg.
                callback.onWxBindError("绑定失败，请检查您的网络连接");
            }

            @Override
            public void onPostRequestServerError(String action, String code, String msg) {
                callback.onWxBindError(msg);
            }
        });
    }
}
