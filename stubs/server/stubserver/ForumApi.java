// Stand-in for the app's server: the forum and its Q&A.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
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
        StubServer.on("bbs/getPlant", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject plant : rows("plants", "status", request.getIntValue("status"))) {
                    int postType = plant.getIntValue("postType");
                    // postType asks for the sections that take that kind of post; isExcept leaves
                    // out the moods, which have a tab of their own.
                    if ((!request.containsKey("postType") || postType == request.getIntValue("postType"))
                            && !(request.getIntValue("isExcept") == 1 && postType == 2)) {
                        list.add(plant);
                    }
                }
                return list;
            }
        });
        StubServer.on("bbs/getPost", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                int viewer = request.getIntValue("ruserId");
                int plantId = request.getIntValue("plantId");
                // Section 2 mixes every section and pages each by its own cursor (lastPostId<section>);
                // section 3, and isFollowing, keep to the authors the viewer follows.
                boolean following = plantId == 3 || request.getIntValue("isFollowing") == 1;
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject row : rows("posts", "status", 2, "isDelete", 1, "isVisible", 1)) {
                    String cursor = plantId == 2 ? "lastPostId" + row.get("plantId") : "lastPostId";
                    if ((plantId == 2 || plantId == 3 || row.getIntValue("plantId") == plantId)
                            && (!following || !rows("follows", "ruserId", viewer, "followId", row.get("ruserId")).isEmpty())
                            && (!request.containsKey(cursor) || row.getIntValue("id") < request.getIntValue(cursor))) {
                        list.add(post(row, viewer));
                    }
                }
                Collections.sort(list, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return b.getIntValue("id") - a.getIntValue("id");
                    }
                });
                return page(list, new JSONObject());
            }
        });
        StubServer.on("bbs/getPostDetail", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                return post(livePost(request.get("postId")), request.getIntValue("ruserId"));
            }
        });
        StubServer.on("bbs/getPostDetailForEdit", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject row = livePost(request.get("postId"));
                if (row.getIntValue("ruserId") != request.getIntValue("ruserId")) {
                    throw new ApiError("只能编辑自己的文章");
                }
                JSONObject post = post(row, request.getIntValue("ruserId"));
                post.put("content", row.getString("content"));
                return post;
            }
        });
        // A new post, or (with "id") a new version of the author's own post.
        StubServer.Endpoint publish = new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int author = forumUser(request.getIntValue("ruserId")).getIntValue("forumId");
                JSONObject plant = StubServer.store.find("plants", "id", request.get("plantId"));
                if (plant == null || plant.getIntValue("postType") == 0) {
                    throw new ApiError("请选择投稿板块");
                }
                String content = request.getString("content") == null ? "" : request.getString("content").trim();
                String images = request.getString("imageUrls") == null ? "" : request.getString("imageUrls");
                if (content.isEmpty() && images.isEmpty()) {
                    throw new ApiError("请输入内容或选择图片");
                }
                JSONObject row = StubServer.store.find("posts", "id", request.get("id"));
                if (row == null) {
                    row = new JSONObject();
                    row.put("id", StubServer.store.nextId("posts"));
                    row.put("ruserId", author);
                    row.put("type", 1);
                    row.put("isDelete", 1);
                    row.put("isVisible", 1);
                    row.put("position", 0);
                    StubServer.store.list("posts").add(row);
                } else if (row.getIntValue("ruserId") != author) {
                    throw new ApiError("只能编辑自己的文章");
                }
                for (String key : new String[]{"plantId", "title", "subjectLabel", "subLabel", "topicId"}) {
                    row.put(key, request.get(key));
                }
                row.put("content", content);
                row.put("imageUrls", images);
                row.put("notiyfUser", request.getString("notifyUsers"));
                // Moods and questions go out at once; articles wait for review.
                row.put("status", plant.getIntValue("postType") == 1 ? 0 : 2);
                row.remove("dealMsg");
                row.put("createTime", System.currentTimeMillis());
                return row.getIntValue("id");
            }
        };
        StubServer.on("bbs/postBBS", publish);
        StubServer.on("bbs/rePostBBS", publish);
        StubServer.on("bbs/transend", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int user = forumUser(request.getIntValue("ruserId")).getIntValue("forumId");
                JSONObject old = livePost(request.get("oldPostId"));
                if (old.getIntValue("type") == 2) {
                    old = livePost(old.get("oldPostId"));
                }
                // The forward shows the original through oldPost; its page shows the original's text.
                JSONObject row = new JSONObject();
                row.put("id", StubServer.store.nextId("posts"));
                row.put("ruserId", user);
                row.put("plantId", request.getIntValue("plantId"));
                row.put("type", 2);
                row.put("oldPostId", old.getIntValue("id"));
                row.put("content", old.getString("content"));
                row.put("imageUrls", "");
                row.put("status", 2);
                row.put("isDelete", 1);
                row.put("isVisible", 1);
                row.put("position", 0);
                row.put("createTime", System.currentTimeMillis());
                StubServer.store.list("posts").add(row);
                return row.getIntValue("id");
            }
        });
        StubServer.on("bbs/deleteArticle", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONArray ids = request.getJSONArray("deleteArray");
                List<JSONObject> posts = new ArrayList<>();
                for (int i = 0; ids != null && i < ids.size(); i++) {
                    JSONObject row = StubServer.store.find("posts", "id", ids.get(i));
                    if (row == null || row.getIntValue("ruserId") != request.getIntValue("ruserId")) {
                        throw new ApiError("只能删除自己的帖子");
                    }
                    posts.add(row);
                }
                for (JSONObject row : posts) {
                    row.put("isDelete", 2);
                }
                return null;
            }
        });
        StubServer.Endpoint collect = new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int user = forumUser(request.getIntValue("ruserId")).getIntValue("forumId");
                int postId = livePost(request.get("postId")).getIntValue("id");
                StubServer.store.list("postCollections").removeAll(rows("postCollections", "ruserId", user, "postId", postId));
                if (request.getBooleanValue("add")) {
                    JSONObject row = new JSONObject();
                    row.put("ruserId", user);
                    row.put("postId", postId);
                    row.put("createTime", System.currentTimeMillis());
                    StubServer.store.list("postCollections").add(row);
                }
                return null;
            }
        };
        StubServer.on("bbs/addColecction", with("add", true, collect));
        StubServer.on("bbs/deleteCollection", collect);
        StubServer.Endpoint follow = new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int user = forumUser(request.getIntValue("ruserId")).getIntValue("forumId");
                int followId = other(request.getIntValue("followId")).getIntValue("forumId");
                if (user == followId) {
                    throw new ApiError("不能关注自己");
                }
                StubServer.store.list("follows").removeAll(rows("follows", "ruserId", user, "followId", followId));
                if (request.getBooleanValue("add")) {
                    JSONObject row = new JSONObject();
                    row.put("ruserId", user);
                    row.put("followId", followId);
                    row.put("createTime", System.currentTimeMillis());
                    StubServer.store.list("follows").add(row);
                }
                return null;
            }
        };
        StubServer.on("bbs/follow", with("add", true, follow));
        StubServer.on("bbs/cancelFollow", follow);
        StubServer.on("bbs/getFocus", people("ruserId", "followId"));
        StubServer.on("bbs/getInviteUser", people("ruserId", "followId"));
        StubServer.on("bbs/getFans", people("followId", "ruserId"));
        StubServer.on("bbs/inviteUser", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int user = forumUser(request.getIntValue("ruserId")).getIntValue("forumId");
                int postId = livePost(request.get("postId")).getIntValue("id");
                int invited = other(request.getIntValue("inviteId")).getIntValue("forumId");
                if (!rows("invites", "postId", postId, "inviteId", invited).isEmpty()) {
                    throw new ApiError("已经邀请过了");
                }
                JSONObject row = new JSONObject();
                row.put("postId", postId);
                row.put("ruserId", user);
                row.put("inviteId", invited);
                row.put("createTime", System.currentTimeMillis());
                StubServer.store.list("invites").add(row);
                return null;
            }
        });
        StubServer.on("bbs/getUserInfo", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int id = other(request.getIntValue("ruserId")).getIntValue("forumId");
                JSONObject card = new JSONObject();
                author(card, id, request.getIntValue("userId"));
                card.put("id", id);
                card.put("username", card.remove("ruserName"));
                card.put("followCount", rows("follows", "ruserId", id).size());
                card.put("followMeCount", rows("follows", "followId", id).size());
                return card;
            }
        });
        StubServer.Endpoint labels = new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                return rows("labels", "labelType", request.getIntValue("labelType"), "isDelete", request.getIntValue("isDelete"));
            }
        };
        StubServer.on("bbs/getLabel", labels);
        StubServer.on("bbs/getUserLabel", with("labelType", 3, labels));
        StubServer.on("bbs/setUserLabel", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = forumUser(request.getIntValue("id"));
                if (rows("labels", "id", request.get("userLabel"), "labelType", 3, "isDelete", 1).isEmpty()) {
                    throw new ApiError("标签不存在");
                }
                user.put("userLabel", request.getIntValue("userLabel"));
                return null;
            }
        });
        StubServer.on("bbs/sendTipOff", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int user = forumUser(request.getIntValue("ruserId")).getIntValue("forumId");
                int type = request.getIntValue("type");
                if (rows("labels", "labelType", 2, "labelName", request.getString("tipType")).isEmpty()) {
                    throw new ApiError("请选择举报类型");
                }
                if (StubServer.store.find(type == 1 ? "posts" : "replies", "id", request.get("objectId")) == null) {
                    throw new ApiError("内容不存在");
                }
                if (!rows("tipOffs", "ruserId", user, "type", type, "objectId", request.get("objectId")).isEmpty()) {
                    throw new ApiError("您已经举报过了");
                }
                String today = LocalDate.now().toString();
                int used = rows("tipOffs", "ruserId", user, "date", today).size();
                if (used >= TIP_OFFS_A_DAY) {
                    throw new ApiError("今日举报次数已用完");
                }
                JSONObject row = new JSONObject();
                for (String key : new String[]{"type", "tipType", "content", "objectUser", "objectId"}) {
                    row.put(key, request.get(key));
                }
                row.put("ruserId", user);
                row.put("date", today);
                StubServer.store.list("tipOffs").add(row);
                JSONObject times = new JSONObject();
                times.put("times", TIP_OFFS_A_DAY);
                times.put("leftTimes", TIP_OFFS_A_DAY - used - 1);
                return times;
            }
        });
        StubServer.on("bbs/searchArticle", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                String word = request.getString("content") == null ? "" : request.getString("content").trim();
                if (word.isEmpty()) {
                    throw new ApiError("请输入关键字");
                }
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject row : rows("posts", "status", 2, "isDelete", 1, "isVisible", 1)) {
                    if (String.valueOf(row.get("title")).contains(word) || String.valueOf(row.get("content")).contains(word)) {
                        list.add(post(row, request.getIntValue("ruserId")));
                    }
                }
                return page(newestFirst(list), request);
            }
        });
        StubServer.on("bbs/getMyWenda", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                int owner = request.getIntValue("ruserId");
                int viewer = request.getIntValue("userId");
                List<JSONObject> list = new ArrayList<>();
                // type 1 the questions the user asked, type 2 the answers they gave
                if (request.getIntValue("type") == 1) {
                    for (JSONObject row : rows("posts", "ruserId", owner, "status", 2, "isDelete", 1)) {
                        JSONObject plant = StubServer.store.find("plants", "id", row.get("plantId"));
                        if (plant != null && plant.getIntValue("postType") == 3) {
                            list.add(post(row, viewer));
                        }
                    }
                } else {
                    for (JSONObject row : rows("replies", "ruserId", owner, "replyType", 3, "parentId", 0, "isDelete", 1)) {
                        list.add(comment(row, viewer));
                    }
                }
                return page(newestFirst(list), request);
            }
        });
        StubServer.on("bbs/getMyComment", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int user = forumUser(request.getIntValue("ruserId")).getIntValue("forumId");
                List<JSONObject> list = new ArrayList<>();
                // type 1 the replies others made to the user's posts and replies, type 2 the user's
                // own, their answers aside (those are listed with the questions)
                for (JSONObject row : rows("replies", "isDelete", 1)) {
                    JSONObject post = StubServer.store.find("posts", "id", row.get("postId"));
                    boolean toMe = row.getIntValue("replyUserId") == user || row.getIntValue("parentId") == 0 && post != null && post.getIntValue("ruserId") == user;
                    if (post != null && (request.getIntValue("type") == 2 ? row.getIntValue("ruserId") == user && row.getIntValue("replyType") != 3
                            : toMe && row.getIntValue("ruserId") != user)) {
                        list.add(comment(row, user));
                    }
                }
                return page(newestFirst(list), request);
            }
        });
        StubServer.on("manager/getSubject", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject category : rows("topicCategories", "type", 2)) {
                    JSONObject kemu = new JSONObject();
                    kemu.put("id", category.get("id"));
                    kemu.put("content", category.get("name"));
                    list.add(kemu);
                }
                return list;
            }
        });
        // Files of chat and forum, sent as a form (bucket, key, file) in place of the cloud store;
        // served back at <root>/<bucket>/<key>, where the app's presigned address points.
    }

    static final int TIP_OFFS_A_DAY = 5;

    /** The people on the other side of the follows where the given field is the asking user, as ForumUser rows, newest first. */
    static StubServer.Endpoint people(final String mine, final String theirs) {
        return new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                int viewer = request.getIntValue("ruserId");
                String param = request.getString("param");
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject follow : newestFirst(rows("follows", mine, viewer))) {
                    JSONObject user = StubServer.store.find("users", "forumId", follow.get(theirs));
                    if (user != null && (param == null || user.getString("username").contains(param))
                            && (!request.containsKey("preTime") || follow.getLongValue("createTime") < request.getLongValue("preTime"))) {
                        JSONObject out = new JSONObject();
                        out.put("id", user.get("forumId"));
                        out.put("ruserId", follow.get("ruserId"));
                        out.put("followId", follow.get("followId"));
                        out.put("username", user.getString("username"));
                        out.put("avatar", user.getString("avatar"));
                        out.put("userIsVip", user.getIntValue("isVip"));
                        out.put("alreadyFollow", rows("follows", "ruserId", viewer, "followId", user.get("forumId")).isEmpty() ? 0 : 1);
                        out.put("alreadyInvite", rows("invites", "postId", request.get("postId"), "inviteId", user.get("forumId")).isEmpty() ? 0 : 1);
                        out.put("focusTime", follow.get("createTime"));
                        list.add(out);
                    }
                }
                // preTime, the time of the last one shown, replaces the page number.
                if (request.containsKey("preTime")) {
                    request.put("pageNum", 1);
                }
                return page(list, request);
            }
        };
    }

    /** The post, unless it is gone. */
    static JSONObject livePost(Object id) throws ApiError {
        JSONObject row = StubServer.store.find("posts", "id", id);
        if (row == null || row.getIntValue("isDelete") != 1) {
            throw new ApiError("该帖子已被删除");
        }
        return row;
    }

    /** Another user, named by forum id. */
    static JSONObject other(int forumId) throws ApiError {
        JSONObject user = StubServer.store.find("users", "forumId", forumId);
        if (user == null) {
            throw new ApiError("用户不存在");
        }
        return user;
    }

    /** A reply with the post it belongs to, as MyComment reads it. */
    static JSONObject comment(JSONObject row, int viewer) {
        JSONObject comment = reply(row, viewer);
        comment.put("post", post(StubServer.store.find("posts", "id", row.get("postId")), viewer));
        return comment;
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
        JSONObject topic = row.getIntValue("topicId") > 0 ? StubServer.store.find("topics", "id", row.get("topicId")) : null;
        if (topic != null) {
            post.put("topicDetail", topic);
            post.put("topicTitle", topic.getString("title"));
            post.put("topicNumber", topic.getIntValue("id"));
        }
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
