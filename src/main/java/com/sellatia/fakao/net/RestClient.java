/*
 * Turns one root address into six Retrofit service proxies, one per server area, each rooted at
 * its own sub-path. setBaseUrl derives the six base URLs and drops the cached proxies. Each getter
 * then builds its proxy on first use through create, which shares one OkHttpClient, parses answers
 * with fastjson's converter and delivers callbacks through mainExecutor. Every static method here
 * is synchronized on the class, so URLs, proxies and client change under one lock. setBaseUrl has
 * to run before any getter: until then the URL fields are null, and the getter would hand null to
 * Retrofit's builder.
 */
package com.sellatia.fakao.net;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;

import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Every server call of the app. Each service lives under its own path of the environment's root
 * address, which DeviceUtil.generateUrl sets from the settings; every call answers a BaseResponse.
 */
public class RestClient {

    /**
     * Each is the root plus a service segment ending in '/'. Retrofit rejects a base URL whose
     * path lacks the trailing slash, and it appends the relative paths in the interfaces below
     * after it. The root must end in '/' as well: root "R/" gives studyUrl "R/study/", so login
     * posts to "R/study/login", while root "R" would give "Rstudy/".
     */
    public static String studyUrl, bbsUrl, imUrl, managerUrl, mockUrl, logUrl;

    /**
     * Cached proxies. A null means the proxy was not built yet or setBaseUrl cleared it; the
     * matching getter then rebuilds it from the current URL field.
     */
    private static StudyApiInterface studyApiInterface;
    private static BBSApi bbsApi;
    private static ImApiInterface imApiInterface;
    private static ManagerClient managerClient;
    private static MockApiInterface mockApiInterface;
    private static TestLogApi testLogApi;

    /**
     * Created once by the first create and never cleared, so every proxy, whether built before or
     * after a setBaseUrl, shares this client and its connections.
     */
    private static OkHttpClient client;

    /**
     * Callbacks run on the main thread, as on a device.
     */
    private static final Executor mainExecutor = new Executor() {
        // Bound to the main looper when the class loads, whichever thread triggers that.
        private final Handler handler = new Handler(Looper.getMainLooper());

        // Retrofit calls this for the onResponse or onFailure of each enqueued call; a call run
        // synchronously with execute() never comes through here.
        @Override
        public void execute(Runnable command) {
            // post queues the callback instead of running it inline, so even a call made from the
            // main thread gets its result on a later turn of the loop.
            handler.post(command);
        }
    };

    /**
     * Points all six services at a new root. Because the proxies are cleared, the next call to
     * each getter builds against the new URLs. A proxy a caller already holds, and any call it has
     * in flight, keeps the old address, which is why fetching through a getter for each request,
     * as CardInfoGet does, picks up the change.
     */
    public static synchronized void setBaseUrl(String root) {
        studyUrl = root + "study/";
        bbsUrl = root + "bbs/";
        imUrl = root + "im/";
        managerUrl = root + "manager/";
        mockUrl = root + "mock/";
        logUrl = root + "log/";
        studyApiInterface = null;
        bbsApi = null;
        imApiInterface = null;
        managerClient = null;
        mockApiInterface = null;
        // No network object is built here; the next getter call creates the replacement proxy.
        testLogApi = null;
    }

    /**
     * Builds a separate Retrofit for each service because each service has its own base URL. The
     * converter turns each JSON answer into a BaseResponse, and callbackExecutor routes Callback
     * methods through mainExecutor.
     */
    private static synchronized <T> T create(String baseUrl, Class<T> service) {
        // Lazy creation. The class lock held by this synchronized method ensures only one client
        // is ever made.
        if (client == null) {
            client = new OkHttpClient();
        }
        return new Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(new Retrofit2ConverterFactory())
                .callbackExecutor(mainExecutor)
                .build().create(service);
    }

