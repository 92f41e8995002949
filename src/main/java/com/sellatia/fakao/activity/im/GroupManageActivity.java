/*
 * Edits a group's name and picture and applies both in one IM call. onCreate fills the form from
 * the extras. Tapping the picture opens Matisse with request 1006; onActivityResult turns the
 * chosen image into a file path, and upload stores it and replaces faceUrl with the stored
 * object's public URL. Nothing reaches the group until save, which sends the trimmed name and
 * faceUrl, broadcasts a contact change and returns both values to the caller.
 */
package com.sellatia.fakao.activity.im;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.image.MyMatisseGlideEngine;
import com.sellatia.fakao.util.BitmapUtil;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.FileUploadUtil;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.util.List;

/**
 * 群管理: the owner or an admin renames the group and changes its picture (picked with Matisse and
 * uploaded). Saving changes the IM group and answers the new "name" and "faceUrl" (request 1004).
 */
public class GroupManageActivity extends BaseActivity implements View.OnClickListener {
    TitleView titleView;
    ImageView avatar;
    EditText editName;
    /**
     * faceUrl starts as the group's current picture and is replaced after each successful upload.
     * save sends whichever value it holds at that moment.
     */
    String gid, faceUrl;

    public static void startInstanceActivity(Activity activity, String gid, String name, String faceUrl) {
        Intent intent = new Intent(activity, GroupManageActivity.class);
        intent.putExtra("gid", gid);
        intent.putExtra("name", name);
        intent.putExtra("faceUrl", faceUrl);
        // Request code 1004 is how the caller recognises the result that carries name and faceUrl.
        activity.startActivityForResult(intent, 1004);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_manage);
        gid = getIntent().getStringExtra("gid");
        faceUrl = getIntent().getStringExtra("faceUrl");
        titleView = findViewById(R.id.title_view);
        avatar = findViewById(R.id.avatar);
        editName = findViewById(R.id.edit_name);
        titleView.setTitle("群管理");
        // The back control and the save text both use this activity's onClick, which tells them
        // apart by view id.
        titleView.setBackListener(this);
        titleView.rightText1.setText("保存");
        titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
        titleView.rightText1.setVisibility(View.VISIBLE);
        titleView.rightText1.setOnClickListener(this);
        editName.setText(getIntent().getStringExtra("name"));
        avatar.setOnClickListener(this);
        Glide.with(this).load(faceUrl).apply(GlideOption.getGroupAvatarOpt()).into(avatar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_:
                onBackPressed();
                break;
            case R.id.avatar:
                // Only one image can be chosen, and request code 1006 routes it to
                // onActivityResult.
                Matisse.from(this)
                        .choose(MimeType.ofImage())
                        .countable(false)
                        .maxSelectable(1)
                        .imageEngine(new MyMatisseGlideEngine())
                        .forResult(1006);
                break;
            case R.id.right_text1_:
                // The name is trimmed before both checks. A name made only of spaces therefore
                // counts as empty, and the saved name never has outer spaces.
                String name = editName.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    MyApplication.getMyApplication().toast("请输入群名称", Toast.LENGTH_SHORT);
                } else if (DeviceUtil.containsEmoji(name)) {
                    MyApplication.getMyApplication().toast("名称不能包含表情字符", Toast.LENGTH_SHORT);
                } else {
                    save(name);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1006 && resultCode == RESULT_OK) {
            List<Uri> uris = Matisse.obtainResult(data);
            // An empty result list, or a Uri that BitmapUtil cannot turn into a path, ends in the
            // failure toast. The duration 0 is the short toast length.
            String path = uris.isEmpty() ? null : BitmapUtil.getUriPath(this, uris.get(0));
            if (TextUtils.isEmpty(path)) {
                MyApplication.getMyApplication().toast("图片选择失败,请检查图片是否正常！", 0);
            } else {
                upload(new File(path));
            }
        }
    }

    private void upload(File file) {
        remindDialog.show();
        // A successful upload only updates the preview and faceUrl. The group is untouched until
        // save, and leaving without saving drops the new picture.
        FileUploadUtil.uploadFile(FileUploadUtil.objectKeyImg, file, null, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(final PutObjectRequest request, PutObjectResult result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        remindDialog.dismiss();
                        faceUrl = MyApplication.oss.presignPublicObjectURL(FileUploadUtil.bucketName, request.getObjectKey());
                        Glide.with(GroupManageActivity.this).load(faceUrl).apply(GlideOption.getGroupAvatarOpt()).into(avatar);
                    }
                });
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        remindDialog.dismiss();
                        MyApplication.getMyApplication().toast("上传失败", Toast.LENGTH_SHORT);
                    }
                });
            }
        });
    }

    private void save(final String name) {
        remindDialog.show();
        TIMGroupManagerExt.ModifyGroupInfoParam param = new TIMGroupManagerExt.ModifyGroupInfoParam(gid).setGroupName(name);
        // faceUrl is null only when the caller passed none and no upload succeeded. In that case
        // only the name changes.
        if (faceUrl != null) {
            param.setFaceUrl(faceUrl);
        }
        TIMGroupManagerExt.getInstance().modifyGroupInfo(param, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                remindDialog.dismiss();
                // The IM error code is appended to the message the user sees.
                MyApplication.getMyApplication().toast("修改失败" + i, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess() {
                remindDialog.dismiss();
                MyApplication.getMyApplication().toast("修改成功", Toast.LENGTH_SHORT);
                // The group lists reload, and the open chat takes the new name from them.
                LocalBroadcastManager.getInstance(GroupManageActivity.this)
                        .sendBroadcast(new Intent("com.sellatia.fakao.action.ACTION_IM_FRIEND_CHANGE"));
                // The caller receives the trimmed name and the face URL that was sent, which may
                // still be the one it passed in.
                Intent intent = new Intent();
                intent.putExtra("name", name);
                intent.putExtra("faceUrl", faceUrl);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
