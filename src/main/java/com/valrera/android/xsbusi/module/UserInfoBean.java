package com.valrera.android.xsbusi.module;

/**
 * The user's account as the server keeps it; the WeChat bind reply fills the name and icon.
 */
public class UserInfoBean extends BaseRespBean {

    public Data data;

    public static class Data {
        public String amount;
        public String nickName;
        public String headImgUrl;
    }
}
