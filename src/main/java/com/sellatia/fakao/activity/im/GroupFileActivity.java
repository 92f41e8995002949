/*
 * Browses one group's shared files as a folder tree and adds new files to it. The list always
 * shows one folder: getList asks the server for the entries whose parent is parentId(), which is
 * the id of the last folder in path, or 0 at the top. Every move between folders pushes or pops
 * path and then calls getList. An upload takes two calls: upload sends the picked file to OSS
 * storage, then addFile records its public URL under the current folder, broadcasts a chat message
 * and reloads the list. listCall and addCall are kept so that onDestroy can cancel them.
 */
package com.sellatia.fakao.activity.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.leon.lfilepickerlibrary.LFilePicker;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.entry.GroupFile;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.FileUploadUtil;
import com.sellatia.fakao.util.FileUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.TitleView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 群文件: the files and folders (entries without a url) of group gid. A folder opens in place and
 * back goes up again; a file opens in the browser. "上传" picks a file, uploads it into the open
 * folder and the chat tells the group (ACTION_IM_ADD_NEW_MSG type 11).
 */
public class GroupFileActivity extends BaseActivity {
    TitleView titleView;
    ListView listView;
    /**
     * The adapter holds no data of its own; it reads the outer list directly.
     */
    Adapter adapter;
    String gid;
    /**
     * Entries of the folder on screen, replaced as a whole by each successful list response. The
     * click handler and the adapter both index into it by position.
     */
    List<GroupFile> list = new ArrayList<>();
    /** The folders opened, the innermost last; empty at the top. */
    List<GroupFile> path = new ArrayList<>();
    /**
     * The last list and add requests, kept only so that a newer list request or onDestroy can
     * cancel them.
     */
    Call<BaseResponse> listCall, addCall;

