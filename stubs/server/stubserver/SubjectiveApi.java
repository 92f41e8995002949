// Stand-in for the app's server: subjective and handout questions.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tables (seed/subjective.json): subjectives (each sub-question holds its reference answer, its key
 * points with keywords and its laws), subjectiveRecords (a user's scored answer), subjectiveFeedbacks,
 * userQuestions (questions to teachers; type 1 objective, 2 subjective, 3 handout, as the daily
 * counters count them; answers kept on the row, and the user's rating of them) and userFollows
 * (follow-ups, by parentId).
 */
class SubjectiveApi {

    static void register() {
        StubServer.on("manager/getSubjectiveExam", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                JSONArray list = new JSONArray();
                for (Object o : StubServer.store.list("subjectives")) {
                    JSONObject subjective = (JSONObject) o;
                    if (subjective.getIntValue("cardId") == request.getIntValue("cardId")) {
                        JSONObject item = view(subjective, userId);
                        JSONObject record = lastRecord(userId, subjective.getIntValue("id"));
                        if (record != null) {
                            item.put("recordId", record.getIntValue("id"));
                            item.put("isPosted", record.getBooleanValue("isPosted"));
                            item.put("score", record.getFloatValue("score"));
                        }
                        list.add(item);
                    }
                }
                JSONObject data = new JSONObject();
                data.put("list", list);
                return data;
            }
        });
        StubServer.on("study/saveSubjectiveAnswer", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                JSONObject subjective = StubServer.store.find("subjectives", "id", request.get("topicId"));
                if (subjective == null) {
                    throw new ApiError("题目不存在");
                }
                JSONArray answers = request.getJSONArray("answers");
                JSONArray scored = new JSONArray();
                float total = 0;
                JSONArray questions = subjective.getJSONArray("questions");
                for (int i = 0; i < questions.size(); i++) {
                    String answer = "";
                    for (int j = 0; answers != null && j < answers.size(); j++) {
                        if (answers.getJSONObject(j).getIntValue("qId") == i) {
                            answer = answers.getJSONObject(j).getString("answer");
                        }
                    }
                    JSONObject question = score(questions.getJSONObject(i), answer == null ? "" : answer, subjective.getIntValue("style"));
                    total += question.getFloatValue("score");
                    scored.add(question);
                }
                JSONObject record = new JSONObject();
                record.put("id", StubServer.store.nextId("subjectiveRecords"));
                record.put("ruserId", userId);
                record.put("topicId", subjective.getIntValue("id"));
                record.put("examId", request.getIntValue("examId"));
                record.put("useTime", request.getIntValue("useTime"));
                record.put("answers", answers);
                record.put("questions", scored);
                record.put("score", total);
                record.put("isPosted", false);
                record.put("createTime", System.currentTimeMillis());
                StubServer.store.list("subjectiveRecords").add(record);
                JSONObject data = new JSONObject();
                data.put("recordId", record.getIntValue("id"));
                data.put("score", total);
                return data;
            }
        });
        StubServer.on("study/getSubjectiveByRecordId", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                JSONObject record = StubServer.store.find("subjectiveRecords", "id", request.get("recordId"));
                if (record == null || record.getIntValue("ruserId") != userId) {
                    throw new ApiError("记录不存在");
                }
                JSONObject view = view(StubServer.store.find("subjectives", "id", record.get("topicId")), userId);
                JSONArray questions = view.getJSONArray("questions");
                for (int i = 0; i < questions.size(); i++) {
                    questions.getJSONObject(i).put("score", record.getJSONArray("questions").getJSONObject(i).getFloatValue("score"));
                    questions.getJSONObject(i).put("readingResult", record.getJSONArray("questions").getJSONObject(i).get("readingResult"));
                }
                return view;
            }
        });
        StubServer.on("study/subjectiveFeedback", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                JSONObject record = StubServer.store.find("subjectiveRecords", "id", request.get("recordId"));
                if (record == null || record.getIntValue("ruserId") != userId) {
                    throw new ApiError("记录不存在");
                }
                if (record.getBooleanValue("isPosted")) {
                    throw new ApiError("已提交过反馈");
                }
                JSONArray points = request.getJSONArray("points");
                if (points == null || points.isEmpty()) {
                    throw new ApiError("请选择有异议的得分点");
                }
                JSONObject feedback = new JSONObject();
                feedback.put("id", StubServer.store.nextId("subjectiveFeedbacks"));
                feedback.put("recordId", record.getIntValue("id"));
                feedback.put("ruserId", userId);
                feedback.put("points", points);
                feedback.put("createTime", System.currentTimeMillis());
                StubServer.store.list("subjectiveFeedbacks").add(feedback);
                record.put("isPosted", true);
                return feedback.getIntValue("id");
            }
        });
        StubServer.on("study/addHandOutQuestion", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject question = question(request);
                int userId = question.getIntValue("ruserId");
                int parentId = request.getIntValue("parentId");
                if (parentId > 0) {
                    JSONObject parent = StubServer.store.find("userQuestions", "id", parentId);
                    if (parent == null || parent.getIntValue("ruserId") != userId) {
                        throw new ApiError("问题不存在");
                    }
                    question.put("parentId", parentId);
                    StubServer.store.list("userFollows").add(question);
                    return parentId;
                }
                return ask(question, 3);
            }
        });
        StubServer.on("study/addQuestion", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject question = question(request);
                // The objective topics' questions come as type 1, the subjective ones' as 3.
                int type = request.getIntValue("type") == 1 ? 1 : 2;
                if (type == 1 ? PracticeApi.topic(request.getIntValue("topicId")) == null
                        : StubServer.store.find("subjectives", "id", request.get("topicId")) == null) {
                    throw new ApiError("题目不存在");
                }
                question.put("topicId", request.getIntValue("topicId"));
                return ask(question, type);
            }
        });
        StubServer.on("study/reQuestion", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject follow = question(request);
                JSONObject parent = StubServer.store.find("userQuestions", "id", request.get("parentId"));
                if (parent == null || parent.getIntValue("ruserId") != follow.getIntValue("ruserId")) {
                    throw new ApiError("问题不存在");
                }
                JSONArray thread = thread(parent);
                if (thread.getJSONObject(thread.size() - 1).getJSONArray("answers").isEmpty()) {
                    throw new ApiError("老师解答后才能追问");
                }
                follow.put("parentId", parent.getIntValue("id"));
                follow.put("teacherId", request.get("teacherId"));
                StubServer.store.list("userFollows").add(follow);
                return follow.getIntValue("id");
            }
        });
        StubServer.on("study/judgeAnswer", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject question = StubServer.store.find("userQuestions", "id", request.get("id"));
                if (question == null) {
                    question = StubServer.store.find("userFollows", "id", request.get("id"));
                }
                if (question == null || question.getJSONArray("answers").isEmpty()) {
                    throw new ApiError("问题还没有解答");
                }
                if (question.getIntValue("isAppraise") == 2) {
                    throw new ApiError("已经评价过了");
                }
                int appraise = request.getIntValue("appraise");
                if (appraise < 1 || appraise > 5) {
                    throw new ApiError("请选择评分");
                }
                question.put("isAppraise", 2);
                question.put("appraise", appraise);
                question.put("appraiseContent", AccountApi.required(request, "appraiseContent", "请输入评价"));
                return null;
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
                for (JSONObject question : AccountApi.mine("userQuestions", userId)) {
                    if (types.contains(question.getIntValue("type"))) {
                        JSONArray thread = thread(question);
                        boolean answered = !thread.getJSONObject(thread.size() - 1).getJSONArray("answers").isEmpty();
                        JSONObject row = new JSONObject();
                        row.put("questId", question.getIntValue("id"));
                        row.put("type", question.getIntValue("type"));
                        row.put("topicId", question.getIntValue("topicId"));
                        row.put("content", question.getString("content"));
                        row.put("createTime", question.getLongValue("createTime"));
                        row.put("status", thread.size() == 1 ? (answered ? 3 : 1) : (answered ? 4 : 5));
                        rows.add(0, row);
                    }
                }
                return PracticeApi.page(rows, request);
            }
        });
        StubServer.on("study/getHandOutQuestionDetail", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject question = StubServer.store.find("userQuestions", "id", request.get("questionId"));
                if (question == null || question.getIntValue("type") != 3) {
                    throw new ApiError("问题不存在");
                }
                JSONObject detail = new JSONObject();
                detail.put("questId", question.getIntValue("id"));
                detail.put("content", question.getString("content"));
                detail.put("createTime", question.getLongValue("createTime"));
                JSONArray thread = thread(question);
                JSONArray last = thread.getJSONObject(thread.size() - 1).getJSONArray("answers");
                detail.put("status", thread.size() == 1 ? (last.isEmpty() ? 1 : 3) : (last.isEmpty() ? 5 : 4));
                detail.put("userQuestions", thread);
                return detail;
            }
        });
    }

    /** A new question or follow-up of the request's user, not yet stored. */
    private static JSONObject question(JSONObject request) throws ApiError {
        JSONObject question = new JSONObject();
        question.put("ruserId", CoreApi.user(request).getIntValue("id"));
        question.put("content", AccountApi.required(request, "content", "请输入问题"));
        question.put("id", Math.max(StubServer.store.nextId("userQuestions"), StubServer.store.nextId("userFollows")));
        question.put("createTime", System.currentTimeMillis());
        question.put("isAppraise", 1);
        question.put("answers", new JSONArray());
        return question;
    }

    /** Stores a question of the kind (1 objective, 2 subjective, 3 handout) while today's allow it. */
    private static int ask(JSONObject question, int type) throws ApiError {
        String today = LocalDate.now().toString();
        int asked = 0;
        for (JSONObject q : AccountApi.mine("userQuestions", question.getIntValue("ruserId"))) {
            asked += q.getIntValue("type") == type && today.equals(q.getString("date")) ? 1 : 0;
        }
        if (asked >= StubServer.store.obj("questionLimit").getIntValue(String.valueOf(type))) {
            throw new ApiError("今日提问次数已用完");
        }
        question.put("type", type);
        question.put("date", today);
        StubServer.store.list("userQuestions").add(question);
        return question.getIntValue("id");
    }

    /** A subjective as the app reads it: reference answers, the user's note and questions. */
    static JSONObject view(JSONObject subjective, int userId) {
        JSONObject view = new JSONObject();
        for (String key : new String[]{"id", "content", "typeName", "topicNumber", "style", "answerTime", "readTime"}) {
            view.put(key, subjective.get(key));
        }
        JSONArray questions = new JSONArray();
        for (Object o : subjective.getJSONArray("questions")) {
            JSONObject question = new JSONObject();
            question.put("goal", ((JSONObject) o).getIntValue("goal"));
            JSONObject answer = new JSONObject();
            answer.put("answerContent", ((JSONObject) o).getString("answer"));
            JSONArray answers = new JSONArray();
            answers.add(answer);
            question.put("answers", answers);
            questions.add(question);
        }
        view.put("questions", questions);
        for (Object o : StubServer.store.list("notes")) {
            JSONObject note = (JSONObject) o;
            if (note.getIntValue("ruserId") == userId && note.getIntValue("type") == 3
                    && note.getIntValue("tcid") == subjective.getIntValue("id")) {
                view.put("note", note.getString("note"));
            }
        }
        for (Object o : StubServer.store.list("userQuestions")) {
            JSONObject question = (JSONObject) o;
            if (question.getIntValue("ruserId") == userId && question.getIntValue("type") == 2
                    && question.getIntValue("topicId") == subjective.getIntValue("id")) {
                view.put("userQuestions", thread(question));
            }
        }
        if (!view.containsKey("userQuestions")) {
            view.put("userQuestions", new JSONArray());
        }
        return view;
    }

    /** The question and its follow-ups, oldest first, each with its teachers' answers. */
    static JSONArray thread(JSONObject root) {
        JSONArray thread = new JSONArray();
        thread.add(entry(root));
        for (Object o : StubServer.store.list("userFollows")) {
            if (((JSONObject) o).getIntValue("parentId") == root.getIntValue("id")) {
                thread.add(entry((JSONObject) o));
            }
        }
        return thread;
    }

    private static JSONObject entry(JSONObject question) {
        JSONObject entry = new JSONObject();
        entry.put("questionId", question.getIntValue("id"));
        entry.put("questContent", question.getString("content"));
        entry.put("isAppraise", question.getIntValue("isAppraise"));
        entry.put("createTime", question.getLongValue("createTime"));
        entry.put("answers", question.containsKey("answers") ? question.getJSONArray("answers") : new JSONArray());
        return entry;
    }

    private static JSONObject lastRecord(int userId, int topicId) {
        JSONObject last = null;
        for (Object o : StubServer.store.list("subjectiveRecords")) {
            JSONObject record = (JSONObject) o;
            if (record.getIntValue("ruserId") == userId && record.getIntValue("topicId") == topicId) {
                last = record;
            }
        }
        return last;
    }

    /**
     * Scores one sub-question: a key point earns its share for each of its keywords the answer
     * holds (to the half point), and counts as hit when it holds them all; a law is hit when the
     * answer names one of its keywords. Essays (style 3) are not graded.
     */
    static JSONObject score(JSONObject question, String answer, int style) {
        JSONObject result = new JSONObject();
        result.put("goal", question.getIntValue("goal"));
        if (style == 3) {
            result.put("score", 0);
            return result;
        }
        float total = 0;
        JSONArray detail = new JSONArray();
        for (Object o : question.getJSONArray("points")) {
            JSONObject point = (JSONObject) o;
            JSONArray keyDetail = new JSONArray();
            int hits = 0;
            JSONArray keywords = point.getJSONArray("keywords");
            for (Object k : keywords) {
                JSONObject keyword = (JSONObject) k;
                JSONObject key = new JSONObject();
                key.put("keyId", keyword.getIntValue("keyId"));
                key.put("keyword", keyword.getString("keyword"));
                key.put("formula", keyword.getString("formula"));
                boolean hit = answer.contains(keyword.getString("keyword"));
                hits += hit ? 1 : 0;
                key.put("check", hit ? 1 : 2);
                key.put("formulaCheck", keyword.getString("formula") != null && answer.contains(keyword.getString("formula")) ? 1 : 2);
                keyDetail.add(key);
            }
            total += Math.round(point.getFloatValue("score") * hits / keywords.size() * 2) / 2f;
            JSONObject conclusion = new JSONObject();
            conclusion.put("conluseId", point.getIntValue("conluseId"));
            conclusion.put("conluse", point.getString("conluse"));
            conclusion.put("check", hits == keywords.size() ? 1 : 2);
            conclusion.put("keyDetail", keyDetail);
            detail.add(conclusion);
        }
        JSONArray lawDetail = new JSONArray();
        for (Object o : question.getJSONArray("laws")) {
            JSONObject law = (JSONObject) o;
            boolean hit = false;
            for (Object k : law.getJSONArray("keywords")) {
                hit |= answer.contains((String) k);
            }
            JSONObject conclusion = new JSONObject();
            conclusion.put("conluse", law.getString("conluse"));
            conclusion.put("check", hit ? 1 : 2);
            lawDetail.add(conclusion);
        }
        JSONObject data = new JSONObject();
        data.put("detail", detail);
        data.put("lawDetail", lawDetail);
        JSONObject reading = new JSONObject();
        reading.put("code", 0);
        reading.put("data", data);
        result.put("readingResult", reading);
        result.put("score", Math.min(total, question.getIntValue("goal")));
        return result;
    }
}
