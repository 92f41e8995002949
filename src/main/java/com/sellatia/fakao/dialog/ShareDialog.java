/*
 * Presents a bottom sheet of share targets for one MainPost and routes each tap to WeChat, Weibo,
 * a group chooser or a forwarding screen. The constructor builds the sheet and the SDK handles in
 * initView before the post is stored, which works because mainPost is read only when a target is
 * tapped. onClick checks WeChat availability or IM login where needed, then either calls share2WX
 * or starts an activity, and it closes the sheet after every tap. share2WX builds a webpage
 * message whose title and description depend on fields of the post.
 */
package com.sellatia.fakao.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.WBShareActivity;
import com.sellatia.fakao.activity.forum.TransendActivity;
import com.sellatia.fakao.activity.im.MyGroupActivity;
import com.sellatia.fakao.entry.MainPost;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ShareUtil;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.imsdk.TIMManager;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class ShareDialog extends BottomSheetDialog implements View.OnClickListener {

    private View cancel;
    private View wxFriend, wxCircle, weibo, qunliao,transend;
    private IWXAPI api;

    AuthInfo authInfo;
    WbShareHandler shareHandler;
    SsoHandler ssoHandler;

    /**
     * Scene constants for chat and timeline sharing; share2WX receives the chosen one and sets it
     * as req.scene.
     */
    private int wxFriendSession=SendMessageToWX.Req.WXSceneSession;
    private int wxCircleSession=SendMessageToWX.Req.WXSceneTimeline;

    Activity context;
    MainPost mainPost;

    public ShareDialog(Activity context, MainPost mainPost) {
        super(context);
        this.context=context;
        initView(context);
        this.mainPost = mainPost;
    }

    private void initView(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);


        setContentView(v);
        // The sheet container is created by the BottomSheetDialog delegate, so the behavior has to
        // be fetched after setContentView.
        View sheet = getDelegate().findViewById(R.id.design_bottom_sheet);
        final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(sheet);


        // Expansion is posted so it runs after the first layout pass, when the sheet has a
        // measured height.
        v.post(new Runnable() {
            public void run() {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // A swiped-away sheet closes the dialog, and the state is reset to collapsed so a
                // later show doesn't start from the hidden state.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    ShareDialog.this.dismiss();
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        cancel = v.findViewById(R.id.cancel);
        wxFriend = v.findViewById(R.id.wx_friend);
        wxCircle = v.findViewById(R.id.wx_circle);
        weibo = v.findViewById(R.id.weibo);
        qunliao = v.findViewById(R.id.qunliao);
        transend = v.findViewById(R.id.transend);
        cancel.setOnClickListener(this);
        wxFriend.setOnClickListener(this);
        wxCircle.setOnClickListener(this);
        weibo.setOnClickListener(this);
        qunliao.setOnClickListener(this);
        transend.setOnClickListener(this);

        // The WeChat API is created with signature checking on, and the Weibo SDK is installed
        // with RestClient.studyUrl as redirect and an empty scope; both happen on every
        // construction.
        api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
        authInfo = new AuthInfo(context, "YOUR_WEIBO_APP_KEY", RestClient.studyUrl, "");
        WbSdk.install(context, authInfo);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wx_friend:

                // Sharing needs WeChat installed and supporting at least Build.SDK_INT; otherwise
                // a toast asks the user to install or upgrade, and the break still leads to the
                // dismiss below.
                if (!api.isWXAppInstalled() || api.getWXAppSupportAPI() < Build.SDK_INT) {

                    MyApplication.getMyApplication().toast("请安装或升级微信到最新版本", Toast.LENGTH_SHORT);
                    break;
                }

                share2WX( wxFriendSession);

                break;
            case R.id.wx_circle:
                if (!api.isWXAppInstalled() || api.getWXAppSupportAPI() < Build.SDK_INT) {
                    MyApplication.getMyApplication().toast("请安装或升级微信到最新版本", Toast.LENGTH_SHORT);
                    break;
                }

                share2WX( wxCircleSession);

                break;
            case R.id.weibo:
                // Weibo sharing is handed to WBShareActivity together with the post.
                WBShareActivity.startInstanceActivity(context,mainPost);
                break;
            case R.id.qunliao:
                // The group list opens only when the IM SDK reports a logged-in user, with 1012
                // passed to MyGroupActivity; otherwise a short toast asks for IM login.
                if (!TextUtils.isEmpty(TIMManager.getInstance().getLoginUser())) {
                    MyGroupActivity.startInstanceActivity(context, 1012);

                } else {
                    MyApplication.getMyApplication().toast("请先登录IM", 0);

                }
                break;
            case R.id.transend:
                TransendActivity.startInstantActivity(getContext(),mainPost);
                break;
        }
        // Reached after every case, including cancel and the failed checks, so any tap closes the
        // sheet.
        dismiss();
    }

    /**
     * Builds a webpage share for the post's shared URL and hands it to the WeChat app through
     * sendReq.
     */
    private void share2WX( int session) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = mainPost.getSharedUrl();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // Posts with plantId 4 get a fixed title and their sub-content. Other posts use their own
        // title, and a fixed sentence replaces the description when ruserId is 7747.
        if(mainPost.getPlantId()==4){
            msg.title = "觉晓教育";
            msg.description = mainPost.getSubContent();
        }else {
            msg.title = mainPost.getTitle();
            if(mainPost.getRuserId()==7747){
            msg.description ="我发现了一篇文章，一起来看看吧";
            }else {
                msg.description = mainPost.getSubContent();
            }
        }

        // The thumbnail is the app launcher icon, converted to bytes by ShareUtil.
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        msg.thumbData = ShareUtil.bmpToByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = session;
        api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // Tags the request as the type followed by the current milliseconds, so shares made in
        // different milliseconds get distinct transaction ids; a null type yields the bare time.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
