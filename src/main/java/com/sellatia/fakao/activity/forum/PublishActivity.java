/*
 * Lets a user compose, re-edit or view a forum post of one of three kinds (experience article,
 * mood or question), then validate it and submit it as JSON. onCreate reads the type, existing
 * post and edit flag from the intent, sets per-type limits and preloads that type's choice list.
 * onActivityResult feeds back chosen categories, compressed camera or gallery images, a linked
 * question, preview deletions and mentioned users. Publishing either posts directly or first runs
 * the runnable on the executor, which uploads each local file, collects URLs in urlList and
 * signals the main-thread handler to call post().
 */
package com.sellatia.fakao.activity.forum;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.BaseActivity;
import com.sellatia.fakao.activity.PhotoActivity;
import com.sellatia.fakao.activity.SearchActivity;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.dialog.BottomChooseDialog;
import com.sellatia.fakao.entry.AtForumUser;
import com.sellatia.fakao.entry.ForumUser;
import com.sellatia.fakao.entry.Kemu;
import com.sellatia.fakao.entry.LabelBean;
import com.sellatia.fakao.entry.MainPost;
import com.sellatia.fakao.entry.PlantBean;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.image.MyMatisseGlideEngine;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.BitmapUtil;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.util.FileUploadUtil;
import com.sellatia.fakao.util.PermisionUtils;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.widget.CustomGridView;
import com.sellatia.fakao.widget.TitleView;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhy.view.flowlayout.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class PublishActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Values of the "type" extra. They pick the branch taken in onCreate, onActivityResult,
     * checkParamer, post and the label click handler.
     */
    public static final int typeJingyan = 1;  //经验
    public static final int typeXinqing = 2;  //心情
    public static final int typeQuestion = 3;  //碰到的问题
    /**
     * A result code that post() treats specially: the response data is parsed as an id into
     * reCheckId, so the next submit sends it as "id".
     */
    public static final int checkFailCode = 70025;//检查未通过
    TitleView titleView;
    EditText title;//标题
    EditText editContent; //编辑的内容
    View labelLayout; //标签
    TextView label;//标签
    TextView labelName;//板块
    TextView count; //总数
    CustomGridView gridView;//图片列表
    TextView topicContent;//附带的题目
    View search;//搜索
    View searchLayout;//搜索栏,提问题专用
    WebView webView;//网页,不可编辑时显示内容
    View bottomLayout;//At和话题布局
    FlowLayout flowLayout;//At用户的布局
    View at;//At部分
    MainPost mainPost; //文章详情
    int type; //发布类型,1经验,2心情,3提问题
    /**
     * Starts as the edited post's id when one is passed in, and is replaced by the id returned
     * with checkFailCode. post() sends it only when it is greater than zero.
     */
    int reCheckId;//复审的id
    /**
     * Fixed to 1 for mood and 4 for question in onCreate. For articles it stays 0 until a plate is
     * picked or auto-selected, and checkParamer rejects values of zero or less.
     */
    int plantId;//板块id

    /**
     * Set per type in the onCreate switch, before the length filter and the counter text are built
     * from it.
     */
    int maxTextLength; //最大文字数
    /**
     * 9 for articles and 3 otherwise. It caps the grid length in ImgAdapter and how many images
     * the gallery picker allows.
     */
    int maxPhotoNum = 3;  //最大图片数

    /**
     * Set only for questions, from a single returned subject or the picked one; checkParamer
     * requires it for that type. subLabel plays the same role for mood labels.
     */
    String subjectLabel;//科目标签
    String subLabel;

    boolean editAble;//是否可编辑
    ImgAdapter adapter;
    /**
     * alreadyList holds remote URLs of the existing post, fileList holds compressed local files
     * awaiting upload, and urlList is filled by the upload runnable. The grid and post() always
     * place alreadyList entries before the others.
     */
    List<String> alreadyList;//已有的图片列表
    List<File> fileList; //选择器选择的图片列表
    List<String> urlList;//传输成功的图片列表

    /**
     * Reused for all three list requests (plates, subjects, labels), so onDestroy cancels only the
     * most recent one.
     */
    Call<BaseResponse> getPlant;
    Call<BaseResponse> postArticle;
    /**
     * Camera output target created in openCamera; the 1001 result branch compresses it only if it
     * exists with non-zero length.
     */
    File takePick;
    Topic topic; //关联的热门题目
    List<Kemu> kemuList;
    List<LabelBean> labelBeanList;
    List<PlantBean> plantBeanList;
    /**
     * Replaced as a whole by the mention picker result and edited in place by chip clicks in
     * refreshAtUser.
     */
    ArrayList<ForumUser> atUser;
    /**
     * Runs the upload runnable off the main thread; onDestroy removes a queued run and shuts it
     * down.
     */
    ThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(5);


    /**
     * Opens a blank, editable post of the given type with no existing post, so post() will call
     * postBBS.
     */
    public static void startInstanceActivity(Context context, int type) {
        Intent intent = new Intent(context, PublishActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("editAble", true);
        context.startActivity(intent);
    }


    /**
     * Opens an existing post either for re-editing (post() then calls rePostBBS because mainPost
     * is set) or, with editAble false, for read-only display.
     */
    public static void startInstanceActivity(Context context, int type, MainPost mainPost, boolean editAble) {
        Intent intent = new Intent(context, PublishActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("mainPost", mainPost);
        intent.putExtra("editAble", editAble);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        // A missing "type" extra falls back to mood, and a missing "editAble" extra falls back to
        // read-only.
        type = getIntent().getIntExtra("type", typeXinqing);
        mainPost = (MainPost) getIntent().getSerializableExtra("mainPost");
        editAble = getIntent().getBooleanExtra("editAble", false);
        titleView = findViewById(R.id.title_view);
        title = findViewById(R.id.title);
        editContent = findViewById(R.id.edit_content);
        labelLayout = findViewById(R.id.label_layout);
        label = findViewById(R.id.label);
        labelName = findViewById(R.id.label_name);
        count = findViewById(R.id.count);
        gridView = findViewById(R.id.grid);
        topicContent = findViewById(R.id.topic_content);
        search = findViewById(R.id.search);
        searchLayout = findViewById(R.id.search_layout);
        webView = findViewById(R.id.web_view);
        bottomLayout = findViewById(R.id.bottom_layout);
        flowLayout = findViewById(R.id.flow);
        at = findViewById(R.id.at);
        // The lists must exist before the adapter is attached, because getCount reads them
        // directly.
        fileList = new ArrayList<>();
        urlList = new ArrayList<>();
        atUser = new ArrayList<>();
        alreadyList = new ArrayList<>();
        adapter = new ImgAdapter();
        gridView.setAdapter(adapter);

        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The publish button is shown and wired only in editable mode; its click arrives in
        // onClick under right_text1_.
        if (editAble) {
            titleView.rightText1.setText("发布");
            titleView.rightText1.setTextColor(getResources().getColor(R.color.text_blue));
            titleView.rightText1.setVisibility(View.VISIBLE);
            titleView.rightText1.setOnClickListener(this);
        }

        search.setOnClickListener(this);
        labelLayout.setOnClickListener(this);
        at.setOnClickListener(this);


        // Each case sets the title, hint, text and photo limits. Mood and question also fix
        // plantId and preload their list with jumpToList false, so a single entry is auto-selected
        // without opening the picker. Articles load plates only when editable.
        switch (type) {
            case typeJingyan:
                labelName.setText("投稿到");
                editContent.setHint("编辑正文，请至少输入100字以上");
                maxTextLength = 5000;
                maxPhotoNum = 9;
                if (editAble) {
                    titleView.setTitle("发文章");
                    getPlant(false); //不跳转到列表
                } else {
                    titleView.setTitle("文章");
                }
                break;
            case typeXinqing:
                titleView.setTitle("发心情");
                editContent.setHint("分享你的心情");
                title.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
                labelName.setText("选择标签");
                maxTextLength = 200;
                plantId = 1;
                maxPhotoNum = 3;
                getLabel(false);
                break;
            case typeQuestion:
                titleView.setTitle("提问题");
                labelName.setText("选择科目");
                editContent.setHint("填写你要咨询的问题，为了准确描述，请至少输入20 字以上");
                title.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                maxTextLength = 1000;
                plantId = 4;
                maxPhotoNum = 3;
                getKemu(false);
                break;
            default:
                break;
        }


        // Must follow the switch, because both the filter and the counter read maxTextLength; for
        // a mood post the counter starts as "0/200".
        editContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxTextLength)});
        count.setText(String.format("0/%s", maxTextLength));
        editContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the current length against the limit, e.g. "37/200". The LengthFilter
                // keeps the first number from passing the second.
                PublishActivity.this.count.setText(String.format("%s/%s", s.length(), maxTextLength));
            }
        });
        if (mainPost != null) {
            reCheckId = mainPost.getId();

            label.setText(mainPost.getPlantName());
            title.setText(mainPost.getTitle());
            // Content starting with "http" is a page URL. The editor then gets the sub content
            // instead, and in read-only mode the URL is loaded into the WebView below.
            editContent.setText(mainPost.getContent().startsWith("http") ? mainPost.getSubContent() : mainPost.getContent());
            // imageUrls is comma-separated. The isEmpty check is needed because splitting an empty
            // string still yields one element.
            String[] imgs = mainPost.getImageUrls().split(",");
            if (!TextUtils.isEmpty(mainPost.getImageUrls()) && imgs.length > 0) {
                alreadyList.addAll(Arrays.asList(imgs));
                adapter.notifyDataSetChanged();
                gridView.setVisibility(View.VISIBLE);
            } else if (!editAble) {
                gridView.setVisibility(View.GONE);
            }

            if (!editAble && mainPost.getContent().startsWith("http")) {
                editContent.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(mainPost.getContent());
            }
        }

        // Read-only mode blocks the category picker and text input and hides the counter.
        if (!editAble) {
            labelLayout.setClickable(false);
            title.setInputType(InputType.TYPE_NULL);
            editContent.setInputType(InputType.TYPE_NULL);
            count.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelling pending calls keeps callbacks from touching a destroyed activity, and the
        // onFailure handlers skip cancelled calls. remove drops an upload that is queued but not
        // started; shutdown accepts no further work.
        if (postArticle != null) {
            postArticle.cancel();
        }
        if (getPlant != null) {
            getPlant.cancel();
        }
        executor.remove(runnable);
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. The temp folder is created first because both
        // compression branches write into it.
        if (resultCode == RESULT_OK) {
            String fileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp/";
            File targetDir = new File(fileDir);
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
            switch (requestCode) {
                case 1022:
                    // The returned id is matched against the list loaded for the current type;
                    // with no match nothing changes. Articles keep the plate id in plantId, while
                    // mood and question keep the entry's name in subLabel or subjectLabel.
                    int id = data.getIntExtra("id", 0);
                    switch (type) {
                        case typeJingyan:
                            for (PlantBean plantBean : plantBeanList) {
                                if (plantBean.getId() == id) {
                                    label.setText(plantBean.getName());
                                    plantId = plantBean.getId();
                                    break;
                                }
                            }
                            break;
                        case typeXinqing:
                            for (LabelBean labelBean : labelBeanList) {
                                if (labelBean.getId() == id) {
                                    label.setText(labelBean.getLabelName());
                                    subLabel = labelBean.getLabelName();
                                    break;
                                }
                            }
                            break;
                        case typeQuestion:
                            for (Kemu kemu : kemuList) {
                                if (kemu.getId() == id) {
                                    label.setText(kemu.getContent());
                                    subjectLabel = kemu.getContent();
                                    break;
                                }
                            }
                            break;
                    }
                    break;

                case 1001: //照相机
                    // A camera can report success without writing the file, which the length check
                    // catches. Compression finishes asynchronously, and only then is the file
                    // added and the grid refreshed.
                    if (takePick != null && takePick.length() > 0) {
                        Luban.with(this).load(takePick).setTargetDir(targetDir.getAbsolutePath()).setFocusAlpha(true).setCompressListener(new OnCompressListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onSuccess(File file) {
                                fileList.add(file);
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onError(Throwable e) {
                                MyApplication.getMyApplication().toast("图片选择失败,请检查图片是否正常！", Toast.LENGTH_SHORT);
                            }
                        }).launch();
                    } else {
                        MyApplication.getMyApplication().toast("图片选择失败,请检查图片是否正常！", Toast.LENGTH_SHORT);
                    }
                    break;

                case 1006://相册选择图片


                    List<Uri> uris = Matisse.obtainResult(data);

                    // 逐张压缩后加入列表，遇到无法解析的图片即停止
                    for (final Uri uri : uris) {
                        // Each image is resolved to a path and compressed on its own, so the grid
                        // refreshes once per successful compression.
                        String filePath = BitmapUtil.getUriPath(this, uri);
                        if (!TextUtils.isEmpty(filePath)) {
                            Luban.with(this).load(filePath).setTargetDir(targetDir.getAbsolutePath()).setFocusAlpha(true).setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onSuccess(File file) {

                                    fileList.add(file);
                                    adapter.notifyDataSetChanged();

                                }

                                @Override
                                public void onError(Throwable e) {
                                    MyApplication.getMyApplication().toast("图片选择失败,请检查图片是否正常！", Toast.LENGTH_SHORT);

                                }
                            }).launch();


                        } else {
                            MyApplication.getMyApplication().toast("图片选择失败,请检查图片是否正常！", Toast.LENGTH_SHORT);
                            // This break leaves the for loop, not the switch; compressions already
                            // launched for earlier images still complete.
                            break;
                        }

                    }
                    break;
                case 1021://关联题目
                    // The linked question comes back in the "data" extra, and refreshTopic
                    // displays it.
                    topic = (Topic) data.getSerializableExtra("data");

                    refreshTopic();
                    break;
                case 3210://预览图片
                    // The returned path may be a remote URL or a local file path, so both lists
                    // are searched. Only the first match in each is removed, and a matching local
                    // file is also deleted from disk.
                    String path = data.getStringExtra("image");
                    for (int i = 0; i < alreadyList.size(); i++) {
                        if (alreadyList.get(i).equals(path)) {
                            alreadyList.remove(i);
                            break;
                        }
                    }
                    for (int i = 0; i < fileList.size(); i++) {
                        if (!TextUtils.isEmpty(path) && path.equals(fileList.get(i).getAbsolutePath())) {
                            File file = fileList.remove(i);
                            file.delete();
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    break;

                case 1016://At用户

                    // A null result becomes an empty list, so later size checks and the mention
                    // loop in post() stay valid.
                    atUser = (ArrayList<ForumUser>) data.getSerializableExtra("atMap");
                    if (atUser == null) {
                        atUser = new ArrayList<>();
                    }
                    refreshAtUser();
                    break;
            }
        }
    }

    /**
     * Rebuilds the chips from scratch each time. Each chip captures its index, and a click removes
     * that entry and rebuilds, so the indices line up with atUser again after every removal.
     */
    private void refreshAtUser() {
        flowLayout.removeAllViews();
        if (atUser.size() > 0) {
            for (int i = 0; i < atUser.size(); i++) {
                ForumUser atForumUser = atUser.get(i);
                TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.item_at_label, flowLayout, false);
                textView.setText(String.format("@%s", atForumUser.getUsername()));
                final int finalI = i;
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        atUser.remove(finalI);
                        refreshAtUser();
                    }
                });
                flowLayout.addView(textView);
            }
        }

        // Hidden when no chips remain, e.g. after the last mention is tapped away.
        flowLayout.setVisibility(flowLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both lists are stored as JSON strings. onRestoreInstanceState replaces a list only when
        // its saved string is non-empty.
        outState.putString("imgs", JSON.toJSONString(fileList));
        outState.putString("imgs2", JSON.toJSONString(alreadyList));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The adapter reads the outer fields directly, so replacing fileList or alreadyList here
        // takes effect the next time the grid is refreshed.
        String imgs = savedInstanceState.getString("imgs");
        String imgs2 = savedInstanceState.getString("imgs2");
        if (!TextUtils.isEmpty(imgs)) {
            fileList = JSON.parseArray(imgs, File.class);
        }
        if (!TextUtils.isEmpty(imgs2)) {
            alreadyList = JSON.parseArray(imgs2, String.class);
        }
    }

    /**
     * Shows the linked question's title as HTML. Confirming the dialog clears topic and calls this
     * method again, which hides the view; post() sends topicId only for questions.
     */
    private void refreshTopic() {
        if (topic != null) {
            topicContent.setVisibility(View.VISIBLE);
            topicContent.setText(Html.fromHtml(topic.getTitle()));
            topicContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.showOnlyHint(PublishActivity.this, "是否删除附加的题目信息?", "确认删除", "暂不删除", new BaseHintDialog.onYesOnclickListener() {
                        @Override
                        public void onYesClick() {
                            topic = null;
                            refreshTopic();
                        }
                    }, null);
                }
            });
        } else {
            topicContent.setVisibility(View.GONE);
        }

    }


    /**
     * Grid adapter: remote images first, then local files, then one add tile while the total is
     * below maxPhotoNum.
     */
    class ImgAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            // Example with maxPhotoNum 3: one remote image and one file give 3 cells, the third
            // being the add tile. Three images in total give exactly 3 cells and no add tile.
            if (editAble) {
                if (alreadyList.size() > 0) {
                    if ((alreadyList.size() + fileList.size() >= maxPhotoNum)) {
                        return maxPhotoNum;
                    } else {
                        return alreadyList.size() + fileList.size() + 1;
                    }
                } else {
                    if (fileList.size() >= maxPhotoNum) {
                        return maxPhotoNum;
                    } else {
                        return fileList.size() + 1;
                    }

                }
            } else {
                // Read-only mode shows only remote images and never an add tile.
                return alreadyList.size() > 0 ? alreadyList.size() : 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new view is created on each call, with no recycling. Cells are square: screen
            // width minus 40dp, split into three. On a 1080px screen at density 3 that is (1080 -
            // 120) / 3 = 320px.
            ImageView imageView = new ImageView(PublishActivity.this);
            int width = (DeviceUtil.getScreenWidth(PublishActivity.this) - DeviceUtil.dp2px(PublishActivity.this, 40)) / 3;

            imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));

            if (!editAble) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(PublishActivity.this).load(alreadyList.get(position)).into(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhotoActivity.startInstanceActivity(PublishActivity.this, alreadyList.get(position), false);
                    }
                });
            } else {
                // The position equal to the total image count is the add tile. It exists only when
                // getCount added a cell beyond the images.
                if (position == (alreadyList.size() + fileList.size())) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setImageResource(R.drawable.add_img_big);
                    imageView.setBackgroundResource(R.color.background_gray2);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PermisionUtils.verifyStoragePermissions(PublishActivity.this);
                            // Checked right after the request; 0 is PERMISSION_GRANTED, so the
                            // chooser opens only when both permissions are already granted, and
                            // otherwise a hint toast appears.
                            int hasReadPermission = ActivityCompat.checkSelfPermission(PublishActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                            int hasWritePermission = ActivityCompat.checkSelfPermission(PublishActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (hasReadPermission == 0 && hasWritePermission == 0) {
                                openChooseDialog();
                            } else {
                                MyApplication.getMyApplication().toast("请允许拍照权限和手机存储权限", Toast.LENGTH_SHORT);
                            }

                        }
                    });
                } else {
                    String url;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Positions past the remote images index into fileList. With 2 remote images,
                    // position 3 maps to fileList index 1.
                    if (position >= alreadyList.size()) {
                        url = fileList.get(position - alreadyList.size()).getAbsolutePath();
                    } else {
                        url = alreadyList.get(position);
                    }
                    Glide.with(PublishActivity.this).load(url).into(imageView);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the preview with true here and false in the read-only branch
                            // above. A path returned under request 3210 removes that image.
                            PhotoActivity.startInstanceActivity(PublishActivity.this, url, true);
                        }
                    });
                }
            }
            return imageView;
        }
    }


    public void openChooseDialog() {
        // Index 0 of the bottom dialog opens the camera and index 1 opens the gallery.
        new BottomChooseDialog(PublishActivity.this, "拍照", "相册", new BottomChooseDialog.OnOKClickListener() {
            @Override
            public void onClick(int index) {
                switch (index) {
                    case 0://拍照
                        openCamera();
                        break;
                    case 1://相册
                        openPicture();
                        break;
                }
            }
        }).show();
    }

    /**
     * The photo goes to a millisecond-named jpg in the temp folder, and takePick remembers it for
     * the 1001 result.
     */
    public void openCamera() {
        String fileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp/";
        File targetDir = new File(fileDir);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        takePick = new File(targetDir, System.currentTimeMillis() + ".jpg");

        // From Android N on, file URIs cannot be handed to other apps, so a MediaStore content URI
        // is used there; older versions get Uri.fromFile.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            takePhotoBiggerThan7(takePick.getAbsolutePath());
        } else {

            try {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri mUri = Uri.fromFile(takePick);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                startActivityForResult(takePictureIntent, 1001);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("image", e.getMessage());
                MyApplication.getMyApplication().toast("请打开摄像头的使用权限！", Toast.LENGTH_LONG);
            }


        }
    }

    /**
     * Inserts a MediaStore row whose DATA column points at path, so the camera writes to the file
     * that takePick names. If the insert returns null, the camera starts without EXTRA_OUTPUT.
     */
    private void takePhotoBiggerThan7(String path) {
        try {
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
            contentValues.put(MediaStore.Images.Media.DATA, path);
            Uri mCameraTempUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            //调用系统相机
            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (mCameraTempUri != null) {
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mCameraTempUri);
                intentCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            }
            startActivityForResult(intentCamera, 1001);

        } catch (Exception e) {
            e.printStackTrace();
            MyApplication.getMyApplication().toast("请打开摄像头的使用权限！", Toast.LENGTH_LONG);
        }
    }

    /**
     * The selectable count is maxPhotoNum minus the existing images and the chosen files. For
     * example, with 9 allowed and 2 images in total, 7 more can be picked.
     */
    public void openPicture() {
        // countable numbers the picks in selection order, and the chosen URIs come back under
        // request 1006.
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(true)
                .maxSelectable(maxPhotoNum - alreadyList.size() - fileList.size())
                .imageEngine(new MyMatisseGlideEngine())
                .forResult(1006);
    }


    /**
     * 参数校验
     *
     * @return 校验结果, true为通过
     */
    private boolean checkParamer() {
        // Per-type rules. Articles need a plate, a title that is non-empty and free of emoji, and
        // at least 100 trimmed characters. Mood needs a label. Questions need a subject and at
        // least 20 characters, so 19 characters after trimming fail.
        String content = editContent.getText().toString().trim();
        switch (type) {
            case typeJingyan:
                if (plantId <= 0) {
                    MyApplication.getMyApplication().toast("请选择投稿板块", Toast.LENGTH_SHORT);
                    return false;
                }
                String title1 = title.getText().toString().trim();

                if (TextUtils.isEmpty(title1)) {
                    MyApplication.getMyApplication().toast("请输入标题", Toast.LENGTH_SHORT);
                    return false;
                }
                if (DeviceUtil.containsEmoji(title1)) {
                    MyApplication.getMyApplication().toast("标题不能表情", Toast.LENGTH_SHORT);
                    return false;
                }
                if (TextUtils.isEmpty(content) || content.length() < 100) {
                    MyApplication.getMyApplication().toast("请至少输入100字", Toast.LENGTH_SHORT);
                    return false;
                }
                break;
            case typeXinqing:

                if (TextUtils.isEmpty(subLabel)) {
                    MyApplication.getMyApplication().toast("请选择标签", Toast.LENGTH_SHORT);
                    return false;
                }
                break;
            case typeQuestion:
                if (TextUtils.isEmpty(subjectLabel)) {
                    MyApplication.getMyApplication().toast("请选择科目", Toast.LENGTH_SHORT);
                    return false;
                }
                if (TextUtils.isEmpty(content) || content.length() < 20) {
                    MyApplication.getMyApplication().toast("请至少输入20字", Toast.LENGTH_SHORT);
                    return false;
                }
                break;
        }

        return true;
    }

    /**
     * 上传图片后投稿
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Clearing first keeps a repeated publish from duplicating URLs. Files upload one
            // after another on the executor thread; a null result stops the loop with message 2,
            // so nothing is posted.
            urlList.clear();
            for (File file : fileList) {

                PutObjectRequest resultRequest = FileUploadUtil.uploadFileDirect(FileUploadUtil.objectKeyImg, file);

                if (resultRequest == null) {
                    handler.sendEmptyMessage(2);
                    return;
                }
                File localFile = new File(resultRequest.getUploadFilePath());
                // The URL saved for each upload is the public URL built from the bucket and the
                // uploaded object's key.
                String url = MyApplication.oss.presignPublicObjectURL(FileUploadUtil.bucketName, resultRequest.getObjectKey());
                urlList.add(url);
            }
            handler.sendEmptyMessage(1);
        }
    };


    /**
     * Created during construction on the main thread, so post() and the dialog dismissal run on
     * the UI thread. Message 1 means every upload succeeded, and 2 means one failed.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    post();
                    break;
                case 2:
                    remindDialog.dismiss();//上传图片异常
                    MyApplication.getMyApplication().toast("上传图片失败", Toast.LENGTH_SHORT);
                    break;
            }
            return false;
        }
    });

    public void post() {
        // Cancelling any earlier in-flight submit lets its callback skip via isCanceled, so only
        // the newest response acts.
        if (postArticle != null) {
            postArticle.cancel();
        }
        if (!checkParamer()) {
            remindDialog.dismiss();
            return;
        }
        JSONObject jsonObject = new JSONObject();
        String content = editContent.getText().toString().trim();
        // A mood post needs text or uploaded images before it is sent.
        if (type == typeXinqing) {
            if (TextUtils.isEmpty(editContent.getText().toString().trim()) && urlList.size() == 0) {
                MyApplication.getMyApplication().toast("请输入内容或选择图片", Toast.LENGTH_SHORT);
                return;
            } else if (atUser != null && atUser.size() > 0) {
                // Each mentioned user becomes a name and follow id entry in notifyUsers, and
                // "@name" tags are appended to the content on a new line. Content "hi" with users
                // a and b becomes "hi\n@a@b".
                StringBuilder atName = new StringBuilder();
                List<AtForumUser> atForumUsers = new ArrayList<>();
                for (ForumUser atForumUser : atUser) {
                    AtForumUser atForumUser1 = new AtForumUser(atForumUser.getUsername(), String.valueOf(atForumUser.getFollowId()));
                    atForumUsers.add(atForumUser1);
                    atName.append("@").append(atForumUser.getUsername());
                }
                jsonObject.put("notifyUsers", atForumUsers);

                if (!TextUtils.isEmpty(content)) {
                    content += "\n" + atName.toString();
                } else {
                    content = atName.toString();
                }
            }
        }

        // On the upload path the dialog is already showing from onClick, so it is shown here only
        // for direct posts.
        if (remindDialog != null && !remindDialog.isShowing()) {

            remindDialog.show();
        }
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getForumId());
        jsonObject.put("ruserName", MyApplication.getMyApplication().getUserInfo().getShowName());
        jsonObject.put("plantId", plantId);
        jsonObject.put("content", content);
        jsonObject.put("subjectLabel", subjectLabel);
        jsonObject.put("subLabel", subLabel);
        if (type == typeJingyan) {
            jsonObject.put("title", title.getText().toString().trim());
        }
        if (topic != null && type == typeQuestion) {
            jsonObject.put("topicId", topic.getId());
        }
        // Remote URLs come first, then uploaded ones, all comma-joined. alreadyList [u1] with
        // urlList [v1, v2] gives "u1,v1,v2"; an empty alreadyList with urlList [v1, v2] gives
        // "v1,v2".
        if (urlList.size() > 0 || alreadyList.size() > 0) {
            String url = null;

            for (int i = 0; i < alreadyList.size(); i++) {
                if (i == 0) {
                    url = alreadyList.get(0);
                } else {
                    url += "," + alreadyList.get(i);
                }
            }

            for (int i = 0; i < urlList.size(); i++) {
                if (TextUtils.isEmpty(url)) {
                    url = urlList.get(0);
                } else {
                    url += "," + urlList.get(i);
                }
            }
            jsonObject.put("imageUrls", url);
        }

        if (reCheckId > 0) {
            jsonObject.put("id", reCheckId);
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());
        // An existing post goes to rePostBBS and a new one to postBBS; the body is the same in
        // both cases.
        if (mainPost != null) {
            postArticle = RestClient.getBBSApi().rePostBBS(body);
        } else {
            postArticle = RestClient.getBBSApi().postBBS(body);
        }

        postArticle.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (remindDialog != null) {
                    remindDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {

                        // Any non-zero code is passed to ResponseDeal. For checkFailCode the
                        // returned id is kept first, so the next submit targets it.
                        if (result.getCode() != 0) {
                            if (result.getCode() == checkFailCode) { //复审未通过，返回id，以供下次复审
                                reCheckId = Integer.parseInt(result.getData());
                            }
                            ResponseDeal.dealResponse(result);
                        } else {

                            // On success, a local broadcast carrying plantId lets listeners
                            // refresh that plate before the screen closes.
                            Intent intent = new Intent("com.sellatia.fakao.action.ACTION_REFRESH_PLANT_BY_ID");
                            intent.putExtra("plantId", plantId);

                            LocalBroadcastManager.getInstance(PublishActivity.this).sendBroadcast(intent);//发送本地广播,通知相关点刷新

                            // 1 and 4 are the plate ids onCreate sets for mood and question. Those
                            // types get a published message, and others get a message that the
                            // post awaits review.
                            if (plantId == 1 || plantId == 4) {
                                MyApplication.getMyApplication().toast("发布成功", Toast.LENGTH_SHORT);
                            } else {
                                MyApplication.getMyApplication().toast("提交成功，请等待审核", Toast.LENGTH_SHORT);
                            }
                            finish();
                        }
                    }

                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Calls cancelled by onDestroy or by a newer post() end quietly, without a toast.
                if (!call.isCanceled()) {
                    if (remindDialog != null) {
                        remindDialog.dismiss();
                    }
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }

            }
        });

    }


    /**
     * Fetches the plates with a fixed filter. One plate is auto-selected; with several, jumpToList
     * true opens the category picker with the list as JSON and the current label. The loading
     * dialog is shown only when jumping.
     */
    private void getPlant(final boolean jumpToList) {

        if (jumpToList) {
            remindDialog.show();
        }
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("postType", 1);
        jsonObject.put("type", 1);
        jsonObject.put("status", 1);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());
        getPlant = RestClient.getBBSApi().getPlant(body);
        getPlant.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // The label is reset to the placeholder on every response, so a later selection or
                // match below must set it again.
                label.setText("请选择");
                if (jumpToList) {
                    remindDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            plantBeanList = JSON.parseArray(result.getData(), PlantBean.class);
                            if (plantBeanList != null && plantBeanList.size() > 0) {

                                if (plantBeanList.size() == 1) {
                                    label.setText(plantBeanList.get(0).getName());
                                    plantId = plantBeanList.get(0).getId();
                                } else if (jumpToList) {
                                    ChooseCategoryActivity.startInstanceActivity(PublishActivity.this, type, JSON.toJSONString(plantBeanList), label.getText().toString());
                                }

                                // When editing, the plate whose name equals the post's plate name
                                // overrides the auto-selection. If several names match, the last
                                // one wins.
                                if (mainPost != null) {
                                    for (PlantBean bean : plantBeanList) {
                                        if (bean.getName().equals(mainPost.getPlantName())) {
                                            plantId = bean.getId();
                                            label.setText(bean.getName());
                                        }
                                    }
                                }
                            } else {
                                MyApplication.getMyApplication().toast("获取板块异常", Toast.LENGTH_SHORT);
                            }
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    if (jumpToList) {
                        remindDialog.dismiss();
                    }
                    label.setText("请选择");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }


    /**
     * 获取科目列表
     */
    private void getKemu(final boolean jumpToList) {

        // Same flow as getPlant, but it uses the manager client's subject endpoint, stores the
        // choice in subjectLabel, and leaves the label text alone on response.
        if (jumpToList) {
            remindDialog.show();
        }
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("mockType", 1);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());
        // Assigned to the shared getPlant field, so onDestroy cancels this call only if no later
        // list request replaced it.
        getPlant = RestClient.getManagerClient().getSubject(body);
        getPlant.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

                if (jumpToList) {
                    remindDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // Only a single returned subject sets subjectLabel here. Otherwise it
                            // stays unset until a pick arrives through onActivityResult.
                            kemuList = JSON.parseArray(result.getData(), Kemu.class);

                            if (kemuList != null && kemuList.size() > 0) {
                                if (kemuList.size() == 1) {
                                    label.setText(kemuList.get(0).getContent());
                                    subjectLabel = kemuList.get(0).getContent();
                                } else if (jumpToList) {
                                    ChooseCategoryActivity.startInstanceActivity(PublishActivity.this, type, JSON.toJSONString(kemuList), label.getText().toString());
                                }
                            } else {
                                MyApplication.getMyApplication().toast("获取科目异常", Toast.LENGTH_SHORT);
                            }

                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    if (jumpToList) {
                        remindDialog.dismiss();
                    }
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }


    /**
     * 获取标签列表
     */
    private void getLabel(final boolean jumpToList) {

        // Same flow as getKemu for mood labels; a single returned label fills subLabel directly.
        if (jumpToList) {
            remindDialog.show();
        }
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("isDelete", 1);
        jsonObject.put("labelType", 1);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                jsonObject.toJSONString());
        // Also stored in the shared getPlant field for cancellation in onDestroy.
        getPlant = RestClient.getBBSApi().getLabel(body);
        getPlant.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (jumpToList) {
                    remindDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            labelBeanList = JSON.parseArray(result.getData(), LabelBean.class);

                            if (labelBeanList != null && labelBeanList.size() > 0) {
                                if (labelBeanList.size() == 1) {
                                    label.setText(labelBeanList.get(0).getLabelName());
                                    subLabel = labelBeanList.get(0).getLabelName();
                                } else if (jumpToList) {
                                    ChooseCategoryActivity.startInstanceActivity(PublishActivity.this, type, JSON.toJSONString(labelBeanList), label.getText().toString());
                                }
                            } else {
                                MyApplication.getMyApplication().toast("获取标签异常", Toast.LENGTH_SHORT);
                            }
                        }
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getSubjectiveExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    if (jumpToList) {
                        remindDialog.dismiss();
                    }
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_text1_:
                // With local files present, the length checks from checkParamer run here first, so
                // uploads are not started for text that post() would reject anyway.
                if (fileList != null && fileList.size() > 0) {
                    String content = editContent.getText().toString().trim();
                    if (type == typeJingyan) {
                        if (TextUtils.isEmpty(content) || content.length() < 100) {
                            MyApplication.getMyApplication().toast("请至少输入100字", Toast.LENGTH_SHORT);
                            return;
                        }
                    } else if (type == typeQuestion) {
                        if (TextUtils.isEmpty(content) || content.length() < 20) {
                            MyApplication.getMyApplication().toast("请至少输入20字", Toast.LENGTH_SHORT);
                            return;
                        }
                    }

                    // Removing before executing drops a queued duplicate run, so at most one
                    // waiting upload is queued from this path.
                    remindDialog.show();
                    executor.remove(runnable);
                    executor.execute(runnable);
                } else {
                    post();
                }
                // The button is disabled for 2 seconds to absorb double taps. The delayed runnable
                // checks titleView before re-enabling it.
                titleView.rightText1.setClickable(false);
                titleView.rightText1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (titleView != null) {

                            titleView.rightText1.setClickable(true);
                        }
                    }
                }, 2000);
                break;
            case R.id.at:
                // Passes the current mentions so the picker can start from them.
                FocusActivity.startInstanceActivity(this, atUser);
                break;
            case R.id.search:
                // Opens search in result mode, used for linking a question to the post.
                SearchActivity.startInstanceActivity(this, SearchActivity.typeSearchForResult);
                break;

            case R.id.label_layout:
                // A loaded list opens the picker at once. An empty or missing list is fetched with
                // jumpToList true, so the picker opens when the data arrives, or the entry is
                // auto-selected if there is only one.
                if (type == typeXinqing) {
                    if (labelBeanList == null || labelBeanList.size() == 0) {
                        getLabel(true);
                    } else {
                        ChooseCategoryActivity.startInstanceActivity(PublishActivity.this, type, JSON.toJSONString(labelBeanList), label.getText().toString());
                    }
                } else if (type == typeJingyan) {
                    if (plantBeanList == null || plantBeanList.size() == 0) {
                        getPlant(true);
                    } else {
                        ChooseCategoryActivity.startInstanceActivity(PublishActivity.this, type, JSON.toJSONString(plantBeanList), label.getText().toString());
                    }
                } else if (type == typeQuestion) {
                    if (kemuList == null || kemuList.size() == 0) {
                        getKemu(true);
                    } else {
                        ChooseCategoryActivity.startInstanceActivity(PublishActivity.this, type, JSON.toJSONString(kemuList), label.getText().toString());
                    }
                }

                break;
        }
    }
}
