/*
 * Shows the signed-in user's IM conversation list as a fragment. It logs into the IM SDK, builds
 * NormalConversation entries from the SDK's local conversations, then sorts and filters them into
 * the list the adapter reads. New-message callbacks, local broadcasts and TimConfig notifications
 * keep that list current. Public static fields hold the current user, friends and groups, and each
 * new instance resets them. Three REST calls fetch per-group status flags, fetch the zhidingArray
 * peer list, and add or remove peers in it; both results drive row order and row text. Incoming
 * custom messages of type 14 and 15 start or end VoiceCallActivity, and qualifying messages raise
 * a system notification.
 */
package com.sellatia.fakao.fragment.im;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.LoginActivity;
import com.sellatia.fakao.activity.im.ChatActivity;
import com.sellatia.fakao.activity.im.ContactActivity;
import com.sellatia.fakao.activity.im.IMSearchActivity;
import com.sellatia.fakao.activity.im.SystemMsgActivity;
import com.sellatia.fakao.activity.im.VoiceCallActivity;
import com.sellatia.fakao.entry.CustomMessage;
import com.sellatia.fakao.entry.GroupStatus;
import com.sellatia.fakao.entry.IMGroup;
import com.sellatia.fakao.entry.IMUser;
import com.sellatia.fakao.entry.NormalConversation;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.fragment.BaseFragment;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.CommentEmojiUtil;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.PermisionUtils;
import com.sellatia.fakao.util.PinyinUtils;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.util.TimConfig;
import com.sellatia.fakao.widget.SimpleItemVerticalDecorationFrom0;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMGroupMemberRoleType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMMessageStatus;
import com.tencent.imsdk.TIMMessageUpdateListener;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupBaseInfo;
import com.tencent.imsdk.ext.group.TIMGroupDetailInfo;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;
import com.tencent.imsdk.ext.group.TIMGroupPendencyGetParam;
import com.tencent.imsdk.ext.group.TIMGroupPendencyListGetSucc;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMManagerExt;
import com.tencent.imsdk.ext.message.TIMMessageExt;
import com.tencent.imsdk.ext.message.TIMMessageLocator;
import com.tencent.imsdk.ext.sns.TIMFriendFutureMeta;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;
import com.tencent.imsdk.ext.sns.TIMGetFriendFutureListSucc;
import com.tencent.imsdk.ext.sns.TIMPageDirectionType;
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the IM login callback (onSuccess/onError), the SDK message listener, the click handler
 * for its title buttons and an Observer of TimConfig. All four roles share the fields below.
 */
public class IMFragment extends BaseFragment implements TIMCallBack, View.OnClickListener, TIMMessageListener, TIMMessageUpdateListener, Observer {

    String TAG = "IMFragment";

    //基本信息
    public static IMUser mySelf = null;
    /**
     * Peer whose new messages are not turned into notifications in onNewMessages. onResume sets it
     * back to null, so while this fragment is resumed every peer qualifies.
     */
    public static String currentConversation = null;
    /**
     * Filled by the friend-list callback in getFriendAndGroup and sorted by sortFriend. onResume
     * treats an empty list as a reason to reload friends and groups.
     */
    public static ArrayList<IMUser> friendList = new ArrayList<>();
    /**
     * Account to IMUser map. After construction this class only adds or overwrites entries; it
     * never removes them, so a friend who has left the list keeps an entry.
     */
    public static Map<String, IMUser> userMap = new HashMap<>();
    /**
     * Filled by the group-list callback in getFriendAndGroup and ordered by sortGroup. It is also
     * used to drop group conversations the user no longer belongs to.
     */
    public static ArrayList<IMGroup> groupList = new ArrayList<>();

    ConversationAdapter adapter;
    ImageView contact;
    ImageView add;
    View titleView;
    View notLoginLayout;
    TextView hint;
    TextView goLogin;
    SwipeMenuRecyclerView listView;

    //会话
    List<NormalConversation> normalConversationList = new LinkedList<>();
    /**
     * Filtered view rebuilt by myNotifyDataSetChanged on every refresh. initListView creates it
     * before the adapter, which reads it for counts, view types and binding.
     */
    List<NormalConversation> validConversationList;

    Handler handler;
    /**
     * Time in milliseconds of the newest friend request or group pendency seen so far.
     * getFutureFriend only ever raises it. onBindViewHolder compares it with the saved last-read
     * time to decide on the system unread marker.
     */
    long currentSystemMsgTime;
    /**
     * Group id to the status flags from getGroupStatus. Entries are added or overwritten and never
     * removed, so a group missing from a later response keeps its old flags.
     */
    Map<String, GroupStatus.ResultStatusBean> groupStatusMap;
    /**
     * Key is the group peer joined directly to the sender id, for example "g1" plus "u2" gives
     * "g1u2". Only non-empty name cards are stored, so senders without one are looked up again on
     * each bind.
     */
    Map<String, String> memberNameMap = new HashMap<>();
    /**
     * Filled under the same peer-plus-sender key as memberNameMap, in the same callback.
     */
    Map<String, TIMGroupMemberRoleType> memberRoleMap = new HashMap<>();

    /**
     * Each field holds the most recent call of its kind, so a newer request replaces the
     * reference. onDestroy cancels only groupStatusCall and releaseGroupCall when they are set.
     */
    Call<BaseResponse> groupStatusCall;
    Call<BaseResponse> releaseGroupCall;
    Call<BaseResponse> getGroupOrder;
    Call<BaseResponse> manageGroupOrder;
    /**
     * Peer ids that sort ahead of all others and give a row view type 1. getGroupOrder replaces it
     * with the server list, and the swipe menu toggles single ids locally.
     */
    ArrayList<String> zhidingArray = new ArrayList<>();
    /**
     * Set by the delayed check after an incoming call screen is started. The next onResume shows
     * the permission toast once and then clears the flag.
     */
    boolean needShowNotice;


    /**
     * Countdown shared by loginIM and hintRunnable. Each tick lowers it by one, and onError sets
     * it to zero so the next tick stops the countdown.
     */
    int time = 30;

    /**
     * The shared data is static, so creating a second instance wipes the friends, groups and
     * current user that an earlier instance loaded.
     */
    public IMFragment() {
        //每个新实例重置共享的静态数据
        mySelf = null;
        currentConversation = null;
        friendList = new ArrayList<>();
        userMap = new HashMap<>();
        groupList = new ArrayList<>();
    }

    /**
     * The first resume does no refresh, because onSuccess does the initial loading. Later resumes
     * reload conversations, group status and group order, but only while the not-logged-in layout
     * is hidden.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null&&!isFirst) {
            //每次返回、刷新未读数
            if(notLoginLayout.getVisibility()!=View.VISIBLE) {
                // Rebuilds the master list from the SDK so unread counts changed on other screens
                // show up.
                getLocalConversation();
                getGroupStatus(null);
                getGroupOrder();
            }
        }

        // Cleared after the first pass, so every later resume takes the refresh branch above.
        isFirst =false;

        // Reset here because this fragment is now in front, so no chat is open and every peer may
        // notify.
        currentConversation = null;
        if (needShowNotice) {
            MyLog.d("dev", "启动失败，弹出提示");
            MyApplication.getMyApplication().toast("请打开APP自启动、锁屏界面显示和允许从后台弹出界面的权限", 1);
        }

        // Runs only when the SDK reports a logged-in user. Either list being empty triggers a
        // reload, so a user with friends but no groups refetches profile, friends, groups and
        // pendencies on every resume.
        if (!TextUtils.isEmpty(TIMManager.getInstance().getLoginUser()) && (friendList == null || friendList.size() == 0||groupList==null||groupList.size()==0)) {
            getMyProfile();
            getFriendAndGroup();

            getFutureFriend();

        }

        // Cleared after the check above so the toast appears once per flagged failure.
        needShowNotice = false;
    }

    /**
     * Field initializer sets it to true before any lifecycle call, even though it is declared
     * after onResume.
     */
    boolean isFirst =true;


