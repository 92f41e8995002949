/*
 * Shows one question inside ResolveActivity's paged review screen: the stem, lettered options,
 * correct answer, your answer, error rate, explanation, knowledge points, the user's note, and any
 * questions already asked with their teacher replies. onCreateView takes the Topic and the shared
 * per-topic answer record from the activity by index. It decides from the page type code and user
 * settings which panels and controls appear, builds one row per option, and then calls
 * initNightMode, the full redraw that recolours views and rebuilds options, menu icons and points.
 * Option taps write the answer back into the activity's map and, depending on type and settings,
 * reveal the explanation. The floating menu and the text-selection menu open note and question
 * editors whose submit buttons post to the server through Retrofit. Most requests are kept in
 * fields that onDestroy cancels, and a local broadcast reruns initNightMode when the day/night
 * mode changes.
 */
package com.sellatia.fakao.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.activity.ResolveActivity;
import com.sellatia.fakao.dialog.RatingDialog;
import com.sellatia.fakao.entry.Answer;
import com.sellatia.fakao.entry.LocalDrawTopic;
import com.sellatia.fakao.entry.Topic;
import com.sellatia.fakao.entry.TopicQuestionItem;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.util.TopicPropertiesUtil;
import com.sellatia.fakao.widget.CustomListView;
import com.sellatia.fakao.widget.MenuBtn;
import com.zhy.view.flowlayout.FlowLayout;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 解析详细内容
 */
public class ResolveDetailFragment extends BaseFragment {
    public static final String TAG="ResolveDetailFragment";
    private Topic topic;
    /**
     * Zero-based index into the activity's topic list, read from the "topicNum" argument; a newly
     * created draw record numbers the topic one higher.
     */
    private int curNum;
    /**
     * Read from the "type" argument with default 1; updateItemView also treats code 10 like code
     * 8.
     */
    private int type;//1：普通模拟卷;2：速成模拟卷;3：错题本;4：考试记录;5:笔记;6：智能组卷;7:疑问;8:收藏
    ViewGroup dragParent;
    /**
     * Option letters indexed by row position. Every loop over options stops at 26, so option lines
     * past the 26th get no row.
     */
    private String[] answerString = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Per-option selected flags used when building a multi-choice answer. updateBackground
     * rewrites each flag on every redraw, so a toggle always starts from what is currently drawn.
     */
    private boolean[] answerFlag = new boolean[26];

    MenuBtn menuBtn;
    /**
     * Taken from the activity intent extra "editAble", default true. When false the floating menu
     * is hidden and no text is made selectable.
     */
    boolean editAble;
    private boolean hasNoteBtn = true;//默认有笔记按钮
    private boolean hasQuestionBtn = false;//默认是没有追问按钮的
    /**
     * Set after a follow-up is sent. The adapter then stops making teacher answers selectable.
     */
    private boolean alreadyReQuestion;
    private boolean isHasNote;//是否已经添加过笔记，如果是，则显示编辑笔记而不是添加笔记

    private CheckBox sameTeacher;//是否是同一个老师回答
    private ScrollView scrollView;
    private LinearLayout answerContainer;
    /**
     * Parallel arrays for the option rows, one index per option: row layout, option text, letter
     * label.
     */
    private TextView[] itemArray, label;
    private RelativeLayout[] layoutArray;
    /**
     * Option lines split from the topic. updateItemView strips their letter prefixes in place.
     */
    private String[] item;
    private LinearLayout resolveLayout;
    private TextView topicTitle, resolve, commit, correctAnswer, yourAnswer, errorRate, noteContent, topicType, topicId, textNum, textNumNote;
    private View root;
    private View resolveContent, noteLayout;
    View noteLayoutForShow, reQuestionLayout, pointLayout;
    private LinearLayout answerLayout, topLayout;
    private View line1, line2;
    /**
     * Answer record for this topic, kept in the activity's map by topic id. A freshly created
     * record goes into the map only after the first option tap.
     */
    private LocalDrawTopic localDrawTopic;
    private ImageView delete, collection, answerCard;
    View questionLayoutForShow;
    private Button question;//追问按钮
    private CustomListView listView;
    private EditText editContent, editContentNote;
    private TextView submit, submitNote, questionHint, resolveHint, pointHint, noteHint;
    private View questionLayout;
    private FlowLayout flowLayout;//知识点
    /**
     * Pending calls kept so onDestroy can cancel them. addNote holds either a note save or a note
     * delete, because deleteNote reuses the field.
     */
    private Call<BaseResponse> addCollection, deleteCollection, deleteWrong,setGoodOrBad, addNote;
    private Call<BaseResponse> addQuestion, reQuestion;
    /**
     * Counts presses of the question menu that revealed the question list. After one reveal, later
     * presses open the question editor instead.
     */
    private int questionClickCount;//点击追问按钮的次数
    /**
     * Turns true on any change to the note editor, including text set or appended by code. It
     * turns false after a successful save and stops the saved note from being prepended twice.
     */
    private boolean hasInputed;//是否已经在EditView中输入过内容
    /**
     * Created only when the topic already has questions; otherwise it stays null.
     */
    private AnswerAndQuestionAdapter answerAndQuestionAdapter;

