/*
 * Collects a suggestion or a complaint and posts it to the server, then finishes with RESULT_OK
 * once the server accepts it. The tabs set type: 4 for a suggestion, or -1 for a complaint with a
 * sub-category still to be resolved. The three choice items set complainType to 1 to 3 and reveal
 * a name field for item 2. On commit, a -1 type is replaced by complainType, the input is
 * validated, and sendTextToServer builds the JSON body from type.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ComplainActivity extends BaseActivity implements OnClickListener {
    private static final String TAG = "ComplainActivity";
    /**
     * Used here only in the character counter text.
     */
    public static final int MAX_EDIT = 200;


    TitleView titleView;
    TextView textSize;
    EditText editText;
    TextView clear;
    Button commit;
    TabLayout tabLayout;
    View hint;
    View chooseLayout;
    EditText name;

    View[] chooseBtn;

    ImageView[] check;
    ImageView[] triangle;

    /**
     * The value sent to the server as type. It is 4 on the suggestion tab and -1 while the
     * complaint tab is selected, and commit turns -1 into complainType.
     */
    int type = 4;
    /**
     * 1 to 3, taken as choice index plus one. It defaults to 1 if the user never taps a choice.
     */
    int complainType = 1;



    Call<BaseResponse> suggestAdd;

    public static void startInstanceActivity(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, ComplainActivity.class);
        // Uses request code 0, and the caller receives RESULT_OK only after a successful
        // submission.
        context.startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complain);

        titleView = findViewById(R.id.title_view);
        textSize = findViewById(R.id.text_size);
        editText = findViewById(R.id.edit_text);
        clear = findViewById(R.id.clear);
        commit = findViewById(R.id.commit);
        tabLayout = findViewById(R.id.tab_layout);
        hint = findViewById(R.id.hint_text);
        chooseLayout = findViewById(R.id.choose_layout);
        name = findViewById(R.id.name);

        // check, triangle and chooseBtn are parallel arrays with the same index per choice item,
        // and onClick relies on that.
        check = new ImageView[3];
        check[0] = findViewById(R.id.item1_check);
        check[1] = findViewById(R.id.item2_check);
        check[2] = findViewById(R.id.item3_check);

        triangle = new ImageView[3];
        triangle[0] = findViewById(R.id.item1_triangle);
        triangle[1] = findViewById(R.id.item2_triangle);
        triangle[2] = findViewById(R.id.item3_triangle);

        chooseBtn = new View[3];
        chooseBtn[0] = findViewById(R.id.item1);
        chooseBtn[1] = findViewById(R.id.item2);
        chooseBtn[2] = findViewById(R.id.item3);
        for (View v : chooseBtn) {
            v.setOnClickListener(this);
        }

        titleView.setTitle("建议&投诉");
        titleView.setBackListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();

            }
        });

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Shows the current length against MAX_EDIT. For example, typing "abc" shows
                // "3/200".
                textSize.setText(String.format("%s/%s", s.length(), MAX_EDIT));
                // Commit is enabled only while the content has non-whitespace text.
                commit.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        clear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                editText.setText("");
                name.setText("");
            }
        });

        commit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Complaints resolve their type only at submit time, from the choice item selected
                // then.
                if (type == -1) {
                    type = complainType;
                }

                // Checks run in order: empty content, then emoji in the content, then the name
                // checks when type is 2. The first failure toasts and nothing is sent.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    MyApplication.getMyApplication().toast("请输入内容", 1);
                } else if (DeviceUtil.containsEmoji(editText.getText()
                        .toString().trim())) {
                    MyApplication.getMyApplication().toast("内容不能包含表情字符", 0);
                } else {

                    // Type 2 complaints must name a person, and that name must not be empty or
                    // contain emoji.
                    if (type == 2) {
                        if (TextUtils.isEmpty(name.getText().toString())) {
                            MyApplication.getMyApplication().toast("请输入答疑员姓名", 1);
                            return;
                        } else if (DeviceUtil.containsEmoji(name
                                .getText().toString().trim())) {
                            MyApplication.getMyApplication().toast("内容不能包含表情字符", 0);
                            return;
                        }
                    }

                    sendTextToServer();

                }
            }
        });

        generateTab();

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the callback from toasting and calling finish after the screen is gone.
        if (suggestAdd != null) {
            suggestAdd.cancel();
        }
    }

    private void generateTab() {

        String[] _title = new String[]{"建议", "投诉"};

        for (int i = 0; i < _title.length; i++) {
            TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_tab, tabLayout, false);
            textView.setText(_title[i]);
            // Same styling scheme as the selection listener below: 16sp bold for the selected tab,
            // 13sp normal for the rest.
            if (i == 0) {
                textView.setTextSize(16);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                textView.setTextSize(13);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            TabLayout.Tab t = tabLayout.newTab();
            t.setCustomView(textView);
            tabLayout.addTab(t);

            ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
            layoutParams.width = DeviceUtil.getScreenWidth(this) / 2;
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 is the suggestion form with type 4. Tab 1 sets type to -1 so the choice
                // items decide it at commit.
                if (tab.getPosition() == 0) {
                    type = 4;
                    editText.setHint("请描述你期待的功能与建议");
                } else {
                    editText.setHint("请输入内容");
                    type = -1;
                }
                // The hint and the choice items are shown only on the complaint tab.
                hint.setVisibility(tab.getPosition() == 0 ? View.GONE : View.VISIBLE);
                chooseLayout.setVisibility(tab.getPosition() == 0 ? View.GONE : View.VISIBLE);


                View view = tab.getCustomView();
                if (view instanceof TextView) {
                    ((TextView) view).setTextSize(16);
                    ((TextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                View view = tab.getCustomView();
                if (view instanceof TextView) {
                    ((TextView) view).setTextSize(13);
                    ((TextView) view).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Posts the content, user id and type to suggestAdd while remindDialog is shown. The user
     * field is added only for type 2.
     */
    public void sendTextToServer() {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication()
                .getUserInfo().getId());
        // The content is sent as typed, untrimmed, although validation checked the trimmed text.
        jsonObject.put("content", editText.getText().toString());

        jsonObject.put("type", type);

        if (type == 2) {
            jsonObject.put("user", name.getText().toString());
        }

        // Cancels a request still in flight so a double commit sends only the latest one.
        if (suggestAdd != null) {
            suggestAdd.cancel();
        }

        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());
        suggestAdd = RestClient.getStudyApiInterface().suggestAdd(
                requestBody);
        suggestAdd.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call,
                                   Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = "
                                    + JSON.toJSONString(result));

                            // Any type other than 4 is reported as a complaint.
                            if (type != 4) {
                                MyApplication.getMyApplication().toast("您的投诉已上传", 1);
                            } else {
                                MyApplication.getMyApplication().toast("您的建议已上传", 1);
                            }
                            // RESULT_OK reaches the caller that started this screen through
                            // startInstanceActivity.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    } else {
                        MyLog.d(TAG, "suggestAdd result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("suggestAdd",
                            response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancelled call is ignored, since cancelling comes from a newer submit or from
                // onDestroy.
                if (!call.isCanceled()) {
                    MyLog.e(TAG, "onFailure");
                    t.printStackTrace();
                    remindDialog.dismiss();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Marks the tapped item as checked with its triangle visible and resets the other two. It
        // matches views by id against chooseBtn.
        for (int i = 0; i < chooseBtn.length; i++) {
            if (v.getId() == chooseBtn[i].getId()) {
                check[i].setImageResource(R.drawable.check_ic_p);
                triangle[i].setVisibility(View.VISIBLE);

                // For example, tapping the second item sets complainType to 2 and shows the name
                // field, while the first or third item hides it.
                complainType = i + 1;
                if (type != 4) {
                    type = -1;
                }

                if (complainType == 2) {
                    name.setVisibility(View.VISIBLE);
                } else {
                    name.setVisibility(View.GONE);
                }

            } else {
                check[i].setImageResource(R.drawable.check_ic_n);
                triangle[i].setVisibility(View.INVISIBLE);
            }

        }
    }

}
