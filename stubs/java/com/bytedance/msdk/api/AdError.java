// Stand-in for the GroMore ad SDK's load and show error.
package com.bytedance.msdk.api;

public class AdError {
    public int code;

    public AdError(int code) {
        this.code = code;
    }
}
