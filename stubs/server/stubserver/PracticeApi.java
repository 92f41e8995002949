// Stand-in for the app's server: question practice and the question tools.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables (seed/practice.json): topicCategories (flat category tree: parentId, type 1 container,
 * 2 chapter group, 3 section, volume), topics (type 1 single, 2 multiple, 4 judge; item one option
 * a line; answer the letters, e.g. "A,C"; core its points), papers (topicIds; type as the history
 * labels it: 2 practice, 4 a card's exercises), exams (a user's sitting of a paper: status 2 once
 * submitted, costTime in minutes, answers [{topicId, answer}]), topicCollections ({userId, topicId}),
 * notes ({ruserId, type 1 card / 2 topic / 3 subjective, tcid, note}), wrongCleared (a topic taken
 * out of a user's error book: wrong answers up to that exam id no longer count), answerVotes,
 * lawTitles and laws (articles by titleId), and reportSetting.
 * Cards and courses are read from the course part's tables, questions to teachers from
 * userQuestions (SubjectiveApi).
 */
class PracticeApi {

    static void register() {
        StubServer.on("mock/practiceHistory", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                List<JSONObject> exams = exams(CoreApi.user(request).getIntValue("id"));
                Collections.reverse(exams);
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject exam : exams) {
                    JSONObject paper = StubServer.store.find("papers", "id", exam.get("paperId"));
                    JSONObject stats = stats(exam);
                    JSONObject row = new JSONObject();
                    row.put("id", exam.getIntValue("id"));
                    row.put("createTime", exam.getLongValue("createTime"));
                    row.put("status", exam.getIntValue("status"));
                    row.put("costTime", exam.getIntValue("costTime"));
                    row.put("paperId", paper.getIntValue("id"));
                    row.put("title", paper.getString("title"));
                    row.put("type", paper.getIntValue("type"));
                    row.put("volume", paper.getIntValue("volume"));
                    row.put("topicNum", stats.getIntValue("topicNum"));
                    row.put("doneTopic", stats.getIntValue("done"));
                    row.put("score", stats.getIntValue("score"));
                    row.put("totalCore", stats.getIntValue("totalCore"));
                    rows.add(row);
                }
                return page(rows, request);
            }
        });
        StubServer.on("mock/examDetail", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                JSONObject exam = StubServer.store.find("exams", "id", request.get("examId"));
                if (exam == null || exam.getIntValue("userId") != userId) {
                    throw new ApiError("未找到该练习记录");
                }
                Map<Integer, String> answers = answers(exam);
                JSONArray topicList = new JSONArray();
                for (Integer topicId : topicIds(exam)) {
                    JSONObject topic = topicView(topic(topicId), userId);
                    topic.put("yourAnswer", answers.containsKey(topicId) ? answers.get(topicId) : "");
                    topicList.add(topic);
                }
                JSONObject detail = new JSONObject();
                detail.put("topicList", topicList);
                detail.put("data", categoryResult(exam));
                detail.put("done", stats(exam).getIntValue("done"));
                return detail;
            }
        });
        StubServer.on("study/getDataReport", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                return dataReport(CoreApi.user(request).getIntValue("id"));
            }
        });
        StubServer.on("study/getStudyReport", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                LocalDate today = LocalDate.now();
                List<LocalDate> days = new ArrayList<>();
                int times = 0, done = 0, right = 0, cosTime = 0, totalDone = 0;
                for (JSONObject exam : exams(CoreApi.user(request).getIntValue("id"))) {
                    JSONObject stats = stats(exam);
                    LocalDate day = day(exam.getLongValue("createTime"));
                    if (!days.contains(day)) {
                        days.add(day);
                    }
                    totalDone += stats.getIntValue("done");
                    if (day.equals(today)) {
                        times++;
                        done += stats.getIntValue("done");
                        right += stats.getIntValue("right");
                        cosTime += exam.getIntValue("costTime");
                    }
                }
                JSONObject report = new JSONObject();
                report.put("times", times);
                report.put("done", done);
                report.put("correctNum", right);
                report.put("correctRate", done == 0 ? 0 : (double) right / done);
                report.put("cosTime", cosTime);
                report.put("dayCount", days.size());
                report.put("totalDone", totalDone);
                return report;
            }
        });
        StubServer.on("study/listTreeCategoryAndNoteNum", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                Map<Integer, int[]> counts = new HashMap<>();
                JSONArray subjective = new JSONArray();
                for (JSONObject note : notes(userId, 2)) {
                    JSONObject topic = topic(note.getIntValue("tcid"));
                    if (topic != null) {
                        count(counts, topic, 1);
                    }
                }
                for (JSONObject note : notes(userId, 3)) {
                    JSONObject item = new JSONObject();
                    item.put("id", note.getIntValue("tcid"));
                    item.put("note", note.getString("note"));
                    subjective.add(item);
                }
                JSONObject data = new JSONObject();
                data.put("category", tree(0, counts, false));
                data.put("subjective", subjective);
                return data;
            }
        });
        StubServer.on("study/selectPersonNoteCourse", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                Map<Integer, JSONObject> courses = new LinkedHashMap<>();
                for (JSONObject note : notes(CoreApi.user(request).getIntValue("id"), 1)) {
                    JSONObject card = StubServer.store.find("courseCards", "id", note.get("tcid"));
                    if (card == null) {
                        continue;
                    }
                    int courseId = card.getIntValue("courseId");
                    if (!courses.containsKey(courseId)) {
                        JSONObject course = new JSONObject();
                        course.put("courseId", courseId);
                        JSONObject row = StubServer.store.find("courses", "id", courseId);
                        course.put("name", row == null ? "" : row.getString("name"));
                        courses.put(courseId, course);
                    }
                    courses.get(courseId).put("noteNum", courses.get(courseId).getIntValue("noteNum") + 1);
                }
                return new JSONArray(new ArrayList<Object>(courses.values()));
            }
        });
        StubServer.on("study/selectPersonNoteCard", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                List<JSONObject> notes = notes(CoreApi.user(request).getIntValue("id"), 1);
                Collections.reverse(notes);
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject note : notes) {
                    JSONObject card = StubServer.store.find("courseCards", "id", note.get("tcid"));
                    if (card != null && card.getIntValue("courseId") == request.getIntValue("courseId")) {
                        JSONObject row = new JSONObject();
                        row.put("tcid", card.getIntValue("id"));
                        row.put("name", card.getString("name"));
                        row.put("note", note.getString("note"));
                        rows.add(row);
                    }
                }
                return page(rows, request);
            }
        });
        StubServer.on("study/getTopicByQuestion", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                JSONObject question = StubServer.store.find("userQuestions", "id", request.get("questionId"));
                if (question == null || question.getIntValue("ruserId") != userId) {
                    throw new ApiError("问题不存在");
                }
                if (question.getIntValue("type") == 2) {
                    JSONObject subjective = StubServer.store.find("subjectives", "id", question.get("topicId"));
                    if (subjective != null) {
                        return SubjectiveApi.view(subjective, userId);
                    }
                } else if (question.getIntValue("type") == 1 && topic(question.getIntValue("topicId")) != null) {
                    JSONObject topic = topicView(topic(question.getIntValue("topicId")), userId);
                    topic.put("questions", SubjectiveApi.thread(question));
                    return topic;
                }
                throw new ApiError("题目不存在");
            }
        });
        StubServer.on("manager/listTreeCategoryAndTopicNum", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                Map<Integer, int[]> counts = new HashMap<>();
                if (request.getIntValue("examType") == 2) {
                    Map<Integer, Integer> wrong = wrongTimes(userId);
                    for (Integer topicId : wrong.keySet()) {
                        if (matches(wrong.get(topicId), request.getIntValue("wrongTimes"))) {
                            count(counts, topic(topicId), 1);
                        }
                    }
                    return tree(0, counts, false);
                }
                Map<Integer, int[]> answered = answered(userId);
                for (Object o : StubServer.store.list("topics")) {
                    int[] mine = answered.get(((JSONObject) o).getIntValue("id"));
                    count(counts, (JSONObject) o, 1, mine == null ? 0 : 1, mine == null ? 0 : mine[1], mine == null ? 0 : mine[0]);
                }
                return tree(0, counts, true);
            }
        });
        StubServer.on("manager/autoCreateCategoryTopicPaper", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                JSONObject category = StubServer.store.find("topicCategories", "id", request.get("categoryId"));
                if (category == null) {
                    throw new ApiError("未找到该分类");
                }
                List<Integer> years = request.containsKey("topicYears") ? JSONArray.parseArray(request.getString("topicYears"), Integer.class) : null;
                Map<Integer, Integer> wrong = wrongTimes(userId);
                Map<Integer, int[]> answered = answered(userId);
                List<Integer> fresh = new ArrayList<>(), seen = new ArrayList<>();
                for (JSONObject topic : topicsIn(category.getIntValue("id"))) {
                    int id = topic.getIntValue("id");
                    if (request.getIntValue("examType") == 2) {
                        if (wrong.containsKey(id) && matches(wrong.get(id), request.getIntValue("wrongTimes"))) {
                            fresh.add(id);
                        }
                    } else if (years == null || years.contains(topic.getInteger("year"))) {
                        (answered.containsKey(id) ? seen : fresh).add(id);
                    }
                }
                fresh.addAll(seen);
                if (fresh.isEmpty()) {
                    throw new ApiError(request.getIntValue("examType") == 2 ? "当前章节下没有错题" : "当前章节下没有题目");
                }
                int topicNum = request.getIntValue("topicNum") > 0 ? request.getIntValue("topicNum") : 10;
                return paper(userId, category.getString("name"), category, fresh.subList(0, Math.min(topicNum, fresh.size())));
            }
        });
        StubServer.on("study/smartPaper", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                // The user's wrong topics first, then the ones never answered, then the rest.
                List<Integer> ids = new ArrayList<>(wrongTimes(userId).keySet());
                Map<Integer, int[]> answered = answered(userId);
                for (int pass = 0; pass < 2; pass++) {
                    for (Object o : StubServer.store.list("topics")) {
                        int id = ((JSONObject) o).getIntValue("id");
                        if (!ids.contains(id) && answered.containsKey(id) == (pass == 1)) {
                            ids.add(id);
                        }
                    }
                }
                return paper(userId, "智能练习", null, ids.subList(0, Math.min(10, ids.size())));
            }
        });
        StubServer.on("mock/saveExam", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                if (StubServer.store.find("papers", "id", request.get("paperId")) == null) {
                    throw new ApiError("试卷不存在");
                }
                JSONObject exam = new JSONObject();
                exam.put("id", StubServer.store.nextId("exams"));
                exam.put("userId", userId);
                exam.put("paperId", request.getIntValue("paperId"));
                exam.put("status", 1);
                exam.put("createTime", System.currentTimeMillis());
                StubServer.store.list("exams").add(exam);
                // The app reads the exam id from a response nested in the data.
                JSONObject inner = new JSONObject();
                inner.put("code", 0);
                inner.put("msg", "");
                inner.put("data", exam.getIntValue("id"));
                return inner;
            }
        });
        StubServer.on("manager/listTopicByPaper", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject paper = StubServer.store.find("papers", "id", request.get("paperId"));
                if (paper == null) {
                    throw new ApiError("试卷不存在");
                }
                return views(paper.getJSONArray("topicIds").toJavaList(Integer.class), CoreApi.user(request).getIntValue("id"));
            }
        });
        StubServer.on("mock/dealResultTwo", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                JSONObject exam = StubServer.store.find("exams", "id", request.get("examId"));
                if (exam == null || exam.getIntValue("userId") != userId) {
                    throw new ApiError("未找到该练习");
                }
                if (exam.getIntValue("status") == 2) {
                    throw new ApiError("该练习已提交");
                }
                JSONArray answers = new JSONArray();
                JSONArray data = request.getJSONArray("data");
                for (int i = 0; data != null && i < data.size(); i++) {
                    String answer = data.getJSONObject(i).getString("answer");
                    if (answer != null && !answer.trim().isEmpty()) {
                        JSONObject row = new JSONObject();
                        row.put("topicId", data.getJSONObject(i).getIntValue("topicid"));
                        row.put("answer", answer);
                        answers.add(row);
                    }
                }
                exam.put("answers", answers);
                exam.put("costTime", request.getIntValue("cosTime"));
                exam.put("status", 2);
                return categoryResult(exam);
            }
        });
        StubServer.on("mock/addCollection", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                if (topic(request.getIntValue("topicId")) == null) {
                    throw new ApiError("题目不存在");
                }
                if (collection(userId, request.getIntValue("topicId")) == null) {
                    JSONObject row = new JSONObject();
                    row.put("userId", userId);
                    row.put("topicId", request.getIntValue("topicId"));
                    StubServer.store.list("topicCollections").add(row);
                }
                return null;
            }
        });
        StubServer.on("mock/deleteCollection", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                StubServer.store.list("topicCollections").remove(collection(CoreApi.user(request).getIntValue("id"), request.getIntValue("topicId")));
                return null;
            }
        });
        StubServer.on("mock/listTreeCategoryAndCollNum", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                Map<Integer, int[]> counts = new HashMap<>();
                for (Object o : StubServer.store.list("topics")) {
                    if (collection(userId, ((JSONObject) o).getIntValue("id")) != null) {
                        count(counts, (JSONObject) o, 1);
                    }
                }
                return tree(0, counts, false);
            }
        });
        StubServer.on("mock/collCategoryTopic", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                List<Integer> ids = new ArrayList<>();
                for (JSONObject topic : topicsIn(request.getIntValue("categoryId"))) {
                    if (collection(userId, topic.getIntValue("id")) != null) {
                        ids.add(topic.getIntValue("id"));
                    }
                }
                return views(ids, userId);
            }
        });
        StubServer.on("study/noteCategoryTopic", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                List<Integer> ids = new ArrayList<>();
                for (JSONObject topic : topicsIn(request.getIntValue("categoryId"))) {
                    if (note(userId, 2, topic.getIntValue("id")) != null) {
                        ids.add(topic.getIntValue("id"));
                    }
                }
                return views(ids, userId);
            }
        });
        StubServer.on("study/addNote", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                String text = request.getString("note");
                if (text == null || text.trim().isEmpty()) {
                    throw new ApiError("请输入内容");
                }
                JSONObject note = note(userId, request.getIntValue("type"), request.getIntValue("tcid"));
                if (note == null) {
                    note = new JSONObject();
                    note.put("id", StubServer.store.nextId("notes"));
                    note.put("ruserId", userId);
                    note.put("type", request.getIntValue("type"));
                    note.put("tcid", request.getIntValue("tcid"));
                    StubServer.store.list("notes").add(note);
                }
                note.put("note", text);
                return note.getIntValue("id");
            }
        });
        StubServer.on("study/updateNote", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject note = note(CoreApi.user(request).getIntValue("id"), request.getIntValue("type"), request.getIntValue("tcid"));
                if (note == null) {
                    throw new ApiError("笔记不存在");
                }
                String text = request.getString("note");
                if (request.getIntValue("isDelete") == 2 || text == null || text.trim().isEmpty()) {
                    StubServer.store.list("notes").remove(note);
                } else {
                    note.put("note", text);
                }
                return null;
            }
        });
        StubServer.on("study/delWarnTopic", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject row = new JSONObject();
                row.put("userId", CoreApi.user(request).getIntValue("id"));
                row.put("topicId", request.getIntValue("topicId"));
                row.put("examId", StubServer.store.nextId("exams") - 1);
                StubServer.store.list("wrongCleared").add(row);
                return null;
            }
        });
        StubServer.on("study/setGoodOrBad", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                for (Object o : StubServer.store.list("answerVotes")) {
                    JSONObject vote = (JSONObject) o;
                    if (vote.getIntValue("userId") == userId && vote.getLongValue("answerId") == request.getLongValue("answerId")) {
                        throw new ApiError("已经评价过了");
                    }
                }
                JSONObject vote = new JSONObject();
                vote.put("userId", userId);
                vote.put("answerId", request.getLongValue("answerId"));
                vote.put("isGood", request.getIntValue("isGood"));
                StubServer.store.list("answerVotes").add(vote);
                return null;
            }
        });
        StubServer.on("study/searchALL", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                String keyword = request.getString("content");
                if (keyword == null || keyword.trim().isEmpty()) {
                    throw new ApiError("请输入关键字");
                }
                // Objective topics (1) come with the laws that hold the word, laws (2) alone,
                // subjective topics (3) alone.
                int type = request.getIntValue("type");
                JSONArray list = new JSONArray();
                for (Object o : type == 3 ? new JSONArray() : StubServer.store.list("lawTitles")) {
                    JSONObject title = (JSONObject) o;
                    if (!articles(title.getIntValue("titleId"), keyword).isEmpty()) {
                        JSONObject law = (JSONObject) title.clone();
                        law.put("searchType", "law");
                        list.add(law);
                    }
                }
                for (Object o : type == 1 ? StubServer.store.list("topics") : new JSONArray()) {
                    JSONObject topic = (JSONObject) o;
                    if ((topic.getString("title") + topic.getString("item") + topic.getString("topicId")).contains(keyword)) {
                        JSONObject view = topicView(topic, userId);
                        view.put("searchType", "topic");
                        list.add(view);
                    }
                }
                for (Object o : type == 3 ? StubServer.store.list("subjectives") : new JSONArray()) {
                    if (((JSONObject) o).getString("content").contains(keyword)) {
                        JSONObject view = SubjectiveApi.view((JSONObject) o, userId);
                        view.put("searchType", "subjectivetopic");
                        list.add(view);
                    }
                }
                JSONObject result = new JSONObject();
                result.put("list", list);
                return result;
            }
        });
        StubServer.on("study/searchLaw", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                CoreApi.user(request);
                JSONObject title = StubServer.store.find("lawTitles", "titleId", request.get("titleId"));
                if (title == null) {
                    throw new ApiError("未找到该法律");
                }
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject article : articles(title.getIntValue("titleId"), request.getString("content"))) {
                    JSONObject row = (JSONObject) article.clone();
                    row.put("title", title.getString("title"));
                    rows.add(row);
                }
                return page(rows, request);
            }
        });
        StubServer.on("study/getRank", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject me = CoreApi.user(request);
                // Everyone's points of right answers in all saved exams; a VIP ranks among VIPs.
                long start = System.currentTimeMillis();
                List<JSONObject> rows = new ArrayList<>();
                for (Object o : StubServer.store.list("users")) {
                    JSONObject user = (JSONObject) o;
                    if (request.getIntValue("isVip") == 1 && user.getIntValue("isVip") != 1 && user.getIntValue("isSubjectiveVip") != 1) {
                        continue;
                    }
                    int score = 0;
                    for (JSONObject exam : exams(user.getIntValue("id"))) {
                        score += stats(exam).getIntValue("score");
                        start = Math.min(start, exam.getLongValue("createTime"));
                    }
                    if (score > 0) {
                        JSONObject row = new JSONObject();
                        row.put("userId", user.getIntValue("id"));
                        row.put("username", user.getString("username"));
                        row.put("avatar", user.getString("avatar"));
                        row.put("score", score);
                        rows.add(row);
                    }
                }
                Collections.sort(rows, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return b.getIntValue("score") - a.getIntValue("score");
                    }
                });
                JSONObject rank = new JSONObject();
                rank.put("username", me.getString("username"));
                rank.put("avatar", me.getString("avatar"));
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i).getIntValue("userId") == me.getIntValue("id")) {
                        rank.put("userRank", i + 1);
                        rank.put("userScore", rows.get(i).getIntValue("score"));
                    }
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                rank.put("rankStartTime", format.format(new Date(start)));
                rank.put("rankEndTime", format.format(new Date()));
                rank.put("rankList", rows);
                return rank;
            }
        });
    }

    static JSONObject topic(int id) {
        return StubServer.store.find("topics", "id", id);
    }

    /** A topic as the app reads it, with the user's collection flag and note. */
    static JSONObject topicView(JSONObject topic, int userId) {
        JSONObject view = (JSONObject) topic.clone();
        view.put("collection", collection(userId, topic.getIntValue("id")) == null ? 0 : 1);
        // The share of wrong answers among all users' saved answers to it.
        int answers = 0, wrong = 0;
        for (Object o : StubServer.store.list("users")) {
            int[] counts = answered(((JSONObject) o).getIntValue("id")).get(topic.getIntValue("id"));
            answers += counts == null ? 0 : counts[0];
            wrong += counts == null ? 0 : counts[0] - counts[1];
        }
        view.put("warn", String.valueOf(answers == 0 ? 0 : (float) wrong / answers));
        for (JSONObject note : notes(userId, 2)) {
            if (note.getIntValue("tcid") == topic.getIntValue("id")) {
                view.put("note", note.getString("note"));
            }
        }
        return view;
    }

    /** Whether a topic answered wrong this many times passes the error book's filter (0 all, 3 three or more). */
    static boolean matches(int times, int filter) {
        return filter <= 0 ? times > 0 : filter >= 3 ? times >= 3 : times == filter;
    }

    /** The user's answers in submitted exams by topic: {answers, right ones}. */
    static Map<Integer, int[]> answered(int userId) {
        Map<Integer, int[]> answered = new HashMap<>();
        for (JSONObject exam : exams(userId)) {
            Map<Integer, String> answers = answers(exam);
            for (Integer topicId : answers.keySet()) {
                if (!answered.containsKey(topicId)) {
                    answered.put(topicId, new int[2]);
                }
                answered.get(topicId)[0]++;
                answered.get(topicId)[1] += right(topic(topicId).getString("answer"), answers.get(topicId)) ? 1 : 0;
            }
        }
        return answered;
    }

    /** How often the user answered each topic wrong in submitted exams, since it was last taken out of the error book. */
    static Map<Integer, Integer> wrongTimes(int userId) {
        Map<Integer, Integer> wrong = new LinkedHashMap<>();
        for (JSONObject exam : exams(userId)) {
            Map<Integer, String> answers = answers(exam);
            for (Integer topicId : answers.keySet()) {
                boolean cleared = false;
                for (Object o : StubServer.store.list("wrongCleared")) {
                    JSONObject row = (JSONObject) o;
                    cleared |= row.getIntValue("userId") == userId && row.getIntValue("topicId") == topicId
                            && row.getIntValue("examId") >= exam.getIntValue("id");
                }
                if (!cleared && !right(topic(topicId).getString("answer"), answers.get(topicId))) {
                    wrong.put(topicId, (wrong.containsKey(topicId) ? wrong.get(topicId) : 0) + 1);
                }
            }
        }
        return wrong;
    }

    /** The topics of the category and of every category under it. */
    static List<JSONObject> topicsIn(int categoryId) {
        List<Integer> ids = new ArrayList<>(Arrays.asList(categoryId));
        for (int i = 0; i < ids.size(); i++) {
            for (Object o : StubServer.store.list("topicCategories")) {
                if (((JSONObject) o).getIntValue("parentId") == ids.get(i)) {
                    ids.add(((JSONObject) o).getIntValue("id"));
                }
            }
        }
        List<JSONObject> topics = new ArrayList<>();
        for (Object o : StubServer.store.list("topics")) {
            if (ids.contains(((JSONObject) o).getIntValue("categoryId"))) {
                topics.add((JSONObject) o);
            }
        }
        return topics;
    }

    /** A new practice paper of the user with these topics; answers {paperId}. */
    static JSONObject paper(int userId, String title, JSONObject category, List<Integer> topicIds) {
        JSONObject paper = new JSONObject();
        paper.put("id", StubServer.store.nextId("papers"));
        paper.put("userId", userId);
        paper.put("type", 2);
        paper.put("title", title);
        paper.put("categoryId", category == null ? 0 : category.getIntValue("id"));
        paper.put("volume", category == null ? 0 : category.getIntValue("volume"));
        paper.put("topicIds", new ArrayList<>(topicIds));
        StubServer.store.list("papers").add(paper);
        JSONObject result = new JSONObject();
        result.put("paperId", paper.getIntValue("id"));
        return result;
    }

    /** The topics as the app reads them, numbered in order. */
    static JSONArray views(List<Integer> topicIds, int userId) {
        JSONArray views = new JSONArray();
        for (Integer topicId : topicIds) {
            JSONObject view = topicView(topic(topicId), userId);
            view.put("number", views.size() + 1);
            views.add(view);
        }
        return views;
    }

    static JSONObject collection(int userId, int topicId) {
        for (Object o : StubServer.store.list("topicCollections")) {
            JSONObject row = (JSONObject) o;
            if (row.getIntValue("userId") == userId && row.getIntValue("topicId") == topicId) {
                return row;
            }
        }
        return null;
    }

    static JSONObject note(int userId, int type, int tcid) {
        for (Object o : StubServer.store.list("notes")) {
            JSONObject note = (JSONObject) o;
            if (note.getIntValue("ruserId") == userId && note.getIntValue("type") == type && note.getIntValue("tcid") == tcid) {
                return note;
            }
        }
        return null;
    }

    /** The law's articles that hold the keyword (all of them without one), in order. */
    static List<JSONObject> articles(int titleId, String keyword) {
        List<JSONObject> articles = new ArrayList<>();
        for (Object o : StubServer.store.list("laws")) {
            JSONObject article = (JSONObject) o;
            if (article.getIntValue("titleId") == titleId && (keyword == null || article.getString("content").contains(keyword))) {
                articles.add(article);
            }
        }
        return articles;
    }

    /** Whether an answer matches the key: the same option letters, in any order. */
    static boolean right(String key, String answer) {
        return !letters(answer).isEmpty() && letters(answer).equals(letters(key));
    }

    private static String letters(String answer) {
        char[] letters = answer == null ? new char[0] : answer.replaceAll("[\\s,，、]", "").toUpperCase().toCharArray();
        Arrays.sort(letters);
        return new String(letters);
    }

    /** The user's non-empty notes of the type, oldest first. */
    static List<JSONObject> notes(int userId, int type) {
        List<JSONObject> notes = new ArrayList<>();
        for (Object o : StubServer.store.list("notes")) {
            JSONObject note = (JSONObject) o;
            if (note.getIntValue("ruserId") == userId && note.getIntValue("type") == type
                    && note.getString("note") != null && !note.getString("note").trim().isEmpty()) {
                notes.add(note);
            }
        }
        return notes;
    }

    /** The user's submitted exams, oldest first. */
    static List<JSONObject> exams(int userId) {
        List<JSONObject> exams = new ArrayList<>();
        for (Object o : StubServer.store.list("exams")) {
            JSONObject exam = (JSONObject) o;
            if (exam.getIntValue("userId") == userId && exam.getIntValue("status") == 2) {
                exams.add(exam);
            }
        }
        Collections.sort(exams, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.getLongValue("createTime"), b.getLongValue("createTime"));
            }
        });
        return exams;
    }

    static List<Integer> topicIds(JSONObject exam) {
        return StubServer.store.find("papers", "id", exam.get("paperId")).getJSONArray("topicIds").toJavaList(Integer.class);
    }

    static Map<Integer, String> answers(JSONObject exam) {
        Map<Integer, String> answers = new HashMap<>();
        JSONArray rows = exam.getJSONArray("answers");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            answers.put(rows.getJSONObject(i).getIntValue("topicId"), rows.getJSONObject(i).getString("answer"));
        }
        return answers;
    }

    /** topicNum, done (answered), right, score (points of the right answers) and totalCore. */
    static JSONObject stats(JSONObject exam) {
        Map<Integer, String> answers = answers(exam);
        int done = 0, right = 0, score = 0, totalCore = 0;
        List<Integer> topicIds = topicIds(exam);
        for (Integer topicId : topicIds) {
            JSONObject topic = topic(topicId);
            String answer = answers.get(topicId);
            totalCore += topic.getIntValue("core");
            if (answer != null && !answer.trim().isEmpty()) {
                done++;
                if (right(topic.getString("answer"), answer)) {
                    right++;
                    score += topic.getIntValue("core");
                }
            }
        }
        JSONObject stats = new JSONObject();
        stats.put("topicNum", topicIds.size());
        stats.put("done", done);
        stats.put("right", right);
        stats.put("score", score);
        stats.put("totalCore", totalCore);
        return stats;
    }

    /**
     * Topics and right answers of an exam by chapter group, each with its sections under
     * "childCategroy", keyed by category id, as the result screen reads them.
     */
    static JSONObject categoryResult(JSONObject exam) {
        Map<Integer, String> answers = answers(exam);
        JSONObject groups = new JSONObject(true);
        for (Integer topicId : topicIds(exam)) {
            JSONObject topic = topic(topicId);
            JSONObject section = StubServer.store.find("topicCategories", "id", topic.get("categoryId"));
            JSONObject group = StubServer.store.find("topicCategories", "id", section.get("parentId"));
            if (group == null || group.getIntValue("type") != 2) {
                group = section;
            }
            boolean right = right(topic.getString("answer"), answers.get(topicId));
            JSONObject groupCount = count(groups, group, right);
            if (group != section) {
                if (!groupCount.containsKey("childCategroy")) {
                    groupCount.put("childCategroy", new JSONObject(true));
                }
                count(groupCount.getJSONObject("childCategroy"), section, right);
            }
        }
        return groups;
    }

    private static JSONObject count(JSONObject counts, JSONObject category, boolean right) {
        String key = category.getString("id");
        if (!counts.containsKey(key)) {
            JSONObject count = new JSONObject(true);
            count.put("categoryId", category.getIntValue("id"));
            count.put("categoryContent", category.getString("name"));
            count.put("totalNum", 0);
            count.put("correctNum", 0);
            counts.put(key, count);
        }
        JSONObject count = counts.getJSONObject(key);
        count.put("totalNum", count.getIntValue("totalNum") + 1);
        count.put("correctNum", count.getIntValue("correctNum") + (right ? 1 : 0));
        return count;
    }

    /**
     * The categories under parentId, nested, each with the figures of its sections summed:
     * topicNum, and where counted also doneNum and degree (right answers of all answers).
     */
    static JSONArray tree(int parentId, Map<Integer, int[]> counts, boolean done) {
        JSONArray nodes = new JSONArray();
        for (Object o : StubServer.store.list("topicCategories")) {
            JSONObject category = (JSONObject) o;
            if (category.getIntValue("parentId") == parentId) {
                JSONObject node = (JSONObject) category.clone();
                JSONArray children = tree(category.getIntValue("id"), counts, done);
                int[] sum = counts.containsKey(category.getIntValue("id")) ? counts.get(category.getIntValue("id")).clone() : new int[4];
                for (int i = 0; i < children.size(); i++) {
                    int[] child = (int[]) children.getJSONObject(i).remove("sum");
                    for (int k = 0; k < sum.length; k++) {
                        sum[k] += child[k];
                    }
                }
                node.put("topicNum", sum[0]);
                if (done) {
                    node.put("doneNum", sum[1]);
                    node.put("degree", sum[3] == 0 ? null : (float) sum[2] / sum[3]);
                }
                node.put("sum", sum);
                node.put("children", children);
                nodes.add(node);
            }
        }
        if (parentId == 0) {
            strip(nodes);
        }
        return nodes;
    }

    private static void strip(JSONArray nodes) {
        for (int i = 0; i < nodes.size(); i++) {
            nodes.getJSONObject(i).remove("sum");
            strip(nodes.getJSONObject(i).getJSONArray("children"));
        }
    }

    /** Adds the figures to the topic's section. */
    static void count(Map<Integer, int[]> counts, JSONObject topic, int... figures) {
        int categoryId = topic.getIntValue("categoryId");
        if (!counts.containsKey(categoryId)) {
            counts.put(categoryId, new int[4]);
        }
        for (int k = 0; k < figures.length; k++) {
            counts.get(categoryId)[k] += figures[k];
        }
    }

    /**
     * The report of all submitted exams: counts, time, the forecast from the recent exams (once
     * enough topics are answered) and the share of other practising users with a lower rate.
     */
    static JSONObject dataReport(int userId) {
        JSONObject setting = StubServer.store.obj("reportSetting");
        int fullScore = setting.getIntValue("fullScore");
        List<JSONObject> exams = exams(userId);
        Map<LocalDate, Integer> doneByDay = new HashMap<>();
        JSONArray allForeCast = new JSONArray();
        int done = 0, right = 0, cosTime = 0, recentScore = 0, recentTotal = 0;
        for (int i = 0; i < exams.size(); i++) {
            JSONObject exam = exams.get(i);
            JSONObject stats = stats(exam);
            done += stats.getIntValue("done");
            right += stats.getIntValue("right");
            cosTime += exam.getIntValue("costTime");
            LocalDate day = day(exam.getLongValue("createTime"));
            doneByDay.put(day, (doneByDay.containsKey(day) ? doneByDay.get(day) : 0) + stats.getIntValue("done"));
            if (i >= exams.size() - setting.getIntValue("recentExams")) {
                recentScore += stats.getIntValue("score");
                recentTotal += stats.getIntValue("totalCore");
            }
            JSONObject foreCast = new JSONObject();
            foreCast.put("id", exam.getIntValue("id"));
            foreCast.put("createTime", exam.getLongValue("createTime"));
            foreCast.put("forecastTotal", fullScore);
            foreCast.put("forecastCore", Math.round((float) stats.getIntValue("score") * fullScore / Math.max(1, stats.getIntValue("totalCore"))));
            allForeCast.add(foreCast);
        }
        double correctRate = done == 0 ? 0 : (double) right / done;
        double recentPercent = recentTotal == 0 ? 0 : (double) recentScore / recentTotal;
        int others = 0, below = 0;
        for (Object o : StubServer.store.list("users")) {
            int otherId = ((JSONObject) o).getIntValue("id");
            int otherDone = 0, otherRight = 0;
            for (JSONObject exam : exams(otherId)) {
                otherDone += stats(exam).getIntValue("done");
                otherRight += stats(exam).getIntValue("right");
            }
            if (otherId != userId && otherDone > 0) {
                others++;
                below += (double) otherRight / otherDone < correctRate ? 1 : 0;
            }
        }
        JSONObject report = new JSONObject();
        report.put("userId", userId);
        report.put("times", exams.size());
        report.put("done", done);
        report.put("correctRate", correctRate);
        report.put("cosTime", cosTime);
        report.put("maxDone", doneByDay.isEmpty() ? 0 : Collections.max(doneByDay.values()));
        report.put("dayCount", doneByDay.size());
        report.put("recentPercent", recentPercent);
        report.put("recentForeCast", done >= setting.getIntValue("minDone") ? (int) Math.round(recentPercent * fullScore) : 0);
        report.put("lastYearHint", setting.getString("lastYearHint"));
        report.put("rankPercent", others == 0 ? 0 : (double) below / others);
        report.put("allForeCast", allForeCast);
        return report;
    }

    static LocalDate day(long time) {
        return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** One page of rows, as {list, totalCount, totalPage}; pageRow defaults to 10, pageNum to 1. */
    static JSONObject page(List<JSONObject> rows, JSONObject request) {
        int pageRow = request.containsKey("pageRow") ? request.getIntValue("pageRow") : 10;
        int pageNum = request.containsKey("pageNum") ? request.getIntValue("pageNum") : 1;
        int from = Math.min(rows.size(), (pageNum - 1) * pageRow);
        JSONObject page = new JSONObject();
        page.put("list", new JSONArray(new ArrayList<Object>(rows.subList(from, Math.min(rows.size(), from + pageRow)))));
        page.put("totalCount", rows.size());
        page.put("totalPage", Math.max(1, (rows.size() + pageRow - 1) / pageRow));
        return page;
    }
}