    /**
     * All six getters follow one pattern: return the cached proxy, or build it from the current
     * URL field when it is null. Holding the class lock means a getter cannot read a half-updated
     * set of URLs while setBaseUrl runs.
     */
    public static synchronized StudyApiInterface getStudyApiInterface() {
        if (studyApiInterface == null) studyApiInterface = create(studyUrl, StudyApiInterface.class);
        return studyApiInterface;
    }

    public static synchronized BBSApi getBBSApi() {
        if (bbsApi == null) bbsApi = create(bbsUrl, BBSApi.class);
        return bbsApi;
    }

    public static synchronized ImApiInterface getImApiInterface() {
        if (imApiInterface == null) imApiInterface = create(imUrl, ImApiInterface.class);
        return imApiInterface;
    }

    public static synchronized ManagerClient getManagerClient() {
        if (managerClient == null) managerClient = create(managerUrl, ManagerClient.class);
        return managerClient;
    }

    public static synchronized MockApiInterface getMockApiInterface() {
        if (mockApiInterface == null) mockApiInterface = create(mockUrl, MockApiInterface.class);
        return mockApiInterface;
    }

    public static synchronized TestLogApi getTestLogApi() {
        if (testLogApi == null) testLogApi = create(logUrl, TestLogApi.class);
        return testLogApi;
    }

