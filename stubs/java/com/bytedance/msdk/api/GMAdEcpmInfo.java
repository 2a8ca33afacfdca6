// Stand-in for the GroMore ad SDK's price info of an ad. The stand-in network sells at no price
// and takes no bids, so only the placement that filled the ad varies.
package com.bytedance.msdk.api;

public class GMAdEcpmInfo {
    private final String adNetworkRitId;

    public GMAdEcpmInfo(String adNetworkRitId) {
        this.adNetworkRitId = adNetworkRitId;
    }

    public String getPreEcpm() {
        return "0";
    }

    public int getReqBiddingType() {
        return 0;
    }

    public String getAdNetworkRitId() {
        return adNetworkRitId;
    }
}
