// Stand-in for the app's server: question practice and the question tools.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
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
 * notes ({ruserId, type 1 card / 2 topic / 3 subjective, tcid, note}) and reportSetting.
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
                Map<Integer, Integer> counts = new HashMap<>();
                JSONArray subjective = new JSONArray();
                for (JSONObject note : notes(userId, 2)) {
                    JSONObject topic = topic(note.getIntValue("tcid"));
                    if (topic != null) {
                        int categoryId = topic.getIntValue("categoryId");
                        counts.put(categoryId, counts.containsKey(categoryId) ? counts.get(categoryId) + 1 : 1);
                    }
                }
                for (JSONObject note : notes(userId, 3)) {
                    JSONObject item = new JSONObject();
                    item.put("id", note.getIntValue("tcid"));
                    item.put("note", note.getString("note"));
                    subjective.add(item);
                }
                JSONObject data = new JSONObject();
                data.put("category", tree(0, counts));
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
        StubServer.on("study/listByUser", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                // The my tab's list (1) holds the questions on objective and subjective topics;
                // the handout list (2) the handout questions.
                List<Integer> types = request.getIntValue("type") == 2 ? Arrays.asList(3) : Arrays.asList(1, 2);
                List<JSONObject> rows = new ArrayList<>();
                for (Object o : StubServer.store.list("userQuestions")) {
                    JSONObject question = (JSONObject) o;
                    if (question.getIntValue("ruserId") == userId && types.contains(question.getIntValue("type"))) {
                        JSONArray thread = SubjectiveApi.thread(question);
                        boolean answered = !thread.getJSONObject(thread.size() - 1).getJSONArray("answers").isEmpty();
                        JSONObject row = new JSONObject();
                        row.put("questId", question.getIntValue("id"));
                        row.put("type", question.getIntValue("type"));
                        row.put("topicId", question.getIntValue("topicId"));
                        row.put("content", question.getString("content"));
                        row.put("createTime", question.getLongValue("createTime"));
                        row.put("status", thread.size() == 1 ? (answered ? 3 : 1) : (answered ? 4 : 5));
                        rows.add(row);
                    }
                }
                Collections.sort(rows, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject a, JSONObject b) {
                        return Long.compare(b.getLongValue("createTime"), a.getLongValue("createTime"));
                    }
                });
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
    }

    static JSONObject topic(int id) {
        return StubServer.store.find("topics", "id", id);
    }

    /** A topic as the app reads it, with the user's collection flag and note. */
    static JSONObject topicView(JSONObject topic, int userId) {
        JSONObject view = (JSONObject) topic.clone();
        view.put("collection", 0);
        for (Object o : StubServer.store.list("topicCollections")) {
            JSONObject row = (JSONObject) o;
            if (row.getIntValue("userId") == userId && row.getIntValue("topicId") == topic.getIntValue("id")) {
                view.put("collection", 1);
            }
        }
        for (JSONObject note : notes(userId, 2)) {
            if (note.getIntValue("tcid") == topic.getIntValue("id")) {
                view.put("note", note.getString("note"));
            }
        }
        return view;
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

    /** The categories under parentId, nested, each with topicNum summed from the counted sections. */
    static JSONArray tree(int parentId, Map<Integer, Integer> counts) {
        JSONArray nodes = new JSONArray();
        for (Object o : StubServer.store.list("topicCategories")) {
            JSONObject category = (JSONObject) o;
            if (category.getIntValue("parentId") == parentId) {
                JSONObject node = (JSONObject) category.clone();
                JSONArray children = tree(category.getIntValue("id"), counts);
                int topicNum = counts.containsKey(category.getIntValue("id")) ? counts.get(category.getIntValue("id")) : 0;
                for (int i = 0; i < children.size(); i++) {
                    topicNum += children.getJSONObject(i).getIntValue("topicNum");
                }
                node.put("topicNum", topicNum);
                node.put("children", children);
                nodes.add(node);
            }
        }
        return nodes;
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
