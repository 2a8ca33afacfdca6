/*
 * Plain holder for one video request as it passes through the ad managers, which hand it back to
 * their listeners with start, reward and error. Only type, the cooldown flag and the ad source id
 * have getters; the other fields are write-only here. Each field stays null or false until its
 * setter runs.
 */
package com.valrera.android.sdk.bean;

/**
 * One ad request from the game: what to show and for which reward, filled in with the shown ad's
 * source once it plays.
 */
public class AdData {
    private String id;
    private String source;
    private String type;
    private boolean cdIgnor;
    private boolean redPacket;
    private String action;
    private String bidding;
    private String adSourceId;
    private String flag;

    public void setId(String id) {
        this.id = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCdIgnor() {
        return cdIgnor;
    }

    public void setCdIgnor(boolean cdIgnor) {
        this.cdIgnor = cdIgnor;
    }

    public void setRedPacket(boolean redPacket) {
        this.redPacket = redPacket;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setBidding(String bidding) {
        this.bidding = bidding;
    }

    public String getAdSourceId() {
        return adSourceId;
    }

    public void setAdSourceId(String adSourceId) {
        this.adSourceId = adSourceId;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
