// Stand-in for the GroMore ad SDK's slot of its internal price lookup; it carries nothing here.
package com.bytedance.msdk.api;

public class AdSlot {

    public static class Builder {
        public AdSlot build() {
            return new AdSlot();
        }
    }
}
