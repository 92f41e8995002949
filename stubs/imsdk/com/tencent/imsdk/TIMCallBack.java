// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
