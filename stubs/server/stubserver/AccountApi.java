// Stand-in for the app's server: the "my" tab and account (sign-in aside).
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Tables (seed/account.json): addresses (names of province, city and district), suggestions
 * (type 4 a suggestion, 1 or 2 a complaint; status 2 answered, with dealMsg), offWorks (status 1
 * waiting, 2 agreed, 3 refused) and globalSettings (one row a user, in getGlobalSetting's form).
 */
class AccountApi {

    static void register() {
        StubServer.on("study/updateUserInfo", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                JSONObject user = CoreApi.user(request);
                String username = request.getString("username");
                if (username == null || username.trim().isEmpty()) {
                    throw new ApiError("请输入名称");
                }
                user.put("username", username.trim());
                return CoreApi.profile(user);
            }
        });
        StubServer.on("study/userExamAndLearn", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                return CoreApi.profile(CoreApi.user(request));
            }
        });
        StubServer.on("study/getAddress", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                JSONObject found = null;
                for (Object o : StubServer.store.list("addresses")) {
                    JSONObject address = (JSONObject) o;
                    if (address.getIntValue("ruserId") == userId && (found == null || address.getIntValue("isDefault") == 1)) {
                        found = address;
                    }
                }
                return found;
            }
        });
        StubServer.on("study/listSuggest", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                boolean suggestions = request.getIntValue("type") == 1;
                JSONArray list = new JSONArray();
                for (Object o : StubServer.store.list("suggestions")) {
                    JSONObject row = (JSONObject) o;
                    if (row.getIntValue("ruserId") == userId && (row.getIntValue("type") == 4) == suggestions) {
                        list.add(0, row);
                    }
                }
                return list;
            }
        });
        StubServer.on("study/listOffWork", new StubServer.Endpoint() {
            @Override
            public Object handle(JSONObject request) throws ApiError {
                int userId = CoreApi.user(request).getIntValue("id");
                JSONArray list = new JSONArray();
                for (Object o : StubServer.store.list("offWorks")) {
                    if (((JSONObject) o).getIntValue("ruserId") == userId) {
                        list.add(0, o);
                    }
                }
                return list;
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
    }
}
