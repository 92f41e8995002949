/*
 * Loads the current user's collected messages from the IM API, lists them, and returns the tapped
 * one to the caller. onCreate wires an Adapter over collectionList and starts getCollection. The
 * EmptyView retry button calls getCollection again, and a code-0 reply replaces the list. A tap
 * answers with the chat type from the intent, mapped to TIMConversationType, the chat id, and the
 * raw "content" string of the item. The pending request is cancelled in onDestroy, and onFailure
 * ignores cancelled calls, so no view is touched after the screen is gone.
 */
package com.sellatia.fakao.activity.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.entry.CustomMessage;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.provider.Constant;
import com.sellatia.fakao.util.CommentEmojiUtil;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMConversationType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 我的收藏 in a chat's more panel: the messages the user collected (ChatItemPop's 收藏). Tapping
 * one hands it back to the chat, which sends it to the conversation it was opened from.
 */
public class CollectionActivity extends BaseActivity {

    TitleView titleView;
    ListView listView;
    EmptyView emptyView;
    Adapter adapter;
    /**
     * Each element is a server record; the code reads its "content" key, a JSON string of a
     * CustomMessage.NormalMessage, and its "createTime" key, in milliseconds.
     */
    List<JSONObject> collectionList = new ArrayList<>();
    /**
     * Holds the latest request so onDestroy can cancel it; a retry overwrites the reference with
     * the new call.
     */
    Call<BaseResponse> getCollection;

    /**
     * @param type 1 when the chat is a group, 2 otherwise, as ChatItemPop stores it
     * @param id   the conversation the chosen message is sent to
     */
    public static void startInstanceActivity(Activity activity, int type, String id) {
        Intent intent = new Intent();
        intent.setClass(activity, CollectionActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        // The fixed result code lets the caller's onActivityResult tell this answer apart from
        // other pickers.
        activity.startActivityForResult(intent, Constant.CODE_CHOOSE_COLLECTION_TO_SEND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_collection);
        titleView = (TitleView) findViewById(R.id.title_view);
        listView = (ListView) findViewById(R.id.list_view);
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        titleView.setTitle("我的收藏");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        adapter = new Adapter();
        listView.setAdapter(adapter);
        // The ListView shows emptyView whenever the adapter count is 0; setEmpty or setNetProblem
        // then decides what it says.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Type 1 maps to Group and any other value maps to C2C, including a missing extra,
                // which defaults to 2. For example, type 2 gives C2C.
                intent.putExtra("type", getIntent().getIntExtra("type", 2) == 1 ? TIMConversationType.Group : TIMConversationType.C2C);
                intent.putExtra("id", getIntent().getStringExtra("id"));
                // The stored content is passed on as JSON text, not as the parsed message.
                intent.putExtra("data", collectionList.get(position).getString("content"));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // Retry issues the same request again, and a successful reply replaces whatever the list
        // holds.
        emptyView.setListener(new EmptyView.OnRefreshClickListener() {
            @Override
            public void onClick() {
                getCollection();
            }
        });
        getCollection();
    }

    private void getCollection() {
        JSONObject jsonObject = new JSONObject();
        // The request body carries only ruserId, the logged-in user's id, posted as JSON.
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getCollection = RestClient.getImApiInterface().getCollection(body);
        getCollection.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // On a nonzero code the reply goes to ResponseDeal and the empty view
                        // shows a network problem, while rows already loaded stay. A successful
                        // HTTP reply with a null body changes nothing.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                            emptyView.setNetProblem();
                        } else {
                            // Clearing before addAll makes each successful load replace the list
                            // rather than append to it, so a retry does not duplicate rows.
                            collectionList.clear();
                            collectionList.addAll(JSON.parseArray(result.getData(), JSONObject.class));
                            // Marking the empty view as empty only matters when the parsed array
                            // has no rows; otherwise the list hides it.
                            emptyView.setEmpty();
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getCollection", response.code());
                    emptyView.setNetProblem();
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A call cancelled by onDestroy also lands here, and it is skipped so no view of a
                // destroyed screen is touched.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    emptyView.setNetProblem();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling before super.onDestroy sends the pending callback to onFailure with
        // isCanceled true, which leaves the UI alone.
        if (getCollection != null) {
            getCollection.cancel();
        }
        super.onDestroy();
    }

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return collectionList.size();
        }

        @Override
        public Object getItem(int position) {
            return collectionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; the child views are looked up again on each bind, and each branch
            // sets the visibility of both content and img, so a recycled row never keeps the other
            // kind's view.
            if (convertView == null) {
                convertView = LayoutInflater.from(CollectionActivity.this).inflate(R.layout.item_im_collection, parent, false);
            }
            TextView content = (TextView) convertView.findViewById(R.id.content);
            ImageView img = (ImageView) convertView.findViewById(R.id.img);
            TextView time = (TextView) convertView.findViewById(R.id.time);
            JSONObject collection = collectionList.get(position);
            // The content string is parsed again on every bind, and its type alone picks between
            // the image and the text branch.
            CustomMessage.NormalMessage message = JSON.parseObject(collection.getString("content"), CustomMessage.NormalMessage.class);
            // 图片显示图片，文字和回复显示内容
            if (message.getType() == CustomMessage.typeImage) {
                content.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                Glide.with(CollectionActivity.this).load(message.getUrl()).into(img);
            } else {
                img.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                content.setText(CommentEmojiUtil.getEmojiString(CollectionActivity.this, message.getContent(), content.getTextSize()));
            }
            // createTime is read as epoch milliseconds; a missing key reads as 0 through
            // getLongValue.
            time.setText(DateUtil.getSimpleTime(new Date(collection.getLongValue("createTime"))));
            return convertView;
        }
    }
}
