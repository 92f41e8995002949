/*
 * Shows one memorization question from the host MemoryTestActivity, chosen by an index stored in
 * the fragment arguments, and keeps its look and answer display in step with the activity's state.
 * updateView draws the title with a rounded type label, then either lists per-point "known"
 * toggles (type 6 in the typeFashuo app) or shows the answer and explanation according to the
 * activity's stored answer value. Pulling the scroll view down calls collection() to add the
 * question to the wrong-question collection; the delete button removes it again. A local broadcast
 * re-runs initNightMode, which re-colours the views and then calls updateView. The Topic object
 * comes from the activity and is changed here through setCollection and setItemBoolean.
 */
package com.sellatia.fakao.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.activity.MemoryListActivity;
import com.sellatia.fakao.activity.MemoryTestActivity;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.util.TopicPropertiesUtil;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Must be hosted by MemoryTestActivity: several methods cast getActivity() to it without checking
 * the type.
 */
public class MemoryTopicFragment extends BaseFragment {
    View root;
    ListView listView;
    PullToRefreshScrollView pullToRefreshScrollView;
    TextView title;
    TextView resolve;
    TextView answer;
    /**
     * Fetched from the host activity by index; this fragment changes its collection flag and
     * per-item flags in place.
     */
    Topic topic;
    /**
     * Index read from the "topicNum" argument; updateView uses it to fetch the topic again when
     * the field is still null.
     */
    int num;
    String TAG = "MemoryTopicFragment";

    /**
     * Shared by collection() and removeCollection(), so onDestroy cancels only whichever of the
     * two was started last.
     */
    Call<BaseResponse> doCollection;
    Call<BaseResponse> itemKnow;
    View delete;
    View resolveLayout;
    TextView resolveLable;
    /**
     * Cached night-mode flag; RoundBackgroundColorSpan reads it both when it is built and on every
     * draw.
     */
    boolean isNight;
    TextView jiandaHint;

    /**
     * Keeps the index in the argument Bundle so it survives fragment recreation; onCreateView
     * reads it back under the same "topicNum" key.
     */
    public static MemoryTopicFragment newInstance(int topicNum) {
        MemoryTopicFragment fragmentOne = new MemoryTopicFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("topicNum", topicNum);
        fragmentOne.setArguments(bundle);
        return fragmentOne;
    }

