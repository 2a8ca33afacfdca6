// Stand-in for the TopOn ad SDK's extra info on a dismissed splash; the code only passes it on.
package com.anythink.splashad.api;

public class ATSplashAdExtraInfo {
}
