/*
 * Drives the server calls that build a practice paper and open it. Each request method posts a
 * JSON body carrying the current user id through Retrofit and shows one shared RemindDialog while
 * waiting. On success it either chains to the next call or starts an activity: autoCreate and
 * getSmartPaper lead to saveExam and then getTopicDetail, while autoCreateByWrong leads to
 * getTopicDetailForWrong. Every enqueued call is kept in a field so cancel can abort it, and
 * results that open no screen reach the caller through CallBack. A nonzero response code goes to
 * ResponseDeal.dealResponse, an HTTP error to dealHttpResponse, and a network failure to a toast.
 */
package com.sellatia.fakao.net;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.activity.PracticeActivity;
import com.sellatia.fakao.activity.ResolveActivity;
import com.sellatia.fakao.entry.Category;
import com.sellatia.fakao.entry.LocalDrawTopic;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.provider.DBManager;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.RemindDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Description:  自动创建卷子和练习的
 */
public class AutoCreateNet {
    public static final String TAG = "AutoCreateNet";
    /**
     * Shared by getTopicDetail and getTopicDetailForWrong; starting either overwrites the
     * reference, so cancel reaches only the most recent of the two.
     */
    private Call<BaseResponse> listTopicByPaper;    //获取全部题目
    /**
     * Likewise shared by autoCreate and autoCreateByWrong, so only the latest paper-creation call
     * can be cancelled.
     */
    private Call<BaseResponse> autoCreateCategoryTopicPaper;
    private Call<BaseResponse> saveExam;
    private Call<BaseResponse> collCategoryTopic;
    private Call<BaseResponse> noteCategoryTopic;
    private Call<BaseResponse> smartPractice;
    /**
     * Created lazily with the first Context passed to any request method and reused by every later
     * request, including chained ones. This lets a chain keep it open from the first call until
     * its last step dismisses it.
     */
    private RemindDialog remindDialog;
    /**
     * Read when a response arrives, not when the request starts, so setCallBack also affects
     * requests already in flight.
     */
    private CallBack callBack;

    /**
     * Receives a JSONObject holding examId (getTopicDetail adds topicListData), or null once a
     * screen has been started from the result.
     */
    public interface CallBack{
        void callBack(JSONObject data);
    }

    public AutoCreateNet(CallBack callBack) {
        this.callBack = callBack;
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Retrofit reports a cancelled call to onFailure, where most handlers check isCanceled and
     * return early without dismissing or toasting. That is why the dialog has to be dismissed
     * here.
     */
    public void cancel(){
        if (listTopicByPaper != null) {
            listTopicByPaper.cancel();
        }
        if (autoCreateCategoryTopicPaper != null) {
            autoCreateCategoryTopicPaper.cancel();
        }
        if (saveExam != null) {
            saveExam.cancel();
        }
        if (collCategoryTopic != null) {
            collCategoryTopic.cancel();
        }
        if (noteCategoryTopic != null) {
            noteCategoryTopic.cancel();
        }
        if (smartPractice != null) {
            smartPractice.cancel();
        }
        if (remindDialog != null && remindDialog.isShowing()) {
            remindDialog.dismiss();
        }
    }

    /**
     * Fetches the topics of localDrawTopic's paper. With a null category, the exam id and raw
     * topic data go to the callback. Otherwise the topics are parsed and PracticeActivity is
     * started.
     */
    public void getTopicDetail(final Context context, final LocalDrawTopic localDrawTopic, final Category category) {
        if (remindDialog == null) {
            remindDialog = new RemindDialog(context);
        }
        // The context must be an Activity, as it is cast to check isFinishing; the dialog is not
        // shown on a finishing activity.
        if (!remindDialog.isShowing() && context!=null && !((Activity)context).isFinishing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        // This request names the user field ruserId, while autoCreate and saveExam send userId.
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("paperId", localDrawTopic.getPaperId());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());

        // The call is stored before enqueue so that cancel can reach it while it is in flight.
        listTopicByPaper = RestClient.getManagerClient().listTopicByPaper(requestBody);
        listTopicByPaper.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                // Dismissed before any branch because this is the last step of every chain that
                // reaches it, whatever the outcome.
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {    //错误处理
                            ResponseDeal.dealResponse(result);
                        } else {
                                MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            if (category == null) {
                                if (callBack != null) {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("examId", localDrawTopic.getExamId());
                                    // Passed unparsed, as the string returned by getData, together
                                    // with the exam id taken from localDrawTopic.
                                    jsonObject.put("topicListData", response.body().getData());
                                    callBack.callBack(jsonObject);
                                }
                            } else {
                                // With a category, the topics are parsed into Topic objects and
                                // handed to PracticeActivity along with the exam and paper ids.
                                List<Topic> topicList = JSON.parseArray(response.body().getData(), Topic.class);
                                PracticeActivity.startInstanceActivity(context, localDrawTopic.getExamId(), localDrawTopic.getPaperId(),
                                        category, topicList);
                                if (callBack != null) {
                                    // Null tells the caller that the practice screen has been
                                    // opened and there is no data to return.
                                    callBack.callBack(null);
                                }
                            }
                        }
                    } else {
                        MyLog.d(TAG, "listTopicByPaper result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("listTopicByPaper", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancelled call ends here; cancel has already dismissed the dialog, so nothing
                // else is done.
                if (call.isCanceled()) {
                    return;
                }
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                remindDialog.dismiss();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });

    }


