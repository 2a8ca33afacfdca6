// Stand-in for the GroMore ad SDK's internal helper that prices a loaded ad. Its other internal
// class, which the managers reach by reflection, is left out: they read a price of 0 without it.
package bykvm_19do.bykvm_19do.bykvm_if122.bykvm_try19;

import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.GMAdEcpmInfo;
import com.bytedance.msdk.base.TTBaseAd;

public class p {

    public static GMAdEcpmInfo a(AdSlot adSlot, TTBaseAd ad, boolean show) {
        return new GMAdEcpmInfo(null);
    }
}
