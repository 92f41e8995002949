// Stand-in for the Tencent IM SDK's old API, written from this app's calls.
package com.tencent.imsdk;

/** Sign-in is not rebuilt, so no session here is ever forced offline or expires. */
public interface TIMUserStatusListener {
    void onForceOffline();

    void onUserSigExpired();
}