    //自动创建卷子
    public void autoCreate(final Context context, final Category category) {
        // Asks the server to assemble a paper for category, sized by the stored topic count and
        // limited to the user's chosen years. The new paper id then goes to saveExam with course
        // type 0.
        if (remindDialog == null) {
            remindDialog = new RemindDialog(context);
        }
        if (!remindDialog.isShowing() && context!=null && !((Activity)context).isFinishing()) {
            remindDialog.show();
        }
        final UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", userInfo.getId());

        final String topicYear = MyApplication.getMyApplication().getUserInfo().getTopicYear();
        // topicYear is stored as a JSON array string. It is sent only when it parses to a
        // non-empty array, and it is sent as its string form, so a stored two-element array goes
        // out as one string field, not a nested array.
        if (!TextUtils.isEmpty(topicYear)) {
            JSONArray jsonArray = JSON.parseArray(topicYear);
            if (jsonArray != null && jsonArray.size() > 0) {
                jsonObject.put("topicYears", jsonArray.toString());
            }
        }

        //获取保存的题目数量
        int nums = SharedPreferencesUtil.getTopicNum(context);
        jsonObject.put("categoryId", category.getId());
        jsonObject.put("topicNum", nums);
        MyLog.d(TAG, "autoCreate:" + nums);
        MyLog.d(TAG, "categoryId:" + category.getId());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());

