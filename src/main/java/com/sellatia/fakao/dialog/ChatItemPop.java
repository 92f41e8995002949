/*
 * Builds a popup menu for one chat message. Its entries depend on the message type, the
 * conversation kind and whether the message may still be recalled. The constructor works out
 * recall rights from the message age, the sender and an optional group member's role, then picks a
 * label array and fills up to five fixed TextViews, with separator lines between them. Tapping the
 * sc label posts the message to a collection endpoint, and tapping the fz label copies the text to
 * the clipboard. Any other label closes the popup and goes to OnChatItemClick. Closing the popup
 * cancels any collection request still in flight.
 */
package com.sellatia.fakao.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.CustomMessage;
import com.sellatia.fakao.entry.GroupMember;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.RemindDialog;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMGroupMemberRoleType;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatItemPop extends PopupWindow {

    /**
     * Receives every chosen label except sc and fz, together with the adapter position and message
     * the popup was built for.
     */
    public interface OnChatItemClick {

        void onChatItemClick(String item, int pos, CustomMessage msg);
    }

    Context context;
    OnChatItemClick onMenuClick;

    /**
     * Position of the message as given by the caller; it is only passed back through the callback.
     */
    int pos;

    CustomMessage msg;

    private View contentView;

    /**
     * Five slots from the layout; only the first title.length of them are shown and wired to
     * clicks.
     */
    private TextView[] items;
    /**
     * lines[i-1] sits between items[i-1] and items[i], so four separators serve five items.
     */
    private View[] lines;

    /**
     * Labels chosen in the constructor; it stays null for message types outside the switch, and
     * then the menu is left unfilled.
     */
    private String[] title;

    /**
     * The menu logic compares these labels with the tapped TextView's text, so changing a string
     * changes which branch a click takes.
     */
    public final static String ch = "撤回";
    public final static String fz = "复制";
    public final static String hf = "回复";
    public final static String sc = "收藏";
    public final static String tt = "使用听筒模式";
    public final static String ysq = "使用扬声器模式";
    public final static String zf = "转发";

    /**
     * Normal self-recall window: 2*60*1000 = 120000 ms, that is two minutes.
     */
    public static long recallTime = 2*60*1000;

    /**
     * Window for group role-based recall: 7*24*60*60*1000 = 604800000 ms, that is seven days.
     */
    public static long maxRecallTime = 7*24*60*60*1000L;

    RemindDialog remindDialog;

    /**
     * Passed unchanged into the collection request body.
     */
    String origin;

    public ChatItemPop(Context context, int pos, String origin, CustomMessage msg, GroupMember manager, OnChatItemClick onMenuClick) {
        super(context);

        this.context = context;
        this.onMenuClick = onMenuClick;
        this.pos = pos;
        this.msg = msg;
        this.origin = origin;

        contentView = LayoutInflater.from(context).inflate(R.layout.pop_chat_item, null);

        // Progress dialog shown while the collection request runs.
        remindDialog = new RemindDialog(context);

        setContentView(contentView);

        this.setFocusable(true);
        this.setOutsideTouchable(true);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        this.update();

        // A transparent background, set together with outside-touchable, lets a tap outside the
        // popup close it.
        ColorDrawable colorDrawable = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(colorDrawable);

        items = new TextView[5];
        items[0] = contentView.findViewById(R.id.item1);
        items[1] = contentView.findViewById(R.id.item2);
        items[2] = contentView.findViewById(R.id.item3);
        items[3] = contentView.findViewById(R.id.item4);
        items[4] = contentView.findViewById(R.id.item5);
        lines = new View[4];
        lines[0] = contentView.findViewById(R.id.line1);
        lines[1] = contentView.findViewById(R.id.line2);
        lines[2] = contentView.findViewById(R.id.line3);
        lines[3] = contentView.findViewById(R.id.line4);

        TIMGroupMemberInfo memberInfo = msg.getMessage().getSenderGroupMemberProfile();
        // Owners and admins may recall group messages within the longer time limit
        boolean recallByManager = false;
        // timestamp() is multiplied by 1000 so it can be compared with the millisecond clock; with
        // no manager, or once the message is seven days old, recallByManager stays false.
        if (manager != null && (System.currentTimeMillis() - msg.getMessage().timestamp()*1000 < maxRecallTime)) {
            if (manager.getMemberInfo().getRole() == TIMGroupMemberRoleType.Owner) {
                recallByManager = true;
            } else {
                recallByManager = false;
            }
            // This is skipped for an owner. Otherwise an admin gets the right only when the
            // sender's profile is known and the sender's role is Normal.
            if (!recallByManager && memberInfo != null) {
                if (manager.getMemberInfo().getRole() == TIMGroupMemberRoleType.Admin && memberInfo.getRole() == TIMGroupMemberRoleType.Normal) {
                    recallByManager = true;
                } else {
                    recallByManager = false;
                }
            }

            // An admin or owner may also recall their own message within the seven-day window,
            // even when the earlier checks said no.
            if (msg.getMessage().isSelf() && (manager.getMemberInfo().getRole() == TIMGroupMemberRoleType.Admin
                    || manager.getMemberInfo().getRole() == TIMGroupMemberRoleType.Owner)) {
                recallByManager = true;
            }
        }

        boolean recall;

        // && binds tighter than ||, so this reads (age < recallTime && msg.isSelf()) ||
        // recallByManager. For example, an own message that is 90000 ms old passes because 90000 <
        // 120000. At 150000 ms it passes only through recallByManager.
        if (System.currentTimeMillis() - msg.getMessage().timestamp()*1000 < recallTime && msg.isSelf() || recallByManager) {
            recall = true;
        } else {
            recall = false;
        }

        // The recall label ch is added only when recall is true. For type 1 the hf label appears
        // only outside C2C conversations.
        switch (msg.getNormalMessage().getType()) {
            case 1:
                if (msg.getMessage().getConversation().getType() == TIMConversationType.C2C) {
                    if (recall) {
                        title = new String[] {fz, zf, ch, sc};
                    } else {
                        title = new String[] {fz, zf, sc};
                    }
                } else {
                    if (recall) {
                        title = new String[] {fz, zf, hf, ch, sc};
                    } else {
                        title = new String[] {fz, zf, hf, sc};
                    }
                }

                break;
            case 2:
                if (recall) {
                    title = new String[] {zf, ch, sc};
                } else {
                    title = new String[] {zf, sc};
                }
                break;
            case 4:
                if (recall) {
                    title = new String[] {fz, zf, hf, ch, sc};
                } else {
                    title = new String[] {fz, zf, hf, sc};
                }
                break;
            case 3:
                // The label offers the mode that is not currently stored: ysq when the stored mode
                // check is true, tt otherwise.
                String mode;
                if (SharedPreferencesUtil.isTingTongMode(context)) {
                    mode = ysq;
                } else {
                    mode = tt;
                }
                if (recall) {
                    title = new String[] {mode, ch};
                } else {
                    title = new String[] {mode};
                }
                break;
            case 10:
                if (recall) {
                    title = new String[] {zf, ch};
                } else {
                    title = new String[] {zf};
                }
                break;
            default:
                break;
        }

        if (title != null) {
            for (int i = 0; i < 5; i++) {
                // Items past title.length keep whatever visibility the layout gives them.
                if (title.length > i) {
                    items[i].setText(title[i]);
                    items[i].setVisibility(View.VISIBLE);
                    if (i > 0) {
                        lines[i-1].setVisibility(View.VISIBLE);
                    }

                    items[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The action is chosen from the view's displayed text, not from its
                            // index.
                            String tag = ((TextView)v).getText().toString();
                            if (sc.equals(tag)) {
                                addCollection();
                            } else if (fz.equals(tag)) {
                                ClipboardManager clipboardManager = (ClipboardManager)ChatItemPop.this.context.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clipData = ClipData.newPlainText("chat text", ChatItemPop.this.msg.getNormalMessage().getContent());
                                // getSystemService can return null. In that case nothing is copied
                                // and no toast appears, but the popup still closes.
                                if (clipboardManager != null) {
                                    clipboardManager.setPrimaryClip(clipData);
                                    MyApplication.getMyApplication().toast("复制成功", Toast.LENGTH_SHORT);
                                }
                                dismiss();
                            } else {
                                dismiss();
                                ChatItemPop.this.onMenuClick.onChatItemClick(((TextView) v).getText().toString(), ChatItemPop.this.pos, ChatItemPop.this.msg);
                            }
                        }
                    });
                }
            }

            // Measuring with UNSPECIFIED gives the content's natural size, so the popup wraps the
            // visible items. This sizing happens only when title was set.
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            this.setWidth(contentView.getMeasuredWidth());
            this.setHeight(contentView.getMeasuredHeight());
        }
    }

    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        super.setOnDismissListener(onDismissListener);
    }

    @Override
    public void dismiss() {
        // The pending collection call is cancelled. Its onFailure then sees isCanceled() and shows
        // no network error.
        if (addCollection != null) {
            addCollection.cancel();
        }

        super.dismiss();
    }

    /**
     * Holds the most recent collection call so that dismiss() can cancel it.
     */
    Call<BaseResponse> addCollection;
    private void addCollection() {

        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        // The message body is sent as a JSON string nested inside the outer JSON object.
        jsonObject.put("content", JSON.toJSONString(msg.getNormalMessage()));
        jsonObject.put("origin", origin);
        // The server gets type 1 for group conversations and type 2 for every other conversation
        // type.
        if (msg.getMessage().getConversation().getType() == TIMConversationType.Group) {
            jsonObject.put("type", 1);
        } else {
            jsonObject.put("type", 2);
        }

        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        addCollection = RestClient.getImApiInterface().addCollection(requestBody);
        addCollection.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // The progress dialog is closed before the result is checked, so it also closes on
                // error codes or an empty body.
                remindDialog.dismiss();

                if (response.isSuccessful()) {
                    BaseResponse res = response.body();
                    if (res != null) {
                        // A non-zero code is handed to ResponseDeal and the popup stays open; only
                        // code 0 confirms and closes it.
                        if (res.getCode() != 0) {
                            ResponseDeal.dealResponse(res);
                        } else {
                            MyApplication.getMyApplication().toast("收藏成功", Toast.LENGTH_SHORT);
                            dismiss();
                        }
                    }
                } else {
                    // On HTTP failure only the status code and a fixed tag go to ResponseDeal.
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Cancellation comes from dismiss(), so no failure toast is shown in that case.
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });

    }

}
