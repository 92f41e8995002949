/*
 * Runs the "my info" tab inside MainActivity. It shows the user's profile, study statistics, VIP
 * badge and forecast level, and routes taps on the menu rows to other screens. onCreateView binds
 * the views and wires one shared click handler, then starts the profile, version, settings and
 * appraisal requests when a session exists. It also registers a local receiver for the unread
 * message count. onResume and onHiddenChanged redraw everything from the UserInfo held by
 * MyApplication, so getMyInfo shows fresh server data by storing it there and calling onResume
 * again. Each request keeps its pending Call in a field, which onDestroy uses to cancel it.
 */
package com.sellatia.fakao.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.CacheCourseActivity;
import com.sellatia.fakao.activity.CollectionActivity;
import com.sellatia.fakao.activity.ComplainListActivity;
import com.sellatia.fakao.activity.ErrorBookActivity;
import com.sellatia.fakao.activity.HandoutQuestionListActivity;
import com.sellatia.fakao.activity.JudgeActivity;
import com.sellatia.fakao.activity.LoginActivity;
import com.sellatia.fakao.activity.MainActivity;
import com.sellatia.fakao.activity.MemoryListActivity;
import com.sellatia.fakao.activity.MessageActivity;
import com.sellatia.fakao.activity.MyCourseActivity;
import com.sellatia.fakao.activity.MyDetailInfoActivity;
import com.sellatia.fakao.activity.NoteListActivity;
import com.sellatia.fakao.activity.OffWorkActivity;
import com.sellatia.fakao.activity.PlanActivity;
import com.sellatia.fakao.activity.PracticeHistoryActivity;
import com.sellatia.fakao.activity.QuestionListActivity;
import com.sellatia.fakao.activity.RankActivity;
import com.sellatia.fakao.activity.SettingActivity;
import com.sellatia.fakao.activity.WebActivity;
import com.sellatia.fakao.dialog.SingleChooseDialog;
import com.sellatia.fakao.entry.Course;
import com.sellatia.fakao.entry.GlobalSetting;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.entry.VersionEntry;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.provider.DBManager;
import com.sellatia.fakao.util.APKVersionCodeUtils;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.util.ResponseDeal;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.HoveringScrollview;
import com.sellatia.fakao.widget.TitleView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as its own click listener, so a single switch in onClick handles every menu row and the
 * settings icon in the title bar. Every Call field below belongs to the method declared right
 * after it.
 */
public class MyInfoFragment extends BaseFragment implements View.OnClickListener{

    private static final String TAG = "MyInfoFragment";

    /**
     * Tapping the avatar row opens LoginActivity when signed out and MyDetailInfoActivity when
     * signed in.
     */
    private LinearLayout avatarLayout;
    private ImageView avatar;

    TitleView titleView;
    TextView nick, edit, phone;
    TextView studyProgress, errorRate, rankInClass;
    TextView myCourse;
    TextView cacheManager;
    TextView memory;
    TextView errorBook;
    TextView collectionBook;
    TextView noteBook;
    /**
     * Declared as View because the code only sets a listener on it and reads its id. The tap opens
     * the type-1 question list and also clears the server's new-answer mark.
     */
    View clearErrorBoot;
    TextView history;
    TextView complain;
    TextView version;
    TextView judge;
    TextView handoutQuestion;
    SingleChooseDialog time;
    View versionLayout;

    /**
     * Reports the scroll offset through onMyScroll; the title bar's background, icons and alpha
     * are derived from that offset.
     */
    HoveringScrollview scrollView;
    /**
     * Pixel thresholds set in onCreateView: startHeight is 0 dp and stepHeight is 48 dp, converted
     * for the device. The first stepHeight of scrolling fades the transparent title out, and the
     * next stepHeight fades the white title in.
     */
    int startHeight, stepHeight;
    View titleLine;
    /**
     * The first three are bars whose width is a fraction of progressBase's width: learn rank,
     * error rate and exam rank, in that order. progressBase also gives them their height.
     */
    View progress1, progress2, progress3, progressBase;

    private ImageView myInfoTop;

    /**
     * Dot marking that a newer app version exists; setRed toggles it.
     */
    private ImageView red;
    private ImageView vip;
    View levelLayout;
    TextView forecastTitle;
    TextView forecastScore;
    TextView forecastUnit;
    TextView forecastString;
    private ImageView forecastIc;
    TextView rank;
    View rankLine;
    View plan;
    /**
     * Shown only while the user's bind flag is not 1 (see onResume).
     */
    View bindWxSpot;
    View offWork;

    View newAnswerIc;  //有新解答

