// Stand-in for the app's server: the start (splash countdown), sign-in and the question counters.
package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.tencent.imsdk.TIMManager;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

class CoreApi {

    static void register() {
        // The IM service knows every user by identifier, with the nickname the app shows.
        for (Object o : StubServer.store.list("users")) {
            JSONObject user = (JSONObject) o;
            TIMManager.setUserProfile(user.getString("identifier"), user.getString("username"), user.getString("avatar"), user.getIntValue("role"));
        }
        StubServer.on("study/getCountDown", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) {
                JSONObject seed = StubServer.store.obj("countDown");
                JSONObject count = new JSONObject();
                count.put("day", daysTo(seed.getString("examDate")));
                count.put("hint1", seed.getString("hint1"));
                count.put("hint2", seed.getString("hint2"));
                count.put("subjectiveDay", daysTo(seed.getString("subjectiveExamDate")));
                count.put("subjectiveHint1", seed.getString("subjectiveHint1"));
                count.put("subjectiveHint2", seed.getString("subjectiveHint2"));
                count.put("url", StubServer.store.url(seed.getString("image")));
                return count;
            }
        });
        StubServer.on("study/login", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = StubServer.store.find("users", "phone", request.getString("phone"));
                if (user == null || !user.getString("password").equals(request.getString("password"))) {
                    throw new ApiError("手机号或密码错误");
                }
                user.put("token", UUID.randomUUID().toString());
                return AccountApi.info(user);
            }
        });
        // FileUploadUtil's uploads (chat images and files, forum pictures), served at <bucket>/<key>.
        StubServer.on("study/upload", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                byte[] file = request.getBytes("file");
                if (file == null || file.length == 0 || request.getString("key") == null) {
                    throw new ApiError("上传失败");
                }
                String name = request.getString("bucket") + "/" + request.getString("key");
                StubServer.store.files.put(name, file);
                return StubServer.ROOT + name;
            }
        });
        StubServer.on("study/getQuestionTimes", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = user(request).getIntValue("id");
                int type = request.getIntValue("type");
                int asked = 0;
                String today = LocalDate.now().toString();
                for (Object o : StubServer.store.list("userQuestions")) {
                    JSONObject question = (JSONObject) o;
                    if (question.getIntValue("ruserId") == userId
                            && question.getIntValue("type") == type && today.equals(question.getString("date"))) {
                        asked++;
                    }
                }
                JSONObject times = new JSONObject();
                times.put("times", Math.max(0, StubServer.store.obj("questionLimit").getIntValue(String.valueOf(type)) - asked));
                return times;
            }
        });
    }

    /** Whole days from today to the date, or "" once it has passed. */
    static String daysTo(String date) {
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(date));
        return days < 0 ? "" : String.valueOf(days);
    }

    /** The user that the request's ruserId (or userId) names, by either account's id. */
    static JSONObject user(JSONObject request) throws ApiError {
        Object id = request.containsKey("ruserId") ? request.get("ruserId") : request.get("userId");
        JSONObject user = StubServer.store.find("users", "id", id);
        if (user == null) {
            // The app sends the 法硕 account's id (id2) in that mode: the same person.
            user = StubServer.store.find("users", "id2", id);
        }
        if (user == null) {
            throw new ApiError(99999, "请重新登录");
        }
        return user;
    }

    /** What the app may know of a user: everything but the password. */
    static JSONObject profile(JSONObject user) {
        JSONObject profile = (JSONObject) user.clone();
        profile.remove("password");
        return profile;
    }
}
