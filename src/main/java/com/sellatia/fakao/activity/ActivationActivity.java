/*
 * Collects a user's activation details and submits them, or first sends the user off to add an
 * address, depending on the flag passed in at launch. Four inputs feed a single TextWatcher that
 * enables the submit button only when a name, an order text of at least 18 characters, an area and
 * a study time are all present. The area comes from a city dialog that fills the province, city
 * and district ids. The study time comes from a server list of minute values cached in
 * MainActivity.time and offered as hour labels. Both network calls are held in fields so that a
 * repeat request or onDestroy can cancel the one in flight.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.dialog.CityChooseDialog;
import com.sellatia.fakao.dialog.HintDialog;
import com.sellatia.fakao.dialog.SingleChooseDialog;
import com.sellatia.fakao.entry.BaseAddress;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivationActivity extends BaseActivity implements TextWatcher {
    /**
     * Log tag used by every MyLog call in this class.
     */
    String TAG = "ActivationActivity";

    /**
     * Activation request in flight; cancelled before a resubmit and in onDestroy.
     */
    Call<BaseResponse> postActivation;
    TextView submit;
    EditText editContent;
    TitleView titleView;
    TextView area;
    View areaLayout;
    CityChooseDialog cityChooseDialog;
    TextView time;
    View timeLayout;
    SingleChooseDialog singleChooseDialog;
    /**
     * Raw value picked from MainActivity.time, which the time labels divide by 60 to show hours;
     * it is sent as learnTime.
     */
    int _time;
    /**
     * The three address ids stay 0 until the city dialog's OK callback sets them; submit cannot be
     * enabled before then because the area text is empty.
     */
    int _city;
    int _province;
    int _district;
    View activationLayout;
    View addressFirstLayout;
    View addressSetting;
    EditText userNameEdit;

    /**
     * Launches for result with request code 6, so the caller can detect the RESULT_OK set after a
     * successful activation; showActivation picks the activation form over the add-address prompt.
     */
    public static void startInstanceActivity(Activity context, String title,boolean showActivation) {
        Intent intent = new Intent();
        intent.setClass(context, ActivationActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("showActivation",showActivation);
        context.startActivityForResult(intent,6);
    }

    /**
     * Study-time list request in flight; cancelled before a new fetch and in onDestroy.
     */
    Call<BaseResponse> studyTime;

    @Override
    protected void onDestroy() {
        // Cancelling makes Retrofit call onFailure with a cancelled call, and both onFailure
        // handlers skip the network-failure toast in that case.
        if (postActivation != null) {
            postActivation.cancel();
        }
        if (studyTime != null){
            studyTime.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        submit = (TextView) findViewById(R.id.submit);
        editContent = (EditText) findViewById(R.id.edit_content);
        titleView = (TitleView) findViewById(R.id.title_view);
        area = (TextView) findViewById(R.id.study_area);
        areaLayout = (View) findViewById(R.id.study_area_layout);
        time = (TextView) findViewById(R.id.study_time);
        timeLayout =  findViewById(R.id.study_time_layout);
        activationLayout = findViewById(R.id.activation_layout);
        addressFirstLayout = findViewById(R.id.address_first_layout);
        addressSetting = findViewById(R.id.address_setting);
        userNameEdit = (EditText)findViewById(R.id.user_name);

        titleView.setTitle(getIntent().getStringExtra("title"));
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The button starts disabled; afterTextChanged is the only place that re-enables it.
        submit.setClickable(false);
        // The same watcher is attached to all four fields, so editing any one of them re-checks
        // all four conditions.
        editContent.addTextChangedListener(this);
        userNameEdit.addTextChangedListener(this);
        area.addTextChangedListener(this);
        time.addTextChangedListener(this);

        // Exactly one of the two layouts is visible; onActivityResult later switches to the
        // activation layout after an address is added.
        if (getIntent().getBooleanExtra("showActivation",false)){
            activationLayout.setVisibility(View.VISIBLE);
            addressFirstLayout.setVisibility(View.GONE);
        }else{
            activationLayout.setVisibility(View.GONE);
            addressFirstLayout.setVisibility(View.VISIBLE);
        }

        // Rejects an insertion only when the inserted text is exactly "@", by returning an empty
        // string; any other input is returned unchanged.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if ("@".contentEquals(source)) {
                        source = "";
                        break;
                    }
                }
                return source;
            }
        };
        // The custom filter runs first, then the LengthFilter caps the name at 10 characters.
        userNameEdit.setFilters(new InputFilter[] { filter, new InputFilter.LengthFilter(10) });
    }

    public void onActivationClick(View v){
        switch (v.getId()){
            case R.id.study_area_layout:
                // Hides the keyboard before any dialog opens so it does not sit over the dialog.
                DeviceUtil.hideSoftKeyboard(this,editContent);
                // The dialog is built once and reused, so later opens keep its listener, which
                // overwrites the ids and area text on each OK.
                if (cityChooseDialog == null) {
                    cityChooseDialog = new CityChooseDialog(this, new CityChooseDialog.OnOkCLickListener() {
                        @Override
                        public void onClick(BaseAddress province, BaseAddress city, BaseAddress district) {
                            _province = province.getId();
                            _city = city.getId();
                            _district = district.getId();
                            String _address;
                            // The city name is dropped when it matches the province name, ignoring
                            // case. For example, province "A", city "a" and district "B" give "A
                            // B", while province "A", city "C" and district "B" give "A C B".
                            if (TextUtils.isEmpty(province.getName()) || !province.getName().equalsIgnoreCase(city.getName())) {
                                _address = province.getName() + " " + city.getName() + " " + district.getName();
                            } else {
                                _address = province.getName() + " " + district.getName();
                            }
                            area.setText(_address);
                        }
                    });
                }
                cityChooseDialog.showDialog();
                break;
            case R.id.study_time_layout:
                DeviceUtil.hideSoftKeyboard(this,editContent);
                // Fetches the time list from the server on each tap; the chooser opens only after
                // the response arrives.
                getTimeData();
                break;
            case R.id.submit:
                // Writing back the trimmed content triggers afterTextChanged again, so the button
                // state is re-checked against the trimmed length.
                editContent.setText(editContent.getText().toString().trim());
                // Emoji in the content or the name stops the submit with a toast; the content is
                // checked before the name, so only one toast appears.
                if (DeviceUtil.containsEmoji(editContent.getText().toString().trim())) {
                    MyApplication.getMyApplication().toast("内容不能包含表情字符", Toast.LENGTH_SHORT);
                } else if (DeviceUtil.containsEmoji(userNameEdit.getText().toString().trim())) {
                    MyApplication.getMyApplication().toast("姓名不能包含表情字符", Toast.LENGTH_SHORT);
                } else {
                    postActivation();
                }
                break;
            case R.id.address_setting:
                // Opens the add-address screen; its result comes back through onActivityResult
                // under EditAddressActivity.codeAddAddress.
                EditAddressActivity.startInstanceActivity(this,EditAddressActivity.typeAdd,null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful add switches to the activation form; a cancelled or failed add leaves
        // the address prompt showing.
        if (requestCode == EditAddressActivity.codeAddAddress && resultCode == RESULT_OK){
            activationLayout.setVisibility(View.VISIBLE);
            addressFirstLayout.setVisibility(View.GONE);
        }
    }

    private void showSelectDialog() {
        final String[] temTime = new String[MainActivity.time.length];
        for (int i = 0; i < MainActivity.time.length; i++) {
            // Each label is the minute string divided by 60 with integer division, so "90" becomes
            // "1小时" and "150" becomes "2小时".
            temTime[i] = (int) Integer.parseInt(MainActivity.time[i]) / 60 + "小时";
        }

        // The dialog and its labels are created on the first call only; later calls reuse that
        // instance.
        if (singleChooseDialog == null) {
            singleChooseDialog = new SingleChooseDialog(this, "复习时间选择：", temTime, new SingleChooseDialog.OnOKClickListener() {
                @Override
                public void onClick(int position) {
                    // Stores the raw server value for the chosen row rather than the hour label.
                    _time = Integer.parseInt(MainActivity.time[position]);
                    time.setText(temTime[position]);
                }
            });
        }
        // Resets the highlighted row to the first entry each time the dialog opens.
        singleChooseDialog.setChoosePosition(0);
        singleChooseDialog.show();
    }

    private void postActivation() {
        // remindDialog is the progress dialog from BaseActivity; both callbacks dismiss it.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        if (postActivation!=null){
            postActivation.cancel();
        }
        // Final so the response callback can read back the username it sent.
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        // The content is sent as entered; the submit handler has already trimmed it.
        jsonObject.put("taobaoOrder", editContent.getText().toString());
        jsonObject.put("learnTime", _time);
        jsonObject.put("province",_province);
        jsonObject.put("city", _city);
        jsonObject.put("district",_district);
        jsonObject.put("username",userNameEdit.getText().toString());

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        postActivation = RestClient.getStudyApiInterface().activation(body);
        postActivation.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A non-zero code means the activation was refused; the server message is
                        // shown in a failure hint whose OK does nothing.
                        if (result.getCode() != 0) {
                            HintDialog hintDialog = new HintDialog(ActivationActivity.this, result.getMsg(), HintDialog.typeFailed, new HintDialog.OnOkClickListener() {
                                @Override
                                public void onCLick() {

                                }
                            });
                            hintDialog.show();
                            //此时不能成功激活，但是需要将用户名保存到本地
                            MyApplication.getMyApplication().getUserInfo().setUsername(
                                    jsonObject.getString("username")
                            );
                            // Passes the modified user info back to setUserInfo, so the username
                            // from this attempt is kept even though activation failed.
                            MyApplication.getMyApplication().setUserInfo(MyApplication.getMyApplication().getUserInfo());
                        } else {
                            // A zero code means success; the dialog shows the server's data text,
                            // and pressing OK closes this screen.
                            HintDialog hintDialog = new HintDialog(ActivationActivity.this, result.getData(), HintDialog.typeVip, new HintDialog.OnOkClickListener() {
                                @Override
                                public void onCLick() {
                                    ActivationActivity.this.finish();
                                }
                            });
                            hintDialog.show();
                            // Sets the result for request code 6 before the user closes the
                            // dialog, so the caller still sees RESULT_OK whenever the screen
                            // finishes.
                            setResult(RESULT_OK);

                            //保存到本地
                            MyApplication.getMyApplication().getUserInfo().setLearnTime(_time);
                        }
                    } else {
                        MyLog.d(TAG, "postActivation result == null");
                    }
                } else {
                    // A non-2xx status is passed to ResponseDeal along with a label for this
                    // request.
                    ResponseDeal.dealHttpResponse("postActivation", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                MyLog.e(TAG, "postActivation onFailure");
                t.printStackTrace();
                remindDialog.dismiss();
                // A cancelled call comes from onDestroy or a resubmit, so no failure toast is
                // shown.
                if (!call.isCanceled()) {
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    public void getTimeData() {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }

        if (studyTime != null){
            studyTime.cancel();
        }

        // The request body is an empty JSON object.
        JSONObject object = new JSONObject();

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),object.toJSONString());

        studyTime = RestClient.getManagerClient().getStudyTime(
                body
        );
        studyTime.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                        // The data field is parsed as a JSON array of strings; a null or empty
                        // result shows the "no time" toast instead of the chooser.
                        List<String> temp = JSON.parseArray(result.getData(), String.class);
                        if (temp != null && temp.size() > 0) {
                            // Replaces the shared static array that showSelectDialog and its OK
                            // callback read, so it must be set before the dialog is shown.
                            MainActivity.time = new String[temp.size()];
                            MainActivity.time = temp.toArray(MainActivity.time);
                            showSelectDialog();
                        } else {
                            MyApplication.getMyApplication().toast("未获取到时间", Toast.LENGTH_SHORT);
                        }

                    } else {
                        MyLog.d(TAG, "selectByKey result == null");
                    }
                } else {
                    // The "selectByKey" label is the text passed to ResponseDeal for this call's
                    // errors.
                    ResponseDeal.dealHttpResponse("selectByKey", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                remindDialog.dismiss();
                if (!call.isCanceled()) {
                    MyLog.e(TAG, "onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Turns the button blue and clickable only when all four checks pass; otherwise it is grey and
     * ignores taps.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (user_Name_Editor()
                && edit_Content_Editor()
                &&arera_Editor() && time_Editor()
                ){
            submit.setBackgroundResource(R.drawable.shape_round_text_blue);
            submit.setClickable(true);
        }else{
            submit.setBackgroundResource(R.drawable.shape_round_gray_line);
            submit.setClickable(false);
        }
    }

    private boolean user_Name_Editor(){
        return userNameEdit.getText().length() > 0;
    }
    private boolean edit_Content_Editor(){
        // An order text needs at least 18 characters; a count of 17 keeps submit disabled.
        return editContent.getText().length() >= 18;
    }
    private boolean arera_Editor(){
        return !TextUtils.isEmpty(area.getText().toString());
    }
    private boolean time_Editor(){
        return !TextUtils.isEmpty(time.getText().toString());
    }
}
