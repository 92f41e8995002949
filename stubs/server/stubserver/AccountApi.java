// Stand-in for the app's server: the "my" tab and account (sign-in aside).
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Tables (seed/account.json): addresses (names of province, city and district), suggestions
 * (type 4 a suggestion, 1 to 3 a complaint; status 2 answered, with dealMsg), offWorks (status 1
 * waiting, 2 agreed, 3 refused), globalSettings (one row a user, in getGlobalSetting's form),
 * stationMessages (a user's copy of a letter: kind 1 system, 2 interaction; type 4 or less a page
 * under /files/, 6 a forum post; isRead 2 unread), regions (province, city and district tree),
 * studyTimes (minutes), baseData (choices by name), versions (by type), appraisals (users who
 * have rated their head teacher). A user's seenAnswers counts the teachers' answers they have
 * seen.
 */
class AccountApi {

    static void register() {
        StubServer.on("study/userExamAndLearn", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                return info(CoreApi.user(request));
            }
        });
        StubServer.on("study/updateUserInfo", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = CoreApi.user(request);
                user.put("username", required(request, "username", "请输入名称"));
                return CoreApi.profile(user);
            }
        });
        StubServer.on("study/updateUserTopicYear", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = StubServer.store.find("users", "id", request.get("id"));
                if (user == null) {
                    throw new ApiError(99999, "请重新登录");
                }
                JSONArray years = JSONArray.parseArray(required(request, "topicYear", "请选择出题年份"));
                if (years.isEmpty()) {
                    throw new ApiError("请选择出题年份");
                }
                for (Object year : years) {
                    if (!StubServer.store.obj("baseData").getJSONArray("出题年份").contains(String.valueOf(year))) {
                        throw new ApiError("没有" + year + "年的题目");
                    }
                }
                user.put("topicYear", years.toJSONString());
                user.put("topicYear2", years.toJSONString());
                return null;
            }
        });
        StubServer.on("manager/selectByKey", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONArray values = StubServer.store.obj("baseData").getJSONArray(request.getString("name"));
                if (values == null) {
                    throw new ApiError("没有该类数据");
                }
                JSONArray data = new JSONArray();
                for (int i = 0; i < values.size(); i++) {
                    JSONObject row = new JSONObject();
                    row.put("id", i + 1);
                    row.put("name", request.getString("name"));
                    row.put("content", values.get(i));
                    data.add(row);
                }
                return data;
            }
        });
        StubServer.on("study/getLatestVersion", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject version = StubServer.store.find("versions", "type", request.get("type"));
                if (version == null) {
                    throw new ApiError("没有该类应用");
                }
                return version;
            }
        });
        StubServer.on("study/getGlobalSetting", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject setting = StubServer.store.find("globalSettings", "ruserId", CoreApi.user(request).get("id"));
                return setting == null ? new JSONObject() : setting;
            }
        });
        StubServer.on("study/updateGlobalSetting", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                JSONObject setting = StubServer.store.find("globalSettings", "ruserId", userId);
                if (setting == null) {
                    setting = new JSONObject();
                    setting.put("ruserId", userId);
                    StubServer.store.list("globalSettings").add(setting);
                }
                for (String key : request.keySet()) {
                    if (key.startsWith("mode")) {
                        setting.put(key, request.getIntValue(key));
                    }
                }
                return setting;
            }
        });
        StubServer.on("study/isAppraiseTeacher", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                boolean rated = StubServer.store.find("appraisals", "ruserId", CoreApi.user(request).get("id")) != null;
                if (rated) {
                    StubServer.message = "您已完成班主任评价";
                }
                return rated;
            }
        });
        StubServer.on("study/checkNewAnswer", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = CoreApi.user(request);
                return answers(user.getIntValue("id")) > user.getIntValue("seenAnswers");
            }
        });
        StubServer.on("study/setNullForNoAnswer", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = CoreApi.user(request);
                user.put("seenAnswers", answers(user.getIntValue("id")));
                return null;
            }
        });
        StubServer.on("manager/getStudyTime", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                return StubServer.store.list("studyTimes");
            }
        });
        StubServer.on("study/activation", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                CoreApi.user(request);
                required(request, "username", "请输入姓名");
                // The purchase check stays in force: no order is ever found paid here.
                throw new ApiError("订单号" + required(request, "taobaoOrder", "请输入订单号") + "未查询到付款记录，激活失败");
            }
        });
        StubServer.on("study/getProvince", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                return StubServer.store.list("regions");
            }
        });
        StubServer.on("study/getAddress", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject found = null;
                for (JSONObject address : mine("addresses", CoreApi.user(request).getIntValue("id"))) {
                    if (found == null || address.getIntValue("isDefault") == 1) {
                        found = address;
                    }
                }
                return found;
            }
        });
        StubServer.on("study/addAddress", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                JSONObject address = new JSONObject();
                address.put("id", StubServer.store.nextId("addresses"));
                address.put("ruserId", userId);
                return saveAddress(address, request);
            }
        });
        StubServer.on("study/editAddress", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                return saveAddress(address(request), request);
            }
        });
        StubServer.on("study/deleteAddress", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                StubServer.store.list("addresses").remove(address(request));
                return null;
            }
        });
        StubServer.on("study/suggestAdd", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int type = request.getIntValue("type");
                if (type < 1 || type > 4) {
                    throw new ApiError("请选择投诉类型");
                }
                JSONObject row = new JSONObject();
                row.put("id", StubServer.store.nextId("suggestions"));
                row.put("ruserId", CoreApi.user(request).getIntValue("id"));
                row.put("type", type);
                row.put("content", required(request, "content", "请输入内容"));
                if (type == 2) {
                    row.put("user", required(request, "user", "请输入答疑员姓名"));
                }
                row.put("status", 1);
                row.put("createTime", System.currentTimeMillis());
                StubServer.store.list("suggestions").add(row);
                return row.get("id");
            }
        });
        StubServer.on("study/listSuggest", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                boolean suggestions = request.getIntValue("type") == 1;
                JSONArray list = new JSONArray();
                for (JSONObject row : mine("suggestions", CoreApi.user(request).getIntValue("id"))) {
                    if ((row.getIntValue("type") == 4) == suggestions) {
                        list.add(0, row);
                    }
                }
                return list;
            }
        });
        StubServer.on("study/listOffWork", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONArray list = new JSONArray();
                for (JSONObject row : mine("offWorks", CoreApi.user(request).getIntValue("id"))) {
                    list.add(0, row);
                }
                return list;
            }
        });
        StubServer.on("study/deleteOffWork", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject row = own("offWorks", request);
                if (row.getIntValue("status") != 1) {
                    throw new ApiError("请假已处理，不能撤销");
                }
                StubServer.store.list("offWorks").remove(row);
                return null;
            }
        });
        StubServer.on("study/getAllMessage", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject row : mine("stationMessages", CoreApi.user(request).getIntValue("id"))) {
                    if (row.getIntValue("kind") == request.getIntValue("type")) {
                        rows.add(0, message(row));
                    }
                }
                return PracticeApi.page(rows, request);
            }
        });
        StubServer.on("study/getMsgById", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                return message(letter(request));
            }
        });
        StubServer.on("study/updateStationMsg", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                letter(request).put("isRead", 1);
                return null;
            }
        });
        StubServer.on("study/readAllMsg", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                for (JSONObject row : mine("stationMessages", CoreApi.user(request).getIntValue("id"))) {
                    row.put("isRead", 1);
                }
                return null;
            }
        });
        StubServer.on("study/deleteMsgById", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                StubServer.store.list("stationMessages").remove(own("stationMessages", request));
                return null;
            }
        });
        StubServer.on("study/deleteAllMsg", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                StubServer.store.list("stationMessages").removeAll(mine("stationMessages", CoreApi.user(request).getIntValue("id")));
                return null;
            }
        });
    }

    /**
     * The profile with the study figures of the my tab: the error rate, the forecast and the share
     * of other users with a lower right rate from the practice report, and the share of other users
     * who have finished fewer course cards.
     */
    static JSONObject info(JSONObject user) {
        JSONObject info = CoreApi.profile(user);
        JSONObject report = PracticeApi.dataReport(user.getIntValue("id"));
        info.put("errorRate", report.getIntValue("done") == 0 ? 0 : 1 - report.getDoubleValue("correctRate"));
        info.put("examRank", report.get("rankPercent"));
        info.put("forecast", report.get("recentForeCast"));
        info.put("forecastPercent", report.get("recentPercent"));
        info.put("lastYearHint", report.get("lastYearHint"));
        int others = 0, below = 0, cards = cardsDone(user.getIntValue("id"));
        for (Object o : StubServer.store.list("users")) {
            int other = ((JSONObject) o).getIntValue("id");
            if (other != user.getIntValue("id")) {
                others++;
                below += cardsDone(other) < cards ? 1 : 0;
            }
        }
        info.put("learnRank", others == 0 ? 0 : (double) below / others);
        return info;
    }

    private static int cardsDone(int userId) {
        int done = 0;
        for (JSONObject progress : mine("cardProgress", userId)) {
            done += progress.getIntValue("status") == 3 ? 1 : 0;
        }
        return done;
    }

    /** The teachers' answers to the user's questions and follow-ups. */
    private static int answers(int userId) {
        int count = 0;
        for (JSONObject question : mine("userQuestions", userId)) {
            for (Object entry : SubjectiveApi.thread(question)) {
                count += ((JSONObject) entry).getJSONArray("answers").size();
            }
        }
        return count;
    }

    /** The rows of the table that belong to the user. */
    static List<JSONObject> mine(String table, int userId) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object o : StubServer.store.list(table)) {
            if (((JSONObject) o).getIntValue("ruserId") == userId) {
                rows.add((JSONObject) o);
            }
        }
        return rows;
    }

    /** The row that the request's id names, if it is the user's. */
    private static JSONObject own(String table, JSONObject request) throws ApiError {
        JSONObject row = StubServer.store.find(table, "id", request.get("id"));
        if (row == null || row.getIntValue("ruserId") != CoreApi.user(request).getIntValue("id")) {
            throw new ApiError("记录不存在");
        }
        return row;
    }

    private static JSONObject address(JSONObject request) throws ApiError {
        return own("addresses", request);
    }

    private static JSONObject letter(JSONObject request) throws ApiError {
        for (JSONObject row : mine("stationMessages", CoreApi.user(request).getIntValue("id"))) {
            if (row.getIntValue("letterId") == request.getIntValue("letterId")) {
                return row;
            }
        }
        throw new ApiError("消息不存在");
    }

    /** A message as the app reads it: a page's content is its address. */
    private static JSONObject message(JSONObject row) {
        JSONObject message = (JSONObject) row.clone();
        if (message.getIntValue("type") <= 4) {
            message.put("content", StubServer.store.url(row.getString("content")));
        }
        return message;
    }

    /** Writes the request's fields into the address; a new default one takes the place of the old. */
    private static Object saveAddress(JSONObject address, JSONObject request) throws ApiError {
        String[][] fields = {{"username", "请输入收货人"}, {"phone", "请输入正确的手机号"}, {"province", "请选择省份"},
                {"city", "请选择城市"}, {"district", "请选择区县"}, {"detail", "请输入详细地址"}};
        JSONObject values = new JSONObject();
        for (String[] field : fields) {
            values.put(field[0], required(request, field[0], field[1]));
        }
        address.putAll(values);
        if (!StubServer.store.list("addresses").contains(address)) {
            StubServer.store.list("addresses").add(address);
        }
        List<JSONObject> all = mine("addresses", address.getIntValue("ruserId"));
        address.put("isDefault", all.size() == 1 ? 1 : request.getIntValue("isDefault"));
        for (JSONObject other : all) {
            if (other != address && address.getIntValue("isDefault") == 1) {
                other.put("isDefault", 2);
            }
        }
        return address.get("id");
    }

    static String required(JSONObject request, String key, String message) throws ApiError {
        String value = request.getString(key);
        if (value == null || value.trim().isEmpty()) {
            throw new ApiError(message);
        }
        return value.trim();
    }
}