    //创建Fragment的时候，这里传递需要显示的题目序列号
    public static ResolveDetailFragment newInstance(int topicNum,int type) {
        // Packs the zero-based topic index and page type code into arguments. onCreateView reads
        // them back, using 0 and 1 when arguments are missing.
        ResolveDetailFragment fragmentOne = new ResolveDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("topicNum", topicNum);
        bundle.putInt("type", type);
        fragmentOne.setArguments(bundle);
        return fragmentOne;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives focus back to whichever editor panel is open. The note check runs second, so if
        // both panels were visible the note field ends up with focus.
        if (questionLayout!=null&&questionLayout.getVisibility()==View.VISIBLE){
            editContent.requestFocus();
            MyLog.d("dbg", "ResolveDetailFragment edit content requestFocus");
        }
        if (noteLayout!=null&&noteLayout.getVisibility()==View.VISIBLE){
            editContentNote.requestFocus();
            MyLog.d("dbg", "ResolveDetailFragment edit content note requestFocus");
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.resolve_detail_fragmemt, container, false);
        // Read from the activity intent, not the fragment arguments, so every page in the same
        // activity shares one value.
        editAble = getActivity().getIntent().getBooleanExtra("editAble", true);
        root=view;
        scrollView = (ScrollView)view.findViewById(R.id.scroll_view);
        answerContainer = (LinearLayout)view.findViewById(R.id.answer_container);
        resolveContent = view.findViewById(R.id.resole_content);
        topLayout = (LinearLayout) view.findViewById(R.id.top_layout);
        line1 = view.findViewById(R.id.line1);
        line2 = view.findViewById(R.id.line2);
        delete = (ImageView) view.findViewById(R.id.delete);
        collection = (ImageView) view.findViewById(R.id.collection);
        topicType = (TextView) view.findViewById(R.id.topic_type);
        topicTitle = (TextView) view.findViewById(R.id.topic_title);
        topicId = (TextView) view.findViewById(R.id.topic_id);
        questionLayout = view.findViewById(R.id.question_layout);
        noteLayout = view.findViewById(R.id.note_layout);
        sameTeacher = (CheckBox)view.findViewById(R.id.same_teacher);
        editContent = (EditText) view.findViewById(R.id.edit_content);
        editContentNote = (EditText) view.findViewById(R.id.edit_content_note);
        submit = (TextView) view.findViewById(R.id.submit);
        submitNote = (TextView) view.findViewById(R.id.submit_note);
        textNum = (TextView) view.findViewById(R.id.text_num);
        textNumNote = (TextView) view.findViewById(R.id.text_num_note);
        answerLayout = (LinearLayout) view.findViewById(R.id.answer_layout);
        noteContent = (TextView) view.findViewById(R.id.note_content);
        resolveLayout = (LinearLayout) view.findViewById(R.id.resolve_layout);
        commit = (TextView) view.findViewById(R.id.commit);
        correctAnswer = (TextView) view.findViewById(R.id.correct_answer);
        yourAnswer = (TextView) view.findViewById(R.id.your_answer);
        errorRate = (TextView) view.findViewById(R.id.error_rate);
        resolve = (TextView) view.findViewById(R.id.resolve);
        flowLayout = (FlowLayout) view.findViewById(R.id.grid_layout);
        question = (Button) view.findViewById(R.id.question);
        listView = (CustomListView) view.findViewById(R.id.answer_list);
        menuBtn = (MenuBtn)view.findViewById(R.id.menu);
        reQuestionLayout = view.findViewById(R.id.requestion_layout);
        pointLayout = view.findViewById(R.id.point_layout);
        noteLayoutForShow = view.findViewById(R.id.note_layout_for_show);
        questionLayoutForShow = view.findViewById(R.id.question_layout_for_show);
        questionHint = (TextView)view.findViewById(R.id.question_hint);
        resolveHint = (TextView)view.findViewById(R.id.resolve_hint);
        pointHint = (TextView)view.findViewById(R.id.point_hint);
        noteHint = (TextView)view.findViewById(R.id.note_hint);
        dragParent = (ViewGroup)view.findViewById(R.id.drag_parent);
        answerCard = (ImageView)view.findViewById(R.id.answer);

        // One key listener serves both editors, so Back closes an open panel instead of leaving
        // the screen.
        editContent.setOnKeyListener(backlistener);
        editContentNote.setOnKeyListener(backlistener);

        //记录原始的字体大小
        correctAnswer.setTag(correctAnswer.getTextSize());
        yourAnswer.setTag(yourAnswer.getTextSize());
        errorRate.setTag(errorRate.getTextSize());

        if (getArguments() != null) {
            curNum = getArguments().getInt("topicNum", 0);
            type = getArguments().getInt("type", 1);
        }
        // The cast and list lookup tie this fragment to ResolveActivity. An index outside the
        // activity's list makes List.get throw.
        topic = ((ResolveActivity)getActivity()).getTopicList().get(curNum);

        MyLog.d("dbg","ResolveDetailFragment"+topic.toString());

        // The answer-card icon appears only when the activity holds more than one topic. Tapping
        // it asks the activity to show its answer-card fragment.
        if (((ResolveActivity)getActivity()).getTopicList().size()>1){
            answerCard.setVisibility(View.VISIBLE);
            answerCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ResolveActivity)getActivity()).showAnswerFragment();
                }
            });
        }else {
            answerCard.setVisibility(View.GONE);
        }

        // Question pages hide the top bar and drop the note action, which in turn changes the menu
        // built by updateImage.
        if (type==7){//疑问
            topLayout.setVisibility(View.GONE);
            hasNoteBtn = false;
        }

        if (type==6||((ResolveActivity)getActivity()).getCache()!=null){//智能组卷或有缓存时显示提问按钮
            hasQuestionBtn = true;
        }

        // isHasNote later picks the update or add endpoint in addNote, and the blue or dark note
        // icon in updateImage.
        if (TextUtils.isEmpty(topic.getNote())){
            isHasNote = false;
        }else {
            isHasNote = true;
        }

        // When editing is off the menu is hidden here. updateImage can also hide it later when no
        // note button exists.
        menuBtn.setOnMenuClick(onMenuClick);
        menuBtn.setParentView(dragParent);
        menuBtn.setVisibility(editAble? View.VISIBLE : View.GONE);

        // Reuses the answer already recorded for this topic id on an earlier visit, so a page
        // rebuilt while paging keeps its selection.
        localDrawTopic = ((ResolveActivity)getActivity()).getLocalDrawTopicMap().get(topic.getId());

        if (MainActivity.getCurrentAppType() == MainActivity.typeFashuo) {//在法硕专业版中显示是否法学
            topicType.setText(String.format("%s · %s", TopicPropertiesUtil.topicTypeToString(topic.getType()), topic.getIsLawString()));
        } else {//当然，在法考版中不用显示
            topicType.setText(TopicPropertiesUtil.topicTypeToString(topic.getType()));
        }

        // The title carries HTML markup and is rendered through Html.fromHtml.
        topicTitle.setText(Html.fromHtml(topic.getTitle()));
        if (localDrawTopic==null){
            localDrawTopic = new LocalDrawTopic();
            // Draw records number topics from 1, so index 0 becomes topic 1.
            localDrawTopic.setTopicNum(curNum+1);
            localDrawTopic.setTopicId(topic.getId());
        }

        // Only the leading digit is interpreted. A leading 1 is dropped; a leading 2 is dropped
        // and a fixed suffix appended; any other id is shown unchanged. For example, 1200345
        // displays as "200345".
        if (topic.getTopicId()!=null){
            String topicIdStr = String.valueOf(topic.getTopicId());
            if (topicIdStr.startsWith("1")){
                topicIdStr = topicIdStr.substring(1);
            }else if (topicIdStr.startsWith("2")){
                topicIdStr = topicIdStr.substring(1)+"四川";
            }
            topicId.setText(topicIdStr);
        }

        // The option text holds one option per line. Each line becomes a row in addAnswerView.
        item = topic.getItem().split("\n");

        //提问内容变化的时候，记得更新字数提示
        editContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows current length over 300; 12 characters gives "12/300". The counter only
                // displays the length.
                textNum.setText(String.format("%s/%s",editable.toString().length() , 300));
            }

        });

        //笔记内容变化的时候，记得更新字数提示
        editContentNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Fires for programmatic changes too, such as the note menu's setText and the
                // selection menu's append.
                hasInputed = true;
                MyLog.d("dbg", "hasInputed设为true");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same counter for the note editor, measured against 1000.
                textNumNote.setText(String.format("%s/%s",editable.toString().length() , 1000));
            }

        });

        if (type==7){//疑问
            questionHint.setVisibility(View.GONE);
            listView.setPadding(0,0,0,0);
            noteLayout.setVisibility(View.GONE);
            // The follow-up panel appears only when the most recent question has at least one
            // teacher answer. reQuestion reads that answer's teacher id when the same-teacher box
            // is ticked.
            if (topic.getQuestions()!=null&&topic.getQuestions().size()>0&&topic.getQuestions().get(topic.getQuestions().size()-1).getAnswers()!=null&&topic.getQuestions().get(topic.getQuestions().size()-1).getAnswers().size()>0){
                reQuestionLayout.setVisibility(View.VISIBLE);
            }else {
                reQuestionLayout.setVisibility(View.GONE);
            }
            // On question pages the follow-up button opens the question editor only when
            // MainActivity.canAddQuestion allows it. Its submit button then sends through
            // reQuestion rather than addQuestion.
            question.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MainActivity.canAddQuestion()){
                        questionLayout.setVisibility(View.VISIBLE);
                        question.setVisibility(View.GONE);
                        editContent.requestFocus();

                        submit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Empty or whitespace-only text is refused with a toast. Text
                                // containing emoji is also refused, and the editor stays open in
                                // both cases.
                                if (TextUtils.isEmpty(editContent.getText().toString().trim())){
                                    MyApplication.getMyApplication().toast("请输入问题",0);
                                    return;
                                }else if (DeviceUtil.containsEmoji(editContent.getText().toString().trim())){
                                    MyApplication.getMyApplication().toast("内容不能包含表情字符", 0);
                                }else {
                                    reQuestion();
                                }
                            }
                        });
                    }
                }
            });
        }else {
            // Pages other than question pages pad the list by 12dp on every side and keep the
            // follow-up panel hidden.
            int padding = DeviceUtil.dp2px(getActivity(),12);
            listView.setPadding(padding,padding,padding,padding);
            reQuestionLayout.setVisibility(View.GONE);
            questionHint.setVisibility(View.VISIBLE);
        }

        // The auto-check setting decides whether a tap counts as submitting. The tap listeners
        // built in updateItemView use the value read there.
        boolean autoCheckAnswer = SharedPreferencesUtil.isAutoCheckAnswer(getActivity());

        // Asked of the activity by topic id. updateItemView records submissions with setisPosted,
        // so a rebuilt page skips the commit step.
        boolean hasPosted = false;
        if (getActivity()!=null){
            hasPosted = ((ResolveActivity)getActivity()).checkIsPosted(topic.getId());
        }

        // In the wrong-question book and exam record, unsubmitted topics start with the
        // explanation hidden. With auto-check on, and always for exam records, single choice needs
        // no commit button because one tap reveals the result, while multi-choice keeps the
        // button. With auto-check off in the wrong book, the explanation shows at once only when
        // ResolveActivity.errorBookTimes is above zero. The hidden explanation is what keeps the
        // options tappable in updateItemView.
        if (((type == 3 || type == 4) &&  !hasPosted)){//错题本、考试记录中，根据用户设置的情况显示是否查看解析
            resolveLayout.setVisibility(View.GONE);
            if (autoCheckAnswer || type==4){
                if (topic.getType()==1){//单选不用提交，直接显示解析
                    commit.setVisibility(View.GONE);
                }else {
                    commit.setVisibility(View.VISIBLE);
                }
            }else {//不自动检测则必须提交，只有提交后才能解析
                // When errorBookTimes is 0 the explanation stays hidden, and the commit button
                // keeps the visibility it already has.
                if (ResolveActivity.errorBookTimes>0){
                    resolveLayout.setVisibility(View.VISIBLE);
                    commit.setVisibility(View.GONE);
                }
            }
        }else {
            resolveLayout.setVisibility(View.VISIBLE);
        }

        resolve.setText(topic.getResolve());//不管是否显示，都先设置，防止出错

        // Text selection, and with it the custom note and question menu, is turned on only when
        // some target exists and editing is allowed.
        if ((hasNoteBtn || hasQuestionBtn || reQuestionLayout.getVisibility()==View.VISIBLE)&&editAble){
            resolve.setTextIsSelectable(true);
            resolve.setCustomSelectionActionModeCallback(new MyActionModeCallback(resolve));

            topicTitle.setTextIsSelectable(true);
            topicTitle.setCustomSelectionActionModeCallback(new MyActionModeCallback(topicTitle));


            // Requesting focus on touch down lets the selectable text start a selection. Returning
            // false leaves the touch to the view's normal handling.
            resolve.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        resolve.requestFocus();
                    }
                    return false;
                }
            });
            topicTitle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        topicTitle.requestFocus();
                    }
                    return false;
                }
            });
        }

        // The saved-note card is visible only when the topic already has a note.
        if (TextUtils.isEmpty(topic.getNote())){
            noteLayoutForShow.setVisibility(View.GONE);
        }else {
            noteLayoutForShow.setVisibility(View.VISIBLE);
            noteContent.setText(topic.getNote());
        }
        // initNightMode checks the adapter for null because it is created only in this branch.
        if (topic.getQuestions()!=null&&topic.getQuestions().size()>0){

            // Outside question pages the list starts hidden. The first press of the question menu
            // reveals it and scrolls to it.
            if (type!=7){//非疑问类型先隐藏问题列表
                questionLayoutForShow.setVisibility(View.GONE);
            }

            answerAndQuestionAdapter = new AnswerAndQuestionAdapter();
            listView.setAdapter(answerAndQuestionAdapter);
        }else {
            questionLayoutForShow.setVisibility(View.GONE);
        }

        // Wrong-book topics, on any page except type 2, get a delete icon that removes the
        // wrong-book entry. Failing that, the note page deletes the note. The first branch wins
        // when both apply.
        if (type!=2&&((ResolveActivity)getActivity()).getWrongBookIdList().contains(topic.getId())){
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteWrong();
                }
            });
        }else if (type == 5&&!TextUtils.isEmpty(topic.getNote())){//仅仅在笔记一页提供删除笔记这个功能
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteNote();
                }
            });
        } else{
            delete.setVisibility(View.GONE);
        }

        collection = (ImageView) view.findViewById(R.id.collection);
        // Tapping the star adds or removes the collection, depending on the topic's current flag.
        collection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collectionTopic();
            }
        });
        // Rows must exist before initNightMode runs, because it calls updateItemView, which
        // indexes the row arrays.
        addAnswerView();
        initNightMode();

        // Registered here and unregistered in onDestroy. The action string must match the one the
        // mode-change sender broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);

        return view;
    }

	/**
	 * 添加选项布局
	 */
    public void addAnswerView(){
        // Creates at most 26 rows and adds them to the container. The arrays are sized to the full
        // line count, so slots past 26 stay null. Text, colours and listeners are filled in later
        // by updateItemView. A second call would append a second set of rows.
        if (item!=null&&item.length>0){
            layoutArray = new RelativeLayout[item.length];
            itemArray = new TextView[item.length];
            label = new TextView[item.length];
            for (int i = 0;i<(item.length>26?26:item.length);i++){
                // Inflated against the container for its layout params, with attachment left to
                // addView below.
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_topic_item_layout,answerContainer,false);
                layoutArray[i] = (RelativeLayout) v;
                itemArray[i] = (TextView) v.findViewById(R.id.topic_item);
                label[i] = (TextView) v.findViewById(R.id.label);
                answerContainer.addView(v);
            }
        }
    }

    /**
     * 获取用户的答案
     */
    private String getMyAnswer(){
        // The server-recorded answer wins over the one chosen on this screen. The result is null
        // when neither exists, and initNightMode passes it to checkAnswerIsRight to colour "your
        // answer".
        if (!TextUtils.isEmpty(topic.yourAnswer)){
            return topic.yourAnswer;
        }else if (localDrawTopic!=null&&!TextUtils.isEmpty(localDrawTopic.getAnswer())){
            return localDrawTopic.getAnswer();
        }else {
            return null;
        }
    }

    /**
     * 更新选项颜色，字体大小等
     */
    public void updateItemView(){
        // With no options the method returns before the answer, your-answer and error-rate labels
        // are refreshed.
        if (item==null||item.length==0){
            return;
        }

        boolean autoCheckAnswer = SharedPreferencesUtil.isAutoCheckAnswer(getActivity());

        // Runs on every redraw and strips prefixes in item itself. "A. text" becomes "text" on the
        // first pass, and later passes see the stripped line.
        for (int i = 0;i<(item.length>26?26:item.length);i++){
            for (int m = 0;m<answerString.length;m++){//中文句号和英文句号都做了解析，避免因为特殊符号而不能解析
                // Removes exactly two characters, a letter plus a half- or full-width stop. A line
                // such as "B text" without a stop keeps its whole text.
                if (item[i].trim().startsWith(answerString[m]+".")||item[i].trim().startsWith(answerString[m]+"．")){
                    item[i] = item[i].trim().substring(2);
                    break;
                }
            }

            //为选项进行字体间隔的适配
            updateBackground(i);
            // Letters come from the row position, not from the stripped prefix, so rows read A, B,
            // C and so on in order.
            label[i].setText(answerString[i]);
            itemArray[i].setText(item[i]);
            TopicPropertiesUtil.resizeText(getActivity(),label[i],itemArray[i]);
            // Options stay tappable only while the explanation is hidden, that is before
            // submission. Once it is revealed, the else branch makes every row inert.
            if (resolveLayout.getVisibility()==View.GONE){
                // Set inside the loop, so it is reassigned once per option; every copy behaves the
                // same. It reveals the explanation, records the submission, and redraws in result
                // colours. In wrong-book practice with auto-remove and auto-check on and a right
                // answer, it also removes the topic from the wrong book.
                commit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        commit.setVisibility(View.GONE);
                        resolveLayout.setVisibility(View.VISIBLE);

                        if (getActivity()!=null){
                            ((ResolveActivity)getActivity()).setisPosted(topic.getId());//标记这个题已经提交，下次加载的时候就不会显示提交按钮了，直接显示查看解析按钮
                        }
                        updateItemView();
                        initNightMode();
                        boolean autoRemove = SharedPreferencesUtil.isAutoRemoveError(getActivity());
                        if (type == 3&&autoRemove&& TopicPropertiesUtil.checkAnswerIsRight(topic.getAnswer(),localDrawTopic.getAnswer())&&autoCheckAnswer){//用户设定了如果本次考试正确则删除错题记录,且从错题本进行练习
                            deleteWrong();
                        }
                    }
                });
                layoutArray[i].setFocusable(true);
                layoutArray[i].setClickable(true);

                // The row index goes in the tag so the shared click code knows which option was
                // tapped.
                layoutArray[i].setTag(i);

                layoutArray[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the tapped row's index back from its tag; this local i shadows the
                        // loop variable.
                        int i = (Integer)view.getTag();
                        if (topic.getType() == 1){//对于单选题易于操作，点击则设定为本道题为改选项
                            // A single-choice tap replaces the whole answer with that one letter.
                            localDrawTopic.setAnswer(answerString[i]);

                            if(!autoCheckAnswer&&type==3){//且自动检测模式没有开启，说明需要手动提交才能判断答案对错，所以此时只需要进行下一道题的操作
                                if(getActivity()!=null){
                                    ((ResolveActivity)getActivity()).showNextPage(curNum + 1);
                                }
                            }else{//否则是自动对错保存的
                                // Here the tap is itself the submission. The commit button goes,
                                // the explanation shows, and the activity marks the topic posted,
                                // so the redraw below makes the rows inert.
                                commit.setVisibility(View.GONE);
                                resolveLayout.setVisibility(View.VISIBLE);
                                if (getActivity()!=null){
                                    ((ResolveActivity)getActivity()).setisPosted(topic.getId());//只要提交，以后就再也不会显示提交按钮，直接显示查看解析按钮
                                }
                            }
                            updateItemView();
                            initNightMode();
                            boolean autoRemove = SharedPreferencesUtil.isAutoRemoveError(getActivity());

                            MyLog.d("dbg","my="+localDrawTopic.getAnswer()+"|correct="+topic.getAnswer());

                            // Uses exact string equality, while the commit path compares with
                            // checkAnswerIsRight.
                            if (type == 3&&autoRemove&&localDrawTopic.getAnswer().equals(topic.getAnswer())&&autoCheckAnswer){//用户设定了如果本次考试正确则删除错题记录,且从错题本进行练习
                                deleteWrong();
                            }

                        }else {//否则则是多选模式，可以多选
                            // Toggles the flag, then rebuilds the answer from every set flag in
                            // option order. With A and C set, tapping D gives "A,C,D"; tapping A
                            // again then gives "C,D".
                            answerFlag[i] = !answerFlag[i];
                            localDrawTopic.setAnswer("");
                            for (int j = 0; j<(item.length>26?26:item.length);j++){
                                if (answerFlag[j]){
                                    if (TextUtils.isEmpty(localDrawTopic.getAnswer())){
                                        localDrawTopic.setAnswer(answerString[j]);
                                    }else {
                                        localDrawTopic.setAnswer(localDrawTopic.getAnswer()+","+answerString[j]);
                                    }

                                }
                            }
                            updateItemView();
                            initNightMode();
                        }

                        ((ResolveActivity)getActivity()).getLocalDrawTopicMap().put(topic.getId(),localDrawTopic);//及时设置选项
                    }
                });
            }else {
                // After submission the rows no longer respond to taps.
                layoutArray[i].setFocusable(false);
                layoutArray[i].setClickable(false);
            }
        }


        //刷新正确答案、用户答案、错误率
        correctAnswer.setText(String.format("正确答案\n%s",topic.getAnswer()));
        if (type==5||type==6||type==7){//如果是笔记、智能提问、疑问,是不用显示错误率的
            yourAnswer.setVisibility(View.GONE);
            errorRate.setVisibility(View.GONE);
            correctAnswer.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);

        }else if (type==8||type==10){//收藏页面或任务页面
            // Types 8 and 10 show the server-recorded answer, with a fixed unanswered label when
            // it is empty.
            yourAnswer.setText(String.format("你的答案\n%s",TextUtils.isEmpty(topic.yourAnswer)?"未答":topic.yourAnswer));
            errorRate.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);//横线也不显示了
        } else{
            // Other types show the answer chosen here. An empty string prints the unanswered
            // label, while null, meaning no tap yet, prints just the heading.
            if (localDrawTopic.getAnswer()!=null){
                yourAnswer.setText(String.format("你的答案\n%s", TextUtils.isEmpty(localDrawTopic.getAnswer())?"未答":localDrawTopic.getAnswer()));
            }else {//没有记录，不答
                yourAnswer.setText("你的答案\n");
            }

            // The warn value is multiplied by 100 and truncated to an integer before the percent
            // sign; 0.256 becomes "25%".
            errorRate.setText(String.format("本题错误率\n%s%%",(int)(Float.valueOf(topic.getWarn())*100)));
        }
    }

    /**
     * 加载收藏和菜单图片，根据昼夜模式显示不同的图片
     */
    public void updateImage() {
        boolean isNight = SharedPreferencesUtil.isNightMode(getActivity());
        // The filled star shows only when the flag is exactly 1; null counts as not collected.
        if (topic.getCollection() != null && topic.getCollection() == 1) {
            collection.setImageResource(isNight ? R.drawable.collection_p_night : R.drawable.collection_p_day);
        } else {
            collection.setImageResource(isNight ? R.drawable.collection_n_night : R.drawable.collection_n_day);
        }
        // With both actions the menu gets two entries, note then question, and the note icon turns
        // blue when a note exists. With only the note action it shows one icon chosen the same
        // way. Without a note action the menu is hidden, even if a question action exists.
        if (hasNoteBtn&&hasQuestionBtn){
            int[] imgId= new int[2];
            imgId[0] = isHasNote?R.drawable.ic_note_blue: R.drawable.ic_note_dark;
            imgId[1] = R.drawable.ic_question_dark;
            String[] label = new String[]{"笔记","提问"};
            menuBtn.setSubMenu(imgId,label);
        }else if (hasNoteBtn){//有笔记按钮，但没有追问按钮,如果之前记录有过则显示编辑笔记
            menuBtn.setMenuImg(isHasNote?R.drawable.menu_add_note_blue:R.drawable.menu_add_note_dark);
        }else {//没有任何按钮，则没有菜单
            menuBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 加载知识点
     */
    public void refreshPoint() {
        // Rebuilds the point chips from scratch on each call. Each element is cast to JSONObject,
        // its "content" string becomes the chip text, and null or empty objects are skipped.
        boolean isNight = SharedPreferencesUtil.isNightMode(getActivity());
        if (topic.getPoints() != null && topic.getPoints().size() > 0) {
            pointLayout.setVisibility(View.VISIBLE);
            flowLayout.removeAllViews();
            JSONObject temp;
            for (Object o : topic.getPoints()) {
                temp = (JSONObject) o;
                if (temp != null && !temp.isEmpty()) {
                    View tempView = LayoutInflater.from(getActivity()).inflate(R.layout.point_layout, flowLayout,false);
                    TextView pointView = (TextView) tempView.findViewById(R.id.pointName);
                    pointView.setText(temp.getString("content"));
                    if (isNight){
                        pointView.setBackgroundResource(R.drawable.shape_round_night_bg);
                        pointView.setTextColor(ContextCompat.getColor(getActivity(),R.color.text_color_white));
                    }else {
                        pointView.setBackgroundResource(R.drawable.shape_round_gray);
                        pointView.setTextColor(ContextCompat.getColor(getActivity(),R.color.text_dark));
                    }
                    // Chip text is resized after the colours are set, in both modes.
                    TopicPropertiesUtil.resizeText(getActivity(),pointView);
                    flowLayout.addView(tempView);
                }
            }
        } else {
            pointLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 销毁的时候取消请求，并保存笔记内容
     */
    @Override
    public void onDestroy() {
		// Unregisters the receiver added in onCreateView. Cancelling a pending call makes Retrofit
		// report it to onFailure with isCanceled true, and the callbacks use that to skip the
		// failure toast.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		if (addCollection!=null) addCollection.cancel();
		if (deleteCollection!=null) deleteCollection.cancel();
		if (deleteWrong!=null) deleteWrong.cancel();
        if (addQuestion!=null) addQuestion.cancel();
        if (reQuestion!=null) reQuestion.cancel();
        if (addNote!=null) addNote.cancel();
        // The unsent note is stored as one shared draft only when this page is the one visible to
        // the user, so pages destroyed off screen do not overwrite it. The note menu reloads the
        // draft when the topic has no saved note.
        if (editContentNote!=null&&getUserVisibleHint())  {//销毁的时候如果此fragment是显示着的，则保存笔记内容
            SharedPreferencesUtil.setTempNote(getActivity(),editContentNote.getText().toString());
            MyLog.d("dbg","保存笔记"+editContentNote.getText().toString());
        }
        super.onDestroy();
    }

    /**
     * 监听是否是日间模式还是夜间模式
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action delivered to this receiver is ignored.
            if ("com.sellatia.fakao.action.ACTION_VIEW_MODE_CHANGE".equals(intent.getAction())) {
                initNightMode();
            }
        }
    };

    /**
     * 切换日间模式还是夜间模式显示不同的样式
     */
    private void initNightMode() {
        // Applies the night or day palette to the cards, texts and icons, then resizes text and
        // refreshes the adapter, options, menu icons and points. Setup, each option tap and the
        // mode broadcast all go through this same full redraw.
        if (SharedPreferencesUtil.isNightMode(getActivity())) {
            root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.night_bg));
            topLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.night_card_bg));
            answerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.night_card_bg));
            pointLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.night_card_bg));
            noteLayoutForShow.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.night_card_bg));
            questionLayoutForShow.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.night_card_bg));
            topicTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_white));
            resolve.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_white));
            noteContent.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_white));
            resolveHint.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray666));
            questionHint.setTextColor(ContextCompat.getColor(getActivity(),R.color.gray666));
            pointHint.setTextColor(ContextCompat.getColor(getActivity(),R.color.gray666));
            noteHint.setTextColor(ContextCompat.getColor(getActivity(),R.color.gray666));
            topicId.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray666));
            correctAnswer.setTextColor(ContextCompat.getColor(getActivity(), R.color.item_blue_night));
            // "Your answer" takes the right colour when checkAnswerIsRight accepts getMyAnswer,
            // and the wrong colour otherwise.
            if (TopicPropertiesUtil.checkAnswerIsRight(topic.getAnswer(),getMyAnswer())) {
                yourAnswer.setTextColor(ContextCompat.getColor(getActivity(), R.color.item_blue_night));
            }else {
                yourAnswer.setTextColor(ContextCompat.getColor(getActivity(), R.color.deep_red_color_night));
            }
            errorRate.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_white));
            sameTeacher.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_white));
            if (topic.getIsLaw() == 1 || MainActivity.getCurrentAppType() == MainActivity.typeFakao) {//法考、法硕法学显示蓝色
                topicType.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_blue40));
                topicType.setBackgroundResource(R.drawable.shape_round_text_blue10);
            } else {//法硕非法学显示黄色
                topicType.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_yellow30));
                topicType.setBackgroundResource(R.drawable.shape_round_yellow10);
            }
            delete.setImageResource(R.drawable.delete_night);
            answerCard.setImageResource(R.drawable.icon_answer_big_night);
        } else {
            root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_gray2));
            topLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            answerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            pointLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
            noteLayoutForShow.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
            questionLayoutForShow.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
            topicTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_dark));
            resolve.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_dark));
            noteContent.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_dark));
            resolveHint.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_dark));
            questionHint.setTextColor(ContextCompat.getColor(getActivity(),R.color.text_dark));
            pointHint.setTextColor(ContextCompat.getColor(getActivity(),R.color.text_dark));
            noteHint.setTextColor(ContextCompat.getColor(getActivity(),R.color.text_dark));
            topicId.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray999999));
            correctAnswer.setTextColor(ContextCompat.getColor(getActivity(), R.color.item_blue));
            if (TopicPropertiesUtil.checkAnswerIsRight(topic.getAnswer(),getMyAnswer())) {
                yourAnswer.setTextColor(ContextCompat.getColor(getActivity(), R.color.item_blue));
            }else {
                yourAnswer.setTextColor(ContextCompat.getColor(getActivity(), R.color.red3c));
            }
            errorRate.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray666));
            sameTeacher.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_dark));
            if (topic.getIsLaw() == 1 || MainActivity.getCurrentAppType() == MainActivity.typeFakao) {//法考、法硕法学显示蓝色
                topicType.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_blue));
                topicType.setBackgroundResource(R.drawable.shape_round_blue);
            } else {//法硕非法学显示黄色
                topicType.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_yellow));
                topicType.setBackgroundResource(R.drawable.shape_round_yellow);
            }
            delete.setImageResource(R.drawable.delete_dark);
            answerCard.setImageResource(R.drawable.icon_answer_big);
        }

        // Resizes the main text views, then any point-layout children that are themselves
        // TextViews.
        TopicPropertiesUtil.resizeText(getActivity(),topicTitle,resolve,noteContent,correctAnswer,yourAnswer,errorRate);

        for (int i = 0; i < flowLayout.getChildCount(); i++) {
            View v = flowLayout.getChildAt(i);
            if (v instanceof TextView) {//在考点或是"考点示例"里面根据不同的字体大小做出不同的调整
                TopicPropertiesUtil.resizeText(getActivity(), (TextView) v);
            }
        }
        // The adapter rebuilds its rows with the new colours. The last three calls redraw options,
        // menu icons and points in the same mode.
        if (answerAndQuestionAdapter!=null)  answerAndQuestionAdapter.notifyDataSetChanged();
        updateItemView();
        updateImage();
        refreshPoint();
    }

    /**
     * 更新选项的背景和文字颜色，提交后显示正确与错误
     */
    public void updateBackground(int i) {
        // Picks the drawables and colours for the current mode, then styles option i for one of
        // two phases: before submission it shows selection, after submission right and wrong.
        // Single and multiple choice differ only in the letter badge.
        int bgUndo, bgDone, bgDoWrong, bgDoRight, bgUndoRight, singleCharBgN, singleCharBgRight, singleCharBgWrong, singleCharBgCheck, multyCharBgN, multyCharBgCheck, multyCharBgRight, multyCharBgWrong;
        int textColorN, textColorWrong, textColorRight, textColorCheck;
        if (SharedPreferencesUtil.isNightMode(getActivity())) {
            bgUndo = R.drawable.shape_single_night_bg;
            bgDone = R.drawable.shape_round_item_blue_night;
            bgDoWrong = R.drawable.shape_round_dark_solid_red_line;
            bgDoRight = R.drawable.shape_round_blue_solid_blue_line_night;
            bgUndoRight = R.drawable.shape_round_dark_solid_blue_line;
            singleCharBgN = R.drawable.single_circle_n_night;
            singleCharBgRight = R.drawable.single_circle_right_night;
            singleCharBgWrong = R.drawable.single_circle_wrong_night;
            singleCharBgCheck = R.drawable.single_circle_p_night;
            multyCharBgN = R.drawable.multi_n_day;
            multyCharBgCheck = R.drawable.multi_check_day;
            multyCharBgRight = R.drawable.multi_right_night;
            multyCharBgWrong = R.drawable.multi_wrong_night;
            textColorN = ContextCompat.getColor(getActivity(), R.color.text_color_white);
            textColorWrong = ContextCompat.getColor(getActivity(), R.color.deep_red_color_night);
            textColorRight = ContextCompat.getColor(getActivity(), R.color.item_blue_night);
            textColorCheck = ContextCompat.getColor(getActivity(), R.color.white);
        } else {//日间模式使用默认
            bgUndo = R.drawable.shape_round_white;
            bgDone = R.drawable.shape_round_bluef9;
            bgDoWrong = R.drawable.shape_round_red_solid_red_line;
            bgDoRight = R.drawable.shape_round_blue_solid_blue_line;
            bgUndoRight = R.drawable.shape_round_white_solid_blue_line;
            singleCharBgN = R.drawable.single_circle_n_day;
            singleCharBgRight = R.drawable.single_circle_right_day;
            singleCharBgWrong = R.drawable.single_circle_wrong_day;
            singleCharBgCheck = R.drawable.single_circle_p_day;
            multyCharBgN = R.drawable.multi_n_day;
            multyCharBgCheck = R.drawable.multi_check_day;
            multyCharBgRight = R.drawable.multi_right_day;
            multyCharBgWrong = R.drawable.multi_wrong_day;
            textColorN = ContextCompat.getColor(getActivity(), R.color.text_dark);
            textColorWrong = ContextCompat.getColor(getActivity(), R.color.red3c);
            textColorRight = ContextCompat.getColor(getActivity(), R.color.item_blue);
            textColorCheck = ContextCompat.getColor(getActivity(), R.color.white);
        }

        // Before submission a row looks checked when the recorded answer contains its letter.
        // answerFlag mirrors that state, so multi-choice toggling starts from what is drawn.
        if (resolveLayout.getVisibility() == View.GONE) {//用户还没提交过才改变背景，否则根据正确答案或者你的答案决定背景
            if (localDrawTopic.getAnswer() != null && localDrawTopic.getAnswer().contains(answerString[i])) {
                if (topic.getType() == 1) {//单选
                    label[i].setBackgroundResource(singleCharBgCheck);
                } else {//多选
                    label[i].setBackgroundResource(multyCharBgCheck);
                }
                layoutArray[i].setBackgroundResource(bgDone);
                itemArray[i].setTextColor(textColorCheck);
                label[i].setTextColor(textColorCheck);
                answerFlag[i] = true;
            } else {
                if (topic.getType() == 1) {//单选
                    label[i].setBackgroundResource(singleCharBgN);
                } else {
                    label[i].setBackgroundResource(multyCharBgN);
                }
                layoutArray[i].setBackgroundResource(bgUndo);
                itemArray[i].setTextColor(textColorN);
                label[i].setTextColor(textColorN);
                answerFlag[i] = false;
            }
        } else {//已经提交了答案，显示正误对错
            // After submission each row takes one of four looks. With correct answer "A,B" and
            // chosen "B,D": A is right but not chosen (light outline), B is right and chosen
            // (solid blue), D is chosen and wrong (red), and C stays plain. Either the server
            // answer or the local one counts as chosen.
            if (topic.getAnswer() != null && topic.getAnswer().contains(answerString[i])) {//正确答案，蓝色表示
                if (topic.getType() == 1) {//单选
                    label[i].setBackgroundResource(singleCharBgRight);
                } else {
                    label[i].setBackgroundResource(multyCharBgRight);
                }
                itemArray[i].setTextColor(textColorRight);
                label[i].setTextColor(textColorRight);
                if ((topic.yourAnswer != null && topic.yourAnswer.contains(answerString[i])) || (localDrawTopic.getAnswer() != null && localDrawTopic.getAnswer().contains(answerString[i]))) {
                    layoutArray[i].setBackgroundResource(bgDoRight);//你选对的题变深蓝
                } else {
                    layoutArray[i].setBackgroundResource(bgUndoRight);//你没选的正确答案变浅色
                }
                // After submission answerFlag ends up true for exactly the correct letters.
                answerFlag[i] = true;
            } else {//非正确答案
                if ((topic.yourAnswer != null && topic.yourAnswer.contains(answerString[i])) || (localDrawTopic.getAnswer() != null && localDrawTopic.getAnswer().contains(answerString[i]))) {//你所选的答案，并且不正确
                    if (topic.getType() == 1) {//单选
                        label[i].setBackgroundResource(singleCharBgWrong);
                    } else {
                        label[i].setBackgroundResource(multyCharBgWrong);
                    }
                    itemArray[i].setTextColor(textColorWrong);
                    label[i].setTextColor(textColorWrong);
                    layoutArray[i].setBackgroundResource(bgDoWrong);
                } else {
                    if (topic.getType() == 1) {//单选
                        label[i].setBackgroundResource(singleCharBgN);
                    } else {
                        label[i].setBackgroundResource(multyCharBgN);
                    }
                    itemArray[i].setTextColor(textColorN);
                    label[i].setTextColor(textColorN);
                    layoutArray[i].setBackgroundResource(bgUndo);
                }

                answerFlag[i] = false;
            }
        }
    }

    /**
     * 收藏题目
     */
    public void collectionTopic() {
        // Shows the inherited progress dialog and posts user id and topic id as JSON. It calls add
        // when the flag is not 1 and remove otherwise, and every callback path dismisses the
        // dialog.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("topicId", topic.getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        // 收藏
        if (topic.getCollection() == null || topic.getCollection() != 1) {
            addCollection = RestClient.getMockApiInterface().addCollection(body);
            addCollection.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    remindDialog.dismiss();
                    MyLog.d(TAG, "Status Code = " + response.code());

                    // A non-zero code goes to ResponseDeal. Only code 0 flips the flag, on this
                    // topic and on the activity's list entry, and redraws the star.
                    if (response.isSuccessful()) {
                        BaseResponse result = response.body();
                        if (result != null) {
                            if (result.getCode() != 0) {
                                ResponseDeal.dealResponse(result);
                            } else {
                                topic.setCollection(1);
                                if (getActivity() != null) {
                                    ((ResolveActivity) getActivity()).getTopicList().get(curNum).setCollection(1);
                                    updateImage();
                                    MyApplication.getMyApplication().toast("收藏成功", 0);
                                }
                            }
                        } else {
                            MyLog.d(TAG, "addCollection result == null");
                        }
                    } else {
                        // A non-2xx status is passed to ResponseDeal together with the request
                        // name.
                        ResponseDeal.dealHttpResponse("addCollection", response.code());
                    }

                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    MyLog.e(TAG, "onFailure");
                    t.printStackTrace();
                    remindDialog.dismiss();
                    // A cancelled call ends quietly; any other failure shows the network toast.
                    if (call.isCanceled()) {
                        return;
                    }
                    MyApplication.getMyApplication().toastNetFailure();
                }
            });
        } else {
            deleteCollection = RestClient.getMockApiInterface().deleteCollection(body);
            deleteCollection.enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    // Mirrors the add branch, setting the flag to 0 on success.
                    remindDialog.dismiss();
                    MyLog.d(TAG, "Status Code = " + response.code());

                    if (response.isSuccessful()) {
                        BaseResponse result = response.body();
                        if (result != null) {
                            if (result.getCode() != 0) {
                                ResponseDeal.dealResponse(result);
                            } else {
                                topic.setCollection(0);
                                ((ResolveActivity) getActivity()).getTopicList().get(curNum).setCollection(0);
                                updateImage();
                                MyApplication.getMyApplication().toast("取消收藏成功", 0);
                            }
                        } else {
                            MyLog.d(TAG, "deleteCollection result == null");
                        }
                    } else {
                        ResponseDeal.dealHttpResponse("deleteCollection", response.code());
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable t) {
                    MyLog.e(TAG, "onFailure");
                    t.printStackTrace();
                    remindDialog.dismiss();
                    if (call.isCanceled()) {
                        return;
                    }
                    MyApplication.getMyApplication().toastNetFailure();
                }
            });
        }
    }

    /**
     * 删除错题
     */
    public void deleteWrong() {
        // Removes the topic from the server's wrong-question book. On code 0 it also drops the id
        // from the activity's list, which onCreateView consults when deciding whether to show the
        // delete icon, and hides the icon.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("topicId", topic.getId());

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        deleteWrong = RestClient.getStudyApiInterface().delWarnTopic(body);
        deleteWrong.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            if (getActivity()!=null){
                                List<Integer> list = ((ResolveActivity)getActivity()).getWrongBookIdList();
                                if (list!=null){
                                    list.remove(topic.getId());
                                }
                            }
                            delete.setVisibility(View.GONE);
                        }
                    } else {
                        MyLog.d(TAG, "deleteWrong result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("deleteWrong", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                remindDialog.dismiss();
                if (call.isCanceled()) {
                    return;
                }
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    /**
     * 点赞或者点踩
     */
    private void setGoodOrBad(long answerId, int good){
        // Sends a like (1) or dislike (2) for one teacher answer, with no dialog. The adapter has
        // already changed its counts before calling, and nothing here reverts them when the
        // request fails.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("answerId", answerId);
        jsonObject.put("isGood",good);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        setGoodOrBad = RestClient.getStudyApiInterface().setGoodOrBad(body);
        setGoodOrBad.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        }
                    } else {
                        MyLog.d(TAG, "setSetGoodOrBad result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("setSetGoodOrBad", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    /**
     * 提交新问题
     */
    public void addQuestion(){
        // Any earlier question request still pending is cancelled first, so only the latest reply
        // is handled. The sent content is the trimmed editor text with type 1.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }

        if (addQuestion!=null) addQuestion.cancel();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("topicId", topic.getId());
        jsonObject.put("content",editContent.getText().toString().trim());
        jsonObject.put("type",1);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        addQuestion = RestClient.getStudyApiInterface().addQuestion(body);
        addQuestion.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                remindDialog.dismiss();

                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            // On code 0 the editor is cleared and closed. The new question is not
                            // added to the list on this page.
                            editContent.setText("");
                            questionLayout.setVisibility(View.GONE);
                            MyApplication.getMyApplication().toast("你的疑问已经提交", Toast.LENGTH_LONG);
                            MainActivity.addQuestionTimes();
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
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
                if (!call.isCanceled()){
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    private View.OnKeyListener backlistener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down of Back is handled. An open question panel closes first, then an
            // open note panel. Returning true consumes the key so the activity does not go back;
            // returning false lets Back proceed.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {//按下的如果是BACK
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (questionLayout.getVisibility()==View.VISIBLE){//遮罩显示状态下back是隐藏遮罩
                        questionLayout.setVisibility(View.GONE);
                        question.setVisibility(View.VISIBLE);
                        // On question pages, closing the editor brings the follow-up panel back.
                        if (type==7){
                            reQuestionLayout.setVisibility(View.VISIBLE);
                        }
                        return true;
                    }else if (noteLayout.getVisibility()==View.VISIBLE){
                        noteLayout.setVisibility(View.GONE);
                        return true;
                    }
                }
            }
            return false;
        }
    };



    /**
     * 设置一个自定义的ActionMode，负责处理长按圈选文字的显示
     */
    private class MyActionModeCallback implements ActionMode.Callback {
        /**
         * targetView is the text whose selection is copied. mMenu is captured in
         * onPrepareActionMode so the item handlers can close the menu.
         */
        private TextView targetView;
        private Menu mMenu;

        MyActionModeCallback(TextView textView) {
            this.targetView = textView;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Asking is allowed when the question action exists, unless the note editor is open.
            // On question pages it is also allowed while the follow-up button or question editor
            // is visible. Adding to the note is allowed when the note action exists, unless the
            // question editor is open. If neither applies, the default menu is still cleared and
            // true returned, so the menu is empty.
            boolean result = false;
            if (mode.getMenuInflater() != null) {
                menu.clear();

                boolean addNote = false;
                boolean addQuestion = false;

                if (hasQuestionBtn){//如果是能追问，继续能追问的条件
                    addQuestion = true;
                    if (noteLayout.getVisibility()==View.VISIBLE){//如果笔记显示着就不能提问
                        addQuestion = false;
                    }
                }

                if (type==7&&(question.getVisibility()==View.VISIBLE||questionLayout.getVisibility()==View.VISIBLE)){//智能提问可以提问，前提是有这个提问按钮或者编辑框是可见的
                    addQuestion = true;
                }

                if (hasNoteBtn){//如果有笔记按钮，可以添加进笔记
                    addNote = true;
                    if (questionLayout.getVisibility()==View.VISIBLE){//提问显示时不能添加进笔记
                        addNote = false;
                    }
                }

                if (addNote&&addQuestion){//显示笔记与提问
                    mode.getMenuInflater().inflate(R.menu.edit_text_long_menu, menu);
                }else if (!addNote&&addQuestion){//只显示提问
                    mode.getMenuInflater().inflate(R.menu.edit_text_long_menu_add_question, menu);
                }else if (addNote&&!addQuestion){//只显示笔记
                    mode.getMenuInflater().inflate(R.menu.edit_text_long_menu_add_note, menu);
                }

                result = true;
            }
            return result;
        }

        //记录菜单，以便点击菜单项后关闭
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            mMenu = menu;
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
            switch (item.getItemId()) {
                // Appends the selected range to the note editor, on a new line when the editor
                // already has text.
                case R.id.menu_add:{//选中内容加入笔记编辑框
                    if (TextUtils.isEmpty(editContentNote.getText().toString())){
                        if (!TextUtils.isEmpty(topic.getNote())&&!hasInputed){//如果编辑框为空，并且原来的笔记存在并且之前没有在这个EditView中输入过，才将原来的笔记加入到EditView中
                            // With saved note "N", an empty editor and no typing since the last
                            // save, the editor becomes "N\n" followed by the selection. This is
                            // needed because opening the editor through onClick(0) restores the
                            // saved note only into an empty editor.
                            editContentNote.append(topic.getNote()+"\n");
                        }
                        // Selection start and end index into the view's text, and the substring is
                        // the selected range.
                        editContentNote.append(targetView.getText().toString().substring(
                                targetView.getSelectionStart(),
                                targetView.getSelectionEnd()
                        ));
                    }else {//编辑框有内容，换行后append上
                        editContentNote.append("\n"+targetView.getText().toString().substring(
                                targetView.getSelectionStart(),
                                targetView.getSelectionEnd()
                        ));
                    }

                    MyApplication.getMyApplication().toast("选择内容已加入笔记编辑", Toast.LENGTH_LONG);

                    // Setting the same text again drops the selection highlight before the menu is
                    // closed.
                    targetView.setText(targetView.getText());
                    mMenu.close();//关闭ActionMode
                    if (noteLayout.getVisibility()==View.GONE){//如果编辑框不显示，则显示编辑框
                        // Opens the note editor through the menu handler, which also closes an
                        // open question editor.
                        onMenuClick.onClick(0);
                    }
                    editContentNote.requestFocus();//设置编辑框获得焦点
                    break;
                }
                case R.id.menu_add_question:{//选中内容加入提问编辑框
                    // Same append rule for the question editor, without any preloading of earlier
                    // text.
                    if (TextUtils.isEmpty(editContent.getText().toString())){
                        editContent.append(targetView.getText().toString().substring(
                                targetView.getSelectionStart(),
                                targetView.getSelectionEnd()
                        ));
                    }else {//编辑框有内容，换行后append上
                        editContent.append("\n"+targetView.getText().toString().substring(
                                targetView.getSelectionStart(),
                                targetView.getSelectionEnd()
                        ));
                    }

                    MyApplication.getMyApplication().toast("选择内容已加入提问编辑", Toast.LENGTH_LONG);

                    targetView.setText(targetView.getText());
                    mMenu.close();
                    // On a topic with questions, the question editor is opened only if the ask menu
                    // was tapped before. The first tap may have shown the question list instead of the editor.
                    if (questionLayout.getVisibility()==View.GONE&&(questionClickCount>0||topic.getQuestions()==null||topic.getQuestions().isEmpty())){//之前点过提问，且被隐藏
                        // Going through the menu handler means the editor opens only when
                        // MainActivity.canAddQuestion allows it. The selected text has already
                        // been added either way.
                        onMenuClick.onClick(1);
                        editContent.requestFocus();//设置编辑框获得焦点

                    }
                    break;
                }
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // When the selection mode ends, focus moves to the question editor.
            editContent.requestFocus();
        }
    }

    MenuBtn.OnMenuClick onMenuClick = new MenuBtn.OnMenuClick() {
        @Override
        public void onClick(int label) {
            // Label -1 or 0 toggles the note editor and label 1 toggles the question panel.
            // Opening one editor closes the other.
            if (label==-1||label==0){//笔记按钮
                if (noteLayout.getVisibility()==View.GONE){
                    if (questionLayout.getVisibility() == (View.VISIBLE)){//点击换监听，另一个输入框不可见
                        questionLayout.setVisibility(View.GONE);
                        question.setVisibility(View.VISIBLE);
                    }
                    MyLog.d("dbg","topic.getNote()="+topic.getNote()+" hasInputed="+hasInputed+"  editContentNote.getText().toString()"+editContentNote.getText().toString());
                    // An empty editor is prefilled with the saved note, or with the draft stored
                    // by onDestroy when there is no saved note. A non-empty editor keeps its text.
                    if (TextUtils.isEmpty(editContentNote.getText().toString())){//如果已经编辑的内容是空,则显示原来的内容，如果没有原有的内容，则显示临时保存的内容
                        if (TextUtils.isEmpty(topic.getNote())){
                            editContentNote.setText(SharedPreferencesUtil.getTempNote(getActivity()));
                        }else {
                            editContentNote.setText(topic.getNote());
                        }
                    }
                    noteLayout.setVisibility(View.VISIBLE);
                    editContentNote.requestFocus();

                    // The submit listener is set each time the editor opens. The keyboard is
                    // hidden before the request is sent.
                    submitNote.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Whitespace-only or emoji-containing text is refused, leaving the
                            // editor open.
                            if (TextUtils.isEmpty(editContentNote.getText().toString().trim())){
                                MyApplication.getMyApplication().toast("请输入内容",0);
                                return;
                            }else if (DeviceUtil.containsEmoji(editContentNote.getText().toString().trim())){
                                MyApplication.getMyApplication().toast("内容不能包含表情字符", 0);
                                return;
                            }

                            DeviceUtil.hideSoftKeyboard(getActivity(), editContentNote);
                            addNote();
                        }
                    });
                }else {
                    DeviceUtil.hideSoftKeyboard(getActivity(), editContentNote);//隐藏软键盘，必须在设置visibility为GONE之前
                    noteLayout.setVisibility(View.GONE);
                }
            }else if (label==1){//提问按钮
                if (questionLayout.getVisibility()==View.GONE){
                    // On a topic with questions, the first press reveals the list instead of the
                    // editor. The scroll is posted so it runs after the now-visible list has been
                    // laid out. It targets the list's top plus the heights of the option
                    // container, title and top bar.
                    if (topic.getQuestions()!=null&&topic.getQuestions().size()>0&& questionClickCount < 1){//已经问过问题，第一次点击则显示问题列表
                        questionLayoutForShow.setVisibility(View.VISIBLE);
                        questionLayoutForShow.post(new Runnable() {
                            @Override
                            public void run() {
                                MyLog.d("dbg","top="+questionLayoutForShow.getTop());
                                scrollView.smoothScrollTo(0,questionLayoutForShow.getTop()+answerContainer.getHeight()+topicTitle.getHeight()+topLayout.getHeight());
                            }
                        });
                        questionClickCount++;
                    }else if (MainActivity.canAddQuestion()){//否则显示输入框
                        if (noteLayout.getVisibility() == (View.VISIBLE)){//点击换监听，另一个输入框不可见
                            noteLayout.setVisibility(View.GONE);
                        }
                        questionLayout.setVisibility(View.VISIBLE);
                        question.setVisibility(View.GONE);
                        editContent.requestFocus();

                        submit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (TextUtils.isEmpty(editContent.getText().toString().trim())){
                                    MyApplication.getMyApplication().toast("请输入问题",0);
                                    return;
                                }else if (DeviceUtil.containsEmoji(editContent.getText().toString().trim())){
                                    MyApplication.getMyApplication().toast("内容不能包含表情字符", 0);
                                    return;
                                }

                                // Input is checked the same way as for notes before addQuestion
                                // sends the trimmed text.
                                DeviceUtil.hideSoftKeyboard(getActivity(), editContent);
                                addQuestion();
                            }
                        });
                    }

                } else {
                    DeviceUtil.hideSoftKeyboard(getActivity(), editContentNote);//隐藏软键盘，必须在设置visibility为GONE之前
                    questionLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * 保存笔记到云端，并提供编辑功能
     */
    public void addNote(){
        // Sends the full, untrimmed editor text with type 2 and status 2. It uses the update
        // endpoint when a note already exists and add otherwise, and first cancels any earlier
        // note request stored in addNote.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }

        if (addNote!=null) addNote.cancel();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("tcid", topic.getId());
        jsonObject.put("note",editContentNote.getText().toString());
        jsonObject.put("type",2);
        jsonObject.put("status",2);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        if (isHasNote){
            addNote = RestClient.getStudyApiInterface().updateNote(body);
        }else {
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
                            ResponseDeal.dealResponse(result);
                            // On a non-zero code the editor stays open with its text. A null body
                            // still closes the editor below.
                            return;
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));

                            // On success the note comes from the editor and isHasNote follows it.
                            // The editor, hasInputed and the stored draft are all cleared, so the
                            // next open shows the saved note rather than a stale draft.
                            topic.setNote(editContentNote.getText().toString());
                            if (TextUtils.isEmpty(topic.getNote())){//根据笔记的有无更改isHasNote的值，这个值决定了提交按钮是增加笔记还是编辑笔记
                                isHasNote = false;
                                noteContent.setVisibility(View.GONE);
                            }else {
                                isHasNote = true;
                                noteContent.setVisibility(View.VISIBLE);
                                noteContent.setText("笔记\n\n"+topic.getNote());
                            }

                            editContentNote.setText("");
                            hasInputed = false;
                            MyLog.d("dbg","hasInputed设为false");

                            if (TextUtils.isEmpty(topic.getNote())){
                                noteLayoutForShow.setVisibility(View.GONE);
                            }else {
                                noteLayoutForShow.setVisibility(View.VISIBLE);
                                noteContent.setText(topic.getNote());
                            }
                            // Redraws the menu so the note icon switches between its blue and dark
                            // forms.
                            updateImage();//更新笔记显示按钮

                            SharedPreferencesUtil.setTempNote(getActivity(),"");
                        }
                    } else {
                        MyLog.d(TAG, "addNote result == null");
                    }

                    // Reached for code 0 and for a null body. Non-2xx responses leave the editor
                    // open.
                    if (noteLayout!=null){
                        noteLayout.setVisibility(View.GONE);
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
                if (!call.isCanceled()){
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * 删除笔记并实时进行页面元素的刷新
     */
    public void deleteNote(){
        // Sends the note update request with isDelete 2 and the editor text as the note. It shares
        // the addNote field, so a later save or onDestroy cancels it.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("tcid", topic.getId());
        jsonObject.put("note",editContentNote.getText().toString());
        jsonObject.put("type",2);
        jsonObject.put("isDelete",2);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        addNote = RestClient.getStudyApiInterface().updateNote(body);
        addNote.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                remindDialog.dismiss();

                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            // Clearing the note makes the empty branch run. The editor, note card
                            // and delete icon are hidden, and isHasNote becomes false, so a later
                            // save calls add again.
                            topic.setNote("");

                            if (TextUtils.isEmpty(topic.getNote())) {//根据笔记的有无更改isHasNote的值，这个值决定了提交按钮是增加笔记还是编辑笔记
                                isHasNote = false;
                                noteLayout.setVisibility(View.GONE);
                                noteLayoutForShow.setVisibility(View.GONE);
                                delete.setVisibility(View.GONE);
                                updateImage();
                            } else {
                                isHasNote = true;
                                noteLayout.setVisibility(View.VISIBLE);
                                noteContent.setText("笔记\n\n" + topic.getNote());
                            }

                            // The editor is emptied, so the next open of the note menu falls back
                            // to the stored draft.
                            editContentNote.setText("");

                            MyApplication.getMyApplication().toast("删除成功", 0);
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
                if (call.isCanceled()) {
                    return;
                }
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    /**
     * 提交追问
     */
    public void reQuestion(){
        // Posts a follow-up under the topic's existing thread. Earlier pending follow-ups are
        // cancelled first.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }

        if (reQuestion!=null) reQuestion.cancel();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("topicId", topic.getId());
        jsonObject.put("content",editContent.getText().toString().trim());
        jsonObject.put("type",1);
        // parentId is always the first question's id, whatever the number of follow-ups.
        jsonObject.put("parentId",topic.getQuestions().get(0).getQuestionId());
        if (sameTeacher.isChecked()){
            // The teacher id comes from the first answer of the last question, which the follow-up
            // panel requires to exist before it is shown.
            jsonObject.put("teacherId",topic.getQuestions().get(topic.getQuestions().size()-1).getAnswers().get(0).getTeacherId());
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());

        reQuestion = RestClient.getStudyApiInterface().reQuestion(body);
        reQuestion.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                remindDialog.dismiss();

                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyApplication.getMyApplication().toast("你的追问已经提交", Toast.LENGTH_LONG);
                            MainActivity.addQuestionTimes();
                            questionLayout.setVisibility(View.GONE);

                            // On success a local item holding only the question text is appended,
                            // so the list shows the follow-up without reloading. It has no
                            // answers, so its row hides the answer area.
                            TopicQuestionItem item = new TopicQuestionItem();
                            item.setQuestContent(editContent.getText().toString());
                            topic.getQuestions().add(item);
                            answerAndQuestionAdapter.notifyDataSetChanged();
                            // The follow-up panel is hidden and selection is turned off for title
                            // and explanation. alreadyReQuestion stops the adapter from
                            // re-enabling selection on answers.
                            reQuestionLayout.setVisibility(View.GONE);//追问之后不能再次追问
                            resolve.setTextIsSelectable(false);
                            topicTitle.setTextIsSelectable(false);
                            alreadyReQuestion = true;

                            answerAndQuestionAdapter.notifyDataSetChanged();

                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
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
                if (!call.isCanceled()){
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * 用于显示用户提问以及老师答案
     */
    class AnswerAndQuestionAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // One row per question. The adapter exists only when the list was non-empty at setup.
            return topic.getQuestions().size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Inflates a fresh row on every call instead of reusing view, so listeners and states
            // are always set from scratch.
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_answer, viewGroup, false);

            TextView question = (TextView) view.findViewById(R.id.question);
            TextView answer = (TextView) view.findViewById(R.id.answer);//显示老师的一个或多个回答
            TextView rate = (TextView) view.findViewById(R.id.rate);
            View zanLayout = view.findViewById(R.id.zan_layout);
            ImageView zanIc = (ImageView) view.findViewById(R.id.zan_ic);
            TextView zanNum = (TextView) view.findViewById(R.id.zan_num);
            ImageView caiIc = (ImageView) view.findViewById(R.id.cai_ic);
            TextView caiNum = (TextView) view.findViewById(R.id.cai_num);
            View blank = view.findViewById(R.id.blank);
            View root = view.findViewById(R.id.root);
            View line = view.findViewById(R.id.line);

            StringBuilder quesAndAns = new StringBuilder();

            final TopicQuestionItem topicQuestionItem = topic.getQuestions().get(position);

            // Every row except the last gets a gap below it.
            if (position == topic.getQuestions().size()-1){
                blank.setVisibility(View.GONE);
            }else {
                blank.setVisibility(View.VISIBLE);
            }

            boolean isNight = SharedPreferencesUtil.isNightMode(getActivity());
            if (isNight) {
                answer.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_white));
                question.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_white));
            }else {
                answer.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_dark));
                question.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_dark));
            }

            // Question pages hide the vote area and use the rating flow instead.
            if (type == 7){//疑问类型的修改
                zanLayout.setVisibility(View.GONE);
                if (isNight){
                    blank.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.night_bg));
                    root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.night_card_bg));
                }else {
                    blank.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_gray2));
                    root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                }

                // The first entry is labelled as the question and later entries as follow-ups.
                question.setText(String.format("%s%s",position==0?"提问：":"追问：",topicQuestionItem.getQuestContent()));


                if (topicQuestionItem.getAnswers()!=null&&topicQuestionItem.getAnswers().size()>0){//有回答则设置回答，否则隐藏TextView
                    Answer teacherAnswer;

                    // Several teacher answers are joined one per line as name, reply marker, then
                    // content; with two answers the text has two lines.
                    for (int i = 0;i<topicQuestionItem.getAnswers().size();i++){//多个老师能进行回答就布局多个回答
                        teacherAnswer = topicQuestionItem.getAnswers().get(i);
                        if (i == 0){
                            quesAndAns.append(teacherAnswer.getTeacherName()).append("答：").append(teacherAnswer.getAnswserContent());
                        }else {
                            quesAndAns.append("\n").append(teacherAnswer.getTeacherName()).append("答：").append(teacherAnswer.getAnswserContent());
                        }
                    }
                    answer.setText(quesAndAns);

                    rate.setVisibility(View.VISIBLE);
                    line.setVisibility(View.VISIBLE);
                }else {
                    // Without answers, the answer text, rate button and divider are hidden.
                    answer.setVisibility(View.GONE);
                    rate.setVisibility(View.GONE);
                    line.setVisibility(View.GONE);
                }


                //已打分则只显示状态，否则可以打分
                if (2 == topicQuestionItem.getIsAppraise()){
                    // An isAppraise value of 2 means already rated, so the button becomes a plain
                    // label with no background.
                    rate.setText("√ 已打分");
                    rate.setTextColor(ContextCompat.getColor(getActivity(),R.color.gray999999));
                    rate.setBackground(null);
                }else {
                    rate.setText("给回答打分");
                    if (isNight){
                        rate.setTextColor(ContextCompat.getColor(getActivity(),R.color.text_color_white));
                        rate.setBackgroundResource(R.drawable.shape_round_item_blue_night);
                    }else {
                        rate.setTextColor(ContextCompat.getColor(getActivity(),R.color.white));
                        rate.setBackgroundResource(R.drawable.shape_round_item_blue);
                    }
                    // Opens the rating dialog for this question's id. On success it marks the item
                    // rated and redraws, which turns the button into the rated label.
                    rate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //弹出打分对话框
                            new RatingDialog(getActivity(), topicQuestionItem.getQuestionId(), new RatingDialog.CommentSuccessListener() {
                                @Override
                                public void onSuccess(int qid) {
                                    topicQuestionItem.setIsAppraise(2);
                                    notifyDataSetChanged();
                                }
                            }).show();
                        }
                    });
                }
            }else {
                // Other pages show vote counts instead of the rating flow.
                if (isNight){
                    blank.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.night_card_bg));
                    root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.night_line));
                }else {
                    blank.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                    root.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_gray2));
                }

                zanLayout.setVisibility(View.VISIBLE);
                rate.setVisibility(View.GONE);

                question.setText(String.format("提问：%s", topicQuestionItem.getQuestionContent()));
                answer.setText(String.format("答：%s", topicQuestionItem.getAnswerContent()));

                zanNum.setText(String.valueOf(topicQuestionItem.getGood()));
                caiNum.setText(String.valueOf(topicQuestionItem.getBad()));

                //没有点过赞或踩时可以点击，否则只显示点赞或点踩的状态
                if (topicQuestionItem.getAlreadyGood()==0){
                    // With alreadyGood at 0 both icons are clickable. A tap sends the vote, bumps
                    // the local count, marks the item, drops its own listener and redraws. The
                    // redraw treats 1 as liked and any other non-zero value as disliked and sets
                    // no listeners, so an item accepts one vote per screen.
                    zanIc.setImageResource(R.drawable.zan_n);
                    caiIc.setImageResource(R.drawable.cai_n);

                    zanIc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setGoodOrBad(topicQuestionItem.getAnswerId(),1);
                            topicQuestionItem.setGood(topicQuestionItem.getGood()+1);
                            topicQuestionItem.setAlreadyGood(1);
                            view.setOnClickListener(null);//只要点了一次，就需要让他没法再继续点
                            notifyDataSetChanged();
                        }
                    });
                    caiIc.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Dislike mirrors like, using vote value 2 and alreadyGood 2.
                            setGoodOrBad(topicQuestionItem.getAnswerId(),2);
                            topicQuestionItem.setBad(topicQuestionItem.getBad()+1);
                            topicQuestionItem.setAlreadyGood(2);
                            view.setOnClickListener(null);
                            notifyDataSetChanged();
                        }
                    });
                }else if (topicQuestionItem.getAlreadyGood()==1){
                    zanIc.setImageResource(R.drawable.zan_p);
                    caiIc.setImageResource(R.drawable.cai_n);
                }else {
                    zanIc.setImageResource(R.drawable.zan_n);
                    caiIc.setImageResource(R.drawable.cai_p);
                }
            }

            // After a follow-up, answers are no longer selectable. Otherwise the same rule as for
            // title and explanation decides.
            if (alreadyReQuestion){//如果已经完成了追问操作，就不能再出现第二次追问了
                answer.setTextIsSelectable(false);
            }else if ((hasNoteBtn||hasQuestionBtn||reQuestionLayout.getVisibility()==View.VISIBLE)&&editAble){
                answer.setTextIsSelectable(true);
                answer.setCustomSelectionActionModeCallback(new MyActionModeCallback(answer));
                // Same focus-on-touch step as the title and explanation, so a selection can start
                // in the answer text.
                answer.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            answer.requestFocus();
                        }
                        return false;
                    }
                });
            }

            // Row text is resized with the rest of the page after colours and content are set.
            TopicPropertiesUtil.resizeText(getActivity(),question,answer,rate);
            return view;
        }
    }
}