    /**
     * Study-area calls, posted under studyUrl. Most take a RequestBody the caller has already
     * built, usually JSON text such as CardInfoGet's toBody makes. Retrofit sends it unchanged, so
     * the field names inside form a contract with the server that only the callers define.
     */
    public interface StudyApiInterface {
        @POST("activation")
        Call<BaseResponse> activation(@Body RequestBody body);
        @POST("addAddress")
        Call<BaseResponse> addAddress(@Body RequestBody body);
        @POST("addNote")
        Call<BaseResponse> addNote(@Body RequestBody body);
        @POST("addQuestion")
        Call<BaseResponse> addQuestion(@Body RequestBody body);
        /**
         * CardInfoGet sends ruserId and cardId here and hands the parsed data of the answer to its
         * callback.
         */
        @POST("cardInfo")
        Call<BaseResponse> cardInfo(@Body RequestBody body);
        /**
         * Form-encoded instead of JSON, so the three parameters become the body fields. For
         * example, name "a", cardId 5 and type 1 send name=a&cardId=5&type=1, with each value
         * URL-encoded.
         */
        @FormUrlEncoded
        @POST("cardToPdf")
        Call<BaseResponse> cardToPdf(@Field("name") String name, @Field("cardId") int cardId, @Field("type") int type);
        @POST("checkNewAnswer")
        Call<BaseResponse> checkNewAnswer(@Body RequestBody body);
        @POST("delWarnTopic")
        Call<BaseResponse> delWarnTopic(@Body RequestBody body);
        @POST("deleteAddress")
        Call<BaseResponse> deleteAddress(@Body RequestBody body);
        @POST("deleteAllMsg")
        Call<BaseResponse> deleteAllMsg(@Body RequestBody body);
        @POST("deleteMsgById")
        Call<BaseResponse> deleteMsgById(@Body RequestBody body);
        @POST("deleteOffWork")
        Call<BaseResponse> deleteOffWork(@Body RequestBody body);
        @POST("editAddress")
        Call<BaseResponse> editAddress(@Body RequestBody body);
        @POST("getAllMessage")
        Call<BaseResponse> getAllMessage(@Body RequestBody body);
        /**
         * This call has no parameter, so the POST goes out with an empty body. The same holds for
         * getProvince and for getNews in ManagerClient.
         */
        @POST("getCountDown")
        Call<BaseResponse> getCountDown();
        @POST("getCourseMaterial")
        Call<BaseResponse> getCourseMaterial(@Body RequestBody body);
        @POST("getCourseProject")
        Call<BaseResponse> getCourseProject(@Body RequestBody body);
        @POST("getGlobalSetting")
        Call<BaseResponse> getGlobalSetting(@Body RequestBody body);
        @POST("getHandOutQuestionDetail")
        Call<BaseResponse> getHandOutQuestionDetail(@Body RequestBody body);
        @POST("getHomePlan")
        Call<BaseResponse> getHomePlan(@Body RequestBody body);
        @POST("getLatestVersion")
        Call<BaseResponse> getLatestVersion(@Body RequestBody body);
        @POST("getMsgById")
        Call<BaseResponse> getMsgById(@Body RequestBody body);
        @POST("getPlanByDay")
        Call<BaseResponse> getPlanByDay(@Body RequestBody body);
        @POST("getQuestionTimes")
        Call<BaseResponse> getQuestionTimes(@Body RequestBody body);
        /**
         * CardInfoGet posts only ruserId here. It also chains this call after updatePlanCard when
         * a report is wanted.
         */
        @POST("getStudyReport")
        Call<BaseResponse> getStudyReport(@Body RequestBody body);
        @POST("updatePlanCard")
        Call<BaseResponse> updatePlanCard(@Body RequestBody body);
        @POST("login")
        Call<BaseResponse> login(@Body RequestBody body);
        @POST("getProvince")
        Call<BaseResponse> getProvince();
        @POST("getRank")
        Call<BaseResponse> getRank(@Body RequestBody body);
        @POST("getSubjectiveByRecordId")
        Call<BaseResponse> getSubjectiveByRecordId(@Body RequestBody body);
        @POST("handoutToPdf")
        Call<BaseResponse> handoutToPdf(@Body RequestBody body);
        @POST("isAppraiseTeacher")
        Call<BaseResponse> isAppraiseTeacher(@Body RequestBody body);
        @POST("judgeAnswer")
        Call<BaseResponse> judgeAnswer(@Body RequestBody body);
        @POST("listByUser")
        Call<BaseResponse> listByUser(@Body RequestBody body);
        @POST("listCourseGroupByTag")
        Call<BaseResponse> listCourseGroupByTag(@Body RequestBody body);
        @POST("noteCategoryTopic")
        Call<BaseResponse> noteCategoryTopic(@Body RequestBody body);
        @POST("getDataReport")
        Call<BaseResponse> getDataReport(@Body RequestBody body);
        @POST("getTopicByQuestion")
        Call<BaseResponse> getTopicByQuestion(@Body RequestBody body);
        @POST("listTreeCategoryAndNoteNum")
        Call<BaseResponse> listTreeCategoryAndNoteNum(@Body RequestBody body);
        @POST("selectPersonNoteCourse")
        Call<BaseResponse> selectPersonNoteCourse(@Body RequestBody body);
        @POST("reQuestion")
        Call<BaseResponse> reQuestion(@Body RequestBody body);
        @POST("readAllMsg")
        Call<BaseResponse> readAllMsg(@Body RequestBody body);
        @POST("searchALL")
        Call<BaseResponse> searchALL(@Body RequestBody body);
        @POST("searchLaw")
        Call<BaseResponse> searchLaw(@Body RequestBody body);
        @POST("selectCourse")
        Call<BaseResponse> selectCourse(@Body RequestBody body);
        @POST("selectPersonNoteCard")
        Call<BaseResponse> selectPersonNoteCard(@Body RequestBody body);
        @POST("setGoodOrBad")
        Call<BaseResponse> setGoodOrBad(@Body RequestBody body);
        @POST("setNullForNoAnswer")
        Call<BaseResponse> setNullForNoAnswer(@Body RequestBody body);
        @POST("smartPaper")
        Call<BaseResponse> smartPaper(@Body RequestBody body);
        @POST("suggestAdd")
        Call<BaseResponse> suggestAdd(@Body RequestBody body);
        @POST("unlockCard")
        Call<BaseResponse> unlockCard(@Body RequestBody body);
        @POST("updateNote")
        Call<BaseResponse> updateNote(@Body RequestBody body);
        @POST("updateStationMsg")
        Call<BaseResponse> updateStationMsg(@Body RequestBody body);
        @POST("updateUserTopicYear")
        Call<BaseResponse> updateUserTopicYear(@Body RequestBody body);
        @POST("userExamAndLearn")
        Call<BaseResponse> userExamAndLearn(@Body RequestBody body);
        @POST("addHandOutQuestion")
        Call<BaseResponse> addHandOutQuestion(@Body RequestBody body);
        @POST("getAddress")
        Call<BaseResponse> getAddress(@Body RequestBody body);
        @POST("listOffWork")
        Call<BaseResponse> listOffWork(@Body RequestBody body);
        @POST("listSuggest")
        Call<BaseResponse> listSuggest(@Body RequestBody body);
        @POST("saveSubjectiveAnswer")
        Call<BaseResponse> saveSubjectiveAnswer(@Body RequestBody body);
        @POST("subjectiveFeedback")
        Call<BaseResponse> subjectiveFeedback(@Body RequestBody body);
        @POST("updateGlobalSetting")
        Call<BaseResponse> updateGlobalSetting(@Body RequestBody body);
        @POST("updateUserInfo")
        Call<BaseResponse> updateUserInfo(@Body RequestBody body);
    }

