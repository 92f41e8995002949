package com.sellatia.fakao.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.fragment.CourseFragment;
import com.sellatia.fakao.fragment.MyInfoFragment;
import com.sellatia.fakao.fragment.PracticeFragment;
import com.sellatia.fakao.fragment.forum.ForumFragment;
import com.sellatia.fakao.fragment.im.IMFragment;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.net.RestClient;
import com.sellatia.fakao.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The main screen: the course, question bank, forum, chat and "my" tabs under one bottom bar.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    public static final int typeFakao = 1;
    public static final int typeFashuo = 2;
    private static int currentAppType = typeFakao;

    /**
     * The study-time choices in minutes, as the server last sent them.
     */
    public static String[] time = {};

    /**
     * Questions to teachers the user may still ask today, by kind (1 objective, 2 subjective, 3
     * handout), as the server counts them; -1 until fetched.
     */
    private static int[] questionTimes = {-1, -1, -1, -1};
    private static int questionType = 1;

    public boolean isUpdate;

    private List<Fragment> fragments = new ArrayList<>();
    private IMFragment imFragment;
    private TextView[] tabs;
    private int current = -1;

    public static int getCurrentAppType() {
        return currentAppType;
    }

    public static void setCurrentAppType(int type) {
        currentAppType = type == typeFashuo ? typeFashuo : typeFakao;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setCurrentAppType(SharedPreferencesUtil.getAppType(this));
        tabs = new TextView[]{findViewById(R.id.tab_course), findViewById(R.id.tab_practice), findViewById(R.id.tab_forum),
                findViewById(R.id.tab_im), findViewById(R.id.tab_my)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        imFragment = new IMFragment();
        fragments.add(new CourseFragment());
        fragments.add(new PracticeFragment());
        fragments.add(new ForumFragment());
        fragments.add(imFragment);
        fragments.add(new MyInfoFragment());
        // Every tab is made at once, so the "my" tab can sign in to IM and the chat tab can count
        // unread messages before they are shown; all but the first are hidden once their views
        // exist (onPostCreate), since the tabs redraw themselves in onHiddenChanged.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment restored = getSupportFragmentManager().findFragmentByTag("tab" + i);
            if (restored != null) {
                fragments.set(i, restored);
            } else {
                transaction.add(R.id.main_content, fragments.get(i), "tab" + i);
            }
        }
        transaction.commit();
        imFragment = (IMFragment) fragments.get(3);
        getQuestionTimes(3);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        showTab(0);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == v) {
                showTab(i);
            }
        }
    }

    private void showTab(int index) {
        if (index == current) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (i == index) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
        }
        current = index;
    }

    public void setUpdate(boolean update) {
        isUpdate = update;
    }

    /**
     * Step 1 shows that the chat tab is signing in, step 2 signs in to IM with the user's
     * identifier; the chat tab does both.
     */
    public void loginIM(int step) {
        imFragment.loginIM(step);
    }

    /**
     * Asks the server how many questions of this kind the user may still ask today.
     */
    public static void getQuestionTimes(final int type) {
        questionType = type;
        if (!MyApplication.getMyApplication().checkIsLogin()) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ruserId", MyApplication.getMyApplication().getUserInfo().getId());
        jsonObject.put("type", type);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toJSONString());
        RestClient.getStudyApiInterface().getQuestionTimes(body).enqueue(new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse result = response.body();
                if (response.isSuccessful() && result != null && result.getCode() == 0) {
                    questionTimes[type] = JSON.parseObject(result.getData()).getIntValue("times");
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
            }
        });
    }

    private static boolean canAdd(int type) {
        if (questionTimes[type] == 0) {
            MyApplication.getMyApplication().toast("今日提问次数已用完", Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    public static boolean canAddQuestion() {
        return canAdd(questionType);
    }

    public static boolean canAddHandOutQuestion() {
        return canAdd(3);
    }

    /**
     * A question was asked: one fewer is left today.
     */
    public static void addQuestionTimes() {
        if (questionTimes[questionType] > 0) {
            questionTimes[questionType]--;
        }
    }
}
