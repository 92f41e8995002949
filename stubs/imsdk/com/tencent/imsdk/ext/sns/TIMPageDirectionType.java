// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk.ext.sns;

/** Pages run from the newest entries down. */
public enum TIMPageDirectionType {
    TIM_PAGE_DIRECTION_DOWN_TYPE
}
