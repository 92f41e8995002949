/*
 * Configures the Tencent IM SDK user settings for the app through a single shared instance, and
 * relays message-revocation events to java.util.Observable observers. A caller first builds a
 * TIMUserConfig with getTIMUserConfig, which attaches status, connection, group and refresh
 * listeners, and then passes it to getTIMUserConfigMsgExt, which enables recent contacts, storage
 * and read receipts. That step also registers this same instance as the revoke listener. Being
 * forced offline or having the signature expire is turned into a BaseResponse with code 99999 and
 * handed to ResponseDeal, so session loss goes through the same handling as a server response
 * carrying that code.
 */
package com.sellatia.fakao.util;

import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.tencent.imsdk.TIMConnListener;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMGroupEventListener;
import com.tencent.imsdk.TIMGroupTipsElem;
import com.tencent.imsdk.TIMRefreshListener;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.imsdk.TIMUserStatusListener;
import com.tencent.imsdk.ext.message.TIMMessageLocator;
import com.tencent.imsdk.ext.message.TIMMessageRevokedListener;
import com.tencent.imsdk.ext.message.TIMUserConfigMsgExt;

import java.util.List;
import java.util.Observable;

public class TimConfig extends Observable implements TIMMessageRevokedListener {

    /**
     * The shared instance, created lazily by getInstance and reused on every later call, so revoke
     * observers registered on it see events from any config built through it.
     */
    static TimConfig timConfig;
    static String tag = "TIMUserConfig";

    public static TimConfig getInstance(){
        if (timConfig== null){
            timConfig = new TimConfig();
        }
        return timConfig;
    }

    public TIMUserConfig getTIMUserConfig(){
        // Both session-loss callbacks build the same code 99999 response and differ only in the
        // message text shown to the user.
        TIMUserConfig userConfig = new TIMUserConfig().setUserStatusListener(new TIMUserStatusListener() {
            @Override
            public void onForceOffline() {
                MyLog.d(tag,"onForceOffline");
                BaseResponse baseResponse = new BaseResponse();
                baseResponse.setMsg("您的帐号在其他终端登录");
                baseResponse.setCode(99999);
                ResponseDeal.dealResponse(baseResponse);
            }

            @Override
            public void onUserSigExpired() {
                MyLog.d(tag,"onUserSigExpired");
                BaseResponse baseResponse = new BaseResponse();
                baseResponse.setMsg("您的帐号太久没有重新登录了");
                baseResponse.setCode(99999);
                ResponseDeal.dealResponse(baseResponse);
            }
        }).setConnectionListener(new TIMConnListener() {
            @Override
            public void onConnected() {
                MyLog.d(tag,"onConnected");
            }

            @Override
            public void onDisconnected(int i, String s) {
                MyLog.d(tag,"onDisconnected");
            }

            @Override
            public void onWifiNeedAuth(String s) {
                MyLog.d(tag,"onWifiNeedAuth");
            }
        }).setGroupEventListener(new TIMGroupEventListener() {
            @Override
            public void onGroupTipsEvent(TIMGroupTipsElem elem) {
                MyLog.d(tag,"onGroupTipsEvent, type: " + elem.getTipsType());
            }
        }).setRefreshListener(new TIMRefreshListener() {
            @Override
            public void onRefresh() {
                MyLog.d(tag,"onRefresh");
            }

            @Override
            public void onRefreshConversation(List<TIMConversation> list) {
                MyLog.d(tag,"onRefreshConversation, conversation size: " + list.size());
            }
        });
        return userConfig;
    }

    public TIMUserConfigMsgExt getTIMUserConfigMsgExt(TIMUserConfig userConfig){
        // The extension is built from the config passed in, so that config should come from
        // getTIMUserConfig if the status and connection listeners are wanted.
        TIMUserConfigMsgExt userConfigMsgExt = new TIMUserConfigMsgExt(userConfig).setMessageRevokedListener(this).

                //会话消息上报开关
                        enableRecentContact(true).

                //消息存储开关
                        enableStorage(true).

                //消息已读回执开关
                        enableReadReceipt(true);


        return userConfigMsgExt;
    }

    @Override
    public void onMessageRevoked(TIMMessageLocator timMessageLocator) {
        // setChanged must come first, because Observable.notifyObservers does nothing unless the
        // changed flag is set. The locator of the revoked message is passed as the argument each
        // observer receives.
        setChanged();
        notifyObservers(timMessageLocator);
    }
}
