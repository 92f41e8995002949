// Stand-in for the app's server: chat (the IM service's server side).
package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Collected chat messages (imCollections: type 1 from a group, 2 from a private chat, 3 a quick
 * reply phrase) and voice calls. A call's room (voiceRooms: roomId, owner, and groupId for a group
 * call or from and to for a private one) is an IM room group opened by the IM stand-in's
 * createAVChatRoom hook; ending a call removes it and tells the other side with an end message
 * (type 15), whose number is how the call ended.
 */
class ChatApi {

    static void register() {
        StubServer.on("im/getCollection", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                List<JSONObject> list = new ArrayList<>();
                for (Object o : StubServer.store.list("imCollections")) {
                    JSONObject c = (JSONObject) o;
                    if (c.getIntValue("ruserId") == userId && c.getIntValue("type") != 3) {
                        list.add(0, c);
                    }
                }
                return list;
            }
        });
        StubServer.on("im/finishSingle", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                String from = request.getString("fromRuserId");
                String to = request.getString("toRuserId");
                String me = request.getString("ruserId");
                if (me == null || !me.equals(from) && !me.equals(to)) {
                    throw new ApiError("你不在该通话中");
                }
                JSONObject room = null;
                for (Object o : StubServer.store.list("voiceRooms")) {
                    JSONObject r = (JSONObject) o;
                    if (from.equals(r.getString("from")) && to.equals(r.getString("to"))) {
                        room = r;
                    }
                }
                if (room == null) {
                    throw new ApiError("通话已结束");
                }
                JSONObject message = end(room);
                message.put("number", request.getIntValue("type"));
                message.put("audioDuration", request.getIntValue("duration"));
                TIMManager.sendC2CMessageFromServer(me.equals(from) ? to : from, me, message(message));
                return null;
            }
        });
        StubServer.on("im/finishGroupVoice", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                String me = request.getString("identifier");
                String groupId = request.getString("groupId");
                JSONObject room = StubServer.store.find("voiceRooms", "groupId", groupId);
                if (room == null) {
                    throw new ApiError("当前没有语音通话");
                }
                if (!room.getString("owner").equals(me)) {
                    throw new ApiError("只有发起人可以结束语音通话");
                }
                TIMManager.sendGroupMessageFromServer(groupId, me, message(end(room)));
                return null;
            }
        });
    }

    /** Closes the room; answers the end message to tell of it. */
    private static JSONObject end(JSONObject room) {
        StubServer.store.list("voiceRooms").remove(room);
        TIMManager.dismissGroup(room.getString("roomId"));
        JSONObject message = new JSONObject();
        message.put("type", 15);
        message.put("roomId", room.getIntValue("roomId"));
        return message;
    }

    /** A custom IM message carrying the app's message JSON. */
    private static TIMMessage message(JSONObject normalMessage) {
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(normalMessage.toJSONString().getBytes(StandardCharsets.UTF_8));
        TIMMessage msg = new TIMMessage();
        msg.addElement(elem);
        return msg;
    }
}