    /**
     * Callers pass only the group id, so the activity always opens at the top level with path
     * empty.
     */
    public static void startInstanceActivity(Context context, String gid) {
        Intent intent = new Intent(context, GroupFileActivity.class);
        intent.putExtra("gid", gid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_undo_list);
        gid = getIntent().getStringExtra("gid");
        titleView = findViewById(R.id.title_view);
        listView = findViewById(R.id.list_view);
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.rightText1.setText("上传");
        titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
        titleView.rightText1.setVisibility(View.VISIBLE);
        titleView.rightText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1003 ties the picker's answer to onActivityResult. The picker
                // allows one file in single mode, so only paths.get(0) is read there.
                new LFilePicker()
                        .withActivity(GroupFileActivity.this)
                        .withRequestCode(1003)
                        .withTitle("选择文件")
                        .withMaxNum(1)
                        .withMutilyMode(false)
                        .withFileSize(ChatActivity.maxFileLength)
                        .start();
            }
        });
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroupFile file = list.get(position);
                // An entry without a url counts as a folder, the same test the adapter uses for
                // its icon and hint, so the two must change together. Opening a folder pushes it
                // onto path, so parentId() then answers with its id.
                if (TextUtils.isEmpty(file.getUrl())) {
                    path.add(file);
                    getList();
                } else {
                    DeviceUtil.openInBrowser(GroupFileActivity.this, file.getUrl());
                }
            }
        });
        getList();
    }

    @Override
    public void onBackPressed() {
        // Back climbs one folder at a time and leaves the screen only from the top. With path [A,
        // B], one press leaves [A] and lists A, a second lists the top, and a third closes the
        // screen.
        if (path.isEmpty()) {
            super.onBackPressed();
        } else {
            path.remove(path.size() - 1);
            getList();
        }
    }

    @Override
    protected void onDestroy() {
        // A cancelled Retrofit call ends in onFailure with isCanceled true, which both callbacks
        // treat as silent.
        if (listCall != null) {
            listCall.cancel();
        }
        if (addCall != null) {
            addCall.cancel();
        }
        super.onDestroy();
    }

    /**
     * Example: a path holding folders with ids 5 and then 9 gives 9. An empty path gives 0, which
     * is what both requests send when no folder is open.
     */
    private int parentId() {
        return path.isEmpty() ? 0 : path.get(path.size() - 1).getId();
    }

    private void getList() {
        // Only one listing is live at a time. Quick taps or back presses drop the earlier folder's
        // request, so its late answer cannot overwrite the newer folder.
        if (listCall != null) {
            listCall.cancel();
        }
        // The title follows the innermost folder's name and falls back to the group title at the
        // top.
        titleView.setTitle(path.isEmpty() ? "群文件" : path.get(path.size() - 1).getName());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("groupId", gid);
        jsonObject.put("parentId", parentId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        listCall = RestClient.getImApiInterface().getGroupFile(body);
        listCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A nonzero code is an application error handed to ResponseDeal. The list
                        // keeps what it showed before, as it also does when the body is null.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // The old entries are cleared only after a good answer, so a failed
                            // request leaves the previous folder visible. A null parse result
                            // leaves the list empty.
                            list.clear();
                            List<GroupFile> data = JSON.parseArray(result.getData(), GroupFile.class);
                            if (data != null) {
                                list.addAll(data);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getGroupFile", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Cancelled calls from getList or onDestroy also land here and must not show a
                // network error.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed pick is handled; any other result code is ignored.
        if (requestCode == 1003 && resultCode == RESULT_OK) {
            List<String> paths = data.getStringArrayListExtra("paths");
            if (paths != null && paths.size() > 0 && !TextUtils.isEmpty(paths.get(0))) {
                File file = new File(paths.get(0));
                // File.length is in bytes and is compared with the same limit that was given to
                // the picker.
                if (file.length() > ChatActivity.maxFileLength) {
                    MyApplication.getMyApplication().toast("文件超过最大限制", Toast.LENGTH_SHORT);
                } else {
                    upload(file);
                }
            } else {
                MyApplication.getMyApplication().toast("文件选择异常", Toast.LENGTH_SHORT);
            }
        }
    }

    private void upload(final File file) {
        // The progress dialog opens here and stays up across both steps. It closes only when the
        // upload fails or when addFile's request ends.
        remindDialog.show();
        FileUploadUtil.uploadFile(FileUploadUtil.objectKeyFile, file, null, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(final PutObjectRequest request, PutObjectResult result) {
                // runOnUiThread moves the follow-up onto the main thread, where the dialog lives
                // and the next request is started.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The public URL is built from the bucket and the object key of this
                        // request. The file's name and byte length travel with it, so the listing
                        // can show both without reading the file again.
                        addFile(file.getName(), MyApplication.oss.presignPublicObjectURL(FileUploadUtil.bucketName, request.getObjectKey()), file.length());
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

    private void addFile(final String name, final String url, final long size) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("groupId", gid);
        // parentId() is read at this moment, so the file lands in whatever folder is open when the
        // upload finishes.
        jsonObject.put("parentId", parentId());
        jsonObject.put("name", name);
        jsonObject.put("url", url);
        jsonObject.put("size", size);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        addCall = RestClient.getImApiInterface().addGroupFile(body);
        addCall.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // This closes the dialog opened in upload on every answer, whatever its code.
                remindDialog.dismiss();
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // Type 11 and the extras name, url and size make up the file message,
                            // and a receiver must read them by these keys.
                            Intent intent = new Intent("com.sellatia.fakao.action.ACTION_IM_ADD_NEW_MSG");
                            intent.putExtra("type", 11);
                            intent.putExtra("name", name);
                            intent.putExtra("url", url);
                            intent.putExtra("size", size);
                            LocalBroadcastManager.getInstance(GroupFileActivity.this).sendBroadcast(intent);
                            MyApplication.getMyApplication().toast("上传成功", Toast.LENGTH_SHORT);
                            // Reloading shows the new entry in the folder it was added to.
                            getList();
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("addGroupFile", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancelled add comes from onDestroy, so the dialog and toast are skipped for a
                // closing activity.
                if (!call.isCanceled()) {
                    remindDialog.dismiss();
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
                // The row layout's button is hidden once, when the row is inflated. Recycled rows
                // keep it hidden because every row hides it.
                convertView = LayoutInflater.from(GroupFileActivity.this).inflate(R.layout.item_future, parent, false);
                convertView.findViewById(R.id.btn).setVisibility(View.GONE);
            }
            GroupFile file = list.get(position);
            // This is the same folder test as the click handler. An empty url means a folder,
            // shown with the folder icon and label instead of a size and a type icon chosen from
            // the name.
            boolean folder = TextUtils.isEmpty(file.getUrl());
            ((TextView) convertView.findViewById(R.id.name)).setText(file.getName());
            ((TextView) convertView.findViewById(R.id.hint)).setText(folder ? "文件夹" : FileUtil.formatFileSize(file.getSize()));
            ((ImageView) convertView.findViewById(R.id.avatar)).setImageResource(folder ? R.drawable.contact_folder : FileUtil.getFileImg(file.getName()));
            // The divider is hidden only under the last row. It is set on every bind because a
            // recycled view may have been the last row before.
            convertView.findViewById(R.id.line).setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }
}
