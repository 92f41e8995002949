package com.sellatia.fakao.net;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.entry.Card;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.RemindDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Card requests shared by the study and result screens: the next card's full record, the study
 * report, and reporting a card as studied. A non-null dialog is shown while a request runs.
 */
public class CardInfoGet {
    public static final String TAG = "CardInfoGet";

    public interface CallBack {
        void callBack(JSONObject data);

        void failed();
    }

    /**
     * Requests still running, so that cancel() can stop them when the screen closes.
     */
    private List<Call<BaseResponse>> calls = new ArrayList<>();

    public void cancel() {
        for (Call<BaseResponse> call : calls) {
            call.cancel();
        }
        calls.clear();
    }

    private void request(final String name, final Call<BaseResponse> newCall, final RemindDialog remindDialog, final CallBack callBack) {
        if (remindDialog != null && !remindDialog.isShowing()) {
            remindDialog.show();
        }
        calls.add(newCall);
        newCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                calls.remove(newCall);
                MyLog.d(TAG, name + " Status Code = " + response.code());
                if (remindDialog != null) {
                    remindDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null && result.getCode() == 0) {
                        MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                        // An answer that is not an object, e.g. an empty one, is handed on as null.
                        Object data = JSON.parse(result.getData());
                        callBack.callBack(data instanceof JSONObject ? (JSONObject) data : null);
                        return;
                    }
                    if (result != null) {
                        ResponseDeal.dealResponse(result);
                    }
                } else {
                    ResponseDeal.dealHttpResponse(name, response.code());
                }
                callBack.failed();
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                calls.remove(newCall);
                if (remindDialog != null) {
                    remindDialog.dismiss();
                }
                // A cancelled request belongs to a closing screen: nothing more is reported.
                if (call.isCanceled()) {
                    return;
                }
                MyLog.e(TAG, name + " onFailure");
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
                callBack.failed();
            }
        });
    }

    private RequestBody toBody(JSONObject jsonObject) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
    }

    /**
     * Fetches the full record of nextCard, which follows card in the chapter list.
     */
    public void getNextCardInfo(Card card, Card nextCard, RemindDialog remindDialog, CallBack callBack) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("cardId", nextCard.getId());
        request("cardInfo", RestClient.getStudyApiInterface().cardInfo(toBody(jsonObject)), remindDialog, callBack);
    }

    /**
     * The current user's study report.
     */
    public void getStudyReport(RemindDialog remindDialog, CallBack callBack) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        request("getStudyReport", RestClient.getStudyApiInterface().getStudyReport(toBody(jsonObject)), remindDialog, callBack);
    }

    /**
     * Reports a card as studied; with isShowReport the study report is fetched next and handed to
     * the callback instead of the update's answer.
     */
    public void updatePlanCard(JSONObject jsonObject, final boolean isShowReport, final RemindDialog remindDialog, final CallBack callBack) {
        request("updatePlanCard", RestClient.getStudyApiInterface().updatePlanCard(toBody(jsonObject)), remindDialog, new CallBack() {
            @Override
            public void callBack(JSONObject data) {
                if (isShowReport) {
                    getStudyReport(remindDialog, callBack);
                } else {
                    callBack.callBack(data);
                }
            }

            @Override
            public void failed() {
                callBack.failed();
            }
        });
    }
}
