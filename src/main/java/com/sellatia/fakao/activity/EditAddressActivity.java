/*
 * Runs a screen where a user adds, edits or deletes one delivery address and sends the change to
 * the server as a JSON body. In edit mode, onCreate parses the address passed in the launching
 * intent and fills the form from it. Field values are copied into the underscore-prefixed fields
 * when submit is clicked, or set from the city picker. onClick checks those fields and then calls
 * addAddress or editAddress, or deleteAddress after the user confirms. Each request is kept in a
 * field so onDestroy can cancel it, and each failure callback ignores cancelled calls.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.dialog.CityChooseDialog;
import com.sellatia.fakao.entry.Address;
import com.sellatia.fakao.entry.BaseAddress;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditAddressActivity extends BaseActivity implements View.OnClickListener {

    String TAG = "EditAddressActivity";

    /**
     * Mode values passed as the "type" extra; onCreate treats any value other than typeAdd as edit
     * mode for the title, and uses typeEdit to decide whether to prefill and which request submit
     * sends.
     */
    public static int typeAdd = 1;
    public static int typeEdit = 2;
    /**
     * Request code used with startActivityForResult, so the caller can match the RESULT_OK that
     * addAddress sets on success.
     */
    public static int codeAddAddress = 1000;

    int type;
    /**
     * Parsed from the "data" extra, and null when that extra is empty; editAddress and
     * deleteAddress read its id.
     */
    Address address;

    View defaultLayout;
    TextView delete;
    EditText name, phone, detailAddress;
    TextView province;
    Button submit;

    CityChooseDialog cityChooseDialog;
    /**
     * The values actually sent to the server; the three region fields come only from the loaded
     * address or the city picker, so in add mode they stay null until the user picks a region.
     */
    String _province, _city, _district, _detail, _username, _phone;
    ImageView defaultIc;
    /**
     * 2 means not default; the default-address switch moves it between 1 and 2, and it is sent as
     * "isDefault".
     */
    int isDefault = 2; //1为默认地址

    /**
     * Kept so onDestroy can cancel any request still in flight.
     */
    Call<BaseResponse> addAddress, editAddress, deleteAddress;

    /**
     * Launches this screen for a result; data is expected to be an Address serialized as JSON, or
     * empty when adding.
     */
    public static void startInstanceActivity(Activity context, int type, String data) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.putExtra("data", data);
        intent.setClass(context, EditAddressActivity.class);
        context.startActivityForResult(intent, codeAddAddress);
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes Retrofit call onFailure with a cancelled call, which each callback
        // returns from early, so no toast or dialog work runs for a destroyed screen.
        if (addAddress != null) {
            addAddress.cancel();
        }
        if (editAddress != null) {
            editAddress.cancel();
        }
        if (deleteAddress != null) {
            deleteAddress.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);
        // A missing extra falls back to add mode.
        type = getIntent().getIntExtra("type", typeAdd);
        String data = getIntent().getStringExtra("data");
        TitleView titleView = findViewById(R.id.title_view);
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (!TextUtils.isEmpty(data)) {
            address = JSON.parseObject(data, Address.class);
        }
        name = findViewById(R.id.name);
        phone = findViewById(R.id.phone);
        detailAddress = findViewById(R.id.detail_address);
        province = findViewById(R.id.province);
        submit = findViewById(R.id.submit);
        defaultLayout = findViewById(R.id.default_address_layout);
        delete = findViewById(R.id.delete);
        defaultIc = findViewById(R.id.default_address);
        // Delete is hidden in add mode because there is no stored address id to delete yet.
        if (type == typeAdd) {
            titleView.setTitle("添加收货地址");
            delete.setVisibility(View.GONE);
        } else {
            titleView.setTitle("编辑收货地址");
        }
        // Prefill needs both a parsed address and edit mode; the region fields are copied so a
        // submit without reopening the picker still passes validation.
        if (address != null && type == typeEdit) {
            name.setText(address.getUsername());
            phone.setText(address.getPhone());
            String _address;
            // When province and city match case-insensitively, the label shows only city and
            // district; for example province "X", city "x", district "Y" shows "x Y", while
            // otherwise it shows all three parts.
            if (!TextUtils.isEmpty(address.getProvince()) && address.getProvince().equalsIgnoreCase(address.getCity())) {
                //直辖市的不显示第一级
                _address = address.getCity() + " " + address.getDistrict();
            } else {
                _address = address.getProvince() + " " + address.getCity() + " " + address.getDistrict();
            }
            province.setText(_address);
            detailAddress.setText(address.getDetail());
            // An address that is already the default hides the switch, so isDefault stays 1 and is
            // resent as 1.
            if (address.getIsDefault() == 1) {
                defaultLayout.setVisibility(View.GONE);
            }
            isDefault = address.getIsDefault();
            _province = address.getProvince();
            _city = address.getCity();
            _district = address.getDistrict();
        }

        province.setOnClickListener(this);
        submit.setOnClickListener(this);
        delete.setOnClickListener(this);
        defaultIc.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                // Text fields are read and trimmed only on submit, so input made only of spaces
                // counts as empty.
                _phone = phone.getText().toString().trim();
                _username = name.getText().toString().trim();
                _detail = detailAddress.getText().toString().trim();
                // Checks run in order and only the first failing one shows its prompt; for example
                // an empty receiver name with a valid phone shows only the name prompt, and no
                // request is sent.
                if (TextUtils.isEmpty(_username)) {
                    MyApplication.getMyApplication().toast("请输入收货人", Toast.LENGTH_SHORT);
                } else if (DeviceUtil.containsEmoji(_username)) {
                    MyApplication.getMyApplication().toast("收货人不能包含表情字符", Toast.LENGTH_SHORT);
                } else if (!DeviceUtil.isPhone(_phone)) {
                    MyApplication.getMyApplication().toast("请输入正确的手机号", Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(_province)) {
                    MyApplication.getMyApplication().toast("请选择省份", Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(_city)) {
                    MyApplication.getMyApplication().toast("请选择城市", Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(_district)) {
                    MyApplication.getMyApplication().toast("请选择区县", Toast.LENGTH_SHORT);
                } else if (TextUtils.isEmpty(_detail)) {
                    MyApplication.getMyApplication().toast("请输入详细地址", Toast.LENGTH_SHORT);
                } else if (DeviceUtil.containsEmoji(_detail)) {
                    MyApplication.getMyApplication().toast("地址不能包含表情字符", Toast.LENGTH_SHORT);
                } else if (type == typeAdd) {
                    addAddress();
                } else if (type == typeEdit) {
                    editAddress();
                }
                break;
            case R.id.province:
                // The picker is built once and reused, so the preselection below is applied only
                // when it is first created.
                if (cityChooseDialog == null) {
                    cityChooseDialog = new CityChooseDialog(this, new CityChooseDialog.OnOkCLickListener() {
                        @Override
                        public void onClick(BaseAddress provinceAddress, BaseAddress cityAddress,
                                            BaseAddress districtAddress) {
                            // A pick overwrites all three region fields at once, so they always
                            // come from the same selection.
                            _province = provinceAddress.getName();
                            _city = cityAddress.getName();
                            _district = districtAddress.getName();
                            String _address;
                            // Same shortening rule as in onCreate, but the label is built from
                            // province and district, for example "X Y".
                            if (!TextUtils.isEmpty(provinceAddress.getName()) && provinceAddress.getName().equalsIgnoreCase(cityAddress.getName())) {
                                //直辖市的不显示第一级
                                _address = provinceAddress.getName() + " " + districtAddress.getName();
                            } else {
                                _address = provinceAddress.getName() + " " + cityAddress.getName() + " " + districtAddress.getName();
                            }
                            province.setText(_address);
                        }
                    });
                    if (address != null && type == typeEdit) {
                        cityChooseDialog.setDefaultProvince(address.getProvince(), address.getCity(), address.getDistrict());
                    }
                }
                cityChooseDialog.showDialog();
                break;
            case R.id.default_address:
                // Any value other than 2, including a loaded 1, switches to 2, so the two values
                // alternate on each tap.
                if (isDefault == 2) {
                    defaultIc.setImageResource(R.drawable.ic_open);
                    isDefault = 1;
                } else {
                    defaultIc.setImageResource(R.drawable.ic_close);
                    isDefault = 2;
                }
                break;
            case R.id.delete:
                // The delete request is sent only after the user confirms in the hint dialog.
                DialogUtil.showIsDeleteHint(this, new BaseHintDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        deleteAddress();
                    }
                });
                break;
        }
    }

    private void addAddress() {
        // remindDialog is inherited from the base activity; it is shown only if not already
        // visible, so a repeated submit does not show it twice, and each callback dismisses it.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject object = new JSONObject();
        // The body carries the current user's id and the validated fields; there is no "id" key,
        // which is what separates this from an edit.
        object.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        object.put("phone", _phone);
        object.put("username", _username);
        object.put("province", _province);
        object.put("city", _city);
        object.put("district", _district);
        object.put("detail", _detail);
        object.put("isDefault", isDefault);
        // The JSON text is sent as a UTF-8 application/json body.
        RequestBody requestBody =
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toJSONString());
        addAddress = RestClient.getStudyApiInterface().addAddress(requestBody);
        addAddress.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<com.sellatia.fakao.net.BaseResponse> call, Response<BaseResponse> response) {
                // The dialog is dismissed before the outcome is checked, so it closes on every
                // response path.
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // An HTTP 2xx only means transport success; a body code of 0 is success,
                        // any other code goes to the shared response handler, and a null body is
                        // only logged.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyApplication.getMyApplication().toast("添加成功", Toast.LENGTH_SHORT);
                            // Only a successful add sets RESULT_OK before closing, which the
                            // caller can read with codeAddAddress.
                            setResult(RESULT_OK);
                            finish();
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                        }
                    } else {
                        MyLog.d(TAG, "addAddress result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("addAddress", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancelled call, such as one from onDestroy, returns here before any dialog or
                // toast work.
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
     * Sends the same fields as addAddress plus the stored address id, which tells the server which
     * record to update.
     */
    private void editAddress() {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject object = new JSONObject();
        object.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        object.put("phone", _phone);
        object.put("username", _username);
        object.put("province", _province);
        object.put("city", _city);
        object.put("district", _district);
        object.put("detail", _detail);
        // Reads the id of the address parsed in onCreate.
        object.put("id", address.getId());
        object.put("isDefault", isDefault);
        RequestBody requestBody =
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toJSONString());
        editAddress = RestClient.getStudyApiInterface().editAddress(requestBody);
        editAddress.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<com.sellatia.fakao.net.BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyApplication.getMyApplication().toast("修改成功", Toast.LENGTH_SHORT);
                            // On success the screen closes without setting a result code.
                            finish();
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                        }
                    } else {
                        MyLog.d(TAG, "editAddress result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("editAddress", response.code());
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
     * Sends only the user id and the stored address id; on success the screen closes, and other
     * outcomes are handled the same way as in the other two requests.
     */
    private void deleteAddress() {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject object = new JSONObject();
        object.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        object.put("id", address.getId());
        RequestBody requestBody =
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toJSONString());
        deleteAddress = RestClient.getStudyApiInterface().deleteAddress(requestBody);
        deleteAddress.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<com.sellatia.fakao.net.BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyApplication.getMyApplication().toast("删除成功", Toast.LENGTH_SHORT);
                            // Closing here returns the user to the previous screen once the server
                            // confirms the delete.
                            finish();
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                        }
                    } else {
                        MyLog.d(TAG, "delteAddress result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("delteAddress", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Same cancellation guard as the other requests, so a delete cancelled in
                // onDestroy shows no network-failure toast.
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
}
