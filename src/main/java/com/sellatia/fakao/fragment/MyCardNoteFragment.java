/*
 * The card-note page of NoteListActivity: the courses in which the user noted cards, each with its
 * number of notes. A tap loads the course's first page of card notes and opens them in
 * CardNoteDetailActivity, which pages on and edits or deletes them; coming back reloads the counts.
 */
package com.sellatia.fakao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.CardNoteDetailActivity;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.EmptyView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each request kind has one field holding its latest call, so that later code can cancel it. The
 * list rows, the empty view and the click handler all read the single courseList field, and each
 * successful course answer replaces that field.
 */
public class MyCardNoteFragment extends BaseFragment {
    public static final String TAG = "MyCardNoteFragment";
    private EmptyView emptyView;
    private Adapter adapter;
    /**
     * The courses as the server answers them: {courseId, name, noteNum}.
     */
    private JSONArray courseList = new JSONArray();
    /**
     * This is the latest course-list request. getCourse cancels it before starting another, and
     * onDestroy cancels it as well.
     */
    private Call<BaseResponse> selectPersonNoteCourse;
    /**
     * This is the latest card-note request. Only onDestroy cancels it, so a second tap before the
     * first answer arrives leaves the first call running.
     */
    private Call<BaseResponse> selectPersonNoteCard;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_card_note, container, false);
        ListView listView = (ListView) v.findViewById(R.id.list_view);
        emptyView = (EmptyView) v.findViewById(R.id.empty_view);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        // The ListView shows emptyView whenever the adapter's count is 0. That happens before the
        // first answer, and after an answer with no courses.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes courseList directly, because each adapter row is the course
                // at the same index.
                getCardNote(courseList.getJSONObject(position));
            }
        });
        emptyView.setListener(new EmptyView.OnRefreshClickListener() {
            @Override
            public void onClick() {
                // The retry button in the empty view simply runs the course request again.
                getCourse();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts reload on every resume, including the return from CardNoteDetailActivity, where
        // notes may have been edited or deleted.
        getCourse();
    }

    @Override
    public void onDestroy() {
        // Retrofit reports a cancelled call to onFailure with isCanceled() true. Both callbacks
        // skip their toast and view changes in that case, so nothing touches the views after
        // destruction.
        if (selectPersonNoteCourse != null) {
            selectPersonNoteCourse.cancel();
        }
        if (selectPersonNoteCard != null) {
            selectPersonNoteCard.cancel();
        }
        super.onDestroy();
    }

    private RequestBody toBody(JSONObject jsonObject) {
        // Both requests send their fields as a JSON text body with a UTF-8 JSON media type.
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
    }

    private void getCourse() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        // Cancelling the earlier call means a slow older answer cannot replace the list after a
        // newer request has started. The cancelled call ends silently in onFailure.
        if (selectPersonNoteCourse != null) {
            selectPersonNoteCourse.cancel();
        }
        selectPersonNoteCourse = RestClient.getStudyApiInterface().selectPersonNoteCourse(toBody(jsonObject));
        selectPersonNoteCourse.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Any answer, even an error code, switches the empty view from its network-problem
                // state back to the plain empty state.
                emptyView.setEmpty();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A non-zero code is a server-side error and goes to ResponseDeal.
                        // courseList then keeps its previous contents.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            courseList = JSON.parseArray(result.getData());
                            // When the data parses to null, an empty array is used instead, so
                            // getCount and getItem never meet a null list.
                            if (courseList == null) {
                                courseList = new JSONArray();
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        MyLog.d(TAG, "selectPersonNoteCourse result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("selectPersonNoteCourse", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Only a failure that was not cancelled shows the network-problem view with its
                // retry, and a toast.
                if (!call.isCanceled()) {
                    emptyView.setNetProblem();
                    MyLog.e(TAG, "onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Loads the first page (10 notes) of the course; the detail screen pages on from page 2.
     */
    private void getCardNote(final JSONObject course) {
        // remindDialog is inherited from BaseFragment. The isShowing check keeps a second tap from
        // showing it again while a request is running.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        // getIntValue yields 0 when the course has no courseId.
        jsonObject.put("courseId", course.getIntValue("courseId"));
        jsonObject.put("pageRow", 10);
        jsonObject.put("pageNum", 1);
        selectPersonNoteCard = RestClient.getStudyApiInterface().selectPersonNoteCard(toBody(jsonObject));
        selectPersonNoteCard.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // The dialog is dismissed in both callbacks, even for a cancelled call, so it
                // cannot stay on screen after the request ends.
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else if (getActivity() != null) {
                            // The data is a page object. Only its "list" array is passed on, as
                            // JSON text, along with the course name and id that the detail screen
                            // uses to load further pages.
                            JSONArray list = JSON.parseObject(result.getData()).getJSONArray("list");
                            CardNoteDetailActivity.startInstanceActivity(getActivity(), list.toJSONString(),
                                    course.getString("name"), course.getIntValue("courseId"));
                        }
                    } else {
                        MyLog.d(TAG, "selectPersonNoteCard result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("selectPersonNoteCard", response.code());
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

    /**
     * The adapter reads the courseList field on every call, so assigning a new array and then
     * calling notifyDataSetChanged is enough to refresh the rows.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return courseList.size();
        }

        @Override
        public Object getItem(int position) {
            return courseList.getJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. Both texts are set each time, so a reused row never keeps
            // another course's values.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_card_note_course, parent, false);
            }
            JSONObject course = courseList.getJSONObject(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(course.getString("name"));
            ((TextView) convertView.findViewById(R.id.note_num)).setText(String.format("%s条笔记", course.getIntValue("noteNum")));
            return convertView;
        }
    }
}
