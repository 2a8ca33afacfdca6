// Stand-in for the GroMore ad SDK's per-network slot options (Baidu, GDT); the stand-in network
// reads none.
package com.bytedance.msdk.api.v2.slot;

public class GMAdOptionUtil {

    public static Option.Builder getGMAdSlotBaiduOption() {
        return new Option.Builder();
    }

    public static Option.Builder getGMAdSlotGDTOption() {
        return new Option.Builder();
    }

    public static class Option {

        public static class Builder {
            public Builder setGDTAutoPlayMuted(boolean muted) {
                return this;
            }

            public Option build() {
                return new Option();
            }
        }
    }
}