    TextView usualQuestion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_my_info_layout, container, false);
        avatarLayout = (LinearLayout) v.findViewById(R.id.avatar_layout);
        titleView = (TitleView) v.findViewById(R.id.title_view);
        scrollView = (HoveringScrollview) v.findViewById(R.id.scroll_view);
        titleLine = v.findViewById(R.id.title_line);
        progress1 = v.findViewById(R.id.progress1);
        progress2 = v.findViewById(R.id.progress2);
        progress3 = v.findViewById(R.id.progress3);
        versionLayout = v.findViewById(R.id.version_layout);

        progressBase = v.findViewById(R.id.progress_base);

        avatar = (ImageView) v.findViewById(R.id.avatar);
        nick = (TextView) v.findViewById(R.id.nick);
        studyProgress = (TextView) v.findViewById(R.id.study_progress);
        errorRate = (TextView) v.findViewById(R.id.error_rate);
        rankInClass = (TextView) v.findViewById(R.id.rank_in_class);
        myCourse = (TextView) v.findViewById(R.id.my_course);
        cacheManager = (TextView) v.findViewById(R.id.cache_manager);
        memory = (TextView) v.findViewById(R.id.memory);
        errorBook = (TextView) v.findViewById(R.id.error_book);
        collectionBook = (TextView) v.findViewById(R.id.collection_book);
        noteBook = (TextView) v.findViewById(R.id.note_book);
        clearErrorBoot = v.findViewById(R.id.clear_error_boot);
        history = (TextView) v.findViewById(R.id.history);
        complain = (TextView) v.findViewById(R.id.complain);
        version = (TextView) v.findViewById(R.id.version);
        judge = (TextView) v.findViewById(R.id.judge);
        handoutQuestion = (TextView)v.findViewById(R.id.handout_question);
        edit = (TextView) v.findViewById(R.id.edit);
        vip = (ImageView) v.findViewById(R.id.vip);
        phone = (TextView) v.findViewById(R.id.phone);
        levelLayout = v.findViewById(R.id.level_layout);
        forecastTitle = (TextView) v.findViewById(R.id.forecast_title);
        forecastScore = (TextView) v.findViewById(R.id.forecast_score);
        forecastUnit = (TextView) v.findViewById(R.id.forecast_score_unit);
        forecastString = (TextView) v.findViewById(R.id.forecast_string);
        forecastIc = (ImageView) v.findViewById(R.id.forecast_ic);
        rank = (TextView) v.findViewById(R.id.rank);
        rankLine = v.findViewById(R.id.rank_line);
        myInfoTop = (ImageView) v.findViewById(R.id.my_info_top);
        plan = v.findViewById(R.id.plan);
        bindWxSpot = v.findViewById(R.id.bind_wx_spot);
        offWork = v.findViewById(R.id.off_work);
        newAnswerIc = v.findViewById(R.id.new_answer);
        usualQuestion = (TextView) v.findViewById(R.id.usual_question);

        // Every row uses this fragment as its listener, so a new row also needs its id added to
        // the switch in onClick, or taps on it will do nothing.
        avatarLayout.setOnClickListener(this);
        myCourse.setOnClickListener(this);
        memory.setOnClickListener(this);
        cacheManager.setOnClickListener(this);
        collectionBook.setOnClickListener(this);
        errorBook.setOnClickListener(this);
        noteBook.setOnClickListener(this);
        clearErrorBoot.setOnClickListener(this);
        history.setOnClickListener(this);
        complain.setOnClickListener(this);
        // Label is set in code, overriding whatever the layout declares.
        complain.setText("建议&投诉");
        judge.setOnClickListener(this);
        handoutQuestion.setOnClickListener(this);
        versionLayout.setOnClickListener(this);
        rank.setOnClickListener(this);
        plan.setOnClickListener(this);
        offWork.setOnClickListener(this);
        usualQuestion.setOnClickListener(this);
        // Shows the installed version name read through APKVersionCodeUtils, formatted into a
        // fixed label.
        version.setText(String.format("当前版本：%s",APKVersionCodeUtils.getVerName(getContext())));
        red = (ImageView) v.findViewById(R.id.red_image);
        // From API 23 the title bar is padded by the status bar height, which pushes its content
        // below the status bar. The host later toggles that status bar through
        // setStatusBarFullTransparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            titleView.setPadding(0, DeviceUtil.getStatusHeight(getActivity()), 0, 0);
        }
        titleView.leftText.setText("我的");
        titleView.leftText.setTextColor(Color.WHITE);
        titleView.msgLayout.setVisibility(View.VISIBLE);
        titleView.msg.setImageResource(R.drawable.msg_white);
        titleView.right1.setImageResource(R.drawable.setting_white);
        titleView.leftText.setVisibility(View.VISIBLE);
        titleView.right1.setVisibility(View.VISIBLE);
        titleView.right1.setOnClickListener(this);

        // The message icon has its own listener rather than going through onClick, so it repeats
        // the login check and shows the no-login dialog instead of opening MessageActivity.
        titleView.msgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyApplication.getMyApplication().checkIsLogin()) {
                    MessageActivity.startInstanceActivity(getActivity(), 0);

                } else {
                    DialogUtil.showNoLoginDialog(getActivity());
                }
            }
        });

        // These startup requests all read the user id from UserInfo, so they only run with a
        // session. checkVersion(false) only updates the host's update flag and shows no dialog.
        if (MyApplication.getMyApplication().checkIsLogin()) {
            getMyInfo();
            checkVersion(false);
            getGlobalSetting();
            // If isAppraiseTeacher finds no appraisal yet, it opens JudgeActivity even in this
            // silent mode. An app type of -1 skips the check.
            if (SharedPreferencesUtil.getAppType(getActivity()) != -1) {
                //获取是否能提交师评
                isAppraiseTeacher(false);
            }
        }

        // Sets the update dot from the flag the host already holds, because an earlier version
        // check may have finished before this view existed.
        setRed(((MainActivity)getActivity()).isUpdate);


        startHeight = DeviceUtil.dp2px(getActivity(), 0);
        stepHeight = DeviceUtil.dp2px(getActivity(), 48);
        // Three bands, worked with stepHeight = 144 px (48 dp at density 3) and startHeight = 0. y
        // = 72 gives a transparent bar with white icons at alpha 1 - 72/144 = 0.5. y = 216 gives a
        // white bar with dark icons at alpha (216 - 144)/144 = 0.5. y = 300 gives alpha 1 with the
        // divider line shown.
        scrollView.setOnScrollListener(new HoveringScrollview.OnCustomserScrollListener() {
            @Override
            public void onMyScroll(int y) {
                // The offset is taken as absolute, so a negative value reported by the custom
                // scroll view is treated like the same distance scrolled down.
                y = Math.abs(y);
                if (y < startHeight + stepHeight) {
                    titleLine.setVisibility(View.GONE);
                    titleView.setBackgroundColor(Color.TRANSPARENT);
                    titleView.leftText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    titleView.right1.setImageResource(R.drawable.setting_white);
                    titleView.msg.setImageResource(R.drawable.msg_white);
                    // Inside the first band, alpha falls from 1 toward 0, so the
                    // white-on-transparent title fades out as the header image scrolls away.
                    if (y - startHeight < stepHeight) {
                        titleView.setAlpha(1 - (float) (y - startHeight) / stepHeight);
                    } else {
                        titleView.setAlpha(1);
                    }
                } else {
                    // Past the first band the bar switches to a white background with dark text
                    // and the black icons. Alpha restarts at 0, so the switch is not seen as a
                    // jump.
                    titleView.setBackgroundColor(Color.WHITE);
                    titleView.leftText.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_dark));
                    titleView.right1.setImageResource(R.drawable.setting_black);
                    titleView.msg.setImageResource(R.drawable.msg_black);
                        // The divider line appears only once the white bar is fully opaque, which
                        // is after two steps of scrolling.
                        if (y < startHeight + stepHeight * 2) {
                            titleLine.setVisibility(View.GONE);
                            titleView.setAlpha((float) (y - startHeight - stepHeight) / stepHeight);
                        } else {
                            titleLine.setVisibility(View.VISIBLE);
                            titleView.setAlpha(1);
                        }

                }

                // Runs on every scroll event so the status bar style follows the same first-band
                // threshold as the title bar.
                setStatusBarTextLight();

            }
        });

        // Receives the unread message count that other parts of the app broadcast locally. The
        // matching unregister is in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellatia.fakao.action.ACTION_MESSAGE_NUM");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        return v;
    }

    /**
     * Picks the host's transparent status bar while the header is still inside the first scroll
     * band, and the opaque one after it. The guard stops a hidden or detached fragment from
     * changing the status bar that another tab owns.
     */
    private void setStatusBarTextLight() {
        if (getActivity() == null || getActivity().isFinishing() || !isVisible()) {
            return;
        }
        // Reads the scroll view's own getScrollY rather than the value passed to onMyScroll. That
        // lets it also run from onHiddenChanged, where no scroll event exists.
        if (scrollView.getScrollY() < startHeight + stepHeight) {
            ((MainActivity)getActivity()).setStatusBarFullTransparent(true);
        } else {
            ((MainActivity)getActivity()).setStatusBarFullTransparent(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTop();
        // Read before the login check but only used in the signed-in branch, so a missing UserInfo
        // while signed out is never touched here.
        UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
        if (MyApplication.getMyApplication().checkIsLogin()) {
            getResources().getDrawable(R.drawable.icon_default_avatar);
            // Glide ties the request to this fragment's lifecycle. GlideOption supplies the
            // avatar-specific options.
            Glide.with(this).load(userInfo.getAvatar()).apply(GlideOption.getAvatarOpt()).into(avatar);
            nick.setText(userInfo.getShowName());
            nick.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_dark));
            // The percent formatter multiplies by 100 and keeps at most two decimals. For example,
            // a learn rank of 0.8567 becomes "85.67%" and an error rate of 0.5 becomes "50%". The
            // same formatter is reused for all three figures.
            NumberFormat num = NumberFormat.getPercentInstance();
            num.setMaximumFractionDigits(2);
            String percent = "领先" + num.format(userInfo.getLearnRank());
            studyProgress.setText(percent);
            percent = num.format(userInfo.getErrorRate());
            errorRate.setText(percent);
            percent = "超越" + num.format(userInfo.getExamRank());
            rankInClass.setText(percent);
            edit.setVisibility(View.VISIBLE);
            phone.setVisibility(View.VISIBLE);
            // Shows the user's identifier with a fixed prefix when it is non-empty, and falls back
            // to the raw phone number otherwise.
            if (!TextUtils.isEmpty(userInfo.getIdentifier())) {
                phone.setText(String.format("晨曦号：%s", userInfo.getIdentifier()));
            } else {
                phone.setText(userInfo.getPhone());
            }
            bindWxSpot.setVisibility(userInfo.getIsBindWeChat() == 1 ? View.GONE : View.VISIBLE);
            // Hidden first so a badge from an earlier resume can't stay visible when the user's
            // VIP state has changed. Each branch below shows it again only for a matching state.
            vip.setVisibility(View.INVISIBLE);
            // For the typeFashuo app type the level card and rank row are hidden. Only a plain VIP
            // flag of 1 earns a badge, with its own image.
            if (MainActivity.getCurrentAppType() == MainActivity.typeFashuo) {
                levelLayout.setVisibility(View.GONE);
                if (userInfo.getIsVip() == 1) {
                    vip.setImageResource(R.drawable.vip_fashuo);
                    vip.setVisibility(View.VISIBLE);
                }
                rank.setVisibility(View.GONE);
                rankLine.setVisibility(View.GONE);
            } else {
                rank.setVisibility(View.VISIBLE);
                rankLine.setVisibility(View.VISIBLE);
                levelLayout.setVisibility(View.VISIBLE);
                // A forecast of zero or less counts as "not enough answers". The score and unit
                // views are hidden, and the title gets a larger text size to fill the card alone.
                if (userInfo.getForecast() > 0) {
                    forecastTitle.setText("法考客观题成绩预估");
                    forecastTitle.setTextSize(14);
                    forecastScore.setVisibility(View.VISIBLE);
                    forecastUnit.setVisibility(View.VISIBLE);
                    forecastScore.setText(String.valueOf(userInfo.getForecast()));
                    forecastString.setText(userInfo.getLastYearHint());
                } else {
                    forecastTitle.setText("暂无预估成绩");
                    forecastTitle.setTextSize(16);
                    forecastScore.setVisibility(View.GONE);
                    forecastUnit.setVisibility(View.GONE);
                    forecastString.setText("您的答题量还不够，无法预估成绩");
                }
                // Badge priority: both flags set gives the combined badge, then the isVip badge
                // alone, then the subjective badge alone. With neither set it stays invisible from
                // the reset above.
                if (userInfo.getIsVip() == 1 && userInfo.getIsSubjectiveVip() == 1) {
                    vip.setImageResource(R.drawable.vip_fakao);
                    vip.setVisibility(View.VISIBLE);
                } else if (userInfo.getIsVip() == 1) {
                    vip.setImageResource(R.drawable.vip_ke);
                    vip.setVisibility(View.VISIBLE);
                } else if (userInfo.getIsSubjectiveVip() == 1) {
                    vip.setImageResource(R.drawable.vip_zhu);
                    vip.setVisibility(View.VISIBLE);
                }
                // The fraction is scaled to a whole percent by truncation, so 0.849 gives 84 and
                // lands in the 70 band. Bands: 85 and up is l5, 70 is l4, 55 is l3, 40 is l2,
                // anything lower is l1.
                int forecastPercent = (int) (userInfo.getForecastPercent() * 100);
                if (forecastPercent >= 85) {
                    forecastIc.setImageResource(R.drawable.study_l5);
                } else if (forecastPercent >= 70) {
                    forecastIc.setImageResource(R.drawable.study_l4);
                } else if (forecastPercent >= 55) {
                    forecastIc.setImageResource(R.drawable.study_l3);
                } else if (forecastPercent >= 40) {
                    forecastIc.setImageResource(R.drawable.study_l2);
                } else {
                    forecastIc.setImageResource(R.drawable.study_l1);
                }
            }
            // Runs on every resume so the new-answer mark reflects the server after returning from
            // another screen.
            getCheckNewAnswer();
        } else {
            // Signed-out view: the avatar, name and three statistics show placeholder text, and
            // the name turns blue as a prompt that tapping the avatar row opens the login screen.
            levelLayout.setVisibility(View.GONE);
            avatar.setImageResource(R.drawable.icon_default_avatar);
            edit.setVisibility(View.GONE);
            phone.setVisibility(View.GONE);
            vip.setVisibility(View.GONE);
            nick.setText("点我登录");
            nick.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_blue));
            edit.setVisibility(View.GONE);
            studyProgress.setText("暂无");
            errorRate.setText("暂无");
            rankInClass.setText("暂无");
            rank.setVisibility(View.GONE);
            rankLine.setVisibility(View.GONE);
        }
        // Runs in both branches: signed in it sizes the bars from UserInfo, signed out it
        // collapses them to zero width.
        refreshProgress();
    }

    /**
     * Picks one of four header images by local hour: 0–6 gives top1, 7–11 top2, 12–18 top3, 19–23
     * top4. For example, 15:00 falls through the 19 test and matches 12, so top3 is shown.
     */
    private void refreshTop() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour >= 19) {
            myInfoTop.setImageResource(R.drawable.my_info_top4);
        } else if (hour >= 12) {
            myInfoTop.setImageResource(R.drawable.my_info_top3);
        } else if (hour >= 7) {
            myInfoTop.setImageResource(R.drawable.my_info_top2);
        } else {
            myInfoTop.setImageResource(R.drawable.my_info_top1);
        }
    }

    /**
     * Bar widths scale linearly with the base width. For example, a 600 px base and a learn rank
     * of 0.25 give progress1 a width of 150 px.
     */
    private void refreshProgress() {
        if (MyApplication.getMyApplication().checkIsLogin()) {
            // Posted so it runs after layout, when progressBase has real dimensions; read earlier,
            // getWidth and getHeight can still be 0.
            progressBase.post(new Runnable() {
                @Override
                public void run() {
                    // UserInfo is fetched again inside the runnable, so the bars use whatever
                    // MyApplication holds when the post runs, not when it was queued.
                    UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
                    int baseHeight = progressBase.getHeight();
                    float baseWidth = progressBase.getWidth();
                    ViewGroup.LayoutParams layoutParams = progress1.getLayoutParams();
                    layoutParams.height = baseHeight;
                    layoutParams.width = (int)(userInfo.getLearnRank() * baseWidth);
                    progress1.setLayoutParams(layoutParams);
                    layoutParams = progress2.getLayoutParams();
                    layoutParams.height = baseHeight;
                    layoutParams.width = (int)(userInfo.getErrorRate() * baseWidth);
                    progress2.setLayoutParams(layoutParams);
                    layoutParams = progress3.getLayoutParams();
                    layoutParams.height = baseHeight;
                    layoutParams.width = (int)(userInfo.getExamRank() * baseWidth);
                    progress3.setLayoutParams(layoutParams);
                    // Backgrounds are set here, together with the size, so the bars pick up their
                    // colours only once they have a real width.
                    progress1.setBackgroundResource(R.drawable.progress_blue);
                    progress2.setBackgroundResource(R.drawable.progress_red);
                    progress3.setBackgroundResource(R.drawable.progress_red);
                }
            });
        } else {
            // Each bar keeps its own LayoutParams, set to width 0, so a later sign-in sizes each
            // bar alone. Height is left unchanged.
            ViewGroup.LayoutParams layoutParams = progress1.getLayoutParams();
            layoutParams.width = 0;
            progress1.setLayoutParams(layoutParams);
            layoutParams = progress2.getLayoutParams();
            layoutParams.width = 0;
            progress2.setLayoutParams(layoutParams);
            layoutParams = progress3.getLayoutParams();
            layoutParams.width = 0;
            progress3.setLayoutParams(layoutParams);
        }
     }

    /**
     * Tabs switched with hide and show do not get onResume, so this is where the header image,
     * status bar and new-answer mark are refreshed when the tab comes back. The bars are resized
     * on both hide and show.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        refreshProgress();
        if (!hidden) {
            setStatusBarTextLight();
            refreshTop();
            if (MyApplication.getMyApplication().checkIsLogin()) {
                getCheckNewAnswer();
            }
        }
    }

    @Override
    public void onDestroy() {

        // Pairs with the registration in onCreateView; without it the receiver would keep a
        // reference to this fragment and touch titleView after destruction.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);

        // Each pending request is cancelled so its callback does not run against destroyed views.
        // The onFailure handlers check isCanceled so cancellation does not surface as a network
        // error toast. newAnswer holds only the most recently started of its two calls.
        if (selectCourse != null) {
            selectCourse.cancel();
        }

        if (userExamAndLearn != null) {
            userExamAndLearn.cancel();
        }

        if (getLatestVersion != null) {
            getLatestVersion.cancel();
        }

        if (listByUser != null) {
            listByUser.cancel();
        }

        if (memoryCheckIn != null) {
            memoryCheckIn.cancel();
        }

        if (practiceHistory != null) {
            practiceHistory.cancel();
        }

        if (globalSetting != null) {
            globalSetting.cancel();
        }

        if (rankCall != null) {
            rankCall.cancel();
        }

        if (newAnswer != null) {
            newAnswer.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Signed-out taps never reach the switch: only the avatar row leads to login, and every
        // other id shows the no-login dialog.
        if (!MyApplication.getMyApplication().checkIsLogin()) {
            //not login.
            if (v.getId() == R.id.avatar_layout ) {
                LoginActivity.startInstanceActivity(getContext());
            } else {
                DialogUtil.showNoLoginDialog(getContext());
            }
            return;
        }

        // Rows that need server data (rank, course, memory, history, question lists, judge,
        // version) start a request and open their screen from the callback. The rest open their
        // activity at once.
        switch (v.getId()) {
            case R.id.avatar_layout:
                MyDetailInfoActivity.startInstanceActivity(getContext());
                break;
            case R.id.rank:
                getRank();
                break;
            case R.id.my_course:
                getMyCourse();
                break;
            case R.id.cache_manager:
                CacheCourseActivity.startInstanceActivity(getContext());
                break;
            case R.id.memory:
                // For the typeFashuo app type, a VIP flag of exactly 2 blocks the memory screen
                // with a toast. Any other flag value, and every other app type, proceeds to
                // memoryCheckIn.
                if (MainActivity.getCurrentAppType() == MainActivity.typeFashuo) {
                    if (MyApplication.getMyApplication().getUserInfo().getIsVip() == 2) {
                        MyApplication.getMyApplication().toast("您不是法硕VIP", Toast.LENGTH_SHORT);
                        break;
                    }
                }
                memoryCheckIn();
                break;
            case R.id.error_book:
                ErrorBookActivity.startInstanceActivity(getContext());
                break;
            case R.id.collection_book:
                CollectionActivity.startInstanceActivity(getContext());
                break;
            case R.id.note_book:
                NoteListActivity.startInstanceActivity(getContext());
                break;
            // Opens the type-1 question list and also asks the server to clear the new-answer
            // flag. The two requests run in parallel, with no order between them.
            case R.id.clear_error_boot:
                getQuestion(1);
                setNewAnswerNull();
                break;
            case R.id.history:
                getHistory();
                break;
            case R.id.plan:
                PlanActivity.startInstanceActivity(getActivity());
                break;
            case R.id.handout_question:
                getQuestion(2);
                break;
            // Passing true shows the loading dialog and a toast with the server message when the
            // user has already appraised. Otherwise JudgeActivity opens.
            case R.id.judge:
                isAppraiseTeacher(true);
                break;
            case R.id.complain:
                ComplainListActivity.startInstanceActivity(getContext());
                break;
            case R.id.off_work:
                OffWorkActivity.startInstantActivity(getActivity());
                break;
            case R.id.usual_question:
                WebActivity.startWebActivity(getActivity(), getString(R.string.usual_question_url),"常见问题");
                break;
            case R.id.version_layout:
                checkVersion(true);
                break;
            // The settings icon in the title bar, given this listener in onCreateView.
            case R.id.right1_:
                SettingActivity.startInstanceActivity(getActivity());
                break;
        }
    }


    /**
     * Pending course request; stored so onDestroy can cancel it.
     */
    private Call<BaseResponse> selectCourse;
    public void getMyCourse() {
        // The loading dialog comes from the base class. It is closed in onResponse and, for
        // failures that were not cancelled, in onFailure.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        // Every request in this class sends a JSON object as the body with a UTF-8 JSON media
        // type. Here the body holds only the user id.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        selectCourse = RestClient.getStudyApiInterface().selectCourse(body);
        selectCourse.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                remindDialog.dismiss();
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        // A business code other than 0 is handed to ResponseDeal. Only code 0 is
                        // treated as success with a usable data string.
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            JSONArray jsonArray = JSONArray.parseArray(response.body().getData());
                            // Keys 1, 2 and 3 are added first so the map always lists those groups
                            // in that order and each exists even when empty. A course with an
                            // unknown type gets a new group added after them, and a missing type
                            // gives a null key, which LinkedHashMap accepts.
                            Map<Integer, JSONArray> courseList = new LinkedHashMap<Integer, JSONArray>();
                            courseList.put(1,new JSONArray());
                            courseList.put(2,new JSONArray());
                            courseList.put(3,new JSONArray());
                            List<Integer> courseIdList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject temp = jsonArray.getJSONObject(i);
                                Integer type = temp.getInteger("type");
                                // Type 4 courses are grouped under key 2, but setType below still
                                // stores the raw value, so the course itself keeps type 4.
                                if (type != null && type == 4) {
                                    type = 2;
                                }
                                JSONArray array;
                                if (courseList.get(type) == null) {
                                    array = new JSONArray();
                                } else {
                                    array = courseList.get(type);
                                }
                                Course course = new Course();
                                course.setId(temp.getIntValue("courseId"));
                                course.setTagId(temp.getIntValue("tagId"));
                                course.setCover(temp.getString("courseImgUrl"));
                                course.setName(temp.getString("name"));
                                course.setTeacher(temp.getString("teacherName"));
                                course.setType(temp.getInteger("type"));
                                course.setPlanCourseId(temp.getInteger("planCourseId"));
                                course.setCoursePdfUrl(temp.getString("coursePdfUrl"));
                                course.setIsSubjective(temp.getIntValue("isSubjective"));
                                // Defaults the VIP flag to 2 when the key is absent, the same
                                // value onClick treats as non-VIP for the memory check.
                                if (temp.containsKey("isVip")) {
                                    course.setIsVip(temp.getInteger("isVip"));
                                } else {
                                    course.setIsVip(2);
                                }
                                course.setLearnNum(temp.getIntValue("num"));

                                // A course id seen before is skipped in every group, so the first
                                // occurrence wins. Example: entries (id 5, type 4), (id 5, type
                                // 1), (id 7, type 3) put 5 in group 2 and 7 in group 3, leaving
                                // group 1 empty.
                                if (!courseIdList.contains(course.getId())) {
                                    courseIdList.add(course.getId());
                                    array.add(course);
                                    courseList.put(type, array);
                                }
                            }

                            // The response can arrive after the user has left, so the cache write
                            // and navigation are skipped when the activity is gone or finishing.
                            // The whole map is saved with the group list 1 and 2 before
                            // MyCourseActivity opens.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                DBManager.getInstance().saveCourses(getActivity(), courseList, new int[]{1, 2});
                                MyCourseActivity.startInstanceActivity(getActivity(), courseList);
                            }
                        }
                    } else {
                        MyLog.d(TAG, "selectCourse result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("selectCourse", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // A cancelled call returns at once without dismissing the dialog, since
                // cancellation only comes from onDestroy here.
                if (call.isCanceled()) {
                    return;
                }
                remindDialog.dismiss();
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    /**
     * Pending profile request, started from onCreateView when a session exists.
     */
    private Call<BaseResponse> userExamAndLearn;
    public void getMyInfo() {
        // The host's IM login is called with stage 1 before the request and stage 2 after it
        // finishes, on both success and failure.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).loginIM(1);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        MyLog.d("dev",MyApplication.getMyApplication().getUserInfo().toString());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        userExamAndLearn = RestClient.getStudyApiInterface().userExamAndLearn(body);
        userExamAndLearn.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            // The server data replaces the whole UserInfo. The stored token is
                            // copied over first so the session survives the replacement.
                            UserInfo userInfo = JSON.toJavaObject(JSON.parseObject(result.getData()), UserInfo.class);
                            UserInfo oldUserInfo = MyApplication.getMyApplication().getUserInfo();
                            userInfo.setToken(oldUserInfo.getToken());
                            // The phone number is saved to preferences before the new UserInfo is
                            // published.
                            SharedPreferencesUtil.savePhone(getActivity(), userInfo.getPhone(),null);
                            MyApplication.getMyApplication().setUserInfo(userInfo);

                            // Calls onResume directly to redraw the header, badge, forecast and
                            // bars from the new UserInfo. That also starts another new-answer
                            // check.
                            onResume();
                            //获取用户的IM登录信息.
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).loginIM(2);
                            }
                        }
                    } else {
                        MyLog.d(TAG, "userExamAndLearn result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("userExamAndLearn", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                MyLog.e(TAG, "onFailure");
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).loginIM(2);
                }
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    /**
     * Pending version request, shared by the silent startup check and the manual check from the
     * version row.
     */
    private Call<BaseResponse> getLatestVersion;
    /**
     * isShowDialog picks the outcome. With true the user sees either the new-version dialog or a
     * toast saying this is the latest version. With false only the host's update flag is set. The
     * loading dialog is shown in both modes.
     */
    public void checkVersion(final boolean isShowDialog) {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        // The body carries only a fixed type value of 2.
        jsonObject.put("type", 2);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        getLatestVersion = RestClient.getStudyApiInterface().getLatestVersion(body);
        getLatestVersion.enqueue(new Callback<BaseResponse>() {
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
                            VersionEntry versionEntry = JSON.toJavaObject(JSON.parseObject(result.getData()), VersionEntry.class);

                            // Both modes compare the server's versionCode with the installed one;
                            // only a strictly greater server value counts as newer. With equal
                            // codes the manual check reports the latest version and the silent
                            // check sets the flag to false.
                            if (isShowDialog) {
                                if (versionEntry.getVersionCode() > APKVersionCodeUtils.getVersionCode(getActivity())) {
                                    DialogUtil.showNewVersionDialog(getActivity(), versionEntry);
                                } else {
                                    MyApplication.getMyApplication().toast("当前已是最新版本", Toast.LENGTH_LONG);
                                }
                            } else {
                                ((MainActivity)getActivity()).setUpdate(versionEntry.getVersionCode() > APKVersionCodeUtils.getVersionCode(getActivity()));
                            }
                        }
                    } else {
                        MyLog.d(TAG, "userExamAndLearn result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("userExamAndLearn", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
                remindDialog.dismiss();
            }
        });
    }

    /**
     * Pending question-list request; the same field serves both list types.
     */
    private Call<BaseResponse> listByUser;
    /**
     * type 1 opens QuestionListActivity and any other value opens HandoutQuestionListActivity. The
     * raw data string is passed on unparsed.
     */
    public void getQuestion(final int type) {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("type", type);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        listByUser = RestClient.getStudyApiInterface().listByUser(body);
        listByUser.enqueue(new Callback<BaseResponse>() {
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
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            if (type == 1) {
                                QuestionListActivity.startInstanceActivity(getActivity(), result.getData());
                            } else {
                                HandoutQuestionListActivity.startInstanceActivity(getActivity(), result.getData());
                            }
                        }
                    } else {
                        MyLog.d(TAG, "listByUser result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("listByUser", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Closes the dialog even for cancelled calls, then only reports errors for calls
                // that were not cancelled.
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
     * Pending practice-history request.
     */
    private Call<BaseResponse> practiceHistory;
    public void getHistory() {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", MyApplication.getMyApplication().getUserInfo().getId());
        // Asks for the first page of 20 rows with type 1, so the history screen starts from that
        // page.
        jsonObject.put("pageRow", 20);
        jsonObject.put("pageNum", 1);
        jsonObject.put("type", 1);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject
                .toJSONString());
        // Sent through a different client from the other requests in this class, and with the key
        // userId rather than ruserId.
        practiceHistory = RestClient.getMockApiInterface().practiceHistory(body);
        practiceHistory.enqueue(new Callback<BaseResponse>() {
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
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            // Guarded because this response can arrive after the fragment has been
                            // detached.
                            if (getActivity() != null) {
                                PracticeHistoryActivity.startInstanceActivity(getActivity(), result.getData());
                            }
                        }
                    } else {
                        MyLog.d(TAG, "listExam result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("listExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                remindDialog.dismiss();
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }


    /**
     * Pending appraisal check. Not listed in onDestroy, so it is the one request here that is
     * never cancelled there.
     */
    private Call<BaseResponse> isAppraiseTeacher;
    /**
     * showHint controls only the loading dialog and the toast. When the server says no appraisal
     * exists yet, JudgeActivity opens in both modes, including the silent call from onCreateView.
     */
    public void isAppraiseTeacher(final boolean showHint) {
        if (showHint && !remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject
                .toJSONString());
        isAppraiseTeacher = RestClient.getStudyApiInterface().isAppraiseTeacher(body);
        isAppraiseTeacher.enqueue(new Callback<BaseResponse>() {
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
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            // Boolean.parseBoolean treats only "true", in any letter case, as
                            // true. Null or any other text reads as false and therefore opens
                            // JudgeActivity.
                            boolean isAppraise = Boolean.parseBoolean(result.getData());
                            if (isAppraise) {
                                if (showHint) {
                                    MyApplication.getMyApplication().toast(result.getMsg(), Toast.LENGTH_SHORT);
                                }
                            } else {
                                if (getActivity() != null) {
                                    startActivity(new Intent(getActivity(), JudgeActivity.class));
                                }
                            }
                        }
                    } else {
                        MyLog.d(TAG, "isAppraiseTeacher result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("isAppraiseTeacher", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                // Unlike most callbacks here, this one does not check isCanceled, so it always
                // dismisses and toasts.
                remindDialog.dismiss();
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    /**
     * Pending memory check-in request; it is also cancelled before each new one is sent.
     */
    private Call<BaseResponse> memoryCheckIn;
    public void memoryCheckIn(){
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }

        // Cancelling the previous call first keeps repeated taps from opening MemoryListActivity
        // twice. The cancelled call's onFailure stays silent because of the isCanceled check.
        if (memoryCheckIn != null) {
            memoryCheckIn.cancel();
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject
                .toJSONString());
        memoryCheckIn = RestClient.getManagerClient().memoryCheckIn(body);
        memoryCheckIn.enqueue(new Callback<BaseResponse>() {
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
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            JSONObject object = JSON.parseObject(result.getData());
                            object.getString("lastRecordDay");
                            // fastjson's value getters return false and 0 for missing keys, so a
                            // bare object opens the list as not checked in with zero records.
                            boolean already = object.getBooleanValue("already");
                            int recordCount = object.getIntValue("recordCount");
                            if (getActivity() != null) {
                                MemoryListActivity.startInstanceActivity(getActivity(), already, recordCount);
                            }
                        }
                    } else {
                        MyLog.d(TAG, "memoryCheckIn result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("memoryCheckIn", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                remindDialog.dismiss();
                if (!call.isCanceled()) {
                    MyLog.e(TAG, "memoryCheckIn onFailure");
                    t.printStackTrace();
                    MyApplication.getMyApplication().toastNetFailure();
                }
            }
        });
    }

    /**
     * Public so the host can push a later version result. The null check covers calls that arrive
     * before onCreateView has found the view.
     */
    public void setRed(boolean isUpdate) {
        MyLog.e(TAG, "isUpdate" + isUpdate);
        MyLog.e(TAG, "red:" + (red == null));
        if (red != null) {
            if (isUpdate) {
                red.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE, so the dot keeps its space and the layout does not
                // shift when it toggles.
                red.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Pending request for the user's saved preferences on the server.
     */
    private Call<BaseResponse> globalSetting;
    /**
     * Copies server-side preferences into local SharedPreferences. Each mode field uses 0 for "not
     * set", and a field that is 0 or less leaves the local value untouched.
     */
    private void getGlobalSetting(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject
                .toJSONString());
        globalSetting = RestClient.getStudyApiInterface().getGlobalSetting(body);
        globalSetting.enqueue(new Callback<BaseResponse>() {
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
                            // The local variable shadows the Call field of the same name, so the
                            // field still holds the call for onDestroy.
                            GlobalSetting globalSetting = JSON.parseObject(result.getData(), GlobalSetting.class);
                            if (globalSetting != null) {
                                // Night mode value 2 means on; any other positive value means off.
                                if (globalSetting.getModeNight() > 0) {
                                    SharedPreferencesUtil.setNightMode(getActivity(), globalSetting.getModeNight() == 2);
                                }
                                // Server values are one-based and local ones zero-based: font
                                // size, topic export, note export and study mode are all stored
                                // minus 1. For example, a server value of 3 is saved as 2.
                                if (globalSetting.getModeFontSize() > 0) {
                                    SharedPreferencesUtil.setTextSize(getActivity(), globalSetting.getModeFontSize() - 1);
                                }
                                if (globalSetting.getModeDownloadTopic() > 0) {
                                    SharedPreferencesUtil.saveTopicExportMode(getActivity(), globalSetting.getModeDownloadTopic() - 1);
                                }
                                if (globalSetting.getModeDownloadNote() > 0) {
                                    SharedPreferencesUtil.saveNoteExportMode(getActivity(), globalSetting.getModeDownloadNote() - 1);
                                }
                                // For these three switches (see answer, auto page, remove wrong),
                                // 1 means on and any other positive value means off.
                                if (globalSetting.getModeSeeAnswer() > 0) {
                                    SharedPreferencesUtil.saveAutoCheckAnswer(getActivity(), globalSetting.getModeSeeAnswer() == 1);
                                }
                                // Only values 1 to 3 are used, as an index into 10, 20 and 40
                                // questions; for example, 2 saves 20. Values of 4 or more are
                                // ignored, so the array is never read out of bounds.
                                if (globalSetting.getModeDrawTopicNum() > 0 && globalSetting.getModeDrawTopicNum() < 4) {
                                    SharedPreferencesUtil.saveTopicNum(getActivity(), new int[]{10, 20, 40}[globalSetting.getModeDrawTopicNum() - 1]);
                                }
                                if (globalSetting.getModeAutoPage() > 0) {
                                    SharedPreferencesUtil.saveAutoPage(getActivity(), globalSetting.getModeAutoPage() == 1);
                                }
                                if (globalSetting.getModeRemoveWrong() > 0) {
                                    SharedPreferencesUtil.saveAutoRemoveError(getActivity(), globalSetting.getModeRemoveWrong() == 1);
                                }
                                if (globalSetting.getModeStudy() > 0) {
                                    SharedPreferencesUtil.saveStudyMode(getActivity(), globalSetting.getModeStudy() - 1);
                                }
                            }
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                        }
                    } else {
                        MyLog.d(TAG, "listExam result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("listExam", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }


    /**
     * Pending rank request.
     */
    private Call<BaseResponse> rankCall;
    public void getRank() {
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        // Sends isVip as 1 when isOneVip is true and 2 otherwise, matching the 1/2 convention of
        // the other VIP flags.
        jsonObject.put("isVip", MyApplication.getMyApplication().getUserInfo().isOneVip() ? 1 : 2);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject
                .toJSONString());
        rankCall = RestClient.getStudyApiInterface().getRank(body);
        rankCall.enqueue(new Callback<BaseResponse>() {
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
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            // An empty or null data string opens nothing; the dialog is already
                            // closed and no message is shown.
                            if (!TextUtils.isEmpty(result.getData())) {
                                if (getActivity() != null) {
                                    RankActivity.startInstanceActivity(getActivity(), result.getData());
                                }
                            }

                        }
                    } else {
                        MyLog.d(TAG, "isAppraiseTeacher result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("isAppraiseTeacher", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                remindDialog.dismiss();
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    /**
     * Pending new-answer check. setNewAnswerNull stores its call in the same field, so onDestroy
     * cancels whichever of the two was started last.
     */
    private Call<BaseResponse> newAnswer;
    /**
     * Runs without a loading dialog, because it is called on every resume and show of the tab.
     */
    public void getCheckNewAnswer() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject
                .toJSONString());
        newAnswer = RestClient.getStudyApiInterface().checkNewAnswer(body);
        newAnswer.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                            if (newAnswerIc != null) {
                                // Only the text "true", in any letter case, shows the mark; null
                                // or any other data hides it. The null check covers responses that
                                // arrive with no view.
                                if ("true".equalsIgnoreCase(result.getData())) {
                                    newAnswerIc.setVisibility(View.VISIBLE);
                                } else {
                                    newAnswerIc.setVisibility(View.GONE);
                                }
                            }
                        }
                    } else {
                        MyLog.d(TAG, "isAppraiseTeacher result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("isAppraiseTeacher", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    /**
     * Clears the new-answer flag on the server and hides the mark only after a successful reply,
     * so a failed request leaves the mark visible.
     */
    public void setNewAnswerNull() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject
                .toJSONString());
        newAnswer = RestClient.getStudyApiInterface().setNullForNoAnswer(body);
        newAnswer.enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                MyLog.d(TAG, "Status Code = " + response.code());
                if (response.isSuccessful()) {
                    BaseResponse result = response.body();
                    if (result != null) {
                        if (result.getCode() != 0) {
                            ResponseDeal.dealResponse(result);
                        } else {
                            if (newAnswerIc != null) {
                                newAnswerIc.setVisibility(View.GONE);
                            }
                            MyLog.d(TAG, "response = " + JSON.toJSONString(result));
                        }
                    } else {
                        MyLog.d(TAG, "isAppraiseTeacher result == null");
                    }
                } else {
                    ResponseDeal.dealHttpResponse("isAppraiseTeacher", response.code());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                MyLog.e(TAG, "onFailure");
                t.printStackTrace();
                MyApplication.getMyApplication().toastNetFailure();
            }
        });
    }

    /**
     * Created with the fragment and registered in onCreateView. It reads no state beyond
     * titleView.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sellatia.fakao.action.ACTION_MESSAGE_NUM".equals(intent.getAction())) {
                // A broadcast without the count extra sets the count to 0.
                int num = intent.getIntExtra("num", 0);
                titleView.setMsgCount(num);
            }
        }
    };
}
