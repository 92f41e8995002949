// Stand-in for the app's server: chat (the IM service's server side).
package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collected chat messages (imCollections: type 1 from a group, 2 from a private chat, 3 a quick
 * reply phrase) and voice calls. A call's room (voiceRooms: roomId, owner, and groupId for a group
 * call or from and to for a private one) is an IM room group opened by the IM stand-in's
 * createAVChatRoom hook; ending a call removes it and tells the other side with an end message
 * (type 15), whose number is how the call ended. Also: pinned conversations (groupOrders),
 * uses of @all (atAlls), the send log (imLogs), and each group's status flags for a member,
 * worked out from contact's tables (groupActions, groupActionDone, where a read announcement
 * is kept too, and groupDailyQuestions).
 */
class ChatApi {

    static void register() {
        // Files of chat and forum, sent as a form (bucket, key, file) in place of the cloud store;
        // served back at <root>/<bucket>/<key>, where the app's presigned address points.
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
        StubServer.on("im/addCollection", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject c = new JSONObject();
                c.put("id", StubServer.store.nextId("imCollections"));
                c.put("ruserId", CoreApi.user(request).getIntValue("id"));
                c.put("type", request.getIntValue("type"));
                c.put("origin", request.getString("origin"));
                c.put("content", request.getString("content"));
                c.put("createTime", System.currentTimeMillis());
                if (c.getString("content") == null || c.getString("content").isEmpty()) {
                    throw new ApiError("收藏内容为空");
                }
                StubServer.store.list("imCollections").add(c);
                return c;
            }
        });
        StubServer.on("im/getGroupOrder", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                List<String> ids = new ArrayList<>();
                for (Object o : StubServer.store.list("groupOrders")) {
                    if (((JSONObject) o).getString("identifier").equals(request.getString("identifier"))) {
                        ids.add(((JSONObject) o).getString("conversationId"));
                    }
                }
                return ids;
            }
        });
        StubServer.on("im/addGroupOrder", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                JSONObject order = new JSONObject();
                order.put("identifier", request.getString("identifier"));
                order.put("conversationId", request.getString("conversationId"));
                if (!StubServer.store.list("groupOrders").contains(order)) {
                    StubServer.store.list("groupOrders").add(order);
                }
                return null;
            }
        });
        StubServer.on("im/removeGroupOrder", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                JSONObject order = new JSONObject();
                order.put("identifier", request.getString("identifier"));
                order.put("conversationId", request.getString("conversationId"));
                StubServer.store.list("groupOrders").remove(order);
                return null;
            }
        });
        StubServer.on("im/getGroupStatus", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                String me = CoreApi.user(request).getString("identifier");
                String only = request.getString("groupId");
                List<JSONObject> list = new ArrayList<>();
                for (Object o : StubServer.store.list("imGroups")) {
                    String groupId = ((JSONObject) o).getString("groupId");
                    if ((only == null || only.equals(groupId)) && TIMManager.groupMembers(groupId).contains(me)) {
                        JSONObject status = new JSONObject();
                        status.put("signStatus", pending(groupId, 1, me) != null ? 1 : 0);
                        status.put("workStatus", pending(groupId, 2, me) != null ? 1 : 0);
                        status.put("anStatus", pending(groupId, 3, me) != null ? 1 : 0);
                        status.put("titleStatus", today(groupId, 1) != null ? 1 : 0);
                        status.put("answerStatus", today(groupId, 2) != null ? 1 : 0);
                        JSONObject room = StubServer.store.find("voiceRooms", "groupId", groupId);
                        status.put("chatStatus", room == null ? 0 : room.getIntValue("roomId"));
                        JSONObject item = new JSONObject();
                        item.put("groupId", groupId);
                        item.put("resultStatus", status);
                        list.add(item);
                    }
                }
                return list;
            }
        });
        StubServer.on("im/getAnn", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                String me = CoreApi.user(request).getString("identifier");
                JSONObject ann = pending(request.getString("groupId"), 3, me);
                JSONObject answer = new JSONObject();
                answer.put("list", ann == null ? new ArrayList<>() : Collections.singletonList(ann));
                answer.put("customField", "");
                if (ann != null) {
                    JSONObject read = new JSONObject();
                    read.put("swgId", ann.getIntValue("swgId"));
                    read.put("identifier", me);
                    StubServer.store.list("groupActionDone").add(read);
                }
                return answer;
            }
        });
        StubServer.on("im/getTodayDailyQuestion", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                CoreApi.user(request);
                JSONObject q = today(request.getString("groupId"), request.getIntValue("type"));
                if (q == null) {
                    throw new ApiError("今天还没有每日一题");
                }
                return q;
            }
        });
        StubServer.on("im/insertAtAll", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject at = new JSONObject();
                at.put("ruserId", CoreApi.user(request).getIntValue("id"));
                at.put("date", LocalDate.now().toString());
                StubServer.store.list("atAlls").add(at);
                int count = 0;
                for (Object o : StubServer.store.list("atAlls")) {
                    count += o.equals(at) ? 1 : 0;
                }
                return count;
            }
        });
        StubServer.on("log/log", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                StubServer.store.list("imLogs").add(request);
                return null;
            }
        });
        StubServer.on("im/getSingleRoomId", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                String from = request.getString("fromRuserId");
                String to = request.getString("toRuserId");
                if (StubServer.store.find("users", "identifier", to) == null || to.equals(from)) {
                    throw new ApiError("无法向该用户发起语音");
                }
                JSONObject room = open(from);
                room.put("from", from);
                room.put("to", to);
                TIMManager.sendC2CMessageFromServer(to, from, message(start(room)));
                return room.getIntValue("roomId");
            }
        });
        StubServer.on("im/startGroupVoice", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                String me = request.getString("identifier");
                String groupId = request.getString("groupId");
                if (!TIMManager.groupMembers(groupId).contains(me)) {
                    throw new ApiError("你不在该群中");
                }
                if (StubServer.store.find("voiceRooms", "groupId", groupId) != null) {
                    throw new ApiError("群内已有语音通话");
                }
                JSONObject room = open(me);
                room.put("groupId", groupId);
                TIMManager.sendGroupMessageFromServer(groupId, me, message(start(room)));
                return room.getIntValue("roomId");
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

    /** Opens a call's room held by owner, under the next room number. */
    private static JSONObject open(String owner) {
        int number = StubServer.store.tables.getIntValue("lastRoomId") + 1;
        StubServer.store.tables.put("lastRoomId", number);
        JSONObject room = new JSONObject();
        room.put("roomId", number);
        room.put("owner", owner);
        StubServer.store.list("voiceRooms").add(room);
        TIMManager.createAVChatRoom(String.valueOf(number), owner);
        return room;
    }

    /** The start message (type 14) that calls the others into the room. */
    private static JSONObject start(JSONObject room) {
        JSONObject message = new JSONObject();
        message.put("type", 14);
        message.put("roomId", room.getIntValue("roomId"));
        message.put("number", room.getIntValue("roomId"));
        return message;
    }

    /**
     * The group's newest action of this type (1 check-in, 2 homework, 3 announcement) that another
     * member made and the user has still to do (a check-in: today) or, an announcement, to read.
     */
    private static JSONObject pending(String groupId, int type, String me) {
        JSONObject found = null;
        for (Object o : StubServer.store.list("groupActions")) {
            JSONObject a = (JSONObject) o;
            if (a.getString("groupId").equals(groupId) && a.getIntValue("type") == type && !me.equals(a.getString("identifier"))
                    && (type == 3 || a.getLongValue("endDate") >= System.currentTimeMillis())) {
                found = a;
            }
        }
        for (Object o : StubServer.store.list("groupActionDone")) {
            JSONObject d = (JSONObject) o;
            if (found != null && d.getIntValue("swgId") == found.getIntValue("swgId") && me.equals(d.getString("identifier"))
                    && (type != 1 || LocalDate.now().toString().equals(d.getString("date")))) {
                return null;
            }
        }
        return found;
    }

    /** The daily question of this type (1 question, 2 answer) sent to the group today, newest; null if none. */
    private static JSONObject today(String groupId, int type) {
        JSONObject found = null;
        for (Object o : StubServer.store.list("groupDailyQuestions")) {
            JSONObject q = (JSONObject) o;
            if (q.getString("groupId").equals(groupId) && q.getIntValue("type") == type && LocalDate.now().toString().equals(q.getString("date"))) {
                found = q;
            }
        }
        return found;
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
