// Stand-in for the GroMore ad SDK's internal record of a loaded ad.
package com.bytedance.msdk.base;

public class TTBaseAd {
}
