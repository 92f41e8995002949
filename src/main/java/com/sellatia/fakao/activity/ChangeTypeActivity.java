/*
 * Lets the user pick one of two exam types, either on first launch (both images shown, back
 * ignored) or from settings (one image showing the current type and a button that switches to the
 * other). The chosen type is written to shared preferences before returning to the main screen; on
 * first launch a one-shot GIF plays first and navigation waits for its total length. Tapping the
 * title five times in quick succession opens an environment chooser that saves the choice, clears
 * the login token, logs out of the IM SDK and exits the process.
 */
package com.sellatia.fakao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.sellatia.fakao.ActivityCollector;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.dialog.SingleChooseDialog;
import com.sellatia.fakao.entry.UserInfo;
import com.sellatia.fakao.log.MyLog;
import com.sellatia.fakao.provider.DBManager;
import com.sellatia.fakao.util.SharedPreferencesUtil;
import com.sellatia.fakao.widget.TitleView;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ChangeTypeActivity extends BaseActivity {
    /**
     * Values for the "type" extra; onCreate treats anything other than typeFirst as the settings
     * layout.
     */
    public static int typeFirst = 1;
    public static int typeSetting = 2;
    TitleView titleView;
    int type;
    ImageView fashuo, fakao;
    int appType;
    TextView label;
    TextView submit;
    /**
     * Counts title taps; runnable resets the count after 1.5 s with no tap.
     */
    int clickTimes = 0;
    Handler handler;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            clickTimes = 0;
        }
    };

    public static void startInstanceActivity(Context context, int type) {
        Intent intent = new Intent();
        intent.setClass(context, ChangeTypeActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_type);
        // A missing extra defaults to first-launch mode.
        type = getIntent().getIntExtra("type", typeFirst);
        titleView = findViewById(R.id.title_view);
        fashuo = findViewById(R.id.fashuo_anim);
        fakao = findViewById(R.id.fakao_anim);
        label = findViewById(R.id.label);
        submit = findViewById(R.id.submit);
        fashuo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        fakao.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        if (type == typeFirst) {
            titleView.setTitle("请选择要参加的考试类型");
            label.setVisibility(View.VISIBLE);
            submit.setVisibility(View.GONE);
        } else {
            titleView.setTitle("考试类型切换");
            label.setVisibility(View.GONE);
            submit.setVisibility(View.VISIBLE);
            // In settings only the fashuo view is visible, and it shows a background image for the
            // current type rather than an animation.
            fakao.setVisibility(View.GONE);
            fashuo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Read once here; the submit button switches relative to this value.
            appType = SharedPreferencesUtil.getAppType(this);
            titleView.setBackListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            if (appType == MainActivity.typeFakao) {
                submit.setText("切换为法硕");
                fashuo.setImageResource(R.drawable.fakao_bg);
            } else {
                submit.setText("切换为法考");
                fashuo.setImageResource(R.drawable.fashuo_bg);
            }
        }
        handler = new Handler();
        titleView.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap cancels the pending reset and posts it again, so taps keep counting
                // while each comes within 1500 ms of the last. Five taps one second apart open the
                // chooser, a two-second pause resets the count to zero, and a sixth quick tap
                // raises it to 6 without reopening.
                handler.removeCallbacks(runnable);
                clickTimes++;
                if (clickTimes == 5) {
                    showChoose();
                }
                handler.postDelayed(runnable, 1500);
            }
        });
    }

    private void showChoose() {
        // The chosen position, 0, 1 or 2, is what gets stored as the URL type.
        String[] content = {"test", "release", "正式"};
        SingleChooseDialog singleChooseDialog = new SingleChooseDialog(this, "环境选择", content, new SingleChooseDialog.OnOKClickListener() {
            @Override
            public void onClick(int position) {
                MyLog.d("dbg", "切环境" + position);
                SharedPreferencesUtil.setUrlType(ChangeTypeActivity.this, position);
                // One second after saving, the session is torn down: the token is cleared in the
                // stored user info, local draw-topic data is deleted, IM logout starts, all
                // activities finish and the process exits. The logout callbacks are empty, so the
                // exit does not wait for them.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UserInfo userInfo = MyApplication.getMyApplication().getUserInfo();
                        userInfo.setToken(null);
                        MyApplication.getMyApplication().setUserInfo(userInfo);
                        DBManager.getInstance().deleteLocalDrawTopic(ChangeTypeActivity.this);
                        TIMManager.getInstance().logout(new TIMCallBack() {
                            @Override
                            public void onError(int i, String s) {

                            }

                            @Override
                            public void onSuccess() {
                            }
                        });
                        ActivityCollector.finishAct();
                        System.exit(0);
                    }
                }, 1000);
            }
        });
        // A stored value of -1 means no earlier choice; any other value is preselected in the
        // dialog.
        if (SharedPreferencesUtil.getUrlType(this) != -1) {
            singleChooseDialog.setChoosePosition(SharedPreferencesUtil.getUrlType(this));
        }
        singleChooseDialog.show();
    }

    @Override
    public void onBackPressed() {
        // In first-launch mode back is ignored, so a type must be chosen.
        if (type == typeSetting) {
            super.onBackPressed();
        }
    }

    /**
     * Submit toggles the stored type between the two values and returns to the main activity
     * without animation; the image clicks store their own type and start its animation.
     */
    public void onChangeTypeClick(View view) {
        switch (view.getId()) {
            case R.id.submit:
                if (appType == MainActivity.typeFakao) {
                    SharedPreferencesUtil.setAppType(this, MainActivity.typeFashuo);
                } else {
                    SharedPreferencesUtil.setAppType(this, MainActivity.typeFakao);
                }
                ActivityCollector.toMainActivity(this);
                finish();
                break;
            case R.id.fashuo_anim:
                // In settings the image is only a picture, so a click on it returns before
                // clickability is changed.
                if (type != typeSetting) {
                    SharedPreferencesUtil.setAppType(this, MainActivity.typeFashuo);
                    startAnim(MainActivity.typeFashuo);
                } else {
                    return;
                }
                break;
            case R.id.fakao_anim:
                SharedPreferencesUtil.setAppType(ChangeTypeActivity.this, MainActivity.typeFakao);
                startAnim(MainActivity.typeFakao);

                break;
        }
        // After a choice both images stop taking clicks, so a second tap cannot start another
        // animation or overwrite the stored type.
        fashuo.setClickable(false);
        fakao.setClickable(false);
    }


    /**
     * Plays the chosen type's GIF once in its own image view and, after the GIF's total frame
     * time, goes to the main activity.
     */
    private void startAnim(int type) {
        Glide.with(this).asGif().load(type == MainActivity.typeFashuo ? R.drawable.fashuo_anim : R.drawable.fakao_anim)
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        try {
                            // Reflection walks GifDrawable.state, then GifState.frameLoader, then
                            // GifFrameLoader.gifDecoder, and then calls the decoder's getDelay for
                            // each frame.
                            Field gifStateField = GifDrawable.class.getDeclaredField("state");
                            gifStateField.setAccessible(true);
                            Class gifStateClass = Class.forName("com.bumptech.glide.load.resource.gif.GifDrawable$GifState");
                            Field gifFrameLoaderField = gifStateClass.getDeclaredField("frameLoader");
                            gifFrameLoaderField.setAccessible(true);
                            Class gifFrameLoaderClass = Class.forName("com.bumptech.glide.load.resource.gif.GifFrameLoader");
                            Field gifDecoderField = gifFrameLoaderClass.getDeclaredField("gifDecoder");
                            gifDecoderField.setAccessible(true);
                            Class gifDecoderClass = Class.forName("com.bumptech.glide.gifdecoder.GifDecoder");
                            Object gifDecoder = gifDecoderField.get(gifFrameLoaderField.get(gifStateField.get(resource)));
                            Method getDelayMethod = gifDecoderClass.getDeclaredMethod("getDelay", int.class);
                            getDelayMethod.setAccessible(true);
                            resource.setLoopCount(1);
                            // 设置播放次数，默认为无限循环
                            int duration = 0;
                            int count = resource.getFrameCount();
                            // 获得总帧数
                            for (int i = 0; i < count; i++) {
                                // 计算每一帧并累加，从而获得gif的总时间
                                duration += (int) getDelayMethod.invoke(gifDecoder, i);
                            }
                            // For example, three frames with delays of 100, 100 and 200 give a
                            // duration of 400, which is used as the postDelayed delay in
                            // milliseconds. Restarting from the first frame lines playback up with
                            // that timer.
                            if (resource.isRunning()) {
                                resource.stop();
                            }
                            resource.startFromFirstFrame();
                            titleView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ActivityCollector.toMainActivity(ChangeTypeActivity.this);
                                    finish();
                                }
                            }, duration);
                        } catch (NoSuchFieldException e) {
                            // Any reflection failure only prints the trace, so the timer to the
                            // main activity is not posted.
                            e.printStackTrace();
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        }
                        // Returning false lets Glide still set the drawable into the target view.
                        return false;
                    }
                }).into(type == MainActivity.typeFashuo ? fashuo : fakao);
    }

}
