/*
 * Lets the user choose which question years are used, from a grid of year options, and saves that
 * choice to their account. The options come from base data cached under a name key and are shown
 * at once, then refreshed from the server and re-cached when they differ. `array` holds the
 * options and `adapter.getYearInfo()` holds the selected years. The four preset tabs and taps on
 * grid items both rewrite that selection, and either one reveals the save button. Saving posts the
 * selection. On success it clears local draw-topic data, updates the in-memory user info and
 * closes the screen.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.adapter.ModifyAdapter;
import com.sellatia.fakao.entry.BaseData;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.provider.DBManager;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class YearInfoActivity extends BaseActivity {
    private static final String TAG = "YearInfoActivity";
    GridView gridView;
    ModifyAdapter adapter;
    TitleView titleView;
    /**
     * Year options as base-data entries, each of whose content must parse as an integer year. It
     * is loaded from preferences in onCreate before any tab can be tapped, and is replaced only
     * when the server returns a different list.
     */
    private JSONArray array;
    /**
     * Both calls are kept so that onDestroy can cancel whatever is still in flight.
     */
    private Call<BaseResponse> selectByKey;

    private Call<BaseResponse> updateUserInfo;

    public static void startInstanceActivity(Context context){
        Intent intent = new Intent();
        intent.setClass(context, YearInfoActivity.class);
        context.startActivity(intent);
    }

    /**
     * Preset tabs; a tab's index alone decides how many of the newest years it selects.
     */
    TextView[] tabs;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_year_info);
        gridView = (GridView) findViewById(R.id.grid_view);
        titleView = (TitleView) findViewById(R.id.title_view);
        tabs = new TextView[4];
        tabs[0] = (TextView) findViewById(R.id.tab1);
        tabs[1] = (TextView) findViewById(R.id.tab2);
        tabs[2] = (TextView) findViewById(R.id.tab3);
        tabs[3] = (TextView) findViewById(R.id.tab4);
        for (int i=0;i<tabs.length;i++){
            final int finalI = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any preset changes the selection, so the save button is shown.
                    titleView.rightText1.setVisibility(View.VISIBLE);

                    for (int j=0;j<tabs.length;j++){
                        if (finalI == j){
                            tabs[j].setTextColor(ContextCompat.getColor(YearInfoActivity.this,R.color.text_blue));
                            tabs[j].setBackgroundResource(R.drawable.year_check);
                        }else {
                            tabs[j].setTextColor(ContextCompat.getColor(YearInfoActivity.this,R.color.text_dark));
                            tabs[j].setBackgroundResource(R.drawable.shape_round_gray3_solid);
                        }
                    }
                    final int num;
                    // The option list is re-read on every tap, so a tab always reflects the latest
                    // server refresh. A content value that is not an integer makes parseInt throw
                    // here.
                    List<BaseData> baseDataList = JSON.parseArray(array.toString(),BaseData.class);
                    List<Integer> tem = new ArrayList<>();
                    for (int j=0;j<baseDataList.size();j++){
                        tem.add(Integer.parseInt(baseDataList.get(j).getContent()));
                    }
                    // Descending order puts the newest year first, so the first num entries are
                    // the latest years.
                    Collections.sort(tem, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer o1, Integer o2) {
                            return o2.compareTo(o1);
                        }
                    });
                    // first tab selects all years, the others the latest 3, 5 or 10
                    if (finalI ==0){
                        num = tem.size();
                    }else if (finalI == 1){
                        // The value 1 + finalI * 2 gives 3 for tab 1 and 5 for tab 2. With 8
                        // options tab 1 takes 3 years; with only 2 options it takes both.
                        if (tem.size() > (1 + finalI * 2)){
                            num = (1 + finalI * 2);
                        }else {
                            num = tem.size();
                        }
                    }  else if (finalI == 2){
                        if (tem.size() > (1 + finalI * 2)){
                            num = (1 + finalI * 2);
                        }else {
                            num = tem.size();
                        }
                    }else {
                        // Tab 3 uses a fixed cap of 10. With 7 options all 7 are taken.
                        if (tem.size() > 10){
                            num = 10;
                        }else {
                            num = tem.size();
                        }

                    }
                    // A preset replaces the whole selection rather than adding to it.
                    adapter.getYearInfo().clear();
                    for (int j=0;j<num;j++){
                        adapter.getYearInfo().add(tem.get(j));
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
        titleView.setTitle("出题年份");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.rightText1.setText("保存");
        titleView.rightText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject object = new JSONObject();
                object.put("id", MyApplication.getMyApplication().getUserInfo().getId());
                // A 0 entry is dropped before upload. Passing Integer.valueOf(0) calls
                // remove(Object), which deletes the value 0 rather than the element at index 0,
                // and only its first occurrence.
                if (adapter.getYearInfo().contains(0)){
                    adapter.getYearInfo().remove(Integer.valueOf(0));
                }
                // The selection is sent as JSON array text inside a string field, for example
                // "[2020,2019]". The same text is later stored on the user info.
                object.put("topicYear", JSON.toJSON(adapter.getYearInfo()).toString());
                MyLog.e(TAG, "object:" + object.toString());
                updateUserInfo(object);
            }
        });

        // The adapter is built from the current user info, and the click handlers read and change
        // its selection list.
        adapter = new ModifyAdapter(this,MyApplication.getMyApplication().getUserInfo());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A manual toggle no longer matches any preset, so every tab is drawn as
                // unselected.
                for (TextView tab:tabs){
                    tab.setTextColor(ContextCompat.getColor(YearInfoActivity.this,R.color.text_dark));
                    tab.setBackgroundResource(R.drawable.shape_round_gray3_solid);
                }
                // The Integer object makes remove() delete by value, not by position. Tapping a
                // selected year removes it and tapping again adds it back, placed at the end of
                // the list.
                Integer curYear = Integer.valueOf(adapter.getItem(position).getContent());
                if (adapter.getYearInfo().contains(curYear)){
                    adapter.getYearInfo().remove(curYear);
                }else {
                    adapter.getYearInfo().add(curYear);
                }
                titleView.rightText1.setVisibility(View.VISIBLE);

                adapter.notifyDataSetChanged();
            }
        });
        // This one object serves twice: its name is the preferences key for the cached options,
        // and it is the request body for the refresh.
        JSONObject object = new JSONObject();
        object.put("name","出题年份");
        array = SharedPreferencesUtil.getBaseData(this,object.getString("name"));
        // Cached options are shown first, and getNetData may replace them once the server answers.
        adapter.setData(array);
        getNetData(object);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (selectByKey != null){
            selectByKey.cancel();
        }
        if (updateUserInfo != null){
            updateUserInfo.cancel();
        }
    }

    /**
     * Posts the key object and compares the returned array with the current one. Only on a
     * difference does it replace `array`, overwrite the cache under the same name and push the new
     * data to the adapter; the user's selection is left alone.
     */
    public void getNetData(final JSONObject object){
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toJSONString());
        selectByKey = RestClient.getManagerClient().selectByKey(body);
        selectByKey.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    // 请求处理,输出结果
                    BaseResponse result = response.body();
                    if (result != null){
                        MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                        JSONArray temp = JSON.parseArray(result.getData());
                        // An unchanged list costs neither a preferences write nor an adapter
                        // reset.
                        if (!array.equals(temp)){
                            array = temp;
                            SharedPreferencesUtil.saveBaseData(getContext(),array.toString(),object.getString("name"));
                            if (adapter != null){
                                adapter.setData(array);
                            }
                        }
                    }else{
                        MyLog.d(TAG, "selectByKey result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("selectByKey",response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                remindDialog.dismiss();
                if (call.isCanceled()){
                    return;
                }
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    /**
     * Shows the progress dialog unless it is already up, posts the id and topicYear object, and
     * dismisses the dialog on every response or failure.
     */
    public void updateUserInfo(final JSONObject object){
        if (!remindDialog.isShowing()){
            remindDialog.show();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toJSONString());
        updateUserInfo = RestClient.getStudyApiInterface().updateUserTopicYear(body);
        updateUserInfo.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    // 请求处理,输出结果
                    BaseResponse result = response.body();
                    if (result != null){
                        MyLog.d(TAG, "response = "+ JSON.toJSONString(result));
                        // A non-zero code means the server rejected the update; ResponseDeal
                        // handles it and the screen stays open.
                        if (result.getCode() != 0){
                            ResponseDeal.dealResponse(result);
                        }else {
                            // Locally drawn topics stored for card id 0 are deleted. This runs
                            // after the server accepts the new years and before the user info is
                            // updated.
                            DBManager.getInstance().deleteLocalDrawTopicByCardId(YearInfoActivity.this,0);
                            UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
                            // Both topic-year fields get exactly the string that was sent, so the
                            // in-memory user matches the server without fetching again.
                            userInfo.setTopicYear(object.getString("topicYear"));
                            userInfo.setTopicYear2(object.getString("topicYear"));
                            MyApplication.getMyApplication().setUserInfo(userInfo);
                            MyApplication.getMyApplication().toast("修改出题年份成功", Toast.LENGTH_LONG);
                            YearInfoActivity.this.finish();
                        }
                    }else{
                        MyLog.d(TAG, "upload result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("upload",response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                remindDialog.dismiss();
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                if (call.isCanceled()) {
                    return;
                }
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }
}
