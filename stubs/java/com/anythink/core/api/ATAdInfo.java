// Stand-in for the TopOn ad SDK's info on a shown ad; the code only passes it on.
package com.anythink.core.api;

public class ATAdInfo {
}
