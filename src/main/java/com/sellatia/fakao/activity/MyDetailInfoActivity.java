/*
 * Shows the signed-in user's profile from the cached user info and loads the delivery address from
 * the server, then sends taps on its three rows to other screens. The loaded address is held in
 * _address. It decides whether the address row opens the edit or the add screen, and whether the
 * activation screen is told an address exists. onActivityResult updates the name straight from the
 * returned extra and reloads the address after the address screens return. The address call is
 * stored so onDestroy can cancel it.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.Address;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The signed-in user's profile: the name (edited in ModifyActivity), the phone, the delivery
 * address (added or edited in EditAddressActivity) and course activation, which asks for an
 * address first when there is none.
 */
public class MyDetailInfoActivity extends BaseActivity implements View.OnClickListener {
    TitleView titleView;
    ImageView avatar;
    TextView nick, phone, address;
    /**
     * Null until getAddress answers with data, and null again when the server returns no address.
     */
    Address _address;
    /**
     * Reassigned on each reload; onDestroy cancels only the most recent call.
     */
    Call<BaseResponse> getAddress;

    public static void startInstanceActivity(Context context) {
        context.startActivity(new Intent(context, MyDetailInfoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_detail_info);
        titleView = findViewById(R.id.title_view);
        avatar = findViewById(R.id.avatar);
        nick = findViewById(R.id.nick);
        phone = findViewById(R.id.phone);
        address = findViewById(R.id.address);
        titleView.setTitle("个人资料");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.nick_layout).setOnClickListener(this);
        findViewById(R.id.address_layout).setOnClickListener(this);
        findViewById(R.id.activation_layout).setOnClickListener(this);
        UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
        Glide.with(this).load(userInfo.getAvatar()).apply(GlideOption.getAvatarOpt()).into(avatar);
        nick.setText(userInfo.getShowName());
        phone.setText(userInfo.getPhone());
        // The address row keeps its layout text until this request answers.
        getAddress();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nick_layout:
                JSONObject jsonObject = new JSONObject();
                // Passes the stored username rather than the shown name, so the edit starts from
                // what the server holds.
                jsonObject.put("name", MyApplication.getMyApplication().getUserInfo().getUsername());
                ModifyActivity.startInstanceActivity(this, ModifyActivity.typeUsername, jsonObject.toJSONString());
                break;
            case R.id.address_layout:
                // Before the first address response arrives _address is still null, so a tap then
                // opens the add screen.
                if (_address != null) {
                    EditAddressActivity.startInstanceActivity(this, EditAddressActivity.typeEdit, JSON.toJSONString(_address));
                } else {
                    EditAddressActivity.startInstanceActivity(this, EditAddressActivity.typeAdd, null);
                }
                break;
            case R.id.activation_layout:
                // Activation needs a delivery address; without one the screen asks for it first.
                ActivationActivity.startInstanceActivity(this, "激活课程", _address != null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The name row changes only on RESULT_OK with a "name" extra; the next branch reloads the
        // address whatever the result code is.
        if (requestCode == ModifyActivity.typeUsername && resultCode == RESULT_OK) {
            nick.setText(data.getStringExtra("name"));
        } else if (requestCode == EditAddressActivity.codeAddAddress || requestCode == 6) {
            // An address may have been added, changed or deleted, here or on the activation screen.
            getAddress();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes onFailure see isCanceled and skip its toast after the screen is gone.
        if (getAddress != null) {
            getAddress.cancel();
        }
        super.onDestroy();
    }

    /**
     * Fetches the user's address by user id and both stores it in _address and writes the address
     * row.
     */
    private void getAddress() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getAddress = RestClient.getStudyApiInterface().getAddress(body);
        getAddress.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // An empty data string means no address; otherwise data is parsed as
                            // one Address object.
                            _address = TextUtils.isEmpty(result.getData()) ? null : JSON.parseObject(result.getData(), Address.class);
                            if (_address == null) {
                                address.setText("未设置");
                            } else {
                                // Joins the four parts with spaces; for example, province A, city
                                // B, district C and detail D show as "A B C D".
                                address.setText(String.format("%s %s %s %s", _address.getProvince(), _address.getCity(),
                                        _address.getDistrict(), _address.getDetail()));
                            }
                        }
                    }
                } else {
                    // The HTTP status code goes to ResponseDeal with the call's name; _address and
                    // the row stay as they were.
                    ResponseDeal.dealHttpResponse("getAddress", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancelled call, as from onDestroy, shows no network toast.
                if (!call.isCanceled()) {
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }
}