    /**
     * Binds views and click handlers, then creates the main-thread handler and the group status
     * map. It clears notifications, sets up the list and adapter, and registers the local
     * broadcast receiver that onDestroy unregisters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_im, container, false);
        listView = v.findViewById(R.id.list_view);
        contact = v.findViewById(R.id.contact);
        add = v.findViewById(R.id.add);
        titleView = v.findViewById(R.id.title_view);
        notLoginLayout = v.findViewById(R.id.not_login_layout);
        hint = v.findViewById(R.id.hint);
        goLogin = v.findViewById(R.id.go_login);

        contact.setOnClickListener(this);
        add.setOnClickListener(this);
        goLogin.setOnClickListener(this);

        handler = new Handler(Looper.getMainLooper());
        groupStatusMap = new HashMap<>();

        // On API 23 and above the title view gets top padding equal to the status bar height from
        // DeviceUtil.
        if (Build.VERSION.SDK_INT >= 23) {
            titleView.setPadding(0, DeviceUtil.getStatusHeight(getActivity()), 0, 0);
        }

        //清空推送
        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has shown, including per-conversation ones from
        // senNotification, each time the view is created.
        mNotificationManager.cancelAll();

        initListView();

        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        // Both actions are filtered in, but the receiver acts only on the friend-change action;
        // the unread-count action reaches it and matches no branch.
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_IM_FRIEND_CHANGE");
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_REFRESH_UNREAD_COUNT");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);


        return v;
    }

    /**
     * Reloads friends and groups on the friend-change action. onNewMessages sends that action when
     * a type 99 custom message arrives.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //IM好友/群发生更改
            if ("com.sellatia.fakao.action.ACTION_IM_FRIEND_CHANGE".equals(intent.getAction())) {
                getFriendAndGroup();
            }
        }
    };


    /**
     * Cancels pending HTTP calls, stops the login countdown, detaches from TimConfig and the SDK
     * listeners, unregisters the receiver and clears the static current user before the superclass
     * teardown.
     */
    @Override
    public void onDestroy() {

        if (groupStatusCall != null) {
            groupStatusCall.cancel();
        }

        if (releaseGroupCall != null) {
            releaseGroupCall.cancel();
        }

        if (handler != null) {
            // Removes countdown ticks that hintRunnable posted through this handler.
            handler.removeCallbacks(hintRunnable);
        }

        // Each of these undoes a registration from onSuccess or onCreateView, so no callbacks
        // reach this fragment after it is destroyed.
        TimConfig.getInstance().deleteObserver(this);
        TIMManager.getInstance().removeMessageListener(this);
        TIMManager.getInstance().removeMessageUpdateListener(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        mySelf = null;

        super.onDestroy();
    }

    /**
     * Does nothing when detached. Step 1 only starts the countdown text. Any other step logs into
     * the SDK with the app user's identifier and sig, and this fragment receives the result
     * through onSuccess or onError. Missing credentials or a logged-out app user show the matching
     * message instead.
     */
    public void loginIM(int step) {

        if (getActivity() != null) {
            MyLog.d("dev", "登陆step" + step);
            if (step == 1) {
                goLogin.setVisibility(View.GONE);
                hint.setText("正在登录");
                // The value doubles as the first delay: the first tick runs after 40 ms, and later
                // ticks come from hintRunnable every 1000 ms.
                time = 40;
                // Removes any earlier tick first so two countdowns never run at once.
                hint.removeCallbacks(hintRunnable);
                hint.postDelayed(hintRunnable, time);
            }
            else {

                if (MyApplication.getMyApplication().checkIsLogin()) {
                    UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
                    // Both the identifier and the sig must be non-empty; otherwise no login is
                    // attempted and the no-account message is shown.
                    if (!TextUtils.isEmpty(userInfo.getIdentifier())&&!TextUtils.isEmpty(userInfo.getSig())) {
                        TIMManager.getInstance().login(userInfo.getIdentifier(), userInfo.getSig(), this);
                    }
                    else{
                        hint.removeCallbacks(hintRunnable);
                        hint.setText("您还没有青禾号，请联系管理员");
                    }
                } else {
                    hint.removeCallbacks(hintRunnable);
                    hint.setText("登录失败，请重试");
                    goLogin.setVisibility(View.VISIBLE);
                    notLoginLayout.setVisibility(View.VISIBLE);
                }

            }
        }

    }

    /**
     * Each tick lowers time by one. While time is positive and the app user still has credentials,
     * it shows the remaining count and schedules itself again one second later. Otherwise it
     * writes a final message and stops. Starting from 40, the first tick shows 39, and the chain
     * ends after the tick that brings time to 0.
     */
    Runnable hintRunnable = new Runnable() {
        @Override
        public void run() {
            time--;
            // A null hint, or time at zero or below, ends the chain with the failure text.
            if (time > 0 && hint != null) {

                if (MyApplication.getMyApplication().checkIsLogin()) {
                    UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
                    if (!TextUtils.isEmpty(userInfo.getIdentifier())&&!TextUtils.isEmpty(userInfo.getSig())) {
                        hint.setText(String.format("正在登录(%S)", time));
                        handler.postDelayed(hintRunnable, 1000);
                    } else {
                        hint.setText("您还没有青禾号，请联系管理员");
                    }
                } else {
                    hint.setText("登录失败，请重试");
                }
            } else {
                hint.setText("登录失败，请重试");
            }
        }
    };

    /**
     * Login failure: shows the failure text, the retry button and the not-logged-in layout. It
     * sets time to zero so a pending countdown tick also ends.
     */
    @Override
    public void onError(int i, String s) {
        if (getActivity() != null) {
            MyLog.d("dev", i + s);
            // Zeroing time makes the next hintRunnable tick take its final branch instead of
            // rescheduling.
            time = 0;
            hint.setText("登录失败，请重试");
            goLogin.setVisibility(View.VISIBLE);
            notLoginLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Login success: hides the not-logged-in layout and shows the buttons. It loads the profile,
     * conversations, friends and groups, pendency times, group status and group order, then
     * registers the message listeners and the TimConfig observer. This is the first full load,
     * which onResume skips.
     */
    @Override
    public void onSuccess() {
        if (getActivity() != null) {
            // Runs the app's notification permission check against this activity right after
            // login.
            PermisionUtils.checkNotificationPermission(getActivity());
            notLoginLayout.setVisibility(View.GONE);
            MyLog.d("dev", "IM登录成功");

            UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
            // The add button is shown only for users whose UserInfo says they are a manager.
            add.setVisibility(userInfo.isManager() ? View.VISIBLE : View.GONE);
            contact.setVisibility(View.VISIBLE);

            //获取个人信息
            getMyProfile();

            //获取会话信息
            getLocalConversation();

            //获取好友及群信息
            getFriendAndGroup();

            getFutureFriend();

            getGroupStatus(null);
            getGroupOrder();
            // Listeners are added only after a successful login; onDestroy removes them.
            TIMManager.getInstance().addMessageListener(this);
            TIMManager.getInstance().addMessageUpdateListener(this);
            TimConfig.getInstance().addObserver(this);
        }
    }

    /**
     * Must run before any refresh, because it creates both validConversationList and the adapter
     * that myNotifyDataSetChanged depends on.
     */
    private void initListView() {
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Adds the app's vertical divider decoration with the arguments 73 and 0.
        listView.addItemDecoration(new SimpleItemVerticalDecorationFrom0(getActivity(), LinearLayout.VERTICAL, 73, 0));
        listView.setSwipeItemClickListener(new SwipeItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // The position indexes validConversationList, so it matches what is on screen, not
                // the master list.
                TIMConversation conversation = adapter.getConversation(position).getTimConversation();
                if (conversation.getType() == TIMConversationType.System) {
                    // Saving the current time as last read means the next bind hides the system
                    // marker, unless a newer pendency raises currentSystemMsgTime above it.
                    SharedPreferencesUtil.saveLastReadSystemMsgTime(getActivity(), System.currentTimeMillis());
                    SystemMsgActivity.startInstanceActivity(getActivity());
                } else {
                    ChatActivity.startInstanceActivity(getActivity(), conversation.getType(),
                            conversation.getPeer(), adapter.getConversation(position).getName(),
                            adapter.getConversation(position).getFaceUrl());
                }
            }
        });

        // The view type comes from getZhidingType. Type 1 gets an item with one text, type 2 an
        // item with the other, and type 0 gets no text item. Every type then gets the delete image
        // item, so rows of type 1 and 2 have two items and rows of type 0 have one.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {

                SwipeMenuItem item = new SwipeMenuItem(getActivity());
                // Placeholder text; the switch below sets the text actually shown, or drops the
                // item entirely.
                item.setText("        置顶聊天");
                item.setTextSize(14);
                item.setTextColorResource(R.color.text_dark);
                item.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                switch (viewType) {
                    case 1:
                        item.setText("        取消置顶");
                        rightMenu.addMenuItem(item);
                        break;
                    case 2:
                        item.setText("        置顶聊天");
                        rightMenu.addMenuItem(item);
                        break;
                    default:break;
                }


                SwipeMenuItem item2 = new SwipeMenuItem(getActivity());
                item2.setImage(R.drawable.cache_delete);
                item2.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                item2.setWidth(getResources().getDimensionPixelOffset(R.dimen.left_sliding_item));
                rightMenu.addMenuItem(item2); // 添加一个按钮到右侧侧菜单。

            }
        };

