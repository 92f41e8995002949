// Stand-in for the app's server: courses, study cards, memory tests and downloads.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The tables are described in seed/course.json ("courseDoc"). A card's state for a user follows
 * Card: 1 locked, 2 studying, 3 done, 4 not yet studied.
 */
class CourseApi {

    static final Comparator<JSONObject> BY_POSITION = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject a, JSONObject b) {
            return a.getIntValue("position") - b.getIntValue("position");
        }
    };

    static void register() {
        StubServer.on("study/listCourseGroupByTag", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                // signed out, no plan is shown
                JSONObject user = request.containsKey("ruserId") ? CoreApi.user(request) : null;
                JSONArray rows = new JSONArray();
                List<JSONObject> tags = new ArrayList<>();
                for (Object o : StubServer.store.list("courseTags")) {
                    tags.add((JSONObject) o);
                }
                Collections.sort(tags, BY_POSITION);
                for (JSONObject tag : tags) {
                    for (Object o : StubServer.store.list("courses")) {
                        JSONObject course = (JSONObject) o;
                        if (course.getJSONArray("tagIds").contains(tag.get("id"))) {
                            JSONObject row = courseRow(user, course);
                            row.put("tagId", tag.get("id"));
                            row.put("tagName", tag.get("name"));
                            row.put("tagPosition", tag.get("position"));
                            rows.add(row);
                        }
                    }
                }
                return rows;
            }
        });
        StubServer.on("manager/getNews", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                JSONArray list = new JSONArray();
                for (Object o : StubServer.store.list("courseNews")) {
                    JSONObject news = new JSONObject();
                    news.put("id", ((JSONObject) o).get("id"));
                    news.put("pic", StubServer.store.url(((JSONObject) o).getString("pic")));
                    news.put("url", StubServer.store.url(((JSONObject) o).getString("page")));
                    list.add(news);
                }
                return list;
            }
        });
        StubServer.on("study/getHomePlan", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                // the plan courses that have cards due today, with the count and minutes of those cards
                JSONObject user = CoreApi.user(request);
                JSONArray list = new JSONArray();
                for (JSONObject plan : rows("studyPlans", "ruserId", user.get("id"))) {
                    JSONObject course = course(plan.get("courseId"));
                    List<JSONObject> cards = cards(course);
                    int count = 0;
                    int minutes = 0;
                    for (int i = 0; i < cards.size(); i++) {
                        if (planDay(plan, i).equals(LocalDate.now())) {
                            count++;
                            minutes += cards.get(i).getIntValue("studyTime");
                        }
                    }
                    if (count > 0 && !locked(user, course)) {
                        JSONObject row = courseView(user, course);
                        row.put("courseName", course.get("name"));
                        row.put("cardCount", count);
                        row.put("totalTime", minutes);
                        list.add(row);
                    }
                }
                return list;
            }
        });
        StubServer.on("manager/getCourseById", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONArray list = new JSONArray();
                list.add(courseView(CoreApi.user(request), course(request.get("id"))));
                JSONObject answer = new JSONObject();
                answer.put("list", list);
                return answer;
            }
        });
        StubServer.on("study/selectCourse", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = CoreApi.user(request);
                JSONArray list = new JSONArray();
                for (JSONObject mine : rows("userCourses", "ruserId", user.get("id"))) {
                    JSONObject course = course(mine.get("courseId"));
                    JSONObject row = courseRow(user, course);
                    row.put("type", mine.get("type"));
                    row.put("tagId", course.getJSONArray("tagIds").get(0));
                    list.add(row);
                }
                return list;
            }
        });
        StubServer.on("study/getCourseProject", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = CoreApi.user(request);
                JSONObject course = course(request.get("courseId"));
                JSONObject plan = plan(user, course);
                JSONArray today = new JSONArray();
                JSONArray undone = new JSONArray();
                int done = 0;
                List<JSONObject> cards = cards(course);
                for (int i = 0; i < cards.size(); i++) {
                    int status = status(user, course, cards.get(i));
                    if (status == 3) {
                        done++;
                    }
                    if (plan != null && !locked(user, course)) {
                        LocalDate day = planDay(plan, i);
                        JSONObject planCard = planCard(cards.get(i), day, status);
                        if (day.equals(LocalDate.now())) {
                            // a copy: one object twice would be written as a "$ref"
                            today.add(planCard.clone());
                        }
                        if (status != 3) {
                            undone.add(planCard);
                        }
                    }
                }
                JSONObject map = new JSONObject();
                map.put("0", today);
                map.put("1", undone);
                JSONObject project = new JSONObject();
                project.put("cardListMap", map);
                project.put("canStudy", plan == null && !locked(user, course));
                project.put("doneNum", done);
                project.put("cardNum", cards.size());
                return project;
            }
        });
        StubServer.on("study/getCourseMaterial", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = CoreApi.user(request);
                JSONObject course = course(request.get("courseId"));
                JSONArray chapters = new JSONArray();
                for (JSONObject chapter : rows("courseChapters", "courseId", course.get("id"))) {
                    JSONArray cardList = new JSONArray();
                    for (JSONObject card : rows("courseCards", "chapterId", chapter.get("id"))) {
                        cardList.add(cardView(user, course, card));
                    }
                    JSONObject view = new JSONObject();
                    view.put("id", chapter.get("id"));
                    view.put("name", chapter.get("name"));
                    view.put("cardList", cardList);
                    chapters.add(view);
                }
                return chapters;
            }
        });
        StubServer.on("study/getPlanByDay", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = CoreApi.user(request);
                LocalDate day = LocalDate.parse(request.getString("day"));
                JSONArray list = new JSONArray();
                for (JSONObject plan : rows("studyPlans", "ruserId", user.get("id"))) {
                    List<JSONObject> cards = cards(course(plan.get("courseId")));
                    for (int i = 0; i < cards.size(); i++) {
                        if (planDay(plan, i).equals(day)) {
                            // 1 learnt before its day, 3 done on its day, 4 done after it, 2 not done
                            JSONObject progress = progress(user, cards.get(i));
                            int status = 2;
                            if (progress != null && progress.getIntValue("status") == 3) {
                                LocalDate done = day(progress, "done", "doneOffset");
                                status = done.isBefore(day) ? 1 : done.isAfter(day) ? 4 : 3;
                            }
                            list.add(planCard(cards.get(i), day, status));
                        }
                    }
                }
                return list;
            }
        });
        StubServer.on("study/cardInfo", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = CoreApi.user(request);
                JSONObject card = card(request.get("cardId"));
                JSONObject course = course(card.get("courseId"));
                if (status(user, course, card) == 1) {
                    throw new ApiError(locked(user, course) ? "非VIP不能学习该课程" : "该卡片尚未解锁");
                }
                JSONObject view = cardView(user, course, card);
                if (card.containsKey("handout")) {
                    view.put("richText", StubServer.store.url(card.getString("handout")));
                }
                for (JSONObject note : PracticeApi.notes(user.getIntValue("id"), 1)) {
                    if (note.getIntValue("tcid") == card.getIntValue("id")) {
                        view.put("note", note.get("note"));
                    }
                }
                return view;
            }
        });
        StubServer.Endpoint finish = new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                // the card is done: its study minutes are added to the user's progress of it
                JSONObject user = CoreApi.user(request);
                JSONObject card = card(request.get("cardId"));
                if (status(user, course(card.get("courseId")), card) == 1) {
                    throw new ApiError("该卡片尚未解锁");
                }
                JSONObject progress = progress(user, card);
                if (progress == null) {
                    progress = new JSONObject();
                    progress.put("ruserId", user.get("id"));
                    progress.put("cardId", card.get("id"));
                    StubServer.store.list("cardProgress").add(progress);
                }
                if (progress.getIntValue("status") != 3) {
                    progress.put("status", 3);
                    progress.put("done", LocalDate.now().toString());
                }
                progress.put("useTime", progress.getIntValue("useTime") + request.getIntValue("useTime"));
                return progress.clone();
            }
        };
        StubServer.on("study/updatePlanCard", finish);
        StubServer.on("study/unlockCard", finish);
        StubServer.on("study/cardToPdf", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                // the handout of the card's course
                List<JSONObject> handouts = rows("courseHandouts", "courseId", card(request.get("cardId")).get("courseId"));
                if (handouts.isEmpty()) {
                    throw new ApiError("暂无讲义");
                }
                return StubServer.store.url(handouts.get(0).getString("file"));
            }
        });
        StubServer.on("manager/getHandOutPdfList", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                if (locked(CoreApi.user(request), course(request.get("courseId")))) {
                    throw new ApiError("该讲义只能VIP用户下载");
                }
                JSONArray list = new JSONArray();
                for (JSONObject handout : rows("courseHandouts", "courseId", request.get("courseId"))) {
                    JSONObject pdf = new JSONObject();
                    pdf.put("id", handout.get("id"));
                    pdf.put("name", handout.get("name"));
                    list.add(pdf);
                }
                return list;
            }
        });
        StubServer.on("study/handoutToPdf", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject handout = StubServer.store.find("courseHandouts", "id", request.get("id"));
                if (handout == null) {
                    throw new ApiError("未找到该讲义");
                }
                if (locked(CoreApi.user(request), course(handout.get("courseId")))) {
                    throw new ApiError("该讲义只能VIP用户下载");
                }
                return StubServer.store.url(handout.getString("file"));
            }
        });
        StubServer.on("manager/memoryCheckIn", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = CoreApi.user(request);
                List<JSONObject> days = rows("memoryCheckIns", "ruserId", user.get("id"));
                JSONObject answer = new JSONObject();
                answer.put("lastRecordDay", days.isEmpty() ? null : days.get(days.size() - 1).get("day"));
                answer.put("already", answer.get("lastRecordDay") != null && answer.getString("lastRecordDay").equals(LocalDate.now().toString()));
                if (!answer.getBooleanValue("already")) {
                    JSONObject day = new JSONObject();
                    day.put("ruserId", user.get("id"));
                    day.put("day", LocalDate.now().toString());
                    StubServer.store.list("memoryCheckIns").add(day);
                }
                answer.put("recordCount", rows("memoryCheckIns", "ruserId", user.get("id")).size());
                return answer;
            }
        });
        StubServer.on("mock/memoryKnow", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject record = record(CoreApi.user(request), topic(request.get("topicId")), true);
                boolean known = request.getBooleanValue("known");
                record.put("known", known);
                JSONArray points = topic(request.get("topicId")).getJSONArray("resolveItem");
                JSONObject items = new JSONObject();
                for (int i = 0; points != null && i < points.size(); i++) {
                    items.put(String.valueOf(i), known);
                }
                record.put("items", items);
                return record.clone();
            }
        });
        StubServer.on("manager/getMemoryDegree", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject category = StubServer.store.find("memoryCategories", "id", request.get("categoryId"));
                if (category == null) {
                    throw new ApiError("未找到该分类");
                }
                List<JSONObject> topics = new ArrayList<>();
                for (JSONObject topic : rows("memoryTopics", "categoryId", category.get("id"))) {
                    if (inMode(topic, request)) {
                        topics.add(topic);
                    }
                }
                return degree(CoreApi.user(request), (JSONObject) category.clone(), topics);
            }
        });
        StubServer.on("mock/memoryCollection", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = CoreApi.user(request);
                JSONObject topic = topic(request.get("topicId"));
                if (collection(user, topic) == null) {
                    JSONObject row = new JSONObject();
                    row.put("ruserId", user.get("id"));
                    row.put("topicId", topic.get("id"));
                    row.put("categoryId", topic.get("categoryId"));
                    StubServer.store.list("memoryCollections").add(row);
                }
                return null;
            }
        });
        StubServer.on("mock/memoryRomoveCollection", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                StubServer.store.list("memoryCollections").remove(collection(CoreApi.user(request), topic(request.get("topicId"))));
                return null;
            }
        });
        StubServer.on("manager/getMemoryList", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = CoreApi.user(request);
                JSONArray list = new JSONArray();
                for (Object o : StubServer.store.list("memoryCategories")) {
                    JSONObject category = (JSONObject) ((JSONObject) o).clone();
                    List<JSONObject> topics = new ArrayList<>();
                    for (JSONObject topic : rows("memoryTopics", "categoryId", category.get("id"))) {
                        if (inMode(topic, request)) {
                            topics.add(topic);
                        }
                    }
                    list.add(degree(user, category, topics));
                }
                JSONObject answer = new JSONObject();
                answer.put("list", list);
                return answer;
            }
        });
        StubServer.on("manager/getMemoryPaper", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = CoreApi.user(request);
                JSONArray list = new JSONArray();
                for (Object o : StubServer.store.list("memoryPapers")) {
                    JSONObject paper = (JSONObject) ((JSONObject) o).clone();
                    // status 2 asks for the one paper of the id
                    if (request.getIntValue("status") != 2 || paper.getIntValue("id") == request.getIntValue("id")) {
                        list.add(degree(user, paper, rows("memoryTopics", "paperId", paper.get("id"))));
                    }
                }
                JSONObject answer = new JSONObject();
                answer.put("list", list);
                return answer;
            }
        });
        StubServer.on("manager/getMemoryTopic", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = CoreApi.user(request);
                JSONArray list = new JSONArray();
                if (request.getIntValue("paperId") > 0) {
                    for (JSONObject topic : rows("memoryTopics", "paperId", request.get("paperId"))) {
                        list.add(topicView(user, topic));
                    }
                    return list;
                }
                // type 1: topics not yet answered, 3: answered ones, else all, the unknown first
                int type = request.getIntValue("type");
                List<JSONObject> known = new ArrayList<>();
                for (JSONObject topic : rows("memoryTopics", "categoryId", request.get("categoryId"))) {
                    JSONObject record = record(user, topic, false);
                    if (!inMode(topic, request) || type == 1 && record != null || type == 3 && record == null) {
                        continue;
                    }
                    if (record != null && record.getBooleanValue("known")) {
                        known.add(topic);
                    } else {
                        list.add(topicView(user, topic));
                    }
                }
                for (JSONObject topic : known) {
                    list.add(topicView(user, topic));
                }
                int num = request.getIntValue("num");
                return num > 0 && list.size() > num ? new JSONArray(list.subList(0, num)) : list;
            }
        });
        StubServer.on("mock/memoryItemKnow", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = CoreApi.user(request);
                JSONObject topic = StubServer.store.find("memoryTopics", "id", request.get("topicId"));
                JSONArray points = topic == null ? null : topic.getJSONArray("resolveItem");
                int number = request.getIntValue("number");
                if (points == null || number < 0 || number >= points.size()) {
                    throw new ApiError("未找到该答题点");
                }
                JSONObject record = record(user, topic, true);
                JSONObject items = record.getJSONObject("items");
                if (items == null) {
                    items = new JSONObject();
                    record.put("items", items);
                }
                items.put(String.valueOf(number), request.getBooleanValue("known"));
                boolean known = true;
                for (int i = 0; i < points.size(); i++) {
                    known &= items.getBooleanValue(String.valueOf(i));
                }
                record.put("known", known);
                JSONObject answer = new JSONObject();
                answer.put("known", known);
                return answer;
            }
        });
    }

    /** A course as the lists show it; planCourseId is the user's plan of it, or 0. */
    static JSONObject courseRow(JSONObject user, JSONObject course) {
        JSONObject plan = user == null ? null : plan(user, course);
        JSONObject row = new JSONObject();
        row.put("courseId", course.get("id"));
        row.put("name", course.get("name"));
        row.put("teacherName", course.get("teacher"));
        row.put("courseImgUrl", StubServer.store.url(course.getString("cover")));
        row.put("type", course.get("type"));
        row.put("isVip", course.get("isVip"));
        row.put("isSubjective", course.get("isSubjective"));
        row.put("num", course.get("learnNum"));
        row.put("planCourseId", plan == null ? 0 : plan.get("id"));
        return row;
    }

    /** A course under the app's own field names, of the type that the user holds it as. */
    static JSONObject courseView(JSONObject user, JSONObject course) {
        JSONObject row = courseRow(user, course);
        row.put("id", course.get("id"));
        row.put("teacher", course.get("teacher"));
        row.put("cover", row.get("courseImgUrl"));
        row.put("learnNum", course.get("learnNum"));
        for (JSONObject mine : rows("userCourses", "ruserId", user.get("id"))) {
            if (mine.getIntValue("courseId") == course.getIntValue("id")) {
                row.put("type", mine.get("type"));
            }
        }
        return row;
    }

    static JSONObject card(Object id) throws ApiError {
        JSONObject card = StubServer.store.find("courseCards", "id", id);
        if (card == null) {
            throw new ApiError("未找到该卡片");
        }
        return card;
    }

    static JSONObject topic(Object id) throws ApiError {
        JSONObject topic = StubServer.store.find("memoryTopics", "id", id);
        if (topic == null) {
            throw new ApiError("未找到该题目");
        }
        return topic;
    }

    static JSONObject collection(JSONObject user, JSONObject topic) {
        for (JSONObject row : rows("memoryCollections", "ruserId", user.get("id"))) {
            if (row.getIntValue("topicId") == topic.getIntValue("id")) {
                return row;
            }
        }
        return null;
    }

    static JSONObject course(Object id) throws ApiError {
        JSONObject course = StubServer.store.find("courses", "id", id);
        if (course == null) {
            throw new ApiError("未找到该课程");
        }
        return course;
    }

    /** The rows of a table whose field equals the value, by their position field when they have one. */
    static List<JSONObject> rows(String table, String key, Object value) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object o : StubServer.store.list(table)) {
            if (String.valueOf(((JSONObject) o).get(key)).equals(String.valueOf(value))) {
                rows.add((JSONObject) o);
            }
        }
        Collections.sort(rows, BY_POSITION);
        return rows;
    }

    /** A course's cards in study order: chapter by chapter. */
    static List<JSONObject> cards(JSONObject course) {
        List<JSONObject> cards = new ArrayList<>();
        for (JSONObject chapter : rows("courseChapters", "courseId", course.get("id"))) {
            cards.addAll(rows("courseCards", "chapterId", chapter.get("id")));
        }
        return cards;
    }

    /** A VIP-only course that the user has not paid for: subjective ones need isSubjectiveVip, the others isVip. */
    static boolean locked(JSONObject user, JSONObject course) {
        return course.getIntValue("isVip") == 2 && (course.getIntValue("isSubjective") == 1
                ? user.getIntValue("isSubjectiveVip") != 1 : user.getIntValue("isVip") != 1);
    }

    static JSONObject plan(JSONObject user, JSONObject course) {
        for (JSONObject plan : rows("studyPlans", "ruserId", user.get("id"))) {
            if (plan.getIntValue("courseId") == course.getIntValue("id")) {
                return plan;
            }
        }
        return null;
    }

    static JSONObject progress(JSONObject user, JSONObject card) {
        for (JSONObject progress : rows("cardProgress", "ruserId", user.get("id"))) {
            if (progress.getIntValue("cardId") == card.getIntValue("id")) {
                return progress;
            }
        }
        return null;
    }

    /** A date field of a row, or today moved by its offset field. */
    static LocalDate day(JSONObject row, String dateKey, String offsetKey) {
        return row.containsKey(dateKey) ? LocalDate.parse(row.getString(dateKey)) : LocalDate.now().plusDays(row.getIntValue(offsetKey));
    }

    /** The day of the plan on which its card at this index (in study order) is due. */
    static LocalDate planDay(JSONObject plan, int index) {
        return day(plan, "start", "startOffset").plusDays(index / Math.max(1, plan.getIntValue("perDay")));
    }

    /** In a plan, cards of later days stay locked and the first unfinished card is the one being studied. */
    static int status(JSONObject user, JSONObject course, JSONObject card) {
        if (locked(user, course)) {
            return 1;
        }
        JSONObject progress = progress(user, card);
        if (progress != null && progress.getIntValue("status") == 3) {
            return 3;
        }
        JSONObject plan = plan(user, course);
        if (plan == null) {
            return progress != null ? 2 : 4;
        }
        List<JSONObject> cards = cards(course);
        if (planDay(plan, cards.indexOf(card)).isAfter(LocalDate.now())) {
            return 1;
        }
        for (JSONObject before : cards) {
            JSONObject done = progress(user, before);
            if (done == null || done.getIntValue("status") != 3) {
                return before == card ? 2 : 4;
            }
        }
        return 4;
    }

    static JSONObject planCard(JSONObject card, LocalDate day, int status) {
        JSONObject planCard = new JSONObject();
        planCard.put("cardId", card.get("id"));
        planCard.put("courseId", card.get("courseId"));
        planCard.put("name", card.get("name"));
        planCard.put("studyTime", card.get("studyTime"));
        planCard.put("specialType", card.get("specialType"));
        planCard.put("status", status);
        planCard.put("day", day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        return planCard;
    }

    /** A card as the course's list shows it: the media only for a user who may study the course. */
    static JSONObject cardView(JSONObject user, JSONObject course, JSONObject card) {
        JSONObject view = new JSONObject();
        for (String key : new String[]{"id", "courseId", "chapterId", "name", "studyTime", "audioSize", "videoSize",
                "paperId", "subjectivePaperId", "specialType"}) {
            view.put(key, card.get(key));
        }
        int status = status(user, course, card);
        view.put("status", status);
        view.put("isLock", status == 1 ? 1 : 2);
        JSONObject progress = progress(user, card);
        view.put("master", progress == null ? 0 : progress.getFloatValue("master"));
        if (!locked(user, course)) {
            if (card.containsKey("audio")) {
                view.put("audioUrl", StubServer.store.url(card.getString("audio")));
            }
            if (card.containsKey("video")) {
                view.put("videoUrl", StubServer.store.url(card.getString("video")));
                view.put("videoImg", StubServer.store.url(course.getString("cover")));
            }
        }
        return view;
    }

    /** modeIsLaw 1 keeps law topics, 2 the others; modeOnlyShort 1 keeps short answers, 2 the others; 3 keeps all. */
    static boolean inMode(JSONObject topic, JSONObject request) {
        int law = request.getIntValue("modeIsLaw");
        int isShort = request.getIntValue("modeOnlyShort");
        return !(law == 1 && topic.getIntValue("isLaw") != 1 || law == 2 && topic.getIntValue("isLaw") == 1
                || isShort == 1 && topic.getIntValue("type") != 6 || isShort == 2 && topic.getIntValue("type") == 6);
    }

    static JSONObject record(JSONObject user, JSONObject topic, boolean create) {
        for (JSONObject record : rows("memoryRecords", "ruserId", user.get("id"))) {
            if (record.getIntValue("topicId") == topic.getIntValue("id")) {
                return record;
            }
        }
        if (!create) {
            return null;
        }
        JSONObject record = new JSONObject();
        record.put("ruserId", user.get("id"));
        record.put("topicId", topic.get("id"));
        record.put("categoryId", topic.get("categoryId"));
        record.put("known", false);
        StubServer.store.list("memoryRecords").add(record);
        return record;
    }

    /** The category or paper with its topic count, answered count and degree: the share of its topics known. */
    static JSONObject degree(JSONObject user, JSONObject group, List<JSONObject> topics) {
        int done = 0;
        int known = 0;
        for (JSONObject topic : topics) {
            JSONObject record = record(user, topic, false);
            if (record != null) {
                done++;
                known += record.getBooleanValue("known") ? 1 : 0;
            }
        }
        group.put("topicNum", topics.size());
        group.put("doneNum", done);
        group.put("degree", topics.isEmpty() ? 0f : (float) known / topics.size());
        return group;
    }

    /** A topic with the user's collection flag and the points that the user has marked. */
    static JSONObject topicView(JSONObject user, JSONObject topic) {
        JSONObject view = (JSONObject) topic.clone();
        view.put("collection", collection(user, topic) != null ? 1 : 0);
        JSONObject record = record(user, topic, false);
        JSONArray points = topic.getJSONArray("resolveItem");
        if (points != null) {
            JSONArray marked = new JSONArray();
            for (int i = 0; i < points.size(); i++) {
                JSONObject point = (JSONObject) points.getJSONObject(i).clone();
                if (record != null && record.getJSONObject("items") != null && record.getJSONObject("items").containsKey(String.valueOf(i))) {
                    point.put("itemBoolean", record.getJSONObject("items").getBooleanValue(String.valueOf(i)));
                }
                marked.add(point);
            }
            view.put("resolveItem", marked);
        }
        return view;
    }
}
