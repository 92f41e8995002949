/*
 * Shows the topic's answer and its numbered points, lets the user flip each point between known
 * and not known, and on 完成 posts one request per point. A counter of unanswered posts blocks a
 * second tap and decides when the result goes back. Every call is kept in a list so a network
 * failure or onDestroy can cancel the rest. Points are numbered by their position in the list,
 * both in the posts and in the result.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The answer points of a short-answer memory topic. The user ticks the points known (an unmarked
 * point counts as known, as on the test page); "完成" posts every point and hands them back to
 * MemoryTestActivity as {"numberArray": [{"number", "know"}]}.
 */
public class MemoryAnswerActivity extends BaseActivity {
    /**
     * The request code under which the result reaches the caller.
     */
    public static final int answerCode = 1201;

    String TAG = "MemoryAnswerActivity";
    Topic topic;
    List<Topic.ResolveItem> items;
    /**
     * Posts not yet answered; it is above zero while a round runs and is set back to zero when one
     * fails.
     */
    int posting;
    /**
     * Every call started, kept so onDestroy and a failure can cancel whatever is still in flight.
     */
    List<Call<BaseResponse>> calls = new ArrayList<>();

    public static void startInstanceActivity(Activity activity, String topic, String title) {
        Intent intent = new Intent();
        intent.putExtra("topic", topic);
        intent.putExtra("title", title);
        intent.setClass(activity, MemoryAnswerActivity.class);
        activity.startActivityForResult(intent, answerCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_answer);
        // The topic arrives as a JSON string. A topic without resolve items gets an empty list, so
        // the adapter and postPoints need no null checks.
        topic = JSON.parseObject(getIntent().getStringExtra("topic"), Topic.class);
        items = topic.getResolveItem() == null ? new ArrayList<Topic.ResolveItem>() : topic.getResolveItem();

        TitleView titleView = findViewById(R.id.title_view);
        titleView.setTitle(getIntent().getStringExtra("title"));
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.title)).setText(topic.getTitle());
        ((TextView) findViewById(R.id.answer)).setText(TextUtils.isEmpty(topic.getAnswer()) ? "" : "答案：" + topic.getAnswer());
        ((ListView) findViewById(R.id.list_view)).setAdapter(new Adapter());
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postPoints();
            }
        });
    }

    @Override
    protected void onDestroy() {
        for (Call<BaseResponse> call : calls) {
            call.cancel();
        }
        super.onDestroy();
    }

    private boolean isKnown(Topic.ResolveItem item) {
        // An unset mark is read as known: null and true give true, and only false gives false.
        return item.isItemBoolean() == null || item.isItemBoolean();
    }

    /**
     * Posts each point; the result goes back once every post has been answered, so the test page
     * reads the new degree.
     */
    private void postPoints() {
        // A tap while posts are still pending is ignored, so the points are not posted twice.
        if (posting > 0) {
            return;
        }
        // With no points nothing is posted, and the empty result goes back at once.
        if (items.isEmpty()) {
            finishWithResult();
            return;
        }
        remindDialog.show();
        posting = items.size();
        for (int i = 0; i < items.size(); i++) {
            JSONObject object = new JSONObject();
            object.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
            object.put("topicId", topic.getId());
            object.put("categoryId", topic.getCategoryId());
            object.put("known", isKnown(items.get(i)));
            // number is the point's index and matches the number in the result; for example, the
            // third point is posted with number 2.
            object.put("number", i);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
            Call<BaseResponse> call = RestClient.getMockApiInterface().memoryItemKnow(body);
            calls.add(call);
            call.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    MyLog.d(TAG, "Status Code = " + response.code());
                    if (!response.isSuccessful()) {
                        ResponseDeal.dealHttpResponse("memoryItemKnow", response.code());
                    } else if (response.body() != null && response.body().getCode() != 0) {
                        ResponseDeal.dealResponse(response.body());
                    }
                    // Server errors still count down, so the result goes back once every post is
                    // answered even if some were refused. With three points, the third reply takes
                    // posting from 1 to 0 and closes the screen.
                    if (--posting == 0) {
                        remindDialog.dismiss();
                        finishWithResult();
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    // Cancelled calls also end here. Only a real failure stops the round: it
                    // cancels the other posts and leaves the screen open so 完成 can be tapped
                    // again.
                    if (!call.isCanceled()) {
                        t.printStackTrace();
                        posting = 0;
                        for (Call<BaseResponse> pending : calls) {
                            pending.cancel();
                        }
                        calls.clear();
                        remindDialog.dismiss();
                        MyApplication.getMyApplication().toastNetFailure();
                    }
                }
            });
        }
    }

    /**
     * Builds the result from the current marks; for example, two points, known and not known, give
     * {"numberArray":[{"number":0,"know":true},{"number":1,"know":false}]}.
     */
    private void finishWithResult() {
        JSONArray array = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            JSONObject point = new JSONObject();
            point.put("number", i);
            point.put("know", isKnown(items.get(i)));
            array.add(point);
        }
        JSONObject data = new JSONObject();
        data.put("numberArray", array);
        setResult(RESULT_OK, new Intent().putExtra("data", data.toJSONString()));
        finish();
    }

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and every view in the row is set again so nothing from an earlier
            // row shows through.
            if (convertView == null) {
                convertView = LayoutInflater.from(MemoryAnswerActivity.this).inflate(R.layout.item_memory_topic, parent, false);
            }
            final Topic.ResolveItem item = items.get(position);
            ((TextView) convertView.findViewById(R.id.num)).setText(String.format("%s.", position + 1));
            ((TextView) convertView.findViewById(R.id.content)).setText(item.getItemContent());
            View check = convertView.findViewById(R.id.check);
            // The icon follows isKnown, so an unmarked point shows as checked.
            check.setBackgroundResource(isKnown(item) ? R.drawable.day_check : R.drawable.day_uncheck);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the opposite of what the row shows: an unmarked point becomes false,
                    // and each later tap flips it. notifyDataSetChanged then redraws the icon.
                    item.setItemBoolean(!isKnown(item));
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }
}