        autoCreateCategoryTopicPaper = RestClient.getManagerClient().autoCreateCategoryTopicPaper(requestBody);
        autoCreateCategoryTopicPaper.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // On success the method returns early and leaves the dialog open, skipping
                        // the dismiss below, because saveExam reuses it.
                        if (result.getCode() == 0) {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            JSONObject jsonObject = JSON.parseObject(response.body().getData());
                            // getInteger returns a boxed Integer that is unboxed here, so the
                            // response data must contain paperId or this line throws a
                            // NullPointerException.
                            int paperId = jsonObject.getInteger("paperId");
                            saveExam(context, paperId, category, 0);
                            return;
                        } else {    //错误处理
                            ResponseDeal.dealResponse(result);
                        }
                    } else {
                        MyLog.d(TAG, "autoCreateCategoryTopicPaper result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("autoCreateCategoryTopicPaper", response.code());
                }
                // Reached only on the error paths, so the dialog closes here; the success path has
                // already returned.
                remindDialog.dismiss();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                remindDialog.dismiss();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }


    /**
     *
     * @param context
     * @param paperId
     * @param category
     * @param courseType 0：章节练习 1：智能练习 2:模拟考试
     */
    public void saveExam(final Context context, final int paperId, final Category category, final int courseType) {
        if (remindDialog == null) {
            remindDialog = new RemindDialog(context);
        }
        if (!remindDialog.isShowing() && context!=null && !((Activity)context).isFinishing()) {
            remindDialog.show();
        }

        // The user object comes from the application each time, so a user change between chained
        // calls is picked up by the next request.
        UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", userInfo.getId());
        jsonObject.put("paperId", paperId);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());

        saveExam = RestClient.getMockApiInterface().saveExam(requestBody);
        saveExam.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() == 0) {    //成功获取
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            // The data field is itself a JSON object shaped like BaseResponse,
                            // whose own data holds the exam id as a string; hence the second parse
                            // and Integer.valueOf, which throws if that string is not a number.
                            BaseResponse baseResponse = JSON.toJavaObject(JSON.parseObject(result.getData()), BaseResponse.class);
                            int examId = Integer.valueOf(baseResponse.getData());
                            final LocalDrawTopic localDrawTopic = new LocalDrawTopic();
                            // Without a category, course type 2 returns only examId to the
                            // callback, which must be non-null here because it is called
                            // unchecked. Any other type fetches the topics with a null category,
                            // so the callback receives examId plus the topic list.
                            if (category == null) {
                                if (courseType == 2) {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("examId", examId);
                                    callBack.callBack(jsonObject);
                                    remindDialog.dismiss();
                                    return;
                                }
                                localDrawTopic.setPaperId(paperId);
                                localDrawTopic.setExamId(examId);
                                getTopicDetail(context, localDrawTopic, null);
                                return;
                            }
                            // With a category, the drawn paper is stored locally through DBManager
                            // and the saved cost time is reset to 0. Only then are the topics
                            // fetched and PracticeActivity opened. getSmartPaper passes an empty
                            // new Category, so it takes this path too.
                            localDrawTopic.setPaperId(paperId);
                            localDrawTopic.setExamId(examId);
                            // categoryId is copied only when present; for the empty Category from
                            // getSmartPaper it stays unset on the stored record.
                            if (category.getId() != null) {
                                localDrawTopic.setCategoryId(category.getId());
                            }
                            List<LocalDrawTopic> localDrawTopics = new ArrayList<>();
                            localDrawTopics.add(localDrawTopic);
                            DBManager.getInstance().saveDrawTopicList(context, localDrawTopics);
                            SharedPreferencesUtil.saveLastCostTime(context, 0L);
                            getTopicDetail(context, localDrawTopic, category);
                            return;
                        } else {    //错误处理
                            ResponseDeal.dealResponse(result);
                        }
                    } else {
                        MyLog.d(TAG, "saveExam result == null");
                    }
                } else {
                    remindDialog.dismiss();
                    ResponseDeal.dealHttpResponse("saveExam", response.code());
                }
                // Reached on the error paths only; the successful branches return earlier and
                // either dismiss the dialog themselves or leave it to the next call.
                remindDialog.dismiss();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // As elsewhere, a cancelled save is dropped silently, and the chain stops without
                // fetching topics.
                if (call.isCanceled()) {
                    return;
                }
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                remindDialog.dismiss();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    //错题自动创建卷子
    public void autoCreateByWrong(final Activity context, final Category category) {
        // Builds a paper from the user's wrong answers in category and opens it in
        // ResolveActivity. It skips saveExam, so no exam id is created and nothing is stored
        // through DBManager.
        if (remindDialog == null) {
            remindDialog = new RemindDialog(context);
        }
        if (!remindDialog.isShowing() && context!=null && !context.isFinishing()) {
            remindDialog.show();
        }
        // The static errorBookTimes counter is reset to 0 before each new wrong-answer paper is
        // requested.
        ResolveActivity.errorBookTimes = 0;
        final UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", userInfo.getId());
        // The topic count comes from the category itself, unlike autoCreate, which reads it from
        // stored preferences.
        jsonObject.put("examType", 2); //代表错题
        jsonObject.put("categoryId", category.getId());
        jsonObject.put("topicNum", category.getTopicNum());
        // wrongTimes is left out of the body entirely when the category's value is 0.
        if (category.getWrongTimes() != 0) {
            jsonObject.put("wrongTimes", category.getWrongTimes());
        }
        MyLog.d(TAG, "categoryId:" + category.getId());

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());

        autoCreateCategoryTopicPaper = RestClient.getManagerClient().autoCreateCategoryTopicPaper(requestBody);
        autoCreateCategoryTopicPaper.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() == 0) {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            JSONObject jsonObject = JSON.parseObject(response.body().getData());
                            // Same rule as in autoCreate: a missing paperId makes this unboxing
                            // throw.
                            int paperId = jsonObject.getInteger("paperId");
                            getTopicDetailForWrong(context, paperId, category);
                            return;
                        } else {    //错误处理
                            ResponseDeal.dealResponse(result);
                        }
                    } else {
                        MyLog.d(TAG, "autoCreateCategoryTopicPaper result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("autoCreateCategoryTopicPaper", response.code());
                }
                remindDialog.dismiss();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                remindDialog.dismiss();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    /**
     * Fetches the wrong-answer paper's topics and opens ResolveActivity with mode 3 and an empty
     * LinkedHashMap. collCategoryTopic and noteCategoryTopic open the same activity with modes 4
     * and 5.
     */
    public void getTopicDetailForWrong(final Activity context, int paperId, final Category category) {
        if (remindDialog == null) {
            remindDialog = new RemindDialog(context);
        }
        if (!remindDialog.isShowing() && context!=null && !context.isFinishing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("paperId", paperId);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());

        listTopicByPaper = RestClient.getManagerClient().listTopicByPaper(requestBody);
        listTopicByPaper.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                // As in getTopicDetail, this is the last step of its chain, so the dialog closes
                // before any branch.
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {    //错误处理
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            List<Topic> topicList = JSON.parseArray(response.body().getData(), Topic.class);
                            ResolveActivity.startInstanceActivity(context, 3, topicList, new LinkedHashMap<Integer, LocalDrawTopic>(), null, false, category);
                            if (callBack != null) {
                                // Null signals the caller that ResolveActivity was started; no
                                // data accompanies it.
                                callBack.callBack(null);
                            }
                        }
                    } else {
                        MyLog.d(TAG, "listTopicByPaper result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("listTopicByPaper", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                remindDialog.dismiss();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }


    /**
     * Fetches the category's topics in a single request with no paper-creation step, then opens
     * ResolveActivity with mode 4.
     */
    public void collCategoryTopic(final Activity context, final Category category) {
        if (remindDialog == null) {
            remindDialog = new RemindDialog(context);
        }
        if (!remindDialog.isShowing() && context!=null && !context.isFinishing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("categoryId", category.getId());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());

        // Kept in its own field, so cancel can abort it independently of the paper chains.
        collCategoryTopic = RestClient.getMockApiInterface().collCategoryTopic(requestBody);
        collCategoryTopic.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {    //错误处理
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            List<Topic> topicList = JSON.parseArray(response.body().getData(), Topic.class);
                            ResolveActivity.startInstanceActivity(context, 4, topicList, new LinkedHashMap<Integer, LocalDrawTopic>(), null, false, category);
                            if (callBack != null) {
                                callBack.callBack(null);
                            }
                        }
                    } else {
                        MyLog.d(TAG, "collCategoryTopic result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("collCategoryTopic", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                remindDialog.dismiss();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }
    
    /**
     * Same flow as collCategoryTopic, but it goes through the study API interface and opens
     * ResolveActivity with mode 5.
     */
    public void noteCategoryTopic(final Activity context, final Category category) {
        if (remindDialog == null) {
            remindDialog = new RemindDialog(context);
        }
        if (!remindDialog.isShowing() && context!=null && !context.isFinishing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("categoryId", category.getId());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());

        noteCategoryTopic = RestClient.getStudyApiInterface().noteCategoryTopic(requestBody);
        noteCategoryTopic.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {    //错误处理
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            List<Topic> topicList = JSON.parseArray(response.body().getData(), Topic.class);
                            ResolveActivity.startInstanceActivity(context, 5, topicList, new LinkedHashMap<Integer, LocalDrawTopic>(), null, false, category);
                            if (callBack != null) {
                                callBack.callBack(null);
                            }
                        }
                    } else {
                        MyLog.d(TAG, "collCategoryTopic result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("collCategoryTopic", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                remindDialog.dismiss();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    //获取智能练习题目
    public void getSmartPaper(final Context context) {
        // Requests a smart-practice paper and passes its id to saveExam with course type 1 and an
        // empty Category. The result is therefore stored locally and opened in PracticeActivity.
        if (remindDialog == null) {
            remindDialog = new RemindDialog(context);
        }
        // Unlike the other request methods, this check neither casts context to Activity nor tests
        // isFinishing.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        // A previous smart-paper request still running is cancelled first, so only the latest one
        // can reach saveExam.
        if (smartPractice != null ){
            smartPractice.cancel();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());

        smartPractice = RestClient.getStudyApiInterface().smartPaper(requestBody);
        smartPractice.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                // Dismissed at once; on success, saveExam shows it again for the following step.
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse baseResponse = response.body();
                    if (baseResponse != null) {
                        if (baseResponse.getCode() != 0) {
                            ResponseDeal.dealResponse(baseResponse);
                        } else {
                            JSONObject jsonObject = JSON.parseObject(baseResponse.getData());
                            // getIntValue yields 0 instead of throwing when paperId is missing, so
                            // saveExam would then be called with paper id 0.
                            int paperId = jsonObject.getIntValue("paperId");
                            saveExam(context, paperId, new Category(), 1);
                        }
                    } else {
                        MyLog.d(TAG, "getSubjectiveList result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveList", response.code());
                }

            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Dismissed before the cancel check, unlike the other failure handlers, so a
                // cancelled smart-paper call also closes the dialog.
                remindDialog.dismiss();
                if (!call.isCanceled()) {
                    MyLog.e(TAG, "getSubjectiveList onFailure");
                    t.printStackTrace();
                    if (!call.isCanceled()) {
                        MyApplication.getMyApplication().toastNetFailure();
                    }
                }
            }

        });
    }

}
