/*
 * Callback interface that hands its implementer a single boolean intercept flag.
 */
package com.cn21.ehome.pro.gesture;

public interface OnInterceptListener {
     void onIntercept(boolean isIntercept);
}