        /**
         * Forum-area calls under bbsUrl, each taking a prebuilt RequestBody. Retrofit appends each
         * path string as written, so the string selects the endpoint, not the method name:
         * renaming a method changes nothing on the wire, while editing the string does.
         */
        public interface BBSApi {
        @POST("addColecction")
        Call<BaseResponse> addColecction(@Body RequestBody body);
        @POST("addZan")
        Call<BaseResponse> addZan(@Body RequestBody body);
        @POST("cancelFollow")
        Call<BaseResponse> cancelFollow(@Body RequestBody body);
        @POST("deleteArticle")
        Call<BaseResponse> deleteArticle(@Body RequestBody body);
        @POST("deleteCollection")
        Call<BaseResponse> deleteCollection(@Body RequestBody body);
        @POST("deleteReply")
        Call<BaseResponse> deleteReply(@Body RequestBody body);
        @POST("deleteZan")
        Call<BaseResponse> deleteZan(@Body RequestBody body);
        @POST("follow")
        Call<BaseResponse> follow(@Body RequestBody body);
        @POST("getFans")
        Call<BaseResponse> getFans(@Body RequestBody body);
        @POST("getFocus")
        Call<BaseResponse> getFocus(@Body RequestBody body);
        @POST("getInviteUser")
        Call<BaseResponse> getInviteUser(@Body RequestBody body);
        @POST("getLabel")
        Call<BaseResponse> getLabel(@Body RequestBody body);
        @POST("getMyArticle")
        Call<BaseResponse> getMyArticle(@Body RequestBody body);
        @POST("getMyCollection")
        Call<BaseResponse> getMyCollection(@Body RequestBody body);
        @POST("getMyComment")
        Call<BaseResponse> getMyComment(@Body RequestBody body);
        @POST("getMyWenda")
        Call<BaseResponse> getMyWenda(@Body RequestBody body);
        @POST("getPlant")
        Call<BaseResponse> getPlant(@Body RequestBody body);
        @POST("getPost")
        Call<BaseResponse> getPost(@Body RequestBody body);
        @POST("getPostDetail")
        Call<BaseResponse> getPostDetail(@Body RequestBody body);
        @POST("getPostDetailForEdit")
        Call<BaseResponse> getPostDetailForEdit(@Body RequestBody body);
        @POST("getReply")
        Call<BaseResponse> getReply(@Body RequestBody body);
        @POST("getUserInfo")
        Call<BaseResponse> getUserInfo(@Body RequestBody body);
        @POST("getUserLabel")
        Call<BaseResponse> getUserLabel(@Body RequestBody body);
        @POST("inviteUser")
        Call<BaseResponse> inviteUser(@Body RequestBody body);
        @POST("postBBS")
        Call<BaseResponse> postBBS(@Body RequestBody body);
        @POST("rePostBBS")
        Call<BaseResponse> rePostBBS(@Body RequestBody body);
        @POST("searchArticle")
        Call<BaseResponse> searchArticle(@Body RequestBody body);
        @POST("sendReply")
        Call<BaseResponse> sendReply(@Body RequestBody body);
        @POST("sendTipOff")
        Call<BaseResponse> sendTipOff(@Body RequestBody body);
        @POST("setUserLabel")
        Call<BaseResponse> setUserLabel(@Body RequestBody body);
        @POST("transend")
        Call<BaseResponse> transend(@Body RequestBody body);
    }

