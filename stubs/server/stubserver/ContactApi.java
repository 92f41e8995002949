// Stand-in for the app's server: contacts and groups.
package stubserver;

import com.alibaba.fastjson.JSONArray;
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
 * Groups live in the IM stand-in's store: the seed's imGroups are created there at start through
 * its server-side hooks, as are the groups made by createGroup. Group actions (type 1 check-in,
 * 2 homework, 3 announcement), their completions, group files and daily questions are kept here;
 * what the members see of them in the chat is sent into the group as the member who did it.
 */
class ContactApi {

    static void register() {
        // The users beside core.json's, known to the IM service as CoreApi registers those; and their friendships.
        for (Object o : StubServer.store.list("contactUsers")) {
            JSONObject user = (JSONObject) o;
            StubServer.store.list("users").add(user);
            TIMManager.setUserProfile(user.getString("identifier"), user.getString("username"), user.getString("avatar"), user.getIntValue("role"));
        }
        for (Object o : StubServer.store.list("imFriends")) {
            TIMManager.makeFriends(((JSONArray) o).getString(0), ((JSONArray) o).getString(1));
        }
        for (Object o : StubServer.store.list("imGroups")) {
            JSONObject g = (JSONObject) o;
            TIMManager.createGroup(g.getString("groupId"), g.getString("name"), g.getString("faceUrl"), g.getString("owner"),
                    g.getJSONArray("admins").toJavaList(String.class), g.getJSONArray("members").toJavaList(String.class));
        }
        StubServer.on("im/createGroup", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                String owner = CoreApi.user(request).getString("identifier");
                String name = request.getString("name");
                if (name == null || name.trim().isEmpty()) {
                    throw new ApiError("请输入群名称");
                }
                JSONArray members = request.getJSONArray("members") == null ? new JSONArray() : request.getJSONArray("members");
                int last = 10000;
                for (Object o : StubServer.store.list("imGroups")) {
                    last = Math.max(last, ((JSONObject) o).getIntValue("groupId"));
                }
                JSONObject group = new JSONObject();
                group.put("groupId", String.valueOf(last + 1));
                group.put("name", name.trim());
                group.put("faceUrl", "");
                group.put("owner", owner);
                group.put("admins", new JSONArray());
                group.put("members", members);
                StubServer.store.list("imGroups").add(group);
                TIMManager.createGroup(group.getString("groupId"), group.getString("name"), "", owner,
                        Collections.<String>emptyList(), members.toJavaList(String.class));
                return group;
            }
        });
        StubServer.on("im/getJoinedGroup", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                List<JSONObject> list = new ArrayList<>();
                for (Object o : StubServer.store.list("imGroups")) {
                    JSONObject g = (JSONObject) o;
                    if (TIMManager.groupMembers(g.getString("groupId")).contains(request.getString("identifier"))) {
                        JSONObject joined = new JSONObject();
                        joined.put("name", TIMManager.groupName(g.getString("groupId")));
                        list.add(joined);
                    }
                }
                return list;
            }
        });
        StubServer.on("im/getGroupAction", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                // status 2: still running, 1: ended, anything else: all
                int status = request.getIntValue("status");
                long now = System.currentTimeMillis();
                List<JSONObject> list = new ArrayList<>();
                for (Object o : StubServer.store.list("groupActions")) {
                    JSONObject a = (JSONObject) o;
                    boolean running = a.getLongValue("endDate") >= now;
                    if (a.getString("groupId").equals(request.getString("groupId")) && a.getIntValue("type") == request.getIntValue("type")
                            && (status != 2 || running) && (status != 1 || !running)) {
                        list.add(withUndo(a));
                    }
                }
                Collections.reverse(list);
                JSONObject answer = new JSONObject();
                answer.put("list", list);
                answer.put("customField", "");
                return answer;
            }
        });
        StubServer.on("im/createGroupAction", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = CoreApi.user(request);
                String groupId = request.getString("groupId");
                int type = request.getIntValue("type");
                if (!TIMManager.groupMembers(groupId).contains(user.getString("identifier"))) {
                    throw new ApiError("你不在该群中");
                }
                if (request.getString("title") == null || request.getString("title").trim().isEmpty()) {
                    throw new ApiError("请输入标题");
                }
                if (type != 3 && request.getLongValue("endDate") <= System.currentTimeMillis()) {
                    throw new ApiError("截止时间须晚于现在");
                }
                JSONObject a = new JSONObject();
                a.put("swgId", StubServer.store.list("groupActions").size() + 1);
                a.put("groupId", groupId);
                a.put("type", type);
                a.put("title", request.getString("title").trim());
                a.put("content", request.getString("content"));
                a.put("identifier", user.getString("identifier"));
                a.put("username", user.getString("username"));
                a.put("createDate", System.currentTimeMillis());
                a.put("endDate", request.getLongValue("endDate"));
                a.put("isRemind", type == 3 ? 0 : 1);
                StubServer.store.list("groupActions").add(a);
                JSONObject message = new JSONObject();
                message.put("type", type == 1 ? 12 : type == 2 ? 13 : 7);
                message.put("content", a.getString("title"));
                TIMManager.sendGroupMessageFromServer(groupId, user.getString("identifier"), message(message));
                return a;
            }
        });
        StubServer.on("im/finishGroupAction", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                String id = CoreApi.user(request).getString("identifier");
                JSONObject a = StubServer.store.find("groupActions", "swgId", request.get("swgId"));
                if (a == null || a.getIntValue("type") == 3) {
                    throw new ApiError("该打卡或作业不存在");
                }
                if (!TIMManager.groupMembers(a.getString("groupId")).contains(id)) {
                    throw new ApiError("你不在该群中");
                }
                if (a.getLongValue("endDate") < System.currentTimeMillis()) {
                    throw new ApiError(a.getIntValue("type") == 1 ? "打卡已过时效" : "作业已过截止时间");
                }
                if (done(a, id)) {
                    throw new ApiError(a.getIntValue("type") == 1 ? "今天已经打过卡了" : "作业已经完成了");
                }
                JSONObject d = new JSONObject();
                d.put("swgId", a.getIntValue("swgId"));
                d.put("identifier", id);
                d.put("date", LocalDate.now().toString());
                d.put("content", request.getString("content"));
                StubServer.store.list("groupActionDone").add(d);
                int number = 0;
                for (Object o : StubServer.store.list("groupActionDone")) {
                    JSONObject x = (JSONObject) o;
                    if (x.getIntValue("swgId") == a.getIntValue("swgId") && id.equals(x.getString("identifier"))) {
                        number++;
                    }
                }
                JSONObject answer = new JSONObject();
                answer.put("title", a.getString("title"));
                answer.put("number", number);
                return answer;
            }
        });
        StubServer.on("im/sendNotice", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject a = StubServer.store.find("groupActions", "swgId", request.get("swgId"));
                String content = request.getString("content");
                if (a == null || !a.getString("groupId").equals(request.getString("groupId"))) {
                    throw new ApiError("该打卡或作业不存在");
                }
                if (a.getIntValue("isRemind") != 1) {
                    throw new ApiError("已经提醒过了");
                }
                if (content == null || content.trim().isEmpty()) {
                    throw new ApiError("请输入内容");
                }
                JSONArray users = request.getJSONArray("rusers") == null ? new JSONArray() : request.getJSONArray("rusers");
                for (int i = 0; i < users.size(); i++) {
                    JSONObject message = new JSONObject();
                    message.put("type", 1);
                    message.put("content", content.trim());
                    TIMManager.sendC2CMessageFromServer(users.getJSONObject(i).getString("identifier"), a.getString("identifier"), message(message));
                }
                a.put("isRemind", 0);
                return users.size();
            }
        });
        StubServer.on("im/getGroupFile", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                List<JSONObject> list = new ArrayList<>();
                for (Object o : StubServer.store.list("groupFiles")) {
                    JSONObject f = (JSONObject) o;
                    if (f.getString("groupId").equals(request.getString("groupId")) && f.getIntValue("parentId") == request.getIntValue("parentId")) {
                        JSONObject file = (JSONObject) f.clone();
                        file.put("url", url(f.getString("url")));
                        // folders (no url) first
                        list.add(file.getString("url").isEmpty() ? countFolders(list) : list.size(), file);
                    }
                }
                return list;
            }
        });
        StubServer.on("im/addGroupFile", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                String id = CoreApi.user(request).getString("identifier");
                if (!TIMManager.groupMembers(request.getString("groupId")).contains(id)) {
                    throw new ApiError("你不在该群中");
                }
                if (request.getString("name") == null || request.getString("url") == null) {
                    throw new ApiError("文件上传失败");
                }
                JSONObject f = new JSONObject();
                f.put("id", StubServer.store.nextId("groupFiles"));
                f.put("parentId", request.getIntValue("parentId"));
                f.put("groupId", request.getString("groupId"));
                f.put("name", request.getString("name"));
                f.put("url", request.getString("url"));
                f.put("size", request.getLongValue("size"));
                StubServer.store.list("groupFiles").add(f);
                return f;
            }
        });
        StubServer.on("im/getPostDailyQuestion", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                List<JSONObject> list = new ArrayList<>();
                for (Object o : StubServer.store.list("dailyQuestionBank")) {
                    JSONObject q = (JSONObject) ((JSONObject) o).clone();
                    q.put("questionUrl", url(q.getString("questionUrl")));
                    q.put("answerUrl", url(q.getString("answerUrl")));
                    list.add(q);
                }
                return list;
            }
        });
        StubServer.on("im/sendDayliQuestion", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                String id = CoreApi.user(request).getString("identifier");
                JSONObject q = StubServer.store.find("dailyQuestionBank", "ppdtId", request.get("ppdtId"));
                String groupId = request.getString("groupId");
                if (q == null) {
                    throw new ApiError("该题目不存在");
                }
                if (!TIMManager.groupMembers(groupId).contains(id)) {
                    throw new ApiError("你不在该群中");
                }
                int type = request.getIntValue("type") == 2 ? 2 : 1;
                JSONObject posted = new JSONObject();
                posted.put("id", StubServer.store.nextId("groupDailyQuestions"));
                posted.put("groupId", groupId);
                posted.put("ppdtId", q.getIntValue("ppdtId"));
                posted.put("type", type);
                posted.put("title", q.getString("title"));
                posted.put("contentUrl", url(q.getString(type == 2 ? "answerUrl" : "questionUrl")));
                posted.put("createDate", System.currentTimeMillis());
                posted.put("date", LocalDate.now().toString());
                StubServer.store.list("groupDailyQuestions").add(posted);
                JSONObject message = new JSONObject();
                message.put("type", type == 2 ? 9 : 8);
                message.put("content", posted.getString("title"));
                message.put("url", posted.getString("contentUrl"));
                TIMManager.sendGroupMessageFromServer(groupId, id, message(message));
                return posted;
            }
        });
        StubServer.on("im/getDailyQuestionList", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                List<JSONObject> list = new ArrayList<>();
                for (Object o : StubServer.store.list("groupDailyQuestions")) {
                    if (((JSONObject) o).getString("groupId").equals(request.getString("groupId"))) {
                        JSONObject q = (JSONObject) ((JSONObject) o).clone();
                        q.put("contentUrl", url(q.getString("contentUrl")));
                        list.add(0, q);
                    }
                }
                return list;
            }
        });
    }

    /** The action with how many members did it and who has not (for a check-in: today). */
    private static JSONObject withUndo(JSONObject a) {
        JSONObject item = (JSONObject) a.clone();
        JSONArray undo = new JSONArray();
        int doneNum = 0;
        if (a.getIntValue("type") != 3) {
            for (String id : TIMManager.groupMembers(a.getString("groupId"))) {
                if (done(a, id)) {
                    doneNum++;
                } else if (!id.equals(a.getString("identifier"))) {
                    JSONObject user = StubServer.store.find("users", "identifier", id);
                    JSONObject u = new JSONObject();
                    u.put("identifier", id);
                    u.put("nickName", user == null ? id : user.getString("username"));
                    u.put("avatar", user == null ? null : user.getString("avatar"));
                    undo.add(u);
                }
            }
        }
        item.put("doneNum", doneNum);
        item.put("undoUsers", undo);
        return item;
    }

    /** Whether the user did the homework, or checked in today. */
    private static boolean done(JSONObject a, String id) {
        for (Object o : StubServer.store.list("groupActionDone")) {
            JSONObject d = (JSONObject) o;
            if (d.getIntValue("swgId") == a.getIntValue("swgId") && id.equals(d.getString("identifier"))
                    && (a.getIntValue("type") != 1 || LocalDate.now().toString().equals(d.getString("date")))) {
                return true;
            }
        }
        return false;
    }

    private static int countFolders(List<JSONObject> list) {
        int n = 0;
        while (n < list.size() && list.get(n).getString("url").isEmpty()) {
            n++;
        }
        return n;
    }

    /** A seed file's name as the url it is served at; full urls and "" stay. */
    private static String url(String file) {
        return file == null || file.isEmpty() || file.startsWith("http") ? (file == null ? "" : file) : StubServer.store.url(file);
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
