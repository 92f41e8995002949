/*
 * A full-width dialog pinned to the bottom of the screen, in which the user types a question about
 * one subjective item and posts it either as a new question or as a follow-up. The constructor
 * that is used fixes the mode, and the item arrives as a JSON string that is parsed into a
 * Subjective. On confirm, the trimmed text is checked and then sent by addQuestion or reQuestion.
 * Both show the shared waiting dialog, replace any pending call in one field, and on server code 0
 * notify OnPostSuccess, clear the saved draft and dismiss. dismiss hides the keyboard, cancels the
 * pending call and closes the waiting dialog.
 */
package com.sellatia.fakao.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.entry.Subjective;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddQuestionDialog extends Dialog{

	private String TAG = "AddQuestionDialog";
	private EditText editContent;
	private TextView cancel;
	private TextView ok;
	private Activity context;
	private Subjective subjective;
	private TextView count;
	/**
	 * Holds the pending request for either mode; each new post cancels the previous call, and
	 * dismiss cancels it too.
	 */
	private Call<BaseResponse> addQuestion;
	/**
	 * Waiting dialog shown while a request is pending; both post methods call isShowing on it
	 * without a null check, so it must be non-null before posting.
	 */
	private Dialog remindDialog;
	public static int typeAddQuestion = 1;
	public static int typeReQuestion = 2;
	private int type;
	private OnPostSuccess onPostSuccess;
	/**
	 * Only the follow-up constructor sets this; in the new-question mode it stays false.
	 */
	private boolean isSameTeacher;

	public interface OnPostSuccess {
		/**
		 * 提交成功
		 */
		void onSuccess(String questionContent);
	}

	//追问
	public AddQuestionDialog(@NonNull Activity context, Dialog dialog, String subjective, boolean isSameTeacher, OnPostSuccess onPostSuccess) {
		super(context, R.style.theme_dialog);
		this.context = context;
		this.type = typeReQuestion;
		this.remindDialog = dialog;
		this.onPostSuccess = onPostSuccess;
		this.isSameTeacher = isSameTeacher;
		this.subjective = JSON.parseObject(subjective, Subjective.class);
	}

	//新增
	public AddQuestionDialog(@NonNull Activity context, Dialog dialog, String subjective, OnPostSuccess onPostSuccess) {
		super(context, R.style.theme_dialog);
		this.context = context;
		this.type = typeAddQuestion;
		this.remindDialog = dialog;
		this.onPostSuccess = onPostSuccess;
		this.subjective = JSON.parseObject(subjective, Subjective.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_add_question);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// The screen width together with bottom gravity makes the dialog span the full bottom
		// edge.
		p.width = DeviceUtil.getScreenWidth(getContext());
		getWindow().setAttributes(p);
		getWindow().setGravity(Gravity.BOTTOM);
		editContent = (EditText) findViewById(R.id.edit_content);
		cancel = (TextView) findViewById(R.id.cancel);
		ok = (TextView) findViewById(R.id.ok);
		count = (TextView) findViewById(R.id.count);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Touches outside the window no longer close the dialog.
		setCanceledOnTouchOutside(false);

		editContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the current length against 300, for example "12/300"; this line does not
				// enforce the limit.
				AddQuestionDialog.this.count.setText(String.format("%s/300", s.length()));
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks the trimmed text, so input made only of spaces counts as empty.
				if (TextUtils.isEmpty(editContent.getText().toString().trim())) {
					MyApplication.getMyApplication().toast("请输入问题", Toast.LENGTH_SHORT);
				}else if (DeviceUtil.containsEmoji(editContent.getText().toString().trim())){
					MyApplication.getMyApplication().toast("内容不能包含表情字符", Toast.LENGTH_SHORT);
				}else {
					if(type == typeAddQuestion){
						addQuestion();
					}else {
						reQuestion();
					}
				}
			}
		});
		// The watcher is attached before the stored draft is set, so the counter already shows the
		// draft's length.
		String q = SharedPreferencesUtil.getSubjectiveTemQuestion(context);
		editContent.setText(q);
	}

	@Override
	public void show() {
		super.show();
		editContent.requestFocus();
		DeviceUtil.showSoftKeyboard(context);
	}

	@Override
	public void dismiss() {
		// Views exist only after onCreate, so dismiss can run safely before the dialog was ever
		// shown.
		if (editContent != null) {
			DeviceUtil.hideSoftKeyboard(context, editContent);
		}
		if (addQuestion != null) {
			// A cancelled call ends in onFailure with isCanceled true, which suppresses the
			// network-failure toast.
			addQuestion.cancel();
		}
		if (remindDialog != null) {
			remindDialog.dismiss();
		}
		super.dismiss();
	}

	public void addQuestion() {
		if(!remindDialog.isShowing()){
			remindDialog.show();
		}
		if (addQuestion != null) {
			addQuestion.cancel();
		}
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
		jsonObject.put("topicId", subjective.getId());
		jsonObject.put("content", editContent.getText().toString().trim());
		// Both modes send type 3; only the endpoint and the extra fields differ.
		jsonObject.put("type", 3);

		RequestBody body =
				RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
						jsonObject.toJSONString());

		addQuestion = RestClient.getStudyApiInterface().addQuestion(body);
		addQuestion.enqueue(new Callback<BaseResponse>() {
			@Override
			public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
				MyLog.d(TAG, "Status Code = " + response.code());
				remindDialog.dismiss();
				if (response.isSuccessful()) {
					// request successful (status code 2xx)
					BaseResponse result = response.body();
					if (result != null) {
						if(result.getCode() != 0){
							ResponseDeal.dealResponse(result);
						}else {
							if (onPostSuccess != null){
								// Reports the content captured when the request was built, not
								// whatever is in the editor now.
								onPostSuccess.onSuccess(jsonObject.getString("content"));
							}
							MyApplication.getMyApplication().toast("你的疑问已经提交", Toast.LENGTH_LONG);
							// Only new questions bump this counter; the follow-up path does not.
							MainActivity.addQuestionTimes();
							SharedPreferencesUtil.clearSubjectiveCopyQuestion(context);
							MyLog.d(TAG, "response = " + JSON.toJSONString(result));
							dismiss();
						}
					} else {
						MyLog.d(TAG, "addQuestion result == null");
					}
				} else {
					ResponseDeal.dealHttpResponse("addQuestion", response.code());
				}
			}

			@Override
			public void onFailure(Call<BaseResponse> call, Throwable t) {
				MyLog.e(TAG, "onFailure");
				t.printStackTrace();
				remindDialog.dismiss();
				// Failures caused by cancel are silent; any other failure shows the network toast.
				if(!call.isCanceled()){
					MyApplication.getMyApplication().toastNetFailure();
				}
			}
		});
	}

	public void reQuestion() {
		if(!remindDialog.isShowing()){
			remindDialog.show();
		}
		if (addQuestion != null) {
			addQuestion.cancel();
		}
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
		jsonObject.put("topicId", subjective.getId());
		jsonObject.put("content", editContent.getText().toString().trim());
		jsonObject.put("type", 3);
		//追问时
		jsonObject.put("parentId", subjective.getUserQuestions().get(0).getQuestionId());
		if(isSameTeacher){
			// The teacher comes from the first answer of the last question; with three questions
			// the index is 2, and that question needs at least one answer.
			jsonObject.put("teacherId", subjective.getUserQuestions().get(subjective.getUserQuestions().size()-1).getAnswers().get(0).getTeacherId());
		}

		RequestBody body =
				RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
						jsonObject.toJSONString());

		addQuestion = RestClient.getStudyApiInterface().reQuestion(body);
		addQuestion.enqueue(new Callback<BaseResponse>() {
			@Override
			public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
				MyLog.d(TAG, "Status Code = " + response.code());
				remindDialog.dismiss();
				if (response.isSuccessful()) {
					// request successful (status code 2xx)
					BaseResponse result = response.body();
					if (result != null) {
						if(result.getCode() != 0){
							ResponseDeal.dealResponse(result);
						}else {
							if (onPostSuccess != null){
								onPostSuccess.onSuccess(jsonObject.getString("content"));
							}
							MyApplication.getMyApplication().toast("你的追问已经提交", Toast.LENGTH_LONG);
							SharedPreferencesUtil.clearSubjectiveCopyQuestion(context);
							MyLog.d(TAG, "response = " + JSON.toJSONString(result));
							dismiss();
						}
					} else {
						MyLog.d(TAG, "addQuestion result == null");
					}
				} else {
					// Reports errors under the same "addQuestion" label as the new-question path.
					ResponseDeal.dealHttpResponse("addQuestion", response.code());
				}
			}

			@Override
			public void onFailure(Call<BaseResponse> call, Throwable t) {
				MyLog.e(TAG, "onFailure");
				t.printStackTrace();
				remindDialog.dismiss();
				if(!call.isCanceled()){
					MyApplication.getMyApplication().toastNetFailure();
				}
			}
		});
	}
}
