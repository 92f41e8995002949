/*
 * Shows one kind of group activity, chosen by the type extra, for group gid. onCreate sets
 * isManager from the static ChatActivity.groupMemberList by matching the user's IM identifier.
 * That flag decides the title-bar action, the text of each row's button and where a row tap leads.
 * The list is fetched in onResume; each fetch cancels any request still running, and a reply
 * replaces the list and notifies the adapter. Rows are handed to the next screen as JSON strings.
 */
package com.sellatia.fakao.activity.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.entry.DakaAndHomework;
import com.sellatia.fakao.entry.GroupMember;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMGroupMemberRoleType;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The group's check-ins (type 1), homework (2) or announcements (3), newest first. A check-in or
 * homework row tells how many did it (a check-in: today): a manager opens the members who have not
 * (UndoListActivity, where a reminder can be sent once), a member opens it to check in or hand in
 * (HomeworkActivity) while it runs. Managers publish a new one (CreateGroupActionActivity).
 */
public class GroupActionListActivity extends BaseActivity {
    TitleView titleView;
    ListView listView;
    Adapter adapter;
    String gid;
    /**
     * The title names 1 and 2 and treats any other value as 群公告, while row taps, hints and buttons
     * test for 3 exactly.
     */
    int type;
    /**
     * Stays false unless the user is found in the member list with a role other than Normal; a
     * null member list leaves it false.
     */
    boolean isManager;
    List<DakaAndHomework> list = new ArrayList<>();
    Call<BaseResponse> listCall;

    public static void startInstanceActivity(Activity activity, String gid, int type) {
        Intent intent = new Intent(activity, GroupActionListActivity.class);
        intent.putExtra("gid", gid);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_undo_list);
        gid = getIntent().getStringExtra("gid");
        type = getIntent().getIntExtra("type", 1);
        titleView = findViewById(R.id.title_view);
        listView = findViewById(R.id.list_view);
        titleView.setTitle(type == 1 ? "群打卡" : type == 2 ? "群作业" : "群公告");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The loop does not break, so if the identifier appears more than once, the last match
        // decides.
        if (ChatActivity.groupMemberList != null) {
            for (GroupMember member : ChatActivity.groupMemberList) {
                // Matches on the IM identifier, not on the app id sent as ruserId in requests.
                if (member.getMemberInfo().getUser().equals(MyApplication.getMyApplication().getUserInfo().getIdentifier())) {
                    isManager = member.getMemberInfo().getRole() != TIMGroupMemberRoleType.Normal;
                }
            }
        }
        // Only managers get the "发布" action set up; for others rightText1 is left as the layout
        // has it.
        if (isManager) {
            titleView.rightText1.setText("发布");
            titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
            titleView.rightText1.setVisibility(View.VISIBLE);
            titleView.rightText1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreateGroupActionActivity.startInstanceActivity(GroupActionListActivity.this, gid, type);
                }
            });
        }
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DakaAndHomework item = list.get(position);
                // Announcements are for reading only; a tap does nothing.
                if (type == 3) {
                    return;
                }
                if (isManager) {
                    // Passes the members who have not done it and the whole item, both serialized
                    // to JSON, plus the type.
                    UndoListActivity.startInstanceActivity(GroupActionListActivity.this,
                            JSON.toJSONString(item.getUndoUsers()), JSON.toJSONString(item), type);
                } else if (item.getEndDate() >= System.currentTimeMillis()) {
                    HomeworkActivity.startInstanceActivity(GroupActionListActivity.this, JSON.toJSONString(item), type, gid);
                }
            }
        });
    }

    /**
     * Reloads on every return, so a sent reminder, a new check-in or a new entry shows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again on every return to the screen.
        getList();
    }

    @Override
    protected void onDestroy() {
        if (listCall != null) {
            listCall.cancel();
        }
        super.onDestroy();
    }

    private void getList() {
        // Canceling the earlier call keeps an older reply from landing after a newer one; its
        // failure is skipped through isCanceled.
        if (listCall != null) {
            listCall.cancel();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("groupId", gid);
        jsonObject.put("type", type);
        // status is always sent as 0.
        jsonObject.put("status", 0);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        listCall = RestClient.getImApiInterface().getGroupAction(body);
        listCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // Here data is an object holding a "list" array, not a bare array.
                            JSONObject object = JSON.parseObject(result.getData());
                            list.clear();
                            // A missing object or a missing list leaves the cleared, empty list on
                            // screen.
                            if (object != null && object.getJSONArray("list") != null) {
                                // The array is turned back into text so it can be mapped to
                                // DakaAndHomework.
                                list.addAll(JSON.parseArray(object.getJSONArray("list").toString(), DakaAndHomework.class));
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getGroupAction", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(GroupActionListActivity.this).inflate(R.layout.item_future, parent, false);
                convertView.findViewById(R.id.avatar).setVisibility(View.GONE);
            }
            DakaAndHomework item = list.get(position);
            TextView btn = convertView.findViewById(R.id.btn);
            ((TextView) convertView.findViewById(R.id.name)).setText(item.getTitle());
            // Announcements show when they were posted; check-ins and homework show their
            // deadline.
            String info = type == 3 ? String.format("%s 发布于%s", item.getUsername(), DateUtil.getDateString(item.getCreateDate(), "M月d日 HH:mm"))
                    : String.format("%s 发布，%s截止", item.getUsername(), DateUtil.getDateString(item.getEndDate(), "M月d日 HH:mm"));
            ((TextView) convertView.findViewById(R.id.hint)).setText(TextUtils.isEmpty(item.getContent()) ? info : item.getContent() + "\n" + info);
            // Visibility is set on every bind because recycled rows keep whatever was set last.
            btn.setVisibility(type == 3 ? View.GONE : View.VISIBLE);
            // A null list counts as zero. doneNum 12 with 3 undo users shows "已打卡12 未打卡3" for a
            // check-in.
            int undo = item.getUndoUsers() == null ? 0 : item.getUndoUsers().size();
            if (isManager) {
                btn.setText(String.format(type == 1 ? "已打卡%s 未打卡%s" : "已完成%s 未完成%s", item.getDoneNum(), undo));
            } else {
                // For members: 已截止 once the deadline has passed, otherwise 去打卡 for type 1 and 去完成
                // for any other type.
                btn.setText(item.getEndDate() < System.currentTimeMillis() ? "已截止" : type == 1 ? "去打卡" : "去完成");
            }
            // Reset on every bind; only the last row has no divider.
            convertView.findViewById(R.id.line).setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }
}
