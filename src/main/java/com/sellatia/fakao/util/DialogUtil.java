/*
 * Builds and shows the app's modal prompts. Apart from showEditDialog, which uses an AlertDialog,
 * and showCardHintDialog, which uses WebHintDialog, each method creates a BaseHintDialog, sets its
 * text, wires its buttons and calls show(). Each BaseHintDialog button listener dismisses the
 * dialog first and then calls the caller's callback, where one is taken, only if it is non-null,
 * so callers may pass null to just close. The dialog sits in a final local so the anonymous
 * listeners can reach it, and later tweaks such as hiding a button or title or changing the input
 * field are made after show().
 */
package com.sellatia.fakao.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.activity.LoginActivity;
import com.sellatia.fakao.dialog.BaseHintDialog;
import com.sellatia.fakao.dialog.WebHintDialog;
import com.sellatia.fakao.entry.VersionEntry;
import com.tencent.bugly.crashreport.CrashReport;

public class DialogUtil {
    /**
     * Length at or above which showEditDialog makes its hint view visible.
     */
    public static final int MAX_EDIT = 500;

    /**
     * Inflates the note layout, watches its EditText and shows an AlertDialog with save and cancel
     * buttons; cancel has no listener.
     */
    public static void showEditDialog(Context context, String oldNote) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_note, null, false);
        EditText et = (EditText) view.findViewById(R.id.edit_note);
        TextView hint = (TextView) view.findViewById(R.id.edit_note_hint);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Visibility is recalculated on every change, so deleting back below 500
                // characters hides the hint again.
                if (s.length() >= MAX_EDIT) {
                    hint.setVisibility(View.VISIBLE);
                } else {
                    hint.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        new AlertDialog.Builder(context).setTitle("笔记")
                .setView(view)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String string = et.getText().toString();
                        // The entered text is shown in a long toast through the application
                        // object, followed by the success suffix.
                        MyApplication.getMyApplication().toast(string + "保存成功", Toast.LENGTH_LONG);
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Prompt for a logged-out user; confirming closes it and then starts LoginActivity with the
     * same context.
     */
    public static void showNoLoginDialog(final Context context) {
        final BaseHintDialog dialog = new BaseHintDialog(context);
        dialog.setTitle("提示");
        dialog.setMessage("未登录，当前操作无效");
        dialog.setNoOnclickListener("取消", new BaseHintDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                dialog.dismiss();
            }
        });
        dialog.setYesOnclickListener("登录", new BaseHintDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
                LoginActivity.startInstanceActivity(context);
            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation to leave while no phone is bound; the caller's listener carries out
     * the exit after the dialog closes.
     */
    public static void showNoBindDialog(final Context context, final BaseHintDialog.onYesOnclickListener yesOnclickListener) {
        final BaseHintDialog dialog = new BaseHintDialog(context);
        dialog.setTitle("提示");
        dialog.setMessage("当前未绑定手机，登录信息无效\n请确认要退出");
        dialog.setNoOnclickListener("取消", new BaseHintDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                dialog.dismiss();
            }
        });
        dialog.setYesOnclickListener("确定", new BaseHintDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        dialog.show();
    }


    /**
     * type 2 selects the handout-deletion message; every other value, including unknown codes,
     * gets the audio/video message.
     */
    public static void showHindDialog(Context context, int type, final BaseHintDialog.onYesOnclickListener yesOnclickListener) {
        final BaseHintDialog dialog = new BaseHintDialog(context);
        dialog.setTitle("提示");

        if (type == 2) {
            dialog.setMessage("删除操作只会删除当前讲义\n请确认要删除");
        } else {
            dialog.setMessage("删除操作只会删除当前音频或视频\n请确认要删除");
        }
        dialog.setNoOnclickListener("取消", new BaseHintDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                dialog.dismiss();
            }
        });
        dialog.setYesOnclickListener("确定", new BaseHintDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        dialog.show();
    }


    /**
     * The message embeds getVersionName, and confirming opens getUrl through a VIEW intent.
     */
    public static void showNewVersionDialog(final Context context, final VersionEntry versionEntry) {
        final BaseHintDialog dialog = new BaseHintDialog(context);
        dialog.setTitle("版本更新");

        dialog.setMessage("当前最新版本是:" + versionEntry.getVersionName() + "\n是否去下载最新版本");

        dialog.setNoOnclickListener("取消", new BaseHintDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                dialog.dismiss();
            }
        });
        dialog.setYesOnclickListener("去下载", new BaseHintDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
                // Any exception from parsing the URL or starting the activity, such as no app able
                // to handle it, is reported to the crash-report library and swallowed instead of
                // propagating.
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(versionEntry.getUrl());
                    intent.setData(content_url);
                    context.startActivity(intent);
                } catch (Exception e) {
                    CrashReport.postCatchedException(e);
                }
            }
        });
        dialog.show();
    }


    /**
     * Warns about skipping the study order before a forced unlock; the caller's listener performs
     * the unlock.
     */
    public static void showForceUnLockDialog(Context context, final BaseHintDialog.onYesOnclickListener yesOnclickListener) {
        final BaseHintDialog dialog = new BaseHintDialog(context);
        dialog.setTitle("是否强制解锁");
        dialog.setMessage("建议按照要求顺序学习，把每个章节的课听完，题做完，这样效果好。" + "如果跳着学习或者不做题，会导致知识点遗漏或者理解程度不够，后期堆积多了很难弥补。");
        dialog.setNoOnclickListener("取消", new BaseHintDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                dialog.dismiss();
            }
        });
        dialog.setYesOnclickListener("确定", new BaseHintDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        dialog.show();
    }


    /**
     * Shows content in a WebHintDialog with a fixed title; no button listeners are set here.
     */
    public static void showCardHintDialog(Context context, String content) {
        WebHintDialog dialog = new WebHintDialog(context);
        dialog.setTitle("提示");
        dialog.setMessage(content);
        dialog.show();
    }


    /**
     * Single-button reminder: no cancel listener is set and hideNoButton is called once the dialog
     * is shown.
     */
    public static void showFinishPlanFirstHint(Context context, final BaseHintDialog.onYesOnclickListener yesOnclickListener) {
        final BaseHintDialog dialog = new BaseHintDialog(context);
        dialog.setTitle("提示");
        dialog.setMessage("同学，你尚未完成今日学习计划，请协调好时间，尽快登录学习系统，完成今日任务！每天按时完成当日计划学习更有效率！");
        dialog.setYesOnclickListener("确定", new BaseHintDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        dialog.show();
        dialog.hideNoButton();
    }

    public static void showIsDeleteHint(Context context, final BaseHintDialog.onYesOnclickListener yesOnclickListener) {
        final BaseHintDialog dialog = new BaseHintDialog(context);
        dialog.setTitle("提示");
        dialog.setMessage("删除后不可恢复，是否确认删除");
        dialog.setNoOnclickListener("取消", new BaseHintDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                dialog.dismiss();
            }
        });
        dialog.setYesOnclickListener("确定", new BaseHintDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        dialog.show();
    }


    /**
     * state 2 picks the practice-record wording, any other value the general one. Cancel also
     * forwards to the caller's onNoOnclickListener after dismissing.
     */
    public static void showSaveAlert(Context context, int state, final BaseHintDialog.onYesOnclickListener yesOnclickListener, final BaseHintDialog.onNoOnclickListener onNoOnclickListener) {
        final BaseHintDialog dialog = new BaseHintDialog(context);
        dialog.setTitle("提示");
        dialog.setMessage(state == 2 ? "是否保存本次练习做题记录" : "是否保存本次做题记录");
        dialog.setNoOnclickListener("取消", new BaseHintDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                dialog.dismiss();
                if (onNoOnclickListener != null) {
                    onNoOnclickListener.onNoClick();
                }
            }
        });
        dialog.setYesOnclickListener("保存", new BaseHintDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        dialog.show();
    }

    /**
     * Delete confirmation that also turns the dialog's editContent field into a password entry;
     * the confirm callback receives no text.
     */
    public static void showDeleteAllRecord(Context context, final BaseHintDialog.onYesOnclickListener yesOnclickListener) {
        final BaseHintDialog dialog = new BaseHintDialog(context);
        dialog.setTitle("提示");
        dialog.setMessage("删除后不可恢复，是否确认删除,输入密码进行验证");
        dialog.setNoOnclickListener("取消", new BaseHintDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                dialog.dismiss();
            }
        });
        dialog.setYesOnclickListener("确定", new BaseHintDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        dialog.show();
        // TYPE_TEXT_VARIATION_PASSWORD is combined with TYPE_CLASS_TEXT so the input is masked.
        dialog.editContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The hint shows while the field is empty.
        dialog.editContent.setHint("请输入密码");
    }

    /**
     * Yes/no prompt with a caller message; both buttons dismiss and then forward to their callback
     * when it is non-null.
     */
    public static void showHint(Context context, String message, final BaseHintDialog.onYesOnclickListener yesOnclickListener, final BaseHintDialog.onNoOnclickListener onNoOnclickListener) {
        final BaseHintDialog dialog = new BaseHintDialog(context);
        dialog.setTitle("提示");
        dialog.setMessage(message);
        dialog.setNoOnclickListener("取消", new BaseHintDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                dialog.dismiss();
                if (onNoOnclickListener != null) {
                    onNoOnclickListener.onNoClick();
                }
            }
        });
        dialog.setYesOnclickListener("确定", new BaseHintDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        dialog.show();
    }


    /**
     * Overload with caller-chosen button labels and no title set; hideTitle runs after show().
     */
    public static void showOnlyHint(Context context, String message, String yesString, String noString, final BaseHintDialog.onYesOnclickListener yesOnclickListener, final BaseHintDialog.onNoOnclickListener onNoOnclickListener) {
        final BaseHintDialog dialog = new BaseHintDialog(context);
        dialog.setMessage(message);
        dialog.setNoOnclickListener(noString, new BaseHintDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                dialog.dismiss();
                if (onNoOnclickListener != null) {
                    onNoOnclickListener.onNoClick();
                }
            }
        });
        dialog.setYesOnclickListener(yesString, new BaseHintDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        dialog.show();
        dialog.hideTitle();
    }

    /**
     * 仅仅提示
     *
     * @param context
     * @param message
     * @param yesOnclickListener
     */
    public static void showOnlyHint(Context context, String message, final BaseHintDialog.onYesOnclickListener yesOnclickListener) {
        final BaseHintDialog dialog = new BaseHintDialog(context);
        dialog.setTitle("提示");
        dialog.setMessage(message);
        dialog.setYesOnclickListener("确定", new BaseHintDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        // show and hideNoButton share one try, so if showing throws, the button is not hidden, the
        // stack trace is only printed and the caller carries on.
        try {
            dialog.show();
            dialog.hideNoButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same single-button notice as the previous overload, with caller-supplied title and button
     * text.
     */
    public static void showOnlyHint(Context context,String title, String message,String btnString, final BaseHintDialog.onYesOnclickListener yesOnclickListener) {
        final BaseHintDialog dialog = new BaseHintDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setYesOnclickListener(btnString, new BaseHintDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                dialog.dismiss();
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });
        try {
            dialog.show();
            dialog.hideNoButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
