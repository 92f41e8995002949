// Stand-in for the app's server: the forum and its Q&A.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Tables (seed/forum.json). Users are the rows of "users" (core.json), named here by their forumId.
 * plants: sections {id, name, position, postType (1 articles, 2 moods, 3 questions, 0 a feed no one
 * posts to), status}. labels: {id, labelName, labelType (1 mood label, 2 report reason, 3 user
 * label), isDelete (1 in use)}. posts: {id, ruserId, plantId, type (1 own, 2 forwarded, oldPostId
 * then names the original), title, content (the plain text), imageUrls, subjectLabel, subLabel,
 * topicId, status (0 in review, 1 refused with dealMsg, 2 passed), isDelete (1 live, 2 deleted),
 * isVisible, position (pinned above 0), createTime}. replies: {id, postId, ruserId, parentId (0 for
 * a comment or an answer, else the comment it sits under), replyUserId (whom it answers), replyType
 * (1 comment, 2 mood comment, 3 answer), content, isDelete, isVisible, createTime}. follows:
 * {ruserId, followId, createTime}. zans: {ruserId, type (1 post like, 2 reply like, 3 reply
 * dislike), objectId}. postCollections: {ruserId, postId, createTime}.
 */
class ForumApi {

    static void register() {
        StubServer.on("bbs/getReply", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                int viewer = request.getIntValue("userId");
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject row : rows("replies", "postId", request.get("postId"), "parentId", request.getIntValue("parentId"), "isDelete", 1)) {
                    if (!request.containsKey("nextTime") || row.getLongValue("createTime") < request.getLongValue("nextTime")) {
                        list.add(reply(row, viewer));
                    }
                }
                final int order = request.getIntValue("orderType");
                // 1 by likes, then newest; 2 oldest first; 3 newest first (paged by nextTime)
                Collections.sort(list, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        int byLikes = order == 1 ? b.getIntValue("goodCount") - a.getIntValue("goodCount") : 0;
                        int byTime = Long.compare(b.getLongValue("createTime"), a.getLongValue("createTime"));
                        return byLikes != 0 ? byLikes : order == 2 ? -byTime : byTime;
                    }
                });
                return page(list, request);
            }
        });
        StubServer.on("bbs/sendReply", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int author = forumUser(request.getIntValue("ruserId")).getIntValue("forumId");
                String content = request.getString("content");
                if (content == null || content.trim().isEmpty()) {
                    throw new ApiError("请输入内容");
                }
                JSONObject post = StubServer.store.find("posts", "id", request.get("postId"));
                if (post == null || post.getIntValue("isDelete") != 1) {
                    throw new ApiError("该帖子已被删除");
                }
                JSONObject row = new JSONObject();
                row.put("id", StubServer.store.nextId("replies"));
                row.put("postId", post.getIntValue("id"));
                row.put("ruserId", author);
                row.put("parentId", 0);
                row.put("replyUserId", 0);
                if (request.getIntValue("parentId") > 0) {
                    JSONObject parent = StubServer.store.find("replies", "id", request.get("parentId"));
                    if (parent == null || parent.getIntValue("isDelete") != 1) {
                        throw new ApiError("该回复已被删除");
                    }
                    // A reply to a reply sits under the same comment and names whom it answers.
                    row.put("parentId", parent.getIntValue("parentId") > 0 ? parent.getIntValue("parentId") : parent.getIntValue("id"));
                    row.put("replyUserId", parent.getIntValue("ruserId"));
                }
                row.put("replyType", request.getIntValue("replyType"));
                row.put("content", content.trim());
                row.put("isDelete", 1);
                row.put("isVisible", 1);
                row.put("createTime", System.currentTimeMillis());
                StubServer.store.list("replies").add(row);
                return reply(row, author);
            }
        });
        StubServer.Endpoint zan = new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int user = forumUser(request.getIntValue("ruserId")).getIntValue("forumId");
                int type = request.getIntValue("type");
                int objectId = request.getIntValue("objectId");
                if (StubServer.store.find(type == 1 ? "posts" : "replies", "id", objectId) == null) {
                    throw new ApiError("内容不存在");
                }
                // A like and a dislike of the same reply exclude each other.
                int other = type == 2 ? 3 : type == 3 ? 2 : 0;
                StubServer.store.list("zans").removeAll(rows("zans", "ruserId", user, "type", type, "objectId", objectId));
                StubServer.store.list("zans").removeAll(rows("zans", "ruserId", user, "type", other, "objectId", objectId));
                if (request.getBooleanValue("add")) {
                    JSONObject row = new JSONObject();
                    row.put("ruserId", user);
                    row.put("type", type);
                    row.put("objectId", objectId);
                    StubServer.store.list("zans").add(row);
                }
                return null;
            }
        };
        StubServer.on("bbs/addZan", with("add", true, zan));
        StubServer.on("bbs/deleteZan", zan);
        StubServer.on("bbs/deleteReply", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                JSONArray replies = request.getJSONArray("replyArray");
                for (int i = 0; replies != null && i < replies.size(); i++) {
                    JSONObject row = StubServer.store.find("replies", "id", replies.getJSONObject(i).get("id"));
                    if (row != null) {
                        row.put("isDelete", 2);
                    }
                }
                return null;
            }
        });
        StubServer.on("bbs/getMyArticle", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                int owner = request.getIntValue("ruserId");
                int viewer = request.getIntValue("userId");
                List<JSONObject> list = new ArrayList<>();
                // Posts still in review or refused are shown to their author only.
                if (viewer == owner || request.getIntValue("status") == 2) {
                    for (JSONObject row : rows("posts", "ruserId", owner, "status", request.getIntValue("status"), "isDelete", 1)) {
                        JSONObject plant = StubServer.store.find("plants", "id", row.get("plantId"));
                        boolean wanted = request.containsKey("plantId") ? row.getIntValue("plantId") == request.getIntValue("plantId")
                                : plant != null && plant.getIntValue("postType") == 1;
                        if (wanted) {
                            list.add(post(row, viewer));
                        }
                    }
                }
                return page(newestFirst(list), request);
            }
        });
        StubServer.on("bbs/getMyCollection", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int user = forumUser(request.getIntValue("ruserId")).getIntValue("forumId");
                List<JSONObject> collected = newestFirst(rows("postCollections", "ruserId", user));
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject collection : collected) {
                    JSONObject row = StubServer.store.find("posts", "id", collection.get("postId"));
                    if (row != null && row.getIntValue("isDelete") == 1) {
                        list.add(post(row, user));
                    }
                }
                return page(list, request);
            }
        });
    }

    /** The endpoint, called with the key set in its request. */
    static StubServer.Endpoint with(final String key, final Object value, final StubServer.Endpoint endpoint) {
        return new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                request.put(key, value);
                return endpoint.handle(request);
            }
        };
    }

    /** The rows of the table whose fields equal the values (given as key, value, ...), compared as text. */
    static List<JSONObject> rows(String table, Object... keyValues) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = StubServer.store.list(table);
        for (int i = 0; i < all.size(); i++) {
            JSONObject row = all.getJSONObject(i);
            boolean match = true;
            for (int k = 0; k < keyValues.length; k += 2) {
                match &= String.valueOf(row.get((String) keyValues[k])).equals(String.valueOf(keyValues[k + 1]));
            }
            if (match) {
                found.add(row);
            }
        }
        return found;
    }

    /** The user whose forum id this is, or a refusal that asks for a new sign-in. */
    static JSONObject forumUser(int forumId) throws ApiError {
        JSONObject user = StubServer.store.find("users", "forumId", forumId);
        if (user == null) {
            throw new ApiError(99999, "请重新登录");
        }
        return user;
    }

    /** Adds who wrote it, as the viewer sees them: name, avatar, label, VIP and whether followed. */
    static void author(JSONObject out, int forumId, int viewer) {
        JSONObject user = StubServer.store.find("users", "forumId", forumId);
        JSONObject label = user == null ? null : StubServer.store.find("labels", "id", user.get("userLabel"));
        out.put("ruserName", user == null ? "" : user.getString("username"));
        out.put("avatar", user == null ? null : user.getString("avatar"));
        out.put("userIsVip", user == null ? 0 : user.getIntValue("isVip"));
        out.put("labelName", label == null ? null : label.getString("labelName"));
        out.put("alreadyFollow", rows("follows", "ruserId", viewer, "followId", forumId).isEmpty() ? 0 : 1);
    }

    /** A post as the app reads it (MainPost): its text as subContent, content the address of its page. */
    static JSONObject post(JSONObject row, int viewer) {
        JSONObject post = (JSONObject) row.clone();
        int id = row.getIntValue("id");
        JSONObject plant = StubServer.store.find("plants", "id", row.get("plantId"));
        author(post, row.getIntValue("ruserId"), viewer);
        post.put("plantName", plant == null ? "" : plant.getString("name"));
        post.put("subContent", row.getString("content"));
        post.put("content", page(row));
        post.put("sharedUrl", post.getString("content"));
        post.put("goodCount", rows("zans", "type", 1, "objectId", id).size());
        post.put("alreadyGood", rows("zans", "type", 1, "objectId", id, "ruserId", viewer).isEmpty() ? 0 : 1);
        post.put("replyCount", rows("replies", "postId", id, "parentId", 0, "isDelete", 1).size());
        post.put("collectionCount", rows("postCollections", "postId", id).size());
        post.put("alreadyCollection", rows("postCollections", "postId", id, "ruserId", viewer).isEmpty() ? 0 : 1);
        JSONObject old = row.getIntValue("type") == 2 ? StubServer.store.find("posts", "id", row.get("oldPostId")) : null;
        if (old != null) {
            post.put("oldPost", post(old, viewer));
        }
        return post;
    }

    /** A reply as the app reads it (Reply), with its votes, its own replies' count and whom it answers. */
    static JSONObject reply(JSONObject row, int viewer) {
        JSONObject reply = (JSONObject) row.clone();
        int id = row.getIntValue("id");
        JSONObject post = StubServer.store.find("posts", "id", row.get("postId"));
        JSONObject answered = StubServer.store.find("users", "forumId", row.get("replyUserId"));
        author(reply, row.getIntValue("ruserId"), viewer);
        reply.put("postUser", post == null ? 0 : post.getIntValue("ruserId"));
        reply.put("replyUserName", answered == null ? null : answered.getString("username"));
        reply.put("goodCount", rows("zans", "type", 2, "objectId", id).size());
        reply.put("badCount", rows("zans", "type", 3, "objectId", id).size());
        reply.put("alreadyGood", rows("zans", "type", 2, "objectId", id, "ruserId", viewer).isEmpty() ? 0 : 1);
        reply.put("alreadyBad", rows("zans", "type", 3, "objectId", id, "ruserId", viewer).isEmpty() ? 0 : 1);
        reply.put("subReplyCount", rows("replies", "parentId", id, "isDelete", 1).size());
        return reply;
    }

    /** The post's text as a small web page among the served files, and its address. */
    static String page(JSONObject row) {
        String name = "post-" + row.getIntValue("id") + ".html";
        String text = String.valueOf(row.get("content")).replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>");
        String html = "<html><head><meta charset=\"utf-8\"></head><body>" + text + "</body></html>";
        StubServer.store.files.put(name, html.getBytes(StandardCharsets.UTF_8));
        return StubServer.store.url(name);
    }

    static List<JSONObject> newestFirst(List<JSONObject> list) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.getLongValue("createTime"), a.getLongValue("createTime"));
            }
        });
        return list;
    }

    /** Page pageNum (from 1) of pageRow rows: {list, totalCount}. */
    static JSONObject page(List<JSONObject> list, JSONObject request) {
        int row = request.getIntValue("pageRow") > 0 ? request.getIntValue("pageRow") : 20;
        int from = Math.min(list.size(), (Math.max(1, request.getIntValue("pageNum")) - 1) * row);
        JSONObject page = new JSONObject();
        page.put("list", new ArrayList<>(list.subList(from, Math.min(list.size(), from + row))));
        page.put("totalCount", list.size());
        return page;
    }
}
