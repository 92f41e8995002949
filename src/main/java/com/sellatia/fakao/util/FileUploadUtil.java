package com.sellatia.fakao.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.net.RestClient;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads chat and forum files. The object storage cloud is not reachable, so the file is posted
 * to the app's own server at RestClient.studyUrl + "upload" as multipart form data (fields
 * "bucket", "key" and "file", with the user's token header as on every call); the server stores
 * it under the key and answers {"code":0,"data":"<url of the stored file>"}. Callers then build the public url with
 * MyApplication.oss.presignPublicObjectURL(bucketName, key), so the server must also serve the
 * file there. The key is the type prefix plus a random name with the file's extension, so callers
 * can tell the type by the prefix.
 */
public class FileUploadUtil {

    public static final String bucketName = "fakao-upload";
    public static final String objectKeyImg = "img/";
    public static final String objectKeyVoice = "voice/";
    public static final String objectKeyFile = "file/";

    private static OkHttpClient client = new OkHttpClient();

    private static PutObjectRequest newRequest(String keyPrefix, File file) {
        String name = file.getName();
        String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "";
        String key = keyPrefix + UUID.randomUUID().toString().replace("-", "") + ext;
        return new PutObjectRequest(bucketName, key, file.getAbsolutePath());
    }

    private static Call newCall(PutObjectRequest request, File file) {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("bucket", request.getBucketName())
                .addFormDataPart("key", request.getObjectKey())
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        Request.Builder builder = new Request.Builder().url(RestClient.studyUrl + "upload").post(body);
        String token = MyApplication.getMyApplication().getUserInfo().getToken();
        if (!TextUtils.isEmpty(token)) {
            builder.header("token", token);
        }
        return client.newCall(builder.build());
    }

    /**
     * Reads the server's answer; throws when the upload was not stored.
     */
    private static PutObjectResult toResult(Response response) throws IOException {
        try {
            String text = response.body() == null ? null : response.body().string();
            JSONObject object;
            try {
                object = response.isSuccessful() && text != null ? JSON.parseObject(text) : null;
            } catch (RuntimeException e) {
                throw new IOException("upload failed: " + response.code() + " " + text, e);
            }
            if (object == null || object.getIntValue("code") != 0) {
                throw new IOException("upload failed: " + response.code() + " " + text);
            }
            PutObjectResult result = new PutObjectResult();
            result.setStatusCode(response.code());
            result.setServerCallbackReturnBody(object.getString("data"));
            return result;
        } finally {
            response.close();
        }
    }

    /**
     * Uploads in the background; the callback runs on OkHttp's thread, as the OSS callbacks did.
     * No progress is reported.
     */
    public static void uploadFile(String keyPrefix, final File file, OSSProgressCallback<PutObjectRequest> progressCallback,
                                  final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        final PutObjectRequest request = newRequest(keyPrefix, file);
        newCall(request, file).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(request, new ClientException(e), null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                PutObjectResult result;
                try {
                    result = toResult(response);
                } catch (IOException e) {
                    callback.onFailure(request, new ClientException(e), null);
                    return;
                }
                callback.onSuccess(request, result);
            }
        });
    }

    /**
     * Uploads on the calling thread; returns the request with its key, or null on failure.
     */
    public static PutObjectRequest uploadFileDirect(String keyPrefix, File file) {
        PutObjectRequest request = newRequest(keyPrefix, file);
        try {
            toResult(newCall(request, file).execute());
            return request;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
