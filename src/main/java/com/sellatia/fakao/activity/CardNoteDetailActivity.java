/*
 * Shows a list of card notes passed in as a JSON array through the launching intent, pages in more
 * from the server as the user scrolls to the end, and lets the user edit or delete one note at a
 * time. When scrolling stops on the last row, getDetail appends the next page and advances
 * pageNum. Each row's "more" popup sets currentEditNote, then either calls updateNote with null to
 * delete or opens the note editor, whose submit button calls updateNote with the new text. Both
 * network calls are kept in fields so onDestroy can cancel them.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.sellatia.fakao.dialog.CardNoteMorePop;
import com.sellatia.fakao.entry.CardNote;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CardNoteDetailActivity extends BaseActivity implements View.OnClickListener {
    String TAG = "CardNoteDetailActivity";
    EmptyView emptyView;
    ListView listView;
    View noteLayout;
    CardNote currentEditNote;
    View submit;
    EditText content;
    TextView count;
    TitleView titleView;
    /**
     * Packs the JSON list of notes, the title and the course id into the intent extras that
     * onCreate reads back.
     */
    public static void startInstanceActivity(Context context, String data, String title,int cid) {
        Intent intent = new Intent();
        intent.setClass(context, CardNoteDetailActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("title", title);
        intent.putExtra("cid",cid);
        context.startActivity(intent);
    }
    String title;
    List<CardNote> cardNoteList;
    int cid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_note_detai);
        title=getIntent().getStringExtra("title");
        // The starting notes come from the "data" extra; getDetail appends later pages to this
        // same list, and the adapter reads it directly.
        cardNoteList=JSON.parseArray(getIntent().getStringExtra("data"), CardNote.class);
        // Sent as courseId in every page request; it defaults to 0 when the extra is absent.
        cid=getIntent().getIntExtra("cid",0);
        listView=findViewById(R.id.list_view);
        emptyView=findViewById(R.id.empty_view);
        noteLayout=findViewById(R.id.note_layout);
        submit=findViewById(R.id.submit_note);
        count=findViewById(R.id.text_num_note);
        titleView=findViewById(R.id.title_view);
        content=findViewById(R.id.edit_content_note);
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleView.setTitle(title);
        listView.setEmptyView(emptyView);
        adapter=new Adapter();
        listView.setAdapter(adapter);
        submit.setOnClickListener(this);
        emptyView.setEmpty();
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the editor's current length against 1000, for example "25/1000".
                count.setText(String.format("%s/1000",editable.length()));
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Loads the next page only when scrolling has stopped with the last row visible,
                // no request is in flight, no short page has arrived yet, and the list holds at
                // least one full page. For example, with 7 notes passed in and pageRow 10, no
                // further page is requested.
                if(i ==SCROLL_STATE_IDLE){
                    if(absListView.getLastVisiblePosition() == absListView.getCount() - 1){
                        if(!isLoading && !isOver && cardNoteList.size()>=pageRow ){
                            getDetail();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes the note editor if it is open and leaves the activity only when the
        // editor is hidden.
        if(noteLayout.getVisibility()==View.VISIBLE){
            noteLayout.setVisibility(View.GONE);
        }else{
            super.onBackPressed();
        }
    }

    /**
     * isLoading blocks overlapping page requests; isOver becomes true once a page shorter than
     * pageRow arrives, which stops further paging.
     */
    boolean isLoading;
    boolean isOver;
    @Override
    protected void onDestroy() {
        // The failure callbacks check isCanceled, so calls cancelled here touch neither the dialog
        // nor a toast.
        if (addNote != null) {
            addNote.cancel();
        }
        if (selectPersonNoteCourse != null) {
            selectPersonNoteCourse.cancel();
        }
        super.onDestroy();
    }
    Call<BaseResponse> addNote;
    Call<BaseResponse> selectPersonNoteCourse;
    /**
     * Paging starts at page 2, after the entries passed in through the intent.
     */
    int pageRow=10;
    int pageNum=2;

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.submit_note:
                // Empty, whitespace-only and emoji-containing input is rejected with a toast; the
                // text that gets sent is the untrimmed content.
                if (TextUtils.isEmpty(content.getText().toString().trim())) {
                    MyApplication.getMyApplication().toast("请输入内容", Toast.LENGTH_SHORT);
                } else if (DeviceUtil.containsEmoji(content.getText().toString().trim())) {
                    MyApplication.getMyApplication().toast("内容不能包含表情字符", Toast.LENGTH_SHORT);
                } else {
                    // currentEditNote is the row chosen from its more popup before the editor was
                    // opened.
                    updateNote(currentEditNote,content.getText().toString());
                }
                break;
        }
    }

    public void getDetail() {
        // Marks loading before the request so the scroll listener cannot start a second one
        // meanwhile.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        isLoading=true;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("courseId", cid);
        jsonObject.put("pageRow", pageRow);
        jsonObject.put("pageNum", pageNum);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        selectPersonNoteCourse = RestClient.getStudyApiInterface().selectPersonNoteCard(body);
        selectPersonNoteCourse.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                isLoading=false;
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            if (!TextUtils.isEmpty(result.getData())) {
                                // The data is a JSON object whose "list" array holds the page.
                                // With pageRow 10 and pageNum 2, a list of 4 entries sets isOver,
                                // appends the 4 rows and moves pageNum to 3, while a list of 10
                                // leaves isOver false for the next scroll.
                                JSONArray jsonArray = JSON.parseObject(result.getData()).getJSONArray("list");
                               if(jsonArray!=null){
                                   if(jsonArray.size()<pageRow){
                                       isOver=true;
                                   }
                                   cardNoteList.addAll(JSON.parseArray(jsonArray.toString(),CardNote.class));
                                   adapter.notifyDataSetChanged();
                                   pageNum++;
                               }
                            }
                            MyLog.d(TAG, "selectPersonNoteCourse result == null");
                        }
                    }
                } else {
                    // Non-2xx HTTP status codes are passed to ResponseDeal with this call's name.
                    ResponseDeal.dealHttpResponse("selectPersonNoteCourse", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // isLoading is reset even for a cancelled call, but the dialog and the toast are
                // skipped in that case.
                isLoading=false;
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
                    MyLog.e(TAG, "onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Sends one change for cardNote's tcid: an empty or null newNote marks a delete (isDelete 2),
     * and any other text replaces the note. On success the local list is updated to match and the
     * editor closes.
     */
    public void updateNote(CardNote cardNote, String newNote) {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("tcid", cardNote.getTcid());
        jsonObject.put("note", newNote);
        jsonObject.put("type",1);
        // The delete choice in the popup passes null, which TextUtils.isEmpty treats as empty.
        if(TextUtils.isEmpty(newNote)){
            jsonObject.put("isDelete",2);
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        addNote = RestClient.getStudyApiInterface().updateNote(body);
        addNote.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result == null) {
                        MyLog.d(TAG, "addNote result == null");
                    } else {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            if(TextUtils.isEmpty(newNote)){
                                // Removes through the list's remove(Object); the note passed in is
                                // the object that the row click took from this list.
                                cardNoteList.remove(cardNote);
                                adapter.notifyDataSetChanged();
                                MyApplication.getMyApplication().toast("删除成功", Toast.LENGTH_SHORT);
                            }else{
                                // Every entry with a matching tcid gets the new text, and the
                                // refresh and toast run once for each match.
                                for(CardNote cardNote1:cardNoteList){
                                    if(cardNote1.getTcid()==cardNote.getTcid()){
                                        cardNote1.setNote(newNote);
                                        adapter.notifyDataSetChanged();
                                        MyApplication.getMyApplication().toast("修改成功",Toast.LENGTH_SHORT);
                                    }
                                }
                            }
                            // The editor is hidden after success in both the delete and edit
                            // cases; on an error code it stays open with its text.
                            noteLayout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("addNote", response.code());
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

    Adapter adapter;
    /**
     * Reads cardNoteList directly, so every change to that list must be followed by
     * notifyDataSetChanged, as getDetail and updateNote do.
     */
    class Adapter extends BaseAdapter{

        @Override
        public int getCount() {
            return cardNoteList.size();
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
            Holder holder;
            // Row views are recycled: a Holder is created once for each inflated view and kept in
            // its tag.
            if(convertView==null){
                convertView= LayoutInflater.from(CardNoteDetailActivity.this).inflate(R.layout.item_card_note,parent,false);
                holder=new Holder(convertView);
                convertView.setTag(holder);
            }else{
                holder=(Holder) convertView.getTag();
            }
            holder.name.setText(cardNoteList.get(position).getName());
            holder.note.setText(cardNoteList.get(position).getNote());
            // The spacer is shown only under the final row.
            if(position==cardNoteList.size()-1){
                holder.blank.setVisibility(View.VISIBLE);
            }else{
                holder.blank.setVisibility(View.GONE);
            }
            // A new listener is set on each bind so it refers to this row's position, not the row
            // a recycled view last showed.
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   // Kept in a field because the delete and edit choices, and later the submit
                   // button, all act on this note.
                   currentEditNote=cardNoteList.get(position);
                   CardNoteMorePop cardNoteMorePop=new CardNoteMorePop(CardNoteDetailActivity.this, new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           switch (view.getId()){
                               case R.id.delete:
                                   updateNote(currentEditNote,null);
                                   break;
                               case R.id.edit:
                                   noteLayout.setVisibility(View.VISIBLE);
                                   // Prefills the editor with the note's current text.
                                   content.setText(currentEditNote.getNote());
                                   break;
                           }
                       }
                   });
                   cardNoteMorePop.showAsDropDown(holder.more);
                }
            });
            return convertView;
        }
    }

    class Holder{
        TextView name,note;
        View blank,more;
        public Holder(View view) {
            name=view.findViewById(R.id.name);
            note=view.findViewById(R.id.note);
            blank=view.findViewById(R.id.blank);
            more=view.findViewById(R.id.more);
        }
    }
}