        listView.setSwipeMenuCreator(creator);

        // Handles swipe-menu taps: case 0 toggles the row's peer in zhidingArray, case 1 deletes
        // the conversation.
        listView.setSwipeMenuItemClickListener(new SwipeMenuItemClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge) {
                int position = menuBridge.getAdapterPosition();
                // The menu is closed before the list can be re-sorted, because the refresh below
                // may move the row.
                menuBridge.closeMenu();
                TIMConversation conversation = adapter.getConversation(position).getTimConversation();
                // Type 0 rows have only the delete item, at menu position 0, so adding one maps it
                // to case 1. For example, delete on a type 2 row is at position 1 and maps to case
                // 1, and delete on a type 0 row is at 0 and also becomes 1.
                switch (adapter.getZhidingType(position) == 0 ? menuBridge.getPosition() + 1 : menuBridge.getPosition()) {
                    case 0:
                        // zhidingArray changes at once rather than in the server callback. The
                        // next getGroupOrder replaces it with whatever list the server returns.
                        if(zhidingArray.contains(conversation.getPeer())){
                            manageGroupOrder(false,conversation.getPeer());
                            zhidingArray.remove(conversation.getPeer());
                            adapter.myNotifyDataSetChanged();
                        }
                        else{
                            manageGroupOrder(true,conversation.getPeer());
                            zhidingArray.add(conversation.getPeer());
                            adapter.myNotifyDataSetChanged();
                        }
                        break;
                    case 1:
                        // Removes the conversation in the SDK and from the master list. The
                        // following refresh then drops it from the visible list as well.
                        TIMManagerExt.getInstance().deleteConversation(conversation.getType(), conversation.getPeer());
                        // The same object sits in both lists, so looking it up in the visible list
                        // still removes the right entry from the master list.
                        normalConversationList.remove(adapter.getConversation(position));
                        //标记为已读，并取消该会话的通知
                        TIMConversationExt conversationExt = new TIMConversationExt(conversation);
                        // Marks the whole conversation read. Only on success does it broadcast the
                        // unread-count refresh.
                        conversationExt.setReadMessage(null, new TIMCallBack() {
                            @Override
                            public void onError(int i, String s) {

                            }

                            @Override
                            public void onSuccess() {
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_REFRESH_UNREAD_COUNT"));
                            }
                        });
                        if (getActivity() != null) {
                            NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                            // Uses the same id rule as senNotification so the same notification is
                            // cancelled. A numeric peer such as "10025" gives id 10025, while a
                            // non-numeric peer such as "grp_a" falls back to 1, which all such
                            // peers share.
                            int conId = 1;
                            try {
                                conId = Integer.parseInt(conversation.getPeer());

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (mNotificationManager != null) {
                                mNotificationManager.cancel(conId);
                            }
                        }

                        // Re-sorts and rebuilds the visible list after the removal.
                        adapter.myNotifyDataSetChanged();
                        break;
                    default:break;
                }
            }
        });

        // Created before the adapter, which reads it from its first layout pass.
        validConversationList = new ArrayList<>();
        MyLog.d("dev", "list初始地址" + System.identityHashCode(validConversationList));
        adapter = new ConversationAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Stores the SDK self profile in the static mySelf once the callback returns. On error mySelf
     * keeps its previous value.
     */
    private void getMyProfile() {
        TIMFriendshipManager.getInstance().getSelfProfile(new TIMValueCallBack<TIMUserProfile>() {
            @Override
            public void onError(int i, String s) {
            }

            @Override
            public void onSuccess(TIMUserProfile timUserProfile) {
                mySelf = new IMUser(timUserProfile);
            }
        });
    }

    /**
     * Starts two independent SDK requests whose callbacks may finish in either order. Each
     * rebuilds its static list, refreshes the adapter and sends its own completion broadcast.
     */
    private void getFriendAndGroup() {
        TIMFriendshipManagerExt.getInstance().getFriendList(new TIMValueCallBack<List<TIMUserProfile>>() {
            @Override
            public void onError(int i, String s) {
                MyLog.d("dev", "getFriendList failed: " + i + " desc:" + s);
            }

            @Override
            public void onSuccess(List<TIMUserProfile> timUserProfiles) {
                MyLog.d("dev", "好友size" + timUserProfiles.size());
                // The list is rebuilt from scratch, but userMap is only written to, so old entries
                // stay in it.
                friendList.clear();
                for (TIMUserProfile userProfile : timUserProfiles) {
                    IMUser imUser = new IMUser(userProfile);
                    // The nickname's pinyin, upper-cased, becomes the user's character. An empty
                    // result becomes "#".
                    String pinyin = PinyinUtils.getPingYin(userProfile.getNickName());
                    if (TextUtils.isEmpty(pinyin)) {
                        imUser.setCharacter("#");
                    } else {
                        imUser.setCharacter(pinyin.toUpperCase());
                    }
                    friendList.add(imUser);
                    userMap.put(imUser.getAccount(), imUser);
                }

                //排序
                sortFriend();

                adapter.myNotifyDataSetChanged();

                if (getActivity() != null) {
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_IM_GET_FRIEND_DONE"));
                }

            }
        });

        TIMGroupManagerExt.getInstance().getGroupList(new TIMValueCallBack<List<TIMGroupBaseInfo>>() {
            @Override
            public void onError(int i, String s) {
                MyLog.d("dev", "getFriendList failed: " + i + " desc:" + s);
            }

            @Override
            public void onSuccess(List<TIMGroupBaseInfo> timGroupBaseInfos) {
                MyLog.d("dev", "群size" + timGroupBaseInfos.size());
                groupList.clear();

                for (TIMGroupBaseInfo info : timGroupBaseInfos) {
                    IMGroup imGroup = new IMGroup(info);
                    imGroup.setFullPinyin(PinyinUtils.getPingYin(imGroup.getName()));
                    groupList.add(imGroup);
                }

                // Collects group conversations whose peer is not in the fresh group list. Removing
                // them after the loop avoids changing normalConversationList while iterating it.
                List<NormalConversation> tem = new ArrayList<>();
                //两个对照，若有不一致则删除最近消息提醒的群信息（仅显示群信息）
                for (NormalConversation normalConversation : normalConversationList) {
                    // Only group conversations are checked; C2C and system entries are always
                    // kept.
                    if (normalConversation.getTimConversation().getType() == TIMConversationType.Group) {
                        boolean isContain = false;
                        for (IMGroup imGroup : groupList) {
                            if (imGroup.getId().equals(normalConversation.getTimConversation().getPeer())) {
                                isContain = true;
                            }
                        }
                        if (!isContain) {
                            tem.add(normalConversation);
                        }
                    }
                }

                // For example, with groups g1 and g2 and conversations for g1 and g3, only the g3
                // conversation is removed.
                normalConversationList.removeAll(tem);

                sortGroup();
                adapter.myNotifyDataSetChanged();
                if (getActivity() != null) {
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_GET_GROUP_LIST_SUCCESS"));
                }
            }
        });

    }

    /**
     * Any exception thrown from the comparator is caught and printed, so the method never throws.
     */
    private void sortFriend() {
        //处理排序
        try {
            Collections.sort(friendList, new Comparator<IMUser>() {
                @Override
                public int compare(IMUser o1, IMUser o2) {
                    // Reads the first char of getFullPinyin, so an empty pinyin throws here and
                    // the catch below takes over.
                    int lhs_ascii = o1.getFullPinyin().charAt(0);
                    int rhs_ascii = o2.getFullPinyin().charAt(0);
                    // Upper-case ASCII letters (65 to 90) sort before everything else, and within
                    // each group plain String order applies. For example "LI" comes before "WANG",
                    // and both come before "#3" or a lowercase "abc".
                    if ((lhs_ascii < 65 || lhs_ascii > 90) && (rhs_ascii >= 65 && rhs_ascii <= 90)) {
                        return 1;
                    } else if ((lhs_ascii >= 65 && lhs_ascii <= 90) && (rhs_ascii < 65 || rhs_ascii > 90)) {
                        return -1;
                    } else {
                        return o1.getFullPinyin().compareTo(o2.getFullPinyin());
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same ordering rule as sortFriend, applied to the pinyin stored on each group in
     * getFriendAndGroup. Any exception thrown from the comparator is caught and printed.
     */
    private void sortGroup() {
        //处理排序
        try {
            Collections.sort(groupList, new Comparator<IMGroup>() {
                @Override
                public int compare(IMGroup o1, IMGroup o2) {
                    int lhs_ascii = o1.getFullPinyin().charAt(0);
                    int rhs_ascii = o2.getFullPinyin().charAt(0);
                    if ((lhs_ascii < 65 || lhs_ascii > 90) && (rhs_ascii >= 65 && rhs_ascii <= 90)) {
                        return 1;
                    } else if ((lhs_ascii >= 65 && lhs_ascii <= 90) && (rhs_ascii < 65 || rhs_ascii > 90)) {
                        return -1;
                    } else {
                        return o1.getFullPinyin().compareTo(o2.getFullPinyin());
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getLocalConversation() {
        // The master list is cleared first, so the lookup below can only match an entry added
        // earlier in this same pass.
        normalConversationList.clear();
        // Starts from the SDK's local conversation list. Group conversations read their last 20
        // messages, other types only the last one.
        List<TIMConversation> list = TIMManagerExt.getInstance().getConversationList();
        MyLog.d("dev", "本地会话" + list.size());
        List<String> stranger = new ArrayList<>();
        for (TIMConversation conversation : list) {
            NormalConversation normalConversation = getConversationById(conversation.getPeer());
            if (normalConversation == null) {
                normalConversation = new NormalConversation(conversation);
                normalConversationList.add(normalConversation);
            }
            TIMConversationExt conversationExt = new TIMConversationExt(conversation);
            List<TIMMessage> timMessages;
            // Groups read more history so an unread message that mentions this user can be found
            // among the recent ones.
            if (conversation.getType() == TIMConversationType.Group) {
                timMessages = conversationExt.getLastMsgs(20);
            } else {
                timMessages = conversationExt.getLastMsgs(1);
            }

            for (TIMMessage timMessage : timMessages) {
                // Only the first element's type is checked. The first custom or group-tips message
                // in the returned order becomes the last message; in a system conversation the
                // first message of any type does.
                if (timMessage.getElement(0).getType() == TIMElemType.Custom
                        || timMessage.getElement(0).getType() == TIMElemType.GroupTips
                        || conversation.getType() == TIMConversationType.System) {
                    normalConversation.setLastMessage(new CustomMessage(timMessage));
                    break;
                }
            }

            // C2C conversations still without a name are collected and resolved in one batch by
            // getStranger.
            if (conversation.getType() == TIMConversationType.C2C) {
                if (TextUtils.isEmpty(normalConversation.getName())) {
                    stranger.add(conversation.getPeer());
                }
            }
                // Applies to every conversation type. A message counts as unread only when its
                // index is below getUnreadNum(). For example, with an unread count of 3, indexes 0
                // to 2 qualify and index 3 does not.
                for (int index = 0; index < timMessages.size(); index++) {
                    TIMMessage msg = timMessages.get(index);
                    CustomMessage customMessage = new CustomMessage(msg);
                    if (customMessage.getNormalMessage().getAtUsers() != null && customMessage.getNormalMessage().getAtUsers().size() > 0) {
                        //判断是否已读，已读则跳过
                        if (normalConversation.getUnreadNum() > index) {
                            // The inner break leaves only the mention loop, so the outer loop goes
                            // on and a later qualifying message in list order replaces an earlier
                            // one.
                            List<String> at = customMessage.getNormalMessage().getAtUsers();
                            for (String atUser : at) {
                                if (atUser.equals(MyApplication.getMyApplication().getUserInfo().getIdentifier()) || "all".equals(atUser)) {
                                    normalConversation.setLastMessage(customMessage);
                                    break;
                                }
                            }
                        }
                    }
                }

        }
        // Fetches names for unnamed C2C peers. Until that callback runs, those conversations are
        // hidden by the filter in myNotifyDataSetChanged.
        getStranger(stranger);
        adapter.myNotifyDataSetChanged();
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_REFRESH_UNREAD_COUNT"));
    }

    /**
     * Batch profile lookup for C2C peers. Each returned profile is attached to the conversation
     * with the same peer, which gives it a name, so it passes the visibility filter on the next
     * refresh.
     */
    private void getStranger(List<String> ids) {
        TIMFriendshipManager.getInstance().getUsersProfile(ids, new TIMValueCallBack<List<TIMUserProfile>>() {
            @Override
            public void onError(int i, String s) {
                MyLog.d(TAG, "getUsersProfile failed: " + i + " desc");
            }

            @Override
            public void onSuccess(List<TIMUserProfile> result) {
                MyLog.d(TAG, "getUsersProfile succ");
                for (TIMUserProfile res : result) {
                    // Profiles for peers that are no longer in the master list are logged and then
                    // ignored.
                    NormalConversation normalConversation = getConversationById(res.getIdentifier());
                    if (normalConversation != null) {
                        normalConversation.setImUser(new IMUser(res));
                    }
                    MyLog.d(TAG, "identifier: " + res.getIdentifier() + " nickName: " + res.getNickName()
                            + " remark: " + res.getRemark());
                }
                adapter.myNotifyDataSetChanged();
            }
        });
    }

    /**
     * Asks the SDK for one friend-future entry and one group pendency. The first item of each, if
     * any, may raise currentSystemMsgTime, which controls the system row's unread marker.
     */
    private void getFutureFriend(){
        TIMFriendFutureMeta meta = new TIMFriendFutureMeta();
        // Only one item is requested in the downward page direction; its addTime is the only value
        // used.
        meta.setReqNum(1);
        meta.setDirectionType(TIMPageDirectionType.TIM_PAGE_DIRECTION_DOWN_TYPE);
        long reqFlag = 0;
        // reqFlag evaluates to 15 and futureFlags to 11. Both are passed to the SDK as they stand.
        reqFlag = reqFlag | 1L | 8L | 2L | 4L;
        long futureFlags = 11L;
        TIMFriendshipManagerExt.getInstance().getFutureFriends(reqFlag, futureFlags, null, meta, new TIMValueCallBack<TIMGetFriendFutureListSucc>() {

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onSuccess(TIMGetFriendFutureListSucc succ) {
                if(succ != null && succ.getItems() != null && succ.getItems().size() > 0) {
                    // addTime is multiplied by 1000 to compare with millisecond values. For
                    // example, an addTime of 1000 gives 1,000,000 ms.
                    long time=succ.getItems().get(0).getAddTime()*1000;
                    if(time>currentSystemMsgTime){
                        currentSystemMsgTime=time;
                    }
                    adapter.myNotifyDataSetChanged();
                }
            }
        });

        //获取群申请
        TIMGroupPendencyGetParam param=new TIMGroupPendencyGetParam();
        // One pendency per page is enough, because only the first entry's time is read.
        param.setNumPerPage(1);
        TIMGroupManagerExt.getInstance().getGroupPendencyList(param,new TIMValueCallBack<TIMGroupPendencyListGetSucc>() {
            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onSuccess(TIMGroupPendencyListGetSucc timGroupPendencyListGetSucc) {
                if(timGroupPendencyListGetSucc!=null&&timGroupPendencyListGetSucc.getPendencies()!=null&&timGroupPendencyListGetSucc.getPendencies().size()>0){
                    long time=timGroupPendencyListGetSucc.getPendencies().get(0).getAddTime()*1000;
                    if(time>currentSystemMsgTime){
                        currentSystemMsgTime=time;
                    }
                    adapter.myNotifyDataSetChanged();
                }
            }
        });

    }

    /**
     * Linear scan of the master list by peer id. It returns the first match, or null when the peer
     * is absent.
     */
    private NormalConversation getConversationById(String id) {
        for (NormalConversation conversation : normalConversationList) {
            if (conversation.getTimConversation().getPeer().equals(id)) {
                return conversation;
            }
        }

        return null;
    }

    /**
     * Exposes validConversationList to the RecyclerView. Its view type equals getZhidingType,
     * which also decides the swipe menu layout.
     */
    class ConversationAdapter extends RecyclerView.Adapter<Holder> {
        /**
         * The position must be valid for validConversationList, not for the master list.
         */
        public NormalConversation getConversation(int position) {
            return validConversationList.get(position);
        }


        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new Holder(LayoutInflater.from(getActivity()).inflate(R.layout.item_conversation, viewGroup, false));
        }


        @Override
        public int getItemCount() {
            return validConversationList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return getZhidingType(position);
        }

        /**
         * Sorts the master list, rebuilds the visible list from it, then notifies the
         * RecyclerView. Every data change in this fragment goes through this method, so skipping
         * it leaves rows out of date.
         */
        public void myNotifyDataSetChanged() {
            //排序，置顶在前，其余按最后消息时间倒序
            Collections.sort(normalConversationList, new Comparator<NormalConversation>() {
                @Override
                public int compare(NormalConversation o1, NormalConversation o2) {
                    //已置顶
                    if (zhidingArray.contains(o1.getTimConversation().getPeer())
                            && !zhidingArray.contains(o2.getTimConversation().getPeer())) {
                        // A peer in zhidingArray sorts ahead of a peer not in it, whatever their
                        // timestamps.
                        return -1;
                    }
                    //未置顶
                    else if (!zhidingArray.contains(o1.getTimConversation().getPeer())
                            && zhidingArray.contains(o2.getTimConversation().getPeer())) {
                        return 1;
                    }
                    else {
                        // Within the same group, a conversation without a last message sorts after
                        // one that has one, and two without messages compare equal.
                        if (o1.getLastMessage() == null) {
                            return o2.getLastMessage() == null ? 0 : 1;
                        }
                        if (o2.getLastMessage() == null) {
                            return -1;
                        }
                        // Newer timestamps come first. For example, with A at 200 and B at 100,
                        // comparing A with B gives 100 - 200 < 0, which returns -1, so A comes
                        // first. The middle branch is reached only when the difference is exactly
                        // 0.
                        if ((o2.getLastMessage().getMessage().timestamp()
                                - o1.getLastMessage().getMessage().timestamp()) > 0) {
                            return 1;
                        } else if ((o2.getLastMessage().getMessage().timestamp()
                                - o1.getLastMessage().getMessage().timestamp()) >= 0) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }

                }

            });

            // Rebuilt in place, so the adapter keeps its reference to the same list object.
            validConversationList.clear();
            for (NormalConversation conversation : normalConversationList) {
                // Conversations with an empty name are hidden, except the system one. Unnamed C2C
                // peers come back once getStranger attaches a profile.
                if (TextUtils.isEmpty(conversation.getName()) && conversation.getTimConversation().getType() != TIMConversationType.System) {
                    continue;
                }

                validConversationList.add(conversation);
            }

            // A full rebind, so every row runs onBindViewHolder again, including the name-card
            // lookups.
            notifyDataSetChanged();
        }

        /**
         * Returns 1 for a Group or C2C peer in zhidingArray, 2 for one not in it, and 0 for every
         * other conversation type.
         */
        public int getZhidingType(int position){
            NormalConversation conversation = validConversationList.get(position);
            switch (conversation.getTimConversation().getType()){
                case Group:
                case C2C:
                    if(zhidingArray.contains(conversation.getTimConversation().getPeer())){
                        return 1;
                    }else{
                        return 2;
                    }
                default:return 0;
            }
        }

        /**
         * Renders one row. The system conversation gets a fixed avatar and title, plus a marker
         * when a newer pendency exists. Other rows show the name, time, a last-message line built
         * from the message type, group status flags and unread mentions, an avatar, and either a
         * muted marker or an unread count.
         */
        @Override
        public void onBindViewHolder(@NonNull final Holder holder, int position) {
            NormalConversation conversation = validConversationList.get(position);
            holder.zhiding.setVisibility(getZhidingType(position) == 1 ? View.VISIBLE : View.GONE);

            // System rows hide the second line, mute icons and time, because only the title and
            // the marker apply.
            if (conversation.getTimConversation().getType() == TIMConversationType.System) {
                holder.line2Layout.setVisibility(View.GONE);
                holder.silentIc.setVisibility(View.GONE);
                holder.silentNewMsg.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);
                Glide.with(getActivity()).load(R.drawable.system_msg_avatar).into(holder.avatar);
                holder.name.setText("新的好友/群");
                long savedTime=SharedPreferencesUtil.getLastReadSystemMsgTime(getActivity());
                // The marker shows only while the newest pendency time is later than the last-read
                // time saved when the row was tapped.
                if(currentSystemMsgTime>savedTime){
                    holder.systemUnread.setVisibility(View.VISIBLE);
                }else{
                    holder.systemUnread.setVisibility(View.GONE);
                }


            } else {
                holder.line2Layout.setVisibility(View.VISIBLE);
                holder.systemUnread.setVisibility(View.GONE);
                holder.name.setText(conversation.getName());
                holder.time.setVisibility(View.VISIBLE);
                // A conversation without a last message clears both the text and the time in the
                // else branch below.
                if (conversation.getLastMessage() != null) {
                    CustomMessage.NormalMessage normalMessage = conversation.getLastMessage().getNormalMessage();
                    float size = holder.lastMsg.getTextSize();
                    // SDK timestamps are in seconds, so they are multiplied by 1000 for Date.
                    holder.time.setText(DateUtil.getSimpleTime(new Date(conversation.getLastMessage().getMessage().timestamp() * 1000L)));
                    int type = normalMessage.getType();
                    // Group text is chosen in this order: group tips, then type 99, then types 14
                    // and 15, then any other message. The status and mention tags below may then
                    // replace it.
                    if(conversation.getTimConversation().getType() == TIMConversationType.Group){
                        //最后一条是群系统消息
                        if (conversation.getLastMessage().getMessage().getElement(0).getType() == TIMElemType.GroupTips) {
                            // Group tips use the message's own group system string and ignore the
                            // sender.
                            holder.lastMsg.setText(conversation.getLastMessage().getGroupSystemString());
                        }
                        //最后一条是管理员设置
                        else if(type==99){
                            // Type 99 shows the prefix "我" when the message is the user's own and
                            // "管理员" otherwise, followed by the summary in blue.
                            SpannableString name;
                            if(conversation.getLastMessage().isSelf()){
                                name=new SpannableString("我");
                            }else{
                                name=new SpannableString("管理员");
                            }
                            SpannableString action=new SpannableString(conversation.getLastMessage().getSummary());
                            action.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_blue)),0,action.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.lastMsg.setText(name);
                            holder.lastMsg.append(action);
                        }
                        //语音
                        else if(type==14||type==15){
                            // Colours the last two characters of the summary, so the summary must
                            // have at least two characters.
                            SpannableString string=new SpannableString(conversation.getLastMessage().getSummary());
                            string.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_blue)),string.length()-2,string.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.lastMsg.setText(string);
                        }
                        else {
                            // The user's own group messages show either the revoked wording
                            // prefixed with "你" or the summary with emoji rendered at the text
                            // size.
                            if (conversation.getLastMessage().getMessage().isSelf()) {
                                if (conversation.getLastMessage().getMessage().status() == TIMMessageStatus.HasRevoked) {
                                    holder.lastMsg.setText(String.format("你%s", conversation.getLastMessage().getRevokeSummary()));
                                } else {
                                    holder.lastMsg.setText(CommentEmojiUtil.getEmojiString(getActivity(), conversation.getLastMessage().getSummary(), size));
                                }
                            } else {
                                // When no name card is cached for this sender in this group, it
                                // starts an async lookup and meanwhile shows the sender name
                                // carried by the message. A successful lookup re-sorts the list
                                // and rebinds the row.
                                if (TextUtils.isEmpty(memberNameMap.get(conversation.getTimConversation().getPeer() + conversation.getLastMessage().getMessage().getSender()))) {
                                    getGroupMemberData(conversation);
                                    holder.lastMsg.setText(CommentEmojiUtil.getEmojiString(getActivity(), conversation.getLastMessage().getSummary(conversation.getLastMessage().getGroupSenderName()), size));
                                } else {
                                    holder.lastMsg.setText(CommentEmojiUtil.getEmojiString(getActivity(), conversation.getLastMessage().getSummary(memberNameMap.get(conversation.getTimConversation().getPeer() + conversation.getLastMessage().getMessage().getSender())), size));
                                }
                            }
                        }
                        //常规
                        if (type != 7&&type != 12&&type != 13&&type != 9&&type != 8) {
                            // For types other than 7, 8, 9, 12 and 13, the group's status flags
                            // and any unread mention of this user add red tags. These replace the
                            // last-message text and hide the time.
                            GroupStatus.ResultStatusBean statusBean = groupStatusMap.get(conversation.getTimConversation().getPeer());
                            String msg = "";
                            if (statusBean != null) {
                                // Here any chat status above 0 adds a tag, while the other flags
                                // add one only when they equal 1.
                                if (statusBean.getChatStatus() > 0) {
                                    msg += "[发起语音]";
                                }

                                if (statusBean.getSignStatus() == 1) {
                                    msg += "[发起打卡]";
                                }
                                if (statusBean.getTitleStatus() == 1) {
                                    msg += "[每日一题·题目]";
                                }
                                if (statusBean.getAnswerStatus() == 1) {
                                    msg += "[每日一题·答案]";
                                }

                                if (statusBean.getWorkStatus() == 1) {
                                    msg += "[发布作业]";
                                }
                                if (statusBean.getAnStatus() == 1) {
                                    msg += "[发布公告]";
                                }
                            }
                            // A mention tag is added only when the custom int on the last message
                            // is below the unread count. For example, 0 with 2 unread adds the
                            // tag, and 2 with 2 unread does not.
                            if (normalMessage.getAtUsers() != null && normalMessage.getAtUsers().size() > 0) {
                                //判断是否已读，已读则跳过
                                if (new TIMMessageExt(conversation.getLastMessage().getMessage()).getCustomInt() < conversation.getUnreadNum()) {
                                    // Matching either this user's identifier or "all" adds the tag
                                    // once, and the break stops further checks.
                                    List<String> at = normalMessage.getAtUsers();
                                    for (String atUser : at) {
                                        if (atUser.equals(MyApplication.getMyApplication().getUserInfo().getIdentifier()) || "all".equals(atUser)) {
                                            msg += "[有人@我]";
                                            break;
                                        }
                                    }
                                }

                            }

                            // With no tags the text set above stays and the time stays visible.
                            if (!TextUtils.isEmpty(msg)) {
                                SpannableString spannableString = new SpannableString(msg);
                                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red3c)), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                holder.lastMsg.setText(spannableString);
                                holder.time.setVisibility(View.GONE);
                            }
                        }
                        else {
                            // For types 7, 8, 9, 12 and 13, the text from the first "[" to the end
                            // turns red, so that text is expected to contain "[".
                            SpannableString spannableString = new SpannableString(holder.lastMsg.getText());
                            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red3c)), spannableString.toString().indexOf("["), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.lastMsg.setText(spannableString);
                        }

                    } else {
                        // In C2C rows a revoked message names the actor, "你" for the user's own or
                        // the conversation name otherwise. Other messages show the summary with
                        // emoji.
                        if (conversation.getLastMessage().getMessage().status() == TIMMessageStatus.HasRevoked) {
                            String _name = "";
                            if (conversation.getLastMessage().isSelf()) {
                                _name = "你";
                            } else {
                                _name = conversation.getName();
                            }
                            holder.lastMsg.setText(conversation.getLastMessage().getSummary(_name));
                        } else {
                            holder.lastMsg.setText(CommentEmojiUtil.getEmojiString(getActivity(), conversation.getLastMessage().getSummary(), size));
                        }
                    }


                } else {
                    holder.lastMsg.setText("");
                    holder.time.setText("");
                }


                // Group and personal avatars load with different Glide options from GlideOption.
                if (conversation.getTimConversation().getType() == TIMConversationType.Group) {
                    Glide.with(getActivity()).load(conversation.getFaceUrl()).apply(GlideOption.getGroupAvatarOpt()).into(holder.avatar);
                } else {
                    Glide.with(getActivity()).load(conversation.getFaceUrl()).apply(GlideOption.getAvatarOpt()).into(holder.avatar);
                }

                // The muted check uses the peer id for C2C and group rows alike. A muted row hides
                // the count and shows a small marker only when there are unread messages and a
                // last message exists.
                if (SharedPreferencesUtil.isGroupSilent(getActivity(), conversation.getTimConversation().getPeer())) {
                    holder.silentIc.setVisibility(View.VISIBLE);
                    holder.unread.setVisibility(View.GONE);
                    if (conversation.getUnreadNum() > 0 && conversation.getLastMessage() != null) {
                        holder.silentNewMsg.setVisibility(View.VISIBLE);
                    } else {
                        holder.silentNewMsg.setVisibility(View.GONE);
                    }
                } else {
                    holder.silentIc.setVisibility(View.GONE);
                    holder.silentNewMsg.setVisibility(View.GONE);
                    if (conversation.getUnreadNum() > 0) {
                        holder.unread.setVisibility(View.VISIBLE);
                        // Counts of 99 and above read "99+". For example, 99 shows "99+" and 42
                        // shows "42".
                        if (conversation.getUnreadNum() >= 99) {
                            holder.unread.setText("99+");
                        } else {
                            holder.unread.setText(String.valueOf(conversation.getUnreadNum()));
                        }

                        // Counts of 10 or more get the second background, and single digits the
                        // first.
                        if (conversation.getUnreadNum() >= 10) {
                            holder.unread.setBackgroundResource(R.drawable.unread_msg2);
                        } else {
                            holder.unread.setBackgroundResource(R.drawable.unread_msg1);
                        }
                    } else {
                        holder.unread.setVisibility(View.GONE);
                    }
                }

            }


        }
    }

    /**
     * Looks up the last message's sender in that group. A non-empty name card is cached in both
     * member maps under the peer-plus-sender key, and the list is refreshed. Every bind that still
     * misses the cache starts another lookup.
     */
    private void getGroupMemberData(final NormalConversation conversation) {
        List<String> ids = new ArrayList<>();
        ids.add(conversation.getLastMessage().getMessage().getSender());
        TIMGroupManagerExt.getInstance().getGroupMembersInfo(conversation.getTimConversation().getPeer(), ids, new TIMValueCallBack<List<TIMGroupMemberInfo>>() {
            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onSuccess(List<TIMGroupMemberInfo> timGroupMemberInfos) {
                // Only the first returned member is used, since exactly one id was requested.
                if (timGroupMemberInfos.size() > 0) {
                    TIMGroupMemberInfo info = timGroupMemberInfos.get(0);
                    // An empty name card is not cached, so the row keeps the fallback sender name.
                    if (!TextUtils.isEmpty(info.getNameCard())) {
                        memberNameMap.put(conversation.getTimConversation().getPeer() + info.getUser(), info.getNameCard());
                        memberRoleMap.put(conversation.getTimConversation().getPeer() + info.getUser(), info.getRole());

                        adapter.myNotifyDataSetChanged();
                    }
                }
            }
        });
    }

    class Holder extends RecyclerView.ViewHolder {
        ImageView avatar;//头像
        ImageView silentIc;//免打扰
        /**
         * Shown in place of the unread count on muted rows that have unread messages.
         */
        ImageView silentNewMsg;
        TextView name;//昵称
        TextView time;//时间
        TextView lastMsg;//最后一条消息
        TextView unread;//未读数
        TextView systemUnread;//新的好友
        View line2Layout;//第二行布局
        /**
         * Visible only for rows whose getZhidingType is 1.
         */
        ImageView zhiding;

        public Holder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            silentIc = itemView.findViewById(R.id.silent_ic);
            silentNewMsg = itemView.findViewById(R.id.silent_new_msg);
            name = itemView.findViewById(R.id.name);
            time = itemView.findViewById(R.id.time);
            lastMsg = itemView.findViewById(R.id.last_msg);
            unread = itemView.findViewById(R.id.unread);
            systemUnread = itemView.findViewById(R.id.system_unread);
            line2Layout = itemView.findViewById(R.id.line2_layout);
            zhiding=itemView.findViewById(R.id.zhiding_ic);
        }
    }


    /**
     * Tells the server the user is busy for an incoming C2C call. It sends the caller as from,
     * this user as to and as ruserId, the busy type and the room number with zero duration. The
     * call is stored in releaseGroupCall, so onDestroy can cancel it.
     */
    private void sendVoiceMsg(String id, int roomNumber) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fromRuserId", id);
        jsonObject.put("toRuserId", MyApplication.getMyApplication().getUserInfo().getIdentifier());
        jsonObject.put("type", VoiceCallActivity.backTypeBusy);
        jsonObject.put("roomId", roomNumber);
        jsonObject.put("duration", 0);
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getIdentifier());

        // fastjson serializes the object into a UTF-8 JSON request body.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        releaseGroupCall = RestClient.getImApiInterface().finishSingle(body);
        releaseGroupCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // The dialog is dismissed on any HTTP response; a non-zero result code is then
                // handed to ResponseDeal.
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Title buttons open search, contacts or the app login screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add:
                IMSearchActivity.startInstanceActivity(getActivity());
                break;
            case R.id.contact:
                ContactActivity.startInstanceActivity(getActivity());
                break;
            case R.id.go_login:
                LoginActivity.startInstanceActivity(getActivity());
                break;
        }
    }

    /**
     * Each custom or group-tips message in a C2C or group conversation becomes a new
     * NormalConversation entry, which may trigger call handling and a notification. Messages with
     * any other first element refresh pendency times and are marked read. Afterwards each new
     * entry replaces the existing one for its peer in the master list, and the list is refreshed.
     */
    @Override
    public boolean onNewMessages(List<TIMMessage> list) {

        // Holds one new entry per qualifying message, so several messages from one peer give
        // several entries, merged one by one below.
        List<NormalConversation> friendConversation = new ArrayList<>();
        for (TIMMessage message : list) {

            // Only the first element's type decides the branch, so each message needs at least one
            // element.
            switch (message.getElement(0).getType()) {
                case Custom:
                case GroupTips:
                    TIMConversation conversation = message.getConversation();
                    // System and other conversation types are skipped here, so they get neither
                    // call handling nor a notification.
                    if (conversation.getType() != TIMConversationType.C2C && conversation.getType() != TIMConversationType.Group) {
                        continue;
                    }
                    // A fresh wrapper is built, not the existing one; the merge below decides
                    // which last message it keeps.
                    NormalConversation normalConversation = new NormalConversation(conversation);
                    CustomMessage customMessage = new CustomMessage(message);
                    normalConversation.setLastMessage(customMessage);
                    friendConversation.add(normalConversation);

                    //刷新群状态
                    if (customMessage.getNormalMessage().getType() == 15) {
                        // A type 15 message refreshes status for all groups, since no group id is
                        // passed.
                        getGroupStatus(null);
                    }
                    //好友/群发生更改
                    else if(customMessage.getNormalMessage().getType() == 99){
                        // The receiver in this fragment handles this broadcast by reloading
                        // friends and groups.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_IM_FRIEND_CHANGE"));
                    }

                    // Type 14 starts a call and type 15 ends the current one. C2C and group
                    // conversations differ in who is passed as the caller and in what is sent
                    // back.
                    if (conversation.getType() == TIMConversationType.C2C) {
                        if (customMessage.getNormalMessage().getType() == 14) {
                            // Only a batch holding exactly one message can start an incoming call
                            // screen.
                            if (list.size() == 1) {
                                //收到语音请求
                                if (!message.isSelf()) {
                                    // When a call is already running, the C2C caller gets a busy
                                    // reply through sendVoiceMsg instead.
                                    if (!VoiceCallActivity.isInChat) {
                                        MyLog.d("dev", "收到来电 接" + conversation.getPeer());
                                        VoiceCallActivity.startInstanceActivity(getActivity(), conversation.getType(), message.getSender(), normalConversation.getName(), customMessage.getNormalMessage().getRoomId(), false, false);

                                        // After three seconds, a call that is marked as running
                                        // but still has an empty current id sets needShowNotice.
                                        // The next onResume then asks the user to grant the
                                        // permissions it names.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (VoiceCallActivity.isInChat && TextUtils.isEmpty(VoiceCallActivity.currentCid)) {
                                                    MyLog.d("dev", "启动失败");
                                                    needShowNotice = true;
                                                }
                                            }
                                        }, 3000);
                                    } else {
                                        MyLog.d("dev", "收到来电 拒绝" + conversation.getPeer());
                                        sendVoiceMsg(conversation.getPeer(), customMessage.getNormalMessage().getNumber());
                                    }
                                }

                            }

                        } else if (customMessage.getNormalMessage().getType() == 15 && VoiceCallActivity.isInChat && (conversation.getPeer().equals(VoiceCallActivity.currentCid) || TextUtils.isEmpty(VoiceCallActivity.currentCid))) {
                            // The message number is passed to VoiceCallActivity as the result
                            // code. This applies only when the sender is the current call peer or
                            // no call peer is set.
                            int code = customMessage.getNormalMessage().getNumber();
                            VoiceCallActivity.backToActivity(getActivity(), code);
                        }

                    } else {
                        if (customMessage.getNormalMessage().getType() == 14) {
                            if (list.size() == 1) {
                                // Group calls start with the group peer as the id, and no busy
                                // reply is sent when a call is already running.
                                if (!message.isSelf() && !VoiceCallActivity.isInChat) {
                                    VoiceCallActivity.startInstanceActivity(getActivity(), conversation.getType(), conversation.getPeer(), normalConversation.getName(), customMessage.getNormalMessage().getRoomId(), false, false);
                                }
                            }

                        }
                        //收到群挂电话
                        else if (customMessage.getNormalMessage().getType() == 15 && VoiceCallActivity.isInChat && (conversation.getPeer().equals(VoiceCallActivity.currentCid) || TextUtils.isEmpty(VoiceCallActivity.currentCid))) {
                            // A group hang-up always uses the cancel result code, while the C2C
                            // branch passes the message number.
                            MyLog.d("dev", "收到群挂电话" + conversation.getPeer() + "  当前" + VoiceCallActivity.currentCid);
                            VoiceCallActivity.backToActivity(getActivity(), VoiceCallActivity.backTypeCancel);
                        }

                    }

                    // A notification is sent only when all of these hold: the peer is not the open
                    // conversation, the fragment is attached, there are unread messages, and the
                    // peer is C2C or a group that is not muted.
                    if (!conversation.getPeer().equals(currentConversation) && getActivity() != null && normalConversation.getUnreadNum() > 0 && (conversation.getType() == TIMConversationType.C2C || !SharedPreferencesUtil.isGroupSilent(getActivity(), conversation.getPeer()))) {
                        // Without a name, the group details or user profile are fetched first and
                        // the notification is sent from that callback, so the title has a name.
                        if (TextUtils.isEmpty(normalConversation.getName())) {
                            List<String> ids = new ArrayList<>();
                            ids.add(conversation.getPeer());
                            if (conversation.getType() == TIMConversationType.Group) {
                                TIMGroupManagerExt.getInstance().getGroupDetailInfo(ids, new TIMValueCallBack<List<TIMGroupDetailInfo>>() {
                                    @Override
                                    public void onError(int i, String s) {

                                    }

                                    // Only the first detail entry is used, since a single id was
                                    // requested.
                                    @Override
                                    public void onSuccess(List<TIMGroupDetailInfo> timGroupDetailInfos) {
                                        if (timGroupDetailInfos != null && timGroupDetailInfos.size() > 0) {
                                            normalConversation.setNameAndFaceUrl(timGroupDetailInfos.get(0).getGroupName(), timGroupDetailInfos.get(0).getFaceUrl());
                                            senNotification(conversation, normalConversation, customMessage);

                                        }
                                    }
                                });

                            } else {
                                TIMFriendshipManager.getInstance().getUsersProfile(ids, new TIMValueCallBack<List<TIMUserProfile>>() {
                                    @Override
                                    public void onError(int i, String s) {
                                    }

                                    @Override
                                    public void onSuccess(List<TIMUserProfile> timUserProfiles) {
                                        if (timUserProfiles != null && timUserProfiles.size() > 0) {
                                            normalConversation.setImUser(new IMUser(timUserProfiles.get(0)));
                                            senNotification(conversation, normalConversation, customMessage);

                                        }
                                    }
                                });
                            }

                        } else {
                            senNotification(conversation, normalConversation, customMessage);


                        }

                    }


                    break;
                // Any other first element: pendency times are fetched again, and the conversation
                // is marked read up to this message.
                default:
                    //来了好友申请
                    getFutureFriend();


                    //设置已读回执
                    TIMConversationExt conversationExt = new TIMConversationExt(message.getConversation());

                    // Both results are ignored; nothing waits on this call.
                    conversationExt.setReadMessage(message, new TIMCallBack() {
                        @Override
                        public void onError(int code, String desc) {
                        }

                        @Override
                        public void onSuccess() {
                        }
                    });
                    break;
            }
        }

        //用新消息替换列表中的同一会话并移到最前
        List<String> ids = new ArrayList<>();
        // Entries are merged in arrival order, and each one ends up at the head of the master
        // list.
        for (NormalConversation normalConversation : friendConversation) {
            NormalConversation temp = getConversationById(normalConversation.getTimConversation().getPeer());
            if (temp != null) {
                boolean setNewMsgAsLat = false;
                CustomMessage.NormalMessage newMsg = normalConversation.getLastMessage().getNormalMessage();
                // The new message becomes the row's last message when it mentions this user's
                // identifier or "all".
                if (newMsg != null && newMsg.getAtUsers() != null && newMsg.getAtUsers().size() > 0) {
                    for (String id : newMsg.getAtUsers()) {
                        if (id.equals(MyApplication.getMyApplication().getUserInfo().getIdentifier()) || "all".equals(id)) {
                            setNewMsgAsLat = true;
                        }
                    }
                }
                // Otherwise an earlier last message that is an unread mention of this user is
                // kept. For example, when a plain message arrives after an unread mention of this
                // user, the row still shows the mention.
                if (!setNewMsgAsLat && temp.getLastMessage() != null) {
                    CustomMessage.NormalMessage currentLast = temp.getLastMessage().getNormalMessage();
                    if (currentLast != null && currentLast.getAtUsers() != null && currentLast.getAtUsers().size() > 0) {
                        //判断是否已读，已读则跳过
                        TIMMessage currentLastTim = temp.getLastMessage().getMessage();
                        // Same unread rule as onBindViewHolder: the message's custom int must be
                        // below the current unread count.
                        if (new TIMMessageExt(currentLastTim).getCustomInt() < temp.getUnreadNum()) {
                            List<String> at = temp.getLastMessage().getNormalMessage().getAtUsers();
                            for (String atUser : at) {
                                if (atUser.equals(MyApplication.getMyApplication().getUserInfo().getIdentifier()) || "all".equals(atUser)) {
                                    normalConversation.setLastMessage(temp.getLastMessage());
                                    break;
                                }
                            }
                        }
                    }
                }
                // The old entry is dropped so the peer appears only once in the master list.
                normalConversationList.remove(temp);
            }
            // Inserted at the head, though myNotifyDataSetChanged then re-sorts by zhidingArray
            // and timestamp.
            normalConversationList.add(0, normalConversation);
            // Every C2C peer is looked up again, named or not, so profile changes reach the row.
            if (normalConversation.getTimConversation().getType() == TIMConversationType.C2C) {
                ids.add(normalConversation.getTimConversation().getPeer());
            }

        }
        // The profile lookup is async; the refresh below shows the list before any new names
        // arrive.
        getStranger(ids);
        adapter.myNotifyDataSetChanged();
        return false;
    }

    /**
     * Builds and posts one notification per peer that opens ChatActivity with the peer, type, name
     * and avatar. It also updates the launcher badge and broadcasts an unread-count refresh. Does
     * nothing when detached.
     */
    private void senNotification(TIMConversation conversation, NormalConversation normalConversation, CustomMessage customMessage) {
        if (getActivity() != null) {

            NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity(), "default");


            // On Android O and above, a channel named "im" whose id is the package name is created
            // and used, replacing the "default" id given to the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(getActivity().getPackageName(), "im", NotificationManager.IMPORTANCE_DEFAULT);
                mBuilder.setChannelId(channel.getId());
                if (mNotificationManager != null) {
                    mNotificationManager.createNotificationChannel(channel);
                }

            }

            // The ChatActivity extras carry the peer as "gid", the conversation type, the name and
            // the avatar URL.
            Intent notificationIntent = new Intent(getActivity(), ChatActivity.class);
            notificationIntent.putExtra("gid", conversation.getPeer());
            notificationIntent.putExtra("type", conversation.getType());
            notificationIntent.putExtra("name", normalConversation.getName());
            notificationIntent.putExtra("faceUrl", normalConversation.getFaceUrl());

            // The request code is the peer's hashCode, so each peer has its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras on each new message.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(getActivity(), conversation.getPeer().hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The title joins the name with the unread count, and the ticker joins the name, when
            // there is one, with the summary.
            mBuilder.setContentTitle(String.format("%s(%s条新消息)", normalConversation.getName(), normalConversation.getUnreadNum()))
                    .setContentText(customMessage.getSummary())
                    .setContentIntent(pendingIntent)
                    .setTicker(String.format("%s%s", TextUtils.isEmpty(normalConversation.getName()) ? "" : "" + normalConversation.getName(), customMessage.getSummary()))
                    .setWhen(System.currentTimeMillis())//通知产生的时间，会在通知信息里显示
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.mipmap.ic_launcher);

            Notification notify = mBuilder.build();
            // Auto-cancel removes the notification when it is tapped.
            notify.flags |= Notification.FLAG_AUTO_CANCEL;

            // Same id rule as the swipe delete: a numeric peer is its own id, and other peers
            // share id 1, so each new notification replaces the last one with that id.
            int conId = 1;
            try {
                conId = Integer.parseInt(conversation.getPeer());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mNotificationManager != null) {
                // Attaches the badge count from getNotifyCount to the notification through
                // ShortcutBadger before posting it.
                ShortcutBadger.applyNotification(getActivity(), notify, getNotifyCount());
                mNotificationManager.notify(conId, notify);
            }
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_REFRESH_UNREAD_COUNT"));
        }


    }

    //未读信息总数
    public int getNotifyCount() {
        // Sums unread counts over the visible list, skipping the system row and muted peers, and
        // caps the total at 99. For example, counts of 60 and 50 give 99. It returns 0 when
        // detached, because every row is skipped.
        int count = 0;
        for (NormalConversation normalConversation : validConversationList) {
            if (normalConversation.getTimConversation().getType() == TIMConversationType.System) {
                continue;
            }
            if (getActivity() == null || SharedPreferencesUtil.isGroupSilent(getActivity(), normalConversation.getTimConversation().getPeer())) {
                continue;
            }
            count += normalConversation.getUnreadNum();
        }

        return count > 99 ? 99 : count;
    }

    /**
     * Message updates are ignored; the list changes only through onNewMessages and the other
     * refresh paths.
     */
    @Override
    public boolean onMessagesUpdate(List<TIMMessage> list) {
        return false;
    }

    /**
     * Posts the user id, and the group id when one is given, then merges the returned flags into
     * groupStatusMap and refreshes. With a null or empty gid the request omits the group id.
     */
    public void getGroupStatus(String gid) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        // Callers in this fragment always pass null, so every request omits the group id.
        if (!TextUtils.isEmpty(gid)) {
            jsonObject.put("groupId", gid);
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        groupStatusCall = RestClient.getImApiInterface().getGroupStatus(body);
        groupStatusCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // The data string is parsed as a JSON array of GroupStatus; a null
                            // result just skips the merge.
                            List<GroupStatus> groupStatuses = JSON.parseArray(result.getData(), GroupStatus.class);
                            if (groupStatuses != null) {
                                for (GroupStatus groupStatus : groupStatuses) {
                                    // Entries are keyed by group id and overwrite earlier flags
                                    // for the same group.
                                    groupStatusMap.put(groupStatus.getGroupId(), groupStatus.getResultStatus());
                                }
                            }
                            adapter.myNotifyDataSetChanged();
                        }
                    } else {
                        MyLog.d(TAG, "getSubjectiveExam result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Posts this user's identifier and, on success, replaces zhidingArray with the returned list
     * of peer ids, then re-sorts.
     */
    public void getGroupOrder() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("identifier", MyApplication.getMyApplication().getUserInfo().getIdentifier());

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getGroupOrder = RestClient.getImApiInterface().getGroupOrder(body);
        getGroupOrder.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // Replaces the whole list, so local swipe toggles not stored on the
                            // server are dropped here.
                            zhidingArray.clear();
                            zhidingArray.addAll(JSON.parseArray(result.getData(), String.class));
                            adapter.myNotifyDataSetChanged();
                        }
                    } else {
                        MyLog.d(TAG, "getSubjectiveExam result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Adds a peer to the server list or removes one from it. The caller has already changed
     * zhidingArray, and this callback only reports errors.
     */
    public void manageGroupOrder(boolean add, String id) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("identifier", MyApplication.getMyApplication().getUserInfo().getIdentifier());
        jsonObject.put("conversationId", id);


        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        // The flag picks between the add and remove endpoints, which share the same body.
        if (add) {
            manageGroupOrder = RestClient.getImApiInterface().addGroupOrder(body);
        } else {
            manageGroupOrder = RestClient.getImApiInterface().removeGroupOrder(body);
        }

        manageGroupOrder.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        }
                    } else {
                        MyLog.d(TAG, "getSubjectiveExam result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Acts on TimConfig notifications only.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof TimConfig) {
            // Only a TIMMessageLocator argument triggers a full rebuild of the local conversation
            // list; other arguments are ignored.
            if (arg instanceof TIMMessageLocator) {
                getLocalConversation();
            }
        }
    }
}
