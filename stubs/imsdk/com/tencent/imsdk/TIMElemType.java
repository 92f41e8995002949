// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk;

/** SNSTips and GroupSystem mark the System conversation's friend and group request news. */
public enum TIMElemType {
    Text, Custom, GroupTips, SNSTips, GroupSystem
}
