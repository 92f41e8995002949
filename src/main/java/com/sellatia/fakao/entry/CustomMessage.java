/*
 * Wraps a Tencent IM message in an app-level NormalMessage model and builds outgoing messages from
 * that model. Received messages come in through the constructor, which picks a parse path from the
 * type of the first element: plain text is copied, custom elements are decoded from UTF-8 JSON
 * with fastjson, and group tips are rendered to text. The static factories go the other way: each
 * serializes a NormalMessage to JSON and sends it as a single custom element, so the constructor's
 * Custom branch can read it back. getSummary, getGroupSystemString and getOffLineMsg turn a parsed
 * model into display strings for conversation lists, group notices and offline push.
 */
package com.sellatia.fakao.entry;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.util.DateUtil;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMGroupTipsElem;
import com.tencent.imsdk.TIMGroupTipsElemMemberInfo;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageOfflinePushSettings;
import com.tencent.imsdk.TIMMessageStatus;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMUserProfile;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CustomMessage {
    protected final String TAG = "Message";
    /**
     * The wrapped SDK message; summary and group-tip methods read it again later, so it must not
     * be null when they run.
     */
    private TIMMessage message;
    /**
     * Parsed model of the message; the SDK-message constructor always leaves it non-null, falling
     * back to an empty text model.
     */
    private NormalMessage normalMessage;

    //普通文字 图片 语音
    public static final int typeText = 1;
    public static final int typeImage = 2;
    public static final int typeVoice = 3;

    //回复
    public static final int typeReply = 4;

    //文件
    public static final int typeFile = 10;
    public static final int typeGroupFile = 11;

    //群组
    public static final int typeSilentAll = 99;
    public static final int typeShareHomework = 17;
    public static final int typeShareBbs = 18;

    //系统消息
    public static final int typeSytem = -1;
    public static final int typeGroupTips = -2;

    //群公告
    public static final int typeAnnouncement = 7;

    //发起语音
    public static final int typeStartVoice = 14;
    //结束语音
    public static final int typeStopVoice = 15;

    //打卡
    public static final int typeDaka = 5;
    //完成作业
    public static final int typeHomework = 6;
    //以管理员身份发起作业
    public static final int typeManagerHomework = 13;
    //以管理员身份进行打卡
    public static final int typeMnagerDaka = 12;
    //每日一题题目
    public static final int typeDayQuetiong = 8;
    //每日一题答案
    public static final int typeDayAnswer = 9;


    public CustomMessage() {

    }

    /**
     * Reads getElement(0) without a count check, so the message is expected to hold at least one
     * element.
     */
    public CustomMessage(TIMMessage message) {
        this.message = message;

        switch (message.getElement(0).getType()) {
            case Text:
                // Scans for the first Text element and stops there; any later text elements are
                // not merged into the content.
                for (int i = 0; i < message.getElementCount(); i++) {
                    TIMElem elem = message.getElement(i);
                    if (elem.getType() == TIMElemType.Text) {
                        TIMTextElem e = (TIMTextElem) elem;
                        normalMessage = new NormalMessage(typeText);
                        normalMessage.setContent(e.getText());
                        break;
                    }
                }
                break;
            case Custom:
                // Only the first element is decoded, matching the factories, which each add
                // exactly one custom element.
                TIMCustomElem customElem = (TIMCustomElem) message.getElement(0);
                try {
                    // An unsupported encoding or malformed JSON only prints the stack trace and
                    // leaves normalMessage null, which the check below turns into an empty text
                    // model.
                    String data = new String(customElem.getData(), "UTF-8");
                    normalMessage = JSON.parseObject(data, NormalMessage.class);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case GroupTips:
                normalMessage = new NormalMessage(typeGroupTips);
                normalMessage.setContent(getGroupSystemString().toString());
                break;
        }

        // Reached for element types with no case above, such as images sent as native SDK
        // elements, and for failed custom parses; the result is a typeText model with null
        // content.
        if (normalMessage == null) {
            MyLog.d("zch", "未知消息" + message.getElement(0).getType());
            normalMessage = new NormalMessage(typeText);
        }
    }

    public TIMMessage getMessage() {
        return message;
    }

    public NormalMessage getNormalMessage() {
        return normalMessage;
    }

    public void setNormalMessage(NormalMessage normalMessage) {
        this.normalMessage = normalMessage;
    }

    /**
     * 获取群系统消息
     */
    public SpannableString getGroupSystemString() {
        // Casts element 0, so this is only valid for messages whose first element is a group tip;
        // the constructor and getSummary call it only in that case.
        TIMGroupTipsElem elem = (TIMGroupTipsElem) message.getElement(0);
        StringBuilder builder = new StringBuilder();
        // One iterator over the changed users is shared by the Join and ModifyMemberInfo branches;
        // each branch consumes it fully.
        Iterator<Map.Entry<String, TIMUserProfile>> iter = elem.getChangedUserInfo().entrySet().iterator();
        SpannableString spannableString;
        switch (elem.getTipsType()) {
            case Join:
                while (iter.hasNext()) {
                    Map.Entry<String, TIMUserProfile> entry = iter.next();
                    // Names are resolved through getName, so the current user shows as "你" and
                    // members appear by name card when one is set.
                    builder.append(getName(entry.getValue(), elem)).append(" ");
                }
                spannableString = new SpannableString(builder + "加入群");
                break;
            case Quit:
                // Uses the operator's identifier directly rather than a resolved display name.
                spannableString = new SpannableString(elem.getOpUser() + "退出群");
                break;
            case Kick:
                // Takes only the first entry of the user list and looks up its profile among the
                // changed users; a missing profile gives an empty name.
                spannableString = new SpannableString(getName(elem.getChangedUserInfo().get(elem.getUserList().get(0)), elem) + "被踢出群");
                break;
            case SetAdmin:
            case CancelAdmin:
                spannableString = new SpannableString("管理员变更");
                break;
            case ModifyGroupInfo:
                spannableString = new SpannableString("群资料变更");
                break;
            case ModifyMemberInfo:

                // Maps the start offset of each highlighted name to its end offset in builder;
                // start offsets grow as text is appended, so keys never collide.
                SparseIntArray arr = new SparseIntArray();
                while (iter.hasNext()) {

                    Map.Entry<String, TIMUserProfile> entry = iter.next();

                    // The current user's own name is not highlighted; every other changed user
                    // gets a colored span.
                    if (!entry.getKey().equals(MyApplication.getMyApplication().getUserInfo().getIdentifier())) {

                        int start = builder.length();

                        // Example: with builder empty and name "Li", the span is recorded as 0 to
                        // 2, before "Li资料变更 " is appended.
                        int end = builder.length() + getName(entry.getValue(), elem).length();

                        arr.put(start, end);
                    }
                    builder.append(getName(entry.getValue(), elem));

                    // Member info is keyed by identifier; without it the plain "资料变更" text is
                    // used.
                    TIMGroupMemberInfo memberInfo = elem.getChangedGroupMemberInfo().get(entry.getValue().getIdentifier());

                    String text = "资料变更";
                    if (memberInfo != null) {
                        if (elem.getMemberInfoList() == null || elem.getMemberInfoList().size() <= 0) {
                            builder.append(text);
                        } else {
                            long shutTime = 0;
                            // If several entries share the identifier, the last one's mute time
                            // wins.
                            for (TIMGroupTipsElemMemberInfo info : elem.getMemberInfoList()) {
                                if (info.getIdentifier().equals(entry.getValue().getIdentifier())) {
                                    shutTime = info.getShutupTime();
                                }
                            }
                            // A positive mute time is in seconds and is divided by 60 before
                            // formatting, so 600 becomes 10 minutes and leftover seconds are
                            // dropped; zero means the mute was lifted.
                            if (shutTime > 0) {
                                // The operator is shown as "你" when it is the current user,
                                // otherwise as "管理员".
                                builder.append("被").append(elem.getOpUser().equals(MyApplication.getMyApplication().getUserInfo().getIdentifier()) ? "你" : "管理员")
                                        .append("禁言").append(DateUtil.min2String((int) (shutTime / 60)));
                            } else {
                                builder.append("被").append(elem.getOpUser().equals(MyApplication.getMyApplication().getUserInfo().getIdentifier()) ? "你" : "管理员")
                                        .append("解除禁言");
                            }
                        }

                    } else {
                        builder.append(text);
                    }

                    // A trailing space separates users, so the finished string also ends with a
                    // space.
                    builder.append(" ");
                }
                spannableString = new SpannableString(builder.toString());

                // Spans can only be set after the final text exists; each recorded start and end
                // pair becomes a colored span that does not grow when text is inserted at either
                // edge.
                for (int i = 0; i < arr.size(); i++) {
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF1A8FF6")), arr.keyAt(i), arr.get(arr.keyAt(i)), Spannable
                            .SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                break;
            default:
                // Tip types without a case produce an empty string.
                spannableString = new SpannableString("");
                break;
        }

        return spannableString;
    }

    /**
     * Picks the display name: empty for a null profile, "你" for the current user, the group name
     * card when non-empty, else the profile nickname.
     */
    private String getName(TIMUserProfile entry, TIMGroupTipsElem elem) {
        String name;

        if (entry == null) {
            name = "";
        } else if (entry.getIdentifier().equals(MyApplication.getMyApplication().getUserInfo().getIdentifier())) {
            name = "你";
        } else {
            TIMGroupMemberInfo memberInfo = elem.getChangedGroupMemberInfo().get(entry.getIdentifier());
            // A non-null but empty name card falls through to the nickname.
            if (memberInfo != null && !memberInfo.getNameCard().equals("")) {
                name = memberInfo.getNameCard();
            } else {
                name = entry.getNickName();
            }
        }

        return name;
    }

    public boolean isSelf() {
        return message.isSelf();
    }

    /**
     * 获取会话摘要
     */
    public String getSummary(String senderNickName) {
        // An empty sender name gives the bare summary; a revoked message joins the name without a
        // colon ("Li撤回了一条消息"); otherwise the result is "Li:" followed by the summary.
        return TextUtils.isEmpty(senderNickName) ? getSummary() : message.status() == TIMMessageStatus.HasRevoked ? senderNickName + getSummary() : senderNickName + ":" + getSummary();
    }

    /**
     * 获取会话摘要
     */
    public String getSummary() {
        // A revoked message always summarizes as the revoke text, whatever its parsed type.
        String summary = getRevokeSummary();

        if (summary != null) {
            return summary;
        }

        // Default for types with no case below, such as typeSytem.
        String data = "自定义消息";
        switch (normalMessage.type) {
            case typeText:
                data = normalMessage.content;
                break;
            case typeFile:
                data = "[文件]";
                break;
            case typeImage:
                data = "[图片]";
                break;
            case typeVoice:
                data = "[语音]";
                break;
            case typeGroupFile:
                data = "[上传群文件]";
                break;
            case typeShareHomework:
                // Share-homework summaries show the model's title, which may be null when the JSON
                // carried none.
                data = normalMessage.title;
                break;
            case typeShareBbs:
                data = "「" + normalMessage.content + "」";
                break;
            case typeGroupTips:
                // Re-renders the group tip from the SDK message rather than using the content
                // stored by the constructor; only the plain text is kept.
                data = getGroupSystemString().toString();
                break;
            case typeSilentAll:
                data = normalMessage.content + "了全员禁言";
                break;
            case typeAnnouncement:
                data = "[发布群公告]";
                break;
            case typeStartVoice:
                // The wording depends on the conversation type of the wrapped message: group chats
                // credit an admin, other chats do not.
                data = message.getConversation().getType() == TIMConversationType.Group ? "管理员发起了语音" : "发起了语音";
                break;
            case typeStopVoice:
                data = message.getConversation().getType() == TIMConversationType.Group ? "管理员结束了语音" : "结束了语音";
                break;
            case typeHomework:
                data = "[完成作业]";
                break;
            case typeReply:
                data = normalMessage.content;
                break;
            case typeDaka:
                data = "[打卡]";
                break;
            case typeDayAnswer:
                data = "[每日一题·答案]";
                break;
            case typeDayQuetiong:
                data = "[每日一题·题目]";
                break;
            case typeMnagerDaka:
                data = "[发起打卡]";
                break;
            case typeManagerHomework:
                data = "[发布作业]";
                break;
        }

        return data;
    }

    public String getGroupSenderName() {
        return message.getSenderProfile().getNickName();
    }


    /**
     * 获取撤回消息的摘要
     */
    public String getRevokeSummary() {
        // Returns null for any message that has not been revoked, which getSummary uses as its
        // signal to go on.
        String summary = null;
        if (message.status() == TIMMessageStatus.HasRevoked) {
            summary = "撤回了一条消息";
        }
        return summary;
    }

    /**
     * 文本消息
     *
     * @param text  消息
     * @param atIds at列表
     */
    public static TIMMessage createTextMessage(String text, List<String> atIds) {
        // Each factory follows one pattern: fill a NormalMessage, serialize it with fastjson, and
        // place the bytes in a single custom element.
        NormalMessage message = new NormalMessage(typeText);
        message.setContent(text);
        // A null or empty list leaves atUsers null, so the field is left out of the JSON.
        if (atIds != null && atIds.size() > 0) {
            message.setAtUsers(atIds);
        }

        TIMMessage msg = new TIMMessage();

        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(JSON.toJSONString(message).getBytes());
        // addElement returns nonzero on failure, and the factory then returns null, so callers
        // must check before sending.
        if (msg.addElement(elem) != 0) {
            msg = null;
        }

        return msg;
    }

    /**
     * 回复消息
     *
     * @param text         消息
     * @param responseName 回复人
     * @param response     回复内容
     * @param responseTime 回复时间
     * @param atIds        at列表
     */
    public static TIMMessage createReplyTextMessage(String text, String responseName, String response, String responseTime, List<String> atIds) {
        NormalMessage message = new NormalMessage(typeReply);
        message.setContent(text);
        // Besides the new text, the quoted reply's content, author and time are stored; the time
        // stays a String here and is read back through getResponseTime.
        message.setResponseContent(response);
        message.setResponseName(responseName);
        message.setResponseTime(responseTime);
        if (atIds != null && atIds.size() > 0) {
            message.setAtUsers(atIds);
        }

        TIMMessage msg = new TIMMessage();

        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(JSON.toJSONString(message).getBytes());
        if (msg.addElement(elem) != 0) {
            msg = null;
        }

        return msg;
    }

    /**
     * 图片消息
     *
     * @param path        路径
     * @param width       宽
     * @param height      高
     */
    public static TIMMessage createImgMessage(String path, int width, int height) {
        NormalMessage message = new NormalMessage(typeImage);
        // Width and height are stored as floats in the model even though ints are passed in.
        message.setHeight(height);
        message.setWidth(width);
        message.setUrl(path);
        TIMMessage msg = new TIMMessage();

        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(JSON.toJSONString(message).getBytes());
        if (msg.addElement(elem) != 0) {
            msg = null;
        }

        return msg;
    }

    /**
     * 创建语音类消息
     *
     * @param path     路径
     * @param duration 时长
     */
    public static TIMMessage createVoiceMessage(String path, int duration) {
        NormalMessage nMessage = new NormalMessage(typeVoice);
        nMessage.setUrl(path);
        // Duration is stored as given, with no unit conversion.
        nMessage.setAudioDuration(duration);
        TIMMessage msg = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(JSON.toJSONString(nMessage).getBytes());
        if (msg.addElement(elem) != 0) {
            msg = null;
        }
        return msg;
    }

    /**
     * 创建文件消息
     *
     * @param path     路径
     * @param fileName 名字
     * @param length   大小
     */
    public static TIMMessage createFileMessage(String path, String fileName, long length) {
        NormalMessage nMessage = new NormalMessage(typeFile);
        nMessage.setUrl(path);
        nMessage.setContent(fileName);
        // contentBytes carries the file size and content carries the file name; getSummary shows
        // only "[文件]".
        nMessage.setContentBytes(length);
        TIMMessage msg = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(JSON.toJSONString(nMessage).getBytes());
        if (msg.addElement(elem) != 0) {
            msg = null;
        }

        return msg;
    }

    /**
     * 创建群文件消息
     *
     * @param fileName 名字
     * @param url      链接
     * @param length   大小
     */
    public static TIMMessage createGroupFileMsg(String fileName, String url, long length) {
        // Same fields as createFileMessage but with the group-file type, which summaries show as
        // "[上传群文件]".
        NormalMessage nMessage = new NormalMessage(typeGroupFile);
        nMessage.setUrl(url);
        nMessage.setContent(fileName);
        nMessage.setContentBytes(length);
        TIMMessage msg = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(JSON.toJSONString(nMessage).getBytes());
        if (msg.addElement(elem) != 0) {
            msg = null;
        }

        return msg;
    }

    /**
     * 创建以管理员身份发起打卡消息
     */
    public static TIMMessage createManagerDakaMsg() {
        // Carries only the type; no content or extra fields are set.
        NormalMessage nMessage = new NormalMessage(typeMnagerDaka);
        TIMMessage msg = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(JSON.toJSONString(nMessage).getBytes());
        if (msg.addElement(elem) != 0) {
            msg = null;
        }
        return msg;
    }


    public static TIMMessage createFinishHomework(String title) {
        NormalMessage nMessage = new NormalMessage(typeHomework);
        // The title goes in content, not in the title field.
        nMessage.setContent(title);
        TIMMessage msg = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(JSON.toJSONString(nMessage).getBytes());
        if (msg.addElement(elem) != 0) {
            msg = null;
        }
        return msg;
    }

    /**
     * 创建打卡消息
     */
    public static TIMMessage createDakaMsg(String time, int total) {
        NormalMessage nMessage = new NormalMessage(typeDaka);
        // The time string goes in content and the total count in number.
        nMessage.setContent(time);
        nMessage.setNumber(total);

        TIMMessage msg = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(JSON.toJSONString(nMessage).getBytes());
        if (msg.addElement(elem) != 0) {
            msg = null;
        }
        return msg;
    }

    /**
     * 创建发起语音消息
     * @param isStart 是否是发起语音 true：发起  false：结束
     * */
    public static TIMMessage createVoiceCallMsg(boolean isStart){

        NormalMessage nMessage;
        // A single factory serves both events; only the type differs, and summaries choose admin
        // or plain wording from the conversation type.
        if(isStart) {
            nMessage = new NormalMessage(typeStartVoice);
        }else {
            nMessage = new NormalMessage(typeStopVoice);
        }

        TIMMessage msg = new TIMMessage();

        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(JSON.toJSONString(nMessage).getBytes());
        if (msg.addElement(elem) != 0) {
            msg = null;
        }
        return msg;
    }

    /**
     * 分享bbs
     *
     * @param mainPost 分享的帖子
     */
    public static TIMMessage createShareBbsMessage(MainPost mainPost) {

        NormalMessage nMessage = new NormalMessage(typeShareBbs);
        JSONObject ext = new JSONObject();
        // When plantId is 4 the share is labeled "问答分享" and carries only subContent; other posts
        // carry a title and, usually, subContent.
        if (mainPost.getPlantId() == 4) {
            nMessage.setContent("问答分享");
            ext.put("subContent", mainPost.getSubContent());
        } else {
            nMessage.setContent("文章分享");
            ext.put("title", mainPost.getTitle());
            // subContent is left out for posts of user 7747
            if (mainPost.getRuserId()!=7747) {
                ext.put("subContent", mainPost.getSubContent());
            }
        }

        // Image URLs arrive as one comma-separated string and only the first URL is shared; the
        // empty check keeps an empty string from producing an empty imageUrls value.
        String imgs[] = mainPost.getImageUrls().split(",");
        if (!TextUtils.isEmpty(mainPost.getImageUrls()) && imgs.length > 0) {
            ext.put("imageUrls", imgs[0]);
        }
        // plantId and id are always stored so the receiving side has the post's identifiers.
        ext.put("plantId", mainPost.getPlantId());
        ext.put("id", mainPost.getId());
        nMessage.setExtJson(ext);

        TIMMessage msg = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(JSON.toJSONString(nMessage).getBytes());
        if (msg.addElement(elem) != 0) {
            msg = null;
        }
        return msg;
    }

    /**
     * 创建Message
     */
    public static TIMMessage createTimMessage(NormalMessage message) {
        // Generic form of the factories above for a model the caller has already filled.
        TIMMessage msg = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(JSON.toJSONString(message).getBytes());
        if (msg.addElement(elem) != 0) {
            msg = null;
        }
        return msg;
    }

    /**
     * Payload model serialized to and from the custom element's JSON; the outer class reads its
     * private fields such as type and content directly.
     */
    public static class NormalMessage {
        private int type;
        //语音时长
        private int audioDuration;
        //打卡
        private int number;
        /**
         * No factory shown sets roomId; it holds whatever the JSON supplies.
         */
        private int roomId;
        //图片参数
        private float width;
        private float height;
        //文件大小
        private long contentBytes;
        private String content;
        private String url;
        //回复类的消息
        private String responseName;
        private String responseContent;
        private String responseTime;
        //标题
        private String title;
        //@列表
        private List<String> atUsers;
        /**
         * Free-form extra data, used by share messages for post details.
         */
        private JSONObject extJson;

        public JSONObject getExtJson() {
            return extJson;
        }

        public void setExtJson(JSONObject extJson) {
            this.extJson = extJson;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<String> getAtUsers() {
            return atUsers;
        }

        public void setAtUsers(List<String> atUsers) {
            this.atUsers = atUsers;
        }

        public float getWidth() {
            return width;
        }

        public void setWidth(float width) {
            this.width = width;
        }

        public float getHeight() {
            return height;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        public long getContentBytes() {
            return contentBytes;
        }

        public void setContentBytes(long contentBytes) {
            this.contentBytes = contentBytes;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public NormalMessage() {
        }

        public NormalMessage(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getAudioDuration() {
            return audioDuration;
        }

        public void setAudioDuration(int audioDuration) {
            this.audioDuration = audioDuration;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getResponseName() {
            return responseName;
        }

        public void setResponseName(String responseName) {
            this.responseName = responseName;
        }

        public String getResponseContent() {
            return responseContent;
        }

        public void setResponseContent(String responseContent) {
            this.responseContent = responseContent;
        }

        public int getNumber() {
            return number;
        }

        public void setNumber(int number) {
            this.number = number;
        }

        public int getRoomId() {
            return roomId;
        }

        public void setRoomId(int roomId) {
            this.roomId = roomId;
        }

        /**
         * The getter returns milliseconds as a long while the setter takes the raw String, so
         * values under 13 characters are taken as seconds: "1500000000" becomes 1500000000000.
         */
        public long getResponseTime() {
            try {
                // The value is parsed only when responseContent is non-empty; otherwise, or when
                // parsing throws, including on a null responseTime, the result is 0.
                if (!TextUtils.isEmpty(responseContent)) {
                    if (responseTime.length() < 13) {
                        return Long.parseLong(responseTime) * 1000;
                    } else {
                        return Long.parseLong(responseTime);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        public void setResponseTime(String responseTime) {
            this.responseTime = responseTime;
        }

        @Override
        public String toString() {
            // Leaves title and extJson out of the output.
            return "NormalMessage{" +
                    "type=" + type +
                    ", audioDuration=" + audioDuration +
                    ", number=" + number +
                    ", roomId=" + roomId +
                    ", width=" + width +
                    ", height=" + height +
                    ", contentBytes=" + contentBytes +
                    ", content='" + content + '\'' +
                    ", url='" + url + '\'' +
                    ", responseName='" + responseName + '\'' +
                    ", responseContent='" + responseContent + '\'' +
                    ", responseTime='" + responseTime + '\'' +
                    ", atUsers=" + atUsers +
                    '}';
        }
    }

    /**
     * Builds offline-push settings from a model alone, without an SDK message, so the caller must
     * pass the conversation type for the voice wording.
     */
    public static TIMMessageOfflinePushSettings getOffLineMsg(NormalMessage normalMessage, TIMConversationType timConversationType){

        TIMMessageOfflinePushSettings offlinePushSettings = new TIMMessageOfflinePushSettings();


        // Types with no case below, such as typeShareHomework and typeGroupTips, get an empty
        // description; there is no revoke handling here.
        String data = "";
        switch (normalMessage.type) {
            case typeText:
                data = normalMessage.content;
                break;
            case typeFile:
                data = "[文件]";
                break;
            case typeImage:
                data = "[图片]";
                break;
            case typeVoice:
                data = "[语音]";
                break;
            case typeGroupFile:
                data = "[上传群文件]";
                break;
            case typeShareBbs:
                data = "「" + normalMessage.content + "」";
                break;
            case typeSilentAll:
                data = normalMessage.content + "了全员禁言";
                break;
            case typeAnnouncement:
                data = "[发布群公告]";
                break;
            case typeStartVoice:
                data = timConversationType == TIMConversationType.Group ? "管理员发起了语音" : "发起了语音";
                break;
            case typeStopVoice:
                data = timConversationType == TIMConversationType.Group ? "管理员结束了语音" : "结束了语音";
                break;
            case typeHomework:
                data = "[完成作业]";
                break;
            case typeReply:
                data = normalMessage.content;
                break;
            case typeDaka:
                data = "[打卡]";
                break;
            case typeDayAnswer:
                data = "[每日一题·答案]";
                break;
            case typeDayQuetiong:
                data = "[每日一题·题目]";
                break;
            case typeMnagerDaka:
                data = "[发起打卡]";
                break;
            case typeManagerHomework:
                data = "[发布作业]";
                break;
        }

        offlinePushSettings.setDescr(data);

        // The extension holds the type number as decimal text, so a voice message carries "3".
        offlinePushSettings.setExt(String.valueOf(normalMessage.getType()).getBytes());



// iOS 推送配置
        TIMMessageOfflinePushSettings.IOSSettings iosSettings = new TIMMessageOfflinePushSettings.IOSSettings();
        // Pushes sent to iOS devices do not change the app badge.
        iosSettings.setBadgeEnabled(false);
        offlinePushSettings.setIosSettings(iosSettings);

        return offlinePushSettings;
    }

}
