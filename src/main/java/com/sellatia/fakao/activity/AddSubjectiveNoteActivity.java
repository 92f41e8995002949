/*
 * Edits the note attached to one subjective question, which arrives as a JSON string, and saves it
 * to the server. On creation the note is merged with a temporary note held in SharedPreferences.
 * Tapping save checks that the text is not empty and has no emoji, then posts either an update or
 * an add, depending on whether the question already had a note. On success the temporary note is
 * cleared, the new text is broadcast locally and also returned as the activity result, and the
 * screen closes.
 */
package com.sellatia.fakao.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.Subjective;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.TitleView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddSubjectiveNoteActivity extends BaseActivity {
    String TAG = "AddSubjectiveNoteActivity";
    /**
     * Request code used by both launchers; callers match it in onActivityResult.
     */
    public static int codeAddSubjectiveNote = 1011;
    /**
     * Save request in flight; cancelled before a new save starts.
     */
    Call<BaseResponse> addNote;
    EditText editContent;
    TitleView titleView;
    Subjective subjective;

    /**
     * The Fragment overload starts the activity through the fragment, so the result is delivered
     * to that fragment's onActivityResult.
     */
    public static void startInstanceActivity(Fragment context, String subjective) {
        Intent intent = new Intent();
        intent.setClass(context.getActivity(), AddSubjectiveNoteActivity.class);
        intent.putExtra("subjective", subjective);
        context.startActivityForResult(intent, codeAddSubjectiveNote);
    }

    public static void startInstanceActivity(Activity context, String subjective) {
        Intent intent = new Intent();
        intent.setClass(context, AddSubjectiveNoteActivity.class);
        intent.putExtra("subjective", subjective);
        context.startActivityForResult(intent, codeAddSubjectiveNote);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_subjective_note);

        // The question is parsed from the JSON extra; its id and its original note decide what
        // addNote sends and which endpoint it uses.
        subjective = JSON.parseObject(getIntent().getStringExtra("subjective"), Subjective.class);
        titleView = (TitleView) findViewById(R.id.title_view);
        editContent = (EditText) findViewById(R.id.edit_content);
        titleView.setTitle("笔记");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.rightText1.setText("保存");
        titleView.rightText1.setTextColor(ContextCompat.getColor(this, R.color.click_text_color));
        titleView.rightText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emptiness and emoji checks use the trimmed text, but addNote sends the
                // untrimmed text.
                if (TextUtils.isEmpty(editContent.getText().toString().trim())) {
                    MyApplication.getMyApplication().toast("请输入内容", Toast.LENGTH_SHORT);
                } else if (DeviceUtil.containsEmoji(editContent.getText().toString().trim())) {
                    MyApplication.getMyApplication().toast("内容不能包含表情字符", 0);
                } else {
                    addNote();
                }
            }
        });
        titleView.rightText1.setVisibility(View.VISIBLE);
        // Shows the existing note first; the merge below may replace it or append to it.
        editContent.setText(subjective.getNote());
        // The locally stored temporary note is merged in: it replaces an empty existing note, or
        // is appended after a newline to a non-empty one when the stored copy is itself not
        // empty.
        String copyString = SharedPreferencesUtil.getSubjectiveTemNote(this);
        if (TextUtils.isEmpty(subjective.getNote())) {
            editContent.setText(copyString);
        } else if (!TextUtils.isEmpty(copyString)) {
            editContent.append("\n" + copyString);
        }
    }

    public void addNote() {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        // Cancelling the earlier save means its onFailure sees a cancelled call and shows no
        // toast.
        if (addNote != null) {
            addNote.cancel();
        }
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("tcid", subjective.getId());
        jsonObject.put("note", editContent.getText().toString());
        // The type and status values are fixed for every request from this screen.
        jsonObject.put("type", 3);
        jsonObject.put("status", 2);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        // The choice uses the note the question arrived with, not the edited text, so clearing an
        // existing note still goes through updateNote.
        if (!TextUtils.isEmpty(subjective.getNote())) {//原来存在的
            addNote = RestClient.getStudyApiInterface().updateNote(body);
        } else {
            addNote = RestClient.getStudyApiInterface().addNote(body);
        }
        addNote.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            // A non-zero code is handled by ResponseDeal; the screen stays open so
                            // the user can retry.
                            ResponseDeal.dealResponse(result);
                        } else {
                            // Clearing the stored temporary note stops it from being merged in the
                            // next time this screen opens.
                            SharedPreferencesUtil.clearSubjectiveCopyNote(AddSubjectiveNoteActivity.this);
                            // Local listeners receive the saved text through this action, and the
                            // caller receives the same text through the result intent below.
                            Intent intent = new Intent("com.sellatia.fakao.action.ACTION_ADD_SUBJECTIVE_NOTE");
                            intent.putExtra("note", jsonObject.getString("note"));
                            LocalBroadcastManager.getInstance(AddSubjectiveNoteActivity.this).sendBroadcast(intent);

                            Intent intent1 = new Intent();
                            intent1.putExtra("note", jsonObject.getString("note"));
                            setResult(RESULT_OK, intent1);
                            MyApplication.getMyApplication().toast("提交成功", Toast.LENGTH_SHORT);
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));

                            // onBackPressed closes the screen, and the RESULT_OK set above is
                            // delivered to the caller.
                            onBackPressed();
                        }

                    } else {
                        MyLog.d(TAG, "addNote result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("addNote", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                remindDialog.dismiss();
                // Only a failure that was not caused by cancelling shows the network toast.
                if (!call.isCanceled()) {
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }
}