        /**
         * Chat-area calls under imUrl, each taking a prebuilt RequestBody. addCollection shares
         * its name and path with MockApiInterface.addCollection, but the different base URL makes
         * them separate endpoints, "im/addCollection" and "mock/addCollection".
         */
        public interface ImApiInterface {
        @POST("addCollection")
        Call<BaseResponse> addCollection(@Body RequestBody body);
        @POST("addGroupOrder")
        Call<BaseResponse> addGroupOrder(@Body RequestBody body);
        @POST("finishGroupVoice")
        Call<BaseResponse> finishGroupVoice(@Body RequestBody body);
        @POST("finishSingle")
        Call<BaseResponse> finishSingle(@Body RequestBody body);
        @POST("getAnn")
        Call<BaseResponse> getAnn(@Body RequestBody body);
        @POST("getCollection")
        Call<BaseResponse> getCollection(@Body RequestBody body);
        @POST("getGroupAction")
        Call<BaseResponse> getGroupAction(@Body RequestBody body);
        @POST("getGroupOrder")
        Call<BaseResponse> getGroupOrder(@Body RequestBody body);
        @POST("getGroupStatus")
        Call<BaseResponse> getGroupStatus(@Body RequestBody body);
        @POST("getJoinedGroup")
        Call<BaseResponse> getJoinedGroup(@Body RequestBody body);
        @POST("getSingleRoomId")
        Call<BaseResponse> getSingleRoomId(@Body RequestBody body);
        @POST("getTodayDailyQuestion")
        Call<BaseResponse> getTodayDailyQuestion(@Body RequestBody body);
        @POST("insertAtAll")
        Call<BaseResponse> insertAtAll(@Body RequestBody body);
        @POST("removeGroupOrder")
        Call<BaseResponse> removeGroupOrder(@Body RequestBody body);
        @POST("sendDayliQuestion")
        Call<BaseResponse> sendDayliQuestion(@Body RequestBody body);
        @POST("sendNotice")
        Call<BaseResponse> sendNotice(@Body RequestBody body);
        @POST("startGroupVoice")
        Call<BaseResponse> startGroupVoice(@Body RequestBody body);
        @POST("createGroup")
        Call<BaseResponse> createGroup(@Body RequestBody body);
        @POST("createGroupAction")
        Call<BaseResponse> createGroupAction(@Body RequestBody body);
        @POST("finishGroupAction")
        Call<BaseResponse> finishGroupAction(@Body RequestBody body);
        @POST("getGroupFile")
        Call<BaseResponse> getGroupFile(@Body RequestBody body);
        @POST("addGroupFile")
        Call<BaseResponse> addGroupFile(@Body RequestBody body);
        @POST("getPostDailyQuestion")
        Call<BaseResponse> getPostDailyQuestion(@Body RequestBody body);
        @POST("getDailyQuestionList")
        Call<BaseResponse> getDailyQuestionList(@Body RequestBody body);
    }

