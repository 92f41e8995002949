/*
 * Runs a keyword search and lists the results. The user types a keyword, can pick a category from
 * a dropdown that sets searchType, and submits with the keyboard's search action, which posts a
 * JSON query. Each entry in the response's "list" is sorted by its own searchType into a law,
 * topic or subjective list. SearchAdapter shows the three lists back to back in that order, and
 * the item click handler uses the same offsets to open the matching detail screen. In
 * typeSearchForResult mode a chosen topic is returned to the caller instead of opened. At most one
 * request is kept in searchTopic, and a new search or onDestroy cancels it.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.dialog.TopicPreDialog;
import com.sellatia.fakao.entry.Law;
import com.sellatia.fakao.entry.Subjective;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.TopicPropertiesUtil;
import com.sellatia.fakao.widget.EmptyView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class SearchActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Value for the "type" extra that turns on result mode. The category button is hidden and a
     * confirmed topic comes back through setResult rather than opening ResolveActivity.
     */
    public static int typeSearchForResult = 2;
    /**
     * Only typeSearchForResult is ever checked, so this value and any other value, including 0,
     * take the normal path.
     */
    public static int typeNormal = 1;
    String TAG = "SearchActivity";

    EditText editContent;
    TextView search;
    EmptyView empty;
    ListView listView;
    List<Law> lawList;
    List<Topic> topicList;
    View back;
    List<Subjective> subjectiveList;
    /**
     * Holds the pending request so a newer search or onDestroy can cancel it; a cancelled call
     * still reaches onFailure, with isCanceled() true.
     */
    private Call<BaseResponse> searchTopic;
    SearchAdapter searchAdapter;

    int type;
    /**
     * Holds the last submitted text, which is passed to LawActivity along with a chosen law.
     */
    String keyword;
    TextView item1;
    TextView item2;
    TextView item3;
    /**
     * Category code sent as "type" in the request body: 1 for item1, 3 for item2, 2 for item3. It
     * starts at 1, matching item1.
     */
    int searchType = 1;
    View menuLayout;


    /**
     * Starts the screen for result with request code 1021, so the calling activity can read the
     * "data" topic extra in result mode.
     */
    public static void startInstanceActivity(Activity context, int type) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.setClass(context, SearchActivity.class);
        context.startActivityForResult(intent, 1021);
    }

    @Override
    protected void onDestroy() {
        // Cancel any pending search. Its onFailure then only resets the lists and returns before
        // the dialog and toast steps.
        if (searchTopic != null) {
            searchTopic.cancel();
        }
        super.onDestroy();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Defaults to the field's current value, which is still 0 here, so a missing extra gives
        // the normal path.
        type = getIntent().getIntExtra("type", type);
        editContent = (EditText) findViewById(R.id.edit_content);
        search = (TextView) findViewById(R.id.search);
        empty = (EmptyView) findViewById(R.id.empty_view);
        listView = (ListView) findViewById(R.id.list_view);
        back = findViewById(R.id.back);
        item1 = (TextView) findViewById(R.id.item1);
        item2 = (TextView) findViewById(R.id.item2);
        item3 = (TextView) findViewById(R.id.item3);
        menuLayout = findViewById(R.id.menu);
        item1.setOnClickListener(this);
        item2.setOnClickListener(this);
        item3.setOnClickListener(this);
        back.setOnClickListener(this);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The search label only toggles the category menu; a search starts only from the
                // keyboard action.
                menuLayout.setVisibility(menuLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

            }
        });

        lawList = new ArrayList<>();
        topicList = new ArrayList<>();
        subjectiveList = new ArrayList<>();
        searchAdapter = new SearchAdapter();
        listView.setAdapter(searchAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Maps the position onto the three lists laid end to end: laws, then topics, then
                // subjectives, as in SearchAdapter.getView. For example, with 2 laws and 3 topics,
                // position 4 is topic index 2 and position 5 is subjective index 0.
                if (position < lawList.size()) {
                    Law law = lawList.get(position);
                    LawActivity.startInstanceActivity(SearchActivity.this, law, keyword);
                } else if (position < lawList.size() + topicList.size()) {
                    // Wraps the topic in a one-element list because ResolveActivity takes a list;
                    // the local is final so the dialog listener below can read it.
                    final List<Topic> tem = new ArrayList<>();
                    tem.add(topicList.get(position - lawList.size()));
                    if (type == typeSearchForResult) {
                        // In result mode the dialog previews the topic, and its button returns the
                        // topic as the Serializable "data" extra with RESULT_OK, then closes this
                        // screen.
                        new TopicPreDialog(SearchActivity.this, tem.get(0), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.putExtra("data", (Serializable) tem.get(0));
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        }).show();
                    } else
                        ResolveActivity.startInstanceActivity(SearchActivity.this, 6, tem, null, null, false, null);
                } else {
                    Subjective subjective = subjectiveList.get(position - lawList.size() - topicList.size());
                    // The subjective item is passed as a JSON string rather than as an object.
                    SubjectiveDetailActivity.startInstanceActivity(SearchActivity.this, JSON.toJSONString(subjective), null, SubjectiveDetailActivity.typeOnlyResolve);
                }
            }
        });

        editContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action starts a search. Returning false leaves any further
                // handling of the action to the editor. The empty view is attached here, so the
                // list shows nothing extra before the first search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchAll();
                    empty.setVisibility(View.VISIBLE);
                    listView.setEmptyView(empty);
                }
                return false;
            }
        });
        // With the category button hidden, searchType keeps its starting value of 1 in result
        // mode.
        if (type == typeSearchForResult) {
            search.setVisibility(View.GONE);
            editContent.setHint("题号/题干");
        }

    }

    /**
     * Checks the keyword, then posts a JSON body with the user id, the keyword and searchType. The
     * call is enqueued asynchronously, and the callbacks below refill the three lists.
     */
    private void searchAll() {

        menuLayout.setVisibility(View.GONE);
        keyword = editContent.getText().toString();
        // Blank or whitespace-only input is rejected, but the text that is sent is the untrimmed
        // text.
        if (TextUtils.isEmpty(keyword.trim())) {
            MyApplication.getMyApplication().toast("请输入关键字", Toast.LENGTH_LONG);
        } else if (DeviceUtil.containsEmoji(keyword)) {
            MyApplication.getMyApplication().toast("内容不能包含表情字符", Toast.LENGTH_SHORT);
        } else {
            DeviceUtil.hideSoftKeyboard(this, editContent);
            // remindDialog comes from BaseActivity; it is shown only when it exists and is not
            // already showing.
            if (remindDialog != null && !remindDialog.isShowing()) {
                remindDialog.show();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
            jsonObject.put("content", keyword);
            jsonObject.put("type", searchType);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

            // Cancel the previous call before replacing it, so only the latest search fills the
            // lists.
            if (searchTopic != null) {
                searchTopic.cancel();
            }
            searchTopic = RestClient.getStudyApiInterface().searchALL(body);
            searchTopic.enqueue(new retrofit2.Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

                    MyLog.d(TAG, "Status Code = " + response.code());
                    // Resets the empty view and clears all three lists before any parsing, so an
                    // error, a null body or an empty result leaves an empty list rather than the
                    // previous results.
                    empty.setEmpty();
                    lawList.clear();
                    topicList.clear();
                    subjectiveList.clear();
                    if (remindDialog != null) {
                        remindDialog.dismiss();
                    }
                    if (response.isSuccessful()) {
                        BaseResponse result = response.body();
                        if (result != null) {
                            // A nonzero code is an application-level error handed to ResponseDeal,
                            // and the lists stay empty.
                            if (result.getCode() != 0) {
                                ResponseDeal.dealResponse(result);
                            } else {
                                MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                                // The data is a JSON string whose "list" array mixes all three
                                // kinds of entry.
                                if (TextUtils.isEmpty(result.getData())) {
                                    MyApplication.getMyApplication().toast("没有查询到对应的内容", Toast.LENGTH_SHORT);
                                    // Notifies the adapter before this early return because the
                                    // lists were already cleared above.
                                    searchAdapter.notifyDataSetChanged();
                                    return;
                                }

                                JSONObject object = JSON.parseObject(result.getData());
                                if (object == null) {
                                    MyApplication.getMyApplication().toast("没有查询到对应的内容", Toast.LENGTH_SHORT);
                                } else {
                                    JSONArray array = object.getJSONArray("list");
                                    if (array == null || array.size() <= 0) {
                                        MyApplication.getMyApplication().toast("没有查询到对应的内容", Toast.LENGTH_SHORT);
                                    } else {
                                        for (int i = 0; i < array.size(); i++) {
                                            JSONObject object1 = array.getJSONObject(i);
                                            // Each entry is routed by its own searchType. "law"
                                            // and "topic" match in any letter case,
                                            // "subjectivetopic" must match exactly, and any other
                                            // value is dropped.
                                            String type = object1.getString("searchType");
                                            if ("law".equalsIgnoreCase(type)) {
                                                Law law = JSON.parseObject(object1.toString(), Law.class);
                                                lawList.add(law);
                                            } else if ("topic".equalsIgnoreCase(type)) {
                                                Topic topic = JSON.parseObject(object1.toString(), Topic.class);
                                                topicList.add(topic);
                                            } else if ("subjectivetopic".equals(type)) {
                                                Subjective subjective = JSON.parseObject(object1.toString(), Subjective.class);
                                                subjectiveList.add(subjective);
                                            }

                                        }
                                    }

                                }
                            }

                        } else {
                            MyLog.d(TAG, "searchLaw result == null");
                        }
                    } else {
                        ResponseDeal.dealHttpResponse("searchLaw", response.code());
                    }
                    // A single notify covers every branch above except the early return on empty
                    // data.
                    searchAdapter.notifyDataSetChanged();


                }


                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {

                    // onFailure also runs for cancelled calls. The list and empty view are reset
                    // first, then a cancelled call stops before dismissing the dialog or showing
                    // the network toast.
                    empty.setNetProblem();
                    lawList.clear();
                    topicList.clear();
                    subjectiveList.clear();
                    searchAdapter.notifyDataSetChanged();
                    if (call.isCanceled()) {
                        return;
                    }
                    if (remindDialog != null) {
                        remindDialog.dismiss();
                    }
                    if (!call.isCanceled()) {
                        MyLog.e(TAG, "search onFailure");
                        t.printStackTrace();
                        MyApplication.getMyApplication().toastNetFailure();
                    }
                }
            });
        }
    }

    /**
     * Each menu item sets the label and searchType; the new category applies from the next search.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.item1://客观题
                changeColor(v);
                search.setText("客观题");
                searchType = 1;
                break;
            case R.id.item2://主观题
                changeColor(v);
                search.setText("主观题");
                searchType = 3;
                break;
            case R.id.item3://法条
                changeColor(v);
                search.setText("法条");
                searchType = 2;
                break;
        }
    }

    /**
     * Marks the tapped item with the blue background and white text, resets the other two to gray,
     * and closes the menu.
     */
    private void changeColor(View v) {
        TextView[] items = new TextView[]{item1, item2, item3};
        for (TextView item : items) {
            if (item.getId() == v.getId()) {
                item.setBackgroundResource(R.drawable.shape_round2_item_blue);
                item.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                item.setBackgroundResource(R.drawable.shape_round2_grayf4);
                item.setTextColor(ContextCompat.getColor(this, R.color.text_dark));
            }
        }
        menuLayout.setVisibility(View.GONE);
    }

    class SearchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The total row count is the sum of the three lists, laid out in the same order the
            // click handler uses.
            return topicList.size() + lawList.size() + subjectiveList.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are resolved by position directly against the lists, so getItem and getItemId
            // return fixed values.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Inflates a row only when there is no recycled view; a recycled view reuses the
            // Holder stored in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else
                holder = (Holder) convertView.getTag();
            if (position < lawList.size()) {
                Law law = lawList.get(position);
                holder.title.setVisibility(View.GONE);
                if (position == 0) {
                    holder.sectionLayout.setVisibility(View.VISIBLE);
                    holder.section.setText("法条");
                } else
                    holder.sectionLayout.setVisibility(View.GONE);
                // The law title is HTML markup and is rendered with Html.fromHtml; topic and
                // subjective content are rendered the same way.
                holder.content.setText(Html.fromHtml(law.getTitle()));
            } else if (position < lawList.size() + topicList.size()) {
                holder.title.setVisibility(View.VISIBLE);
                if (position == lawList.size()) {
                    holder.sectionLayout.setVisibility(View.VISIBLE);
                    holder.section.setText("题号/题干");
                } else
                    holder.sectionLayout.setVisibility(View.GONE);
                Topic topic = topicList.get(position - lawList.size());
                // Adjusts the topic id by its first digit. A leading "1" is dropped, so 10523
                // shows as "0523". A leading "2" is dropped and a fixed suffix is appended. Any
                // other id is shown unchanged.
                String topicIdStr = String.valueOf(topic.getTopicId());
                if (topicIdStr.startsWith("1"))
                    topicIdStr = topicIdStr.substring(1);
                else if (topicIdStr.startsWith("2"))
                    topicIdStr = topicIdStr.substring(1) + "四川";
                // The title line is the type name that TopicPropertiesUtil gives for the type's
                // byte value, two spaces, then the adjusted id.
                holder.title.setText(String.format("%s  %s", TopicPropertiesUtil.topicTypeToString(topic.getType().byteValue()), topicIdStr));

                holder.content.setText(Html.fromHtml(topic.getTitle()));
            } else {
                Subjective subjective = subjectiveList.get(position - lawList.size() - topicList.size());
                holder.title.setVisibility(View.VISIBLE);
                // Subjective rows show their type name and topic number in the same two-space
                // format used for topics.
                holder.title.setText(String.format("%s  %s", subjective.getTypeName(), subjective.getTopicNumber()));
                holder.content.setText(Html.fromHtml(subjective.getContent()));
            }
            holder.sectionLayout.setVisibility(View.GONE);
            return convertView;
        }
    }

    /**
     * Caches the row's subviews, found once when the row is inflated, so getView does not look
     * them up again on reuse.
     */
    class Holder {
        View sectionLayout;
        TextView section;
        TextView title;
        TextView content;
        View rightArrow;

        Holder(View root) {
            sectionLayout = root.findViewById(R.id.section_layout);
            rightArrow = root.findViewById(R.id.right_arrow);
            section = (TextView) root.findViewById(R.id.section);
            title = (TextView) root.findViewById(R.id.title);
            content = (TextView) root.findViewById(R.id.content);
        }
    }
}