    @Override
    public void onDestroy() {
        // Cancelled calls reach onFailure with isCanceled() true, which skips the failure log and
        // toast there.
        if (doCollection != null) {
            doCollection.cancel();
        }
        if (itemKnow != null) {
            itemKnow.cancel();
        }
        // Pairs with the registration at the end of onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_memory_topic, container, false);
        pullToRefreshScrollView = (PullToRefreshScrollView) v.findViewById(R.id.scroll_view);
        // Needs non-null arguments, that is, a fragment made through newInstance.
        num = getArguments().getInt("topicNum");
        topic = ((MemoryTestActivity) getActivity()).getTopic(num);
        title = (TextView) v.findViewById(R.id.title);
        resolve = (TextView) v.findViewById(R.id.resolve);
        resolveLayout = v.findViewById(R.id.resolve_layout);
        answer = (TextView) v.findViewById(R.id.answer);
        delete = v.findViewById(R.id.delete);
        root = v.findViewById(R.id.root);
        resolveLable = (TextView) v.findViewById(R.id.resolve_lable);
        listView = (ListView) v.findViewById(R.id.list_view);
        jiandaHint = (TextView) v.findViewById(R.id.jianda_hint);
        isNight = SharedPreferencesUtil.isNightMode(getActivity());

        // Saves the title's starting text size as its tag before any resizing is applied.
        title.setTag(title.getTextSize());

        // The pull-to-refresh gesture is used for collecting: its labels read as pull or release
        // to add to wrong questions, and a completed pull calls collection().
        pullToRefreshScrollView.getLoadingLayoutProxy().setPullLabel("下拉加入错题");
        pullToRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel("松开即可加入错题");
        pullToRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel("加载中");
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                collection();
            }
        });
        // Only element 0, the list type, is used here; it is compared with
        // MemoryListActivity.typeDone.
        int[] typeAndNum = SharedPreferencesUtil.getMemorySetting(getActivity());
        int type = typeAndNum[0];
        // The delete button shows only when the list type is typeDone, the topic is already
        // collected and the activity type is not typePaper. In every other case delete is hidden,
        // and pulling stays enabled only for topics not yet collected, so a collected topic cannot
        // be pulled in again.
        if (type == MemoryListActivity.typeDone && topic.getCollection() == 1 && ((MemoryTestActivity) getActivity()).getType() != MemoryTestActivity.typePaper) {
            pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
            delete.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
            if (topic.getCollection() == 1) {
                pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
            } else {
                pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCollection();
            }
        });
        // initNightMode ends with updateView, so this call also fills in the question for the
        // first time.
        initNightMode();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
        return v;
    }

    /**
     * Created with the fragment, so it already exists when onCreateView registers it and when
     * onDestroy unregisters it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE".equals(intent.getAction())) {
                initNightMode();
            }
        }
    };

    /**
     * Reads the preference again each time, so a broadcast picks up the new mode. The root
     * background depends on the app type as well as the mode: typeFashuo uses a flat colour, other
     * types use a drawable shape.
     */
    private void initNightMode() {
        isNight = SharedPreferencesUtil.isNightMode(getActivity());
        if (isNight) {
            if (MainActivity.getCurrentAppType() == MainActivity.typeFashuo) {
                root.setBackgroundColor(getResources().getColor(R.color.night_bg));
            } else {
                root.setBackgroundResource(R.drawable.shape_single_night_bg);
            }
            resolveLayout.setBackgroundResource(R.drawable.shape_round_forward_black);
            title.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_white));
            answer.setTextColor(ContextCompat.getColor(getActivity(), R.color.click_text_color));
            resolve.setTextColor(ContextCompat.getColor(getActivity(), R.color.click_text_color));
            resolveLable.setTextColor(ContextCompat.getColor(getActivity(), R.color.click_text_color));
        } else {
            if (MainActivity.getCurrentAppType() == MainActivity.typeFashuo) {
                root.setBackgroundColor(getResources().getColor(R.color.white));
            } else {
                root.setBackgroundResource(R.drawable.shape_round_white);
            }
            resolveLayout.setBackgroundResource(R.drawable.shape_round_blue);
            title.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            answer.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
            resolve.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_dark_blue));
            resolveLable.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_dark_blue));
        }
        // Rebuilds the title, which creates a new RoundBackgroundColorSpan whose text colour
        // follows the new isNight.
        updateView();
    }

    /**
     * Does nothing while the fragment is detached, because every branch needs the host activity.
     */
    public void updateView() {
        if (getActivity() != null) {
            // Retries the lookup in case the activity had no topic at this index when the view was
            // created.
            if (topic == null) {
                topic = ((MemoryTestActivity) getActivity()).getTopic(num);
            }
            if (topic != null) {
                String typeName;
                typeName = topic.getTypeName();

                // The string is a leading space, the type name, two spaces and then the title. The
                // span covers 0 to typeName.length()+2. For a three-character name that is [0,5),
                // the leading space, the name and one space, so one plain space is left between
                // label and title.
                SpannableString ss = new SpannableString(" " + typeName + "  " + topic.getTitle());
                ss.setSpan(new RoundBackgroundColorSpan(), 0, typeName.length() + 2
                        , Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                title.setText(ss);
                //更新答案及回显状态
                int _answer = ((MemoryTestActivity) getActivity()).getAnswer(topic.getId());
                // Type 6 in the typeFashuo app shows a list of answer points instead of the
                // explanation block.
                if (topic.getType() == 6&&MainActivity.getCurrentAppType()==MainActivity.typeFashuo) {
                    resolveLayout.setVisibility(View.GONE);
                    if (topic.getResolveItem() != null) {
                        // The hint text gives the number of answer points.
                        jiandaHint.setText(String.format("本题有%s个答题点", topic.getResolveItem().size()));
                    }
                    // answerNull means not yet revealed: only the point-count hint is shown.
                    if (_answer == MemoryTestActivity.answerNull) {
                        answer.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        jiandaHint.setVisibility(View.VISIBLE);
                    } else {
                        answer.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);
                        jiandaHint.setVisibility(View.GONE);
                        answer.setText("答案提示");
                        if (topic.getResolveItem() != null && topic.getResolveItem().size() > 0) {
                            // The two all-or-nothing states overwrite every item's flag so the
                            // list matches the activity's stored value; any other state leaves the
                            // per-item flags as they were.
                            if (_answer == MemoryTestActivity.answerAllKnow) {
                                for (Topic.ResolveItem item : topic.getResolveItem()) {
                                    item.setItemBoolean(true);
                                }
                            }
                            if (_answer == MemoryTestActivity.answerAllDont) {
                                for (Topic.ResolveItem item : topic.getResolveItem()) {
                                    item.setItemBoolean(false);
                                }
                            }
                            // A new adapter is attached on each update, so the rows are rebound
                            // from the current item flags.
                            listView.setAdapter(new Adapter());
                        }
                    }
                } else {
                    //更新解析内容
                    resolve.setText(topic.getResolve());
                    // The answer text is replaced only when non-empty; otherwise the TextView
                    // keeps whatever text it had.
                    if (!TextUtils.isEmpty(topic.getAnswer())) {
                        SpannableString spannableString = new SpannableString("答案：" + topic.getAnswer());
                        // Bold starts at index 3, right after the three-character prefix, so only
                        // the answer itself is bold.
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 3, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The whole string scales by 1 + setting*0.2; a setting of 2 gives 1.4
                        // times the normal size.
                        spannableString.setSpan(new RelativeSizeSpan((float) (1.0 + SharedPreferencesUtil.getTextSize(getActivity()) * 0.2)), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        answer.setText(spannableString);
                    }


                    // Both are hidden before the switch, so any answer value other than 1, 2 or 3
                    // leaves them hidden; case 0 only repeats this.
                    resolveLayout.setVisibility(View.GONE);
                    answer.setVisibility(View.GONE);
                    switch (_answer) {
                        case 0:
                            resolveLayout.setVisibility(View.GONE);
                            answer.setVisibility(View.GONE);
                            break;
                        case 1:
                            // States 1 and 3 show the explanation whenever it has text, and always
                            // show the answer.
                            if (!TextUtils.isEmpty(topic.getResolve())) {
                                resolveLayout.setVisibility(View.VISIBLE);
                            }

                            answer.setVisibility(View.VISIBLE);

                            break;
                        case 2:
                            // State 2 shows the explanation only when there is no answer text but
                            // there is an explanation, so it stands in for the missing answer.
                            if (TextUtils.isEmpty(topic.getAnswer()) && !TextUtils.isEmpty(topic.getResolve())) {
                                resolveLayout.setVisibility(View.VISIBLE);
                            } else {
                                resolveLayout.setVisibility(View.GONE);
                            }

                            answer.setVisibility(View.VISIBLE);

                            break;
                        case 3:
                            if (!TextUtils.isEmpty(topic.getResolve())) {
                                resolveLayout.setVisibility(View.VISIBLE);
                            }

                            answer.setVisibility(View.VISIBLE);

                            break;
                    }
                }

                // Runs after all texts are set so the size setting applies to the new content.
                TopicPropertiesUtil.resizeText(getActivity(), title, resolve, jiandaHint);
            }
        }

    }

    /**
     * Replaces the spanned characters with a nine-patch label drawn behind the same text at 80%
     * size. As an inner class it uses the fragment's isNight and getResources, so it needs an
     * attached fragment while drawing.
     */
    public class RoundBackgroundColorSpan extends ReplacementSpan {
        private int mSize;
        /**
         * Fixed when the span is built: the night background colour in night mode, white
         * otherwise.
         */
        private int textColor = isNight ? getResources().getColor(R.color.night_bg) : Color.WHITE;

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // The width is measured at full text size and kept in mSize for draw, so the label box
            // is as wide as the full-size text even though smaller text is drawn in it.
            mSize = (int) paint.measureText(text, start, end);
            return mSize;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            int defaultColor = paint.getColor();
            float defaultStrokeWidth = paint.getStrokeWidth();
            // The box runs from x to x+mSize across and from ascent to descent around baseline y.
            RectF rectF = new RectF(x, y + paint.ascent(), mSize + x, y + paint.descent());
            // The bitmap is decoded on every draw; its nine-patch chunk lets the image stretch to
            // fit rectF.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), isNight ? R.drawable.memory_label_bg_night : R.drawable.memory_label_bg);
            NinePatch ninePatch = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
            ninePatch.draw(canvas, rectF);
            paint.setColor(textColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(defaultStrokeWidth);
            // The text is centred by shifting it half the width lost to shrinking: 100px at full
            // size and 80px at 80% gives x+10.
            float length = paint.measureText(text, start, end);
            paint.setTextSize(paint.getTextSize() * 0.8f);
            float length2 = paint.measureText(text, start, end);
            // The baseline is raised by 8% of the reduced text size.
            canvas.drawText(text, start, end, x + (length - length2) / 2, y - paint.getTextSize() * .08f, paint);
            paint.setColor(defaultColor);
        }
    }

    /**
     * Adds the current topic to the server-side collection; it is called when the pull gesture
     * completes and does nothing when topic is null.
     */
    public void collection() {
        if (topic != null) {
            JSONObject object = new JSONObject();
            // Needs logged-in user info from the application; the payload is the user id, topic id
            // and category id.
            object.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
            object.put("topicId", topic.getId());
            object.put("categoryId", topic.getCategoryId());
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
            doCollection = RestClient.getMockApiInterface().memoryCollection(body);
            doCollection.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

                    // Ends the pull animation first, whatever the outcome; onFailure does the
                    // same.
                    pullToRefreshScrollView.onRefreshComplete();
                    MyLog.d(TAG, "Status Code = " + response.code());
                    if (response.isSuccessful()) {
                        BaseResponse result = response.body();
                        if (result != null) {
                            // A body code of 0 means success; any other code is handed to
                            // ResponseDeal.
                            if (result.getCode() != 0) {
                                ResponseDeal.dealResponse(result);
                            } else {
                                if (getActivity() != null) {
                                    ((MemoryTestActivity) getActivity()).showCollectionAnim(topic.getId());
                                }
                                // Marks the topic collected locally and disables pulling so it
                                // cannot be collected twice. The animation needs an attached
                                // activity, but these two updates run either way.
                                topic.setCollection(1);
                                pullToRefreshScrollView.setMode(PullToRefreshBase.Mode.DISABLED);
                                MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            }
                        } else {
                            MyLog.d(TAG, "getMemoryList result == null");
                        }
                    } else {
                        ResponseDeal.dealHttpResponse("getMemoryList", response.code());
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    pullToRefreshScrollView.onRefreshComplete();
                    // Calls cancelled by onDestroy skip the log and the toast.
                    if (!call.isCanceled()) {
                        MyLog.e(TAG, "getMemoryList onFailure");
                        t.printStackTrace();
                        MyApplication.getMyApplication().toastNetFailure();
                    }
                }
            });
        }
    }


    /**
     * Sends the same payload as collection() to the remove endpoint. Unlike collection() it does
     * not check topic for null.
     */
    private void removeCollection() {
        JSONObject object = new JSONObject();
        object.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        object.put("topicId", topic.getId());
        object.put("categoryId", topic.getCategoryId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
        // Stored in the same field as collection(), so onDestroy cancels this call if it was the
        // last one started.
        doCollection = RestClient.getMockApiInterface().memoryRomoveCollection(body);
        doCollection.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // INVISIBLE keeps the button's space in the layout; pull mode is not
                            // changed here.
                            delete.setVisibility(View.INVISIBLE);
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                        }
                    } else {
                        MyLog.d(TAG, "removeCollection result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("removeCollection", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    MyLog.e(TAG, "getMemoryList onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Reports one answer point as known or not known. The point's zero-based list position is sent
     * as "number".
     */
    private void doItemKnow(boolean know, int position) {
        JSONObject object = new JSONObject();
        object.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        object.put("topicId", topic.getId());
        object.put("categoryId", topic.getCategoryId());
        object.put("known", know);
        object.put("number", position);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
        // Each tap replaces this field, so onDestroy cancels only the most recent report.
        itemKnow = RestClient.getMockApiInterface().memoryItemKnow(body);
        itemKnow.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // remindDialog is dismissed in both callbacks, before any status or cancel check.
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // After a successful report, getDegree is called on the host activity
                            // if it is still attached.
                            if (getActivity() != null) {
                                ((MemoryTestActivity) getActivity()).getDegree();
                            }
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                        }
                    } else {
                        MyLog.d(TAG, "getMemoryList result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("getMemoryList", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                remindDialog.dismiss();
                if (!call.isCanceled()) {
                    MyLog.e(TAG, "getMemoryList onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            // updateView sets this adapter only when the resolve item list is non-null and
            // non-empty.
            return topic.getResolveItem().size();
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
            final Holder holder;
            // Standard holder reuse: the child views are looked up once per inflated row and kept
            // in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_memory_topic, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            final Topic.ResolveItem resolveItem = topic.getResolveItem().get(position);
            // Rows are numbered from 1, so position 0 shows "1.".
            holder.num.setText(String.format("%s.", position + 1));
            holder.content.setText(resolveItem.getItemContent());
            if (SharedPreferencesUtil.isNightMode(getActivity())) {
                // The flag is a three-state Boolean: only an explicit false shows the unchecked
                // icon, and both null and true show checked.
                if (resolveItem.isItemBoolean() != null && !resolveItem.isItemBoolean()) {
                    holder.check.setBackgroundResource(R.drawable.night_uncheck);
                } else {
                    holder.check.setBackgroundResource(R.drawable.night_check);
                }
                holder.contentLayout.setBackgroundResource(R.drawable.shape_single_night_bg);
                holder.content.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_white));
                holder.num.setTextColor(ContextCompat.getColor(getActivity(), R.color.night_text_title));
            } else {
                if (resolveItem.isItemBoolean() != null && !resolveItem.isItemBoolean()) {
                    holder.check.setBackgroundResource(R.drawable.day_uncheck);
                } else {
                    holder.check.setBackgroundResource(R.drawable.day_check);
                }
                holder.contentLayout.setBackgroundResource(R.drawable.shape_round_gray3_solid);
                holder.content.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_dark));
                holder.num.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_gray2_input));
            }
            TopicPropertiesUtil.resizeText(getActivity(), holder.num, holder.content);
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling maps explicit false to true and maps both true and null to false,
                    // so a point never set before becomes "not known" on its first tap.
                    if (resolveItem.isItemBoolean() != null && !resolveItem.isItemBoolean()) {
                        topic.getResolveItem().get(position).setItemBoolean(true);
                        doItemKnow(true, position);
                    } else {
                        topic.getResolveItem().get(position).setItemBoolean(false);
                        doItemKnow(false, position);
                    }
                    // Rebinds the visible rows so the new check state shows at once.
                    notifyDataSetChanged();
                    if (getActivity() != null) {
                        // allKnow holds only if every item is true, and allDont only if every item
                        // is false; any null clears both. For example [true,true] gives
                        // answerAllKnow, [false,false] gives answerAllDont, and [true,false] or
                        // [true,null] gives answerShow.
                        boolean allKnow = true;
                        boolean allDont = true;
                        for (Topic.ResolveItem item : topic.getResolveItem()) {
                            if (item.isItemBoolean() == null || item.isItemBoolean()) {
                                allDont = false;
                            }
                            if (item.isItemBoolean() == null || !item.isItemBoolean()) {
                                allKnow = false;
                            }
                        }
                        if (allKnow) {
                            ((MemoryTestActivity) getActivity()).setAnswer(topic.getId(), MemoryTestActivity.answerAllKnow);
                        } else if (allDont) {
                            ((MemoryTestActivity) getActivity()).setAnswer(topic.getId(), MemoryTestActivity.answerAllDont);
                        } else {
                            ((MemoryTestActivity) getActivity()).setAnswer(topic.getId(), MemoryTestActivity.answerShow);
                        }
                        ((MemoryTestActivity) getActivity()).updateView();
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Caches one row's child views so getView does not search the row layout again when a row is
     * reused.
     */
    class Holder {
        TextView num;
        TextView content;
        TextView check;
        View contentLayout;

        public Holder(View root) {
            num = (TextView) root.findViewById(R.id.num);
            content = (TextView) root.findViewById(R.id.content);
            check = (TextView) root.findViewById(R.id.check);
            contentLayout = root.findViewById(R.id.content_layout);
        }
    }
}
