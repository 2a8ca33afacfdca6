// Stand-in for the GroMore ad SDK's reward of a watched video.
package com.bytedance.msdk.api.reward;

public class RewardItem {
}