        /**
         * Calls under managerUrl. getNews is the only one here without a body; every other takes a
         * prebuilt RequestBody.
         */
        public interface ManagerClient {
        @POST("autoCreateCategoryTopicPaper")
        Call<BaseResponse> autoCreateCategoryTopicPaper(@Body RequestBody body);
        @POST("getCourseById")
        Call<BaseResponse> getCourseById(@Body RequestBody body);
        @POST("getHandOutPdfList")
        Call<BaseResponse> getHandOutPdfList(@Body RequestBody body);
        @POST("getMemoryDegree")
        Call<BaseResponse> getMemoryDegree(@Body RequestBody body);
        @POST("getMemoryPaper")
        Call<BaseResponse> getMemoryPaper(@Body RequestBody body);
        @POST("getMemoryList")
        Call<BaseResponse> getMemoryList(@Body RequestBody body);
        @POST("getMemoryTopic")
        Call<BaseResponse> getMemoryTopic(@Body RequestBody body);
        @POST("getNews")
        Call<BaseResponse> getNews();
        @POST("getStudyTime")
        Call<BaseResponse> getStudyTime(@Body RequestBody body);
        @POST("getSubject")
        Call<BaseResponse> getSubject(@Body RequestBody body);
        @POST("getSubjectiveExam")
        Call<BaseResponse> getSubjectiveExam(@Body RequestBody body);
        @POST("listTopicByPaper")
        Call<BaseResponse> listTopicByPaper(@Body RequestBody body);
        @POST("listTreeCategoryAndTopicNum")
        Call<BaseResponse> listTreeCategoryAndTopicNum(@Body RequestBody body);
        @POST("memoryCheckIn")
        Call<BaseResponse> memoryCheckIn(@Body RequestBody body);
        @POST("selectByKey")
        Call<BaseResponse> selectByKey(@Body RequestBody body);
    }

        /**
         * Calls under mockUrl. Two are form-encoded with int fields, and the rest take a prebuilt
         * RequestBody.
         */
        public interface MockApiInterface {
        @POST("addCollection")
        Call<BaseResponse> addCollection(@Body RequestBody body);
        @POST("collCategoryTopic")
        Call<BaseResponse> collCategoryTopic(@Body RequestBody body);
        /**
         * Sends name, ruserId and categoryId as form fields, with the ints written as decimal
         * text. For example, ruserId 12 and categoryId 3 add ruserId=12&categoryId=3.
         */
        @FormUrlEncoded
        @POST("collectionToPdf")
        Call<BaseResponse> collectionToPdf(@Field("name") String name, @Field("ruserId") int ruserId, @Field("categoryId") int categoryId);
        @POST("dealResultTwo")
        Call<BaseResponse> dealResultTwo(@Body RequestBody body);
        @POST("deleteCollection")
        Call<BaseResponse> deleteCollection(@Body RequestBody body);
        @POST("listTreeCategoryAndCollNum")
        Call<BaseResponse> listTreeCategoryAndCollNum(@Body RequestBody body);
        @POST("memoryCollection")
        Call<BaseResponse> memoryCollection(@Body RequestBody body);
        @POST("memoryItemKnow")
        Call<BaseResponse> memoryItemKnow(@Body RequestBody body);
        @POST("memoryKnow")
        Call<BaseResponse> memoryKnow(@Body RequestBody body);
        @POST("memoryRomoveCollection")
        Call<BaseResponse> memoryRomoveCollection(@Body RequestBody body);
        @POST("practiceHistory")
        Call<BaseResponse> practiceHistory(@Body RequestBody body);
        @POST("examDetail")
        Call<BaseResponse> examDetail(@Body RequestBody body);
        @POST("saveExam")
        Call<BaseResponse> saveExam(@Body RequestBody body);
        /**
         * Uses the same form layout as collectionToPdf, with a fourth field, wrongTimes, after
         * categoryId.
         */
        @FormUrlEncoded
        @POST("wrongToPdf")
        Call<BaseResponse> wrongToPdf(@Field("name") String name, @Field("ruserId") int ruserId, @Field("categoryId") int categoryId, @Field("wrongTimes") int wrongTimes);
    }

    /**
     * One form-encoded call under logUrl that carries nine fields. Retrofit turns each value into
     * text, so time is sent as the decimal digits of the long. A String field passed as null is
     * left out of the body rather than sent empty.
     */
    public interface TestLogApi {
        @FormUrlEncoded
        @POST("log")
        Call<BaseResponse> log(@Field("identifier") String identifier, @Field("receiveId") String receiveId, @Field("receiveType") int receiveType,
                               @Field("message") String message, @Field("time") long time, @Field("type") int type,
                               @Field("content") String content, @Field("net") String net, @Field("success") String success);
    }
}
