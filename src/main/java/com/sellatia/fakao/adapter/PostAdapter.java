/*
 * Binds a list of MainPost entries to RecyclerView rows that all use the item_post_article layout
 * and switch parts of it on or off per post. Each bind first hides the optional views. It then
 * shows parts based on three things: the adapter's type (typeInNormal gets the author header and
 * follow button, other types get a plain timestamp and possibly a delete button), how the post's
 * plant id compares with the adapter's PlantBean, and a switch over the post's plant id. Follow
 * and detail requests go through a BbsTools built from the same Activity, and both first check
 * that the user is logged in. Delete taps are passed to the registered OnPostFucClickListener
 * instead.
 */
package com.sellatia.fakao.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.MainPost;
import com.sellatia.fakao.entry.PlantBean;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.net.BaseResponse;
import com.sellatia.fakao.util.BbsTools;
import com.sellatia.fakao.util.DateUtil;
import com.sellatia.fakao.util.DeviceUtil;
import com.sellatia.fakao.util.DialogUtil;
import com.sellatia.fakao.widget.RemindDialog;

import java.util.Date;
import java.util.List;

import retrofit2.Call;

/**
 * 论坛帖子
 */
public class PostAdapter extends RecyclerView.Adapter<PostAdapter.Holder> {
    /**
     * Values for the constructor's type argument. onBindViewHolder only tests typeInNormal and
     * typeInMy, so typeInOther and any other value take the non-normal branch and never get the
     * delete button.
     */
    public static final int typeInNormal = 1;
    public static final int typeInMy = 2;
    public static final int typeInOther = 3;

    /**
     * Its value 1 matches the literal that the delete button passes as the first argument of
     * onPostFucClick.
     */
    public static final int typeDelete = 1;   //删除帖子

    Activity context;
    List<MainPost> mainPostList;
    int type;
    /**
     * Created once in the constructor and shared by the follow and row click handlers of every
     * bound row.
     */
    BbsTools bbsTools;
    RemindDialog dialog;
    Call<BaseResponse> follow;
    PlantBean plantBean;

    /**
     * Reports row actions that the adapter does not handle itself; position is the adapter
     * position captured when the row was bound.
     */
    public interface OnPostFucClickListener {
        /**
         *
         * @param type  1 删除
         */
        void onPostFucClick(int type, int position);
    }

    /**
     * May stay null; the delete click checks for null and does nothing when no listener is set.
     */
    OnPostFucClickListener listener;

    public void setListener(OnPostFucClickListener listener) {
        this.listener = listener;
    }

    /**
     * The list reference is stored as given, and getItemCount reads its size each time, so a
     * caller that changes the list must notify the adapter. plantBean must be non-null, because
     * onBindViewHolder calls getId on it for every row.
     */
    public PostAdapter(Activity activity, List<MainPost> postList, PlantBean plantBean, int type) {
        this.mainPostList = postList;
        this.context = activity;
        this.plantBean = plantBean;
        this.type = type;
        bbsTools = new BbsTools(activity);
        dialog = new RemindDialog(activity);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored, so every row inflates the same layout. attachToRoot is false
        // because RecyclerView attaches the view itself.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_post_article, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, final int position) {
        // Holders are recycled, so the optional views are hidden first to keep a previous post's
        // views from showing; the branches below only turn views on.
        holder.title.setVisibility(View.GONE);
        holder.imgLayout.setVisibility(View.GONE);
        holder.reply.setVisibility(View.GONE);
        holder.comment.setVisibility(View.GONE);
        holder.like.setVisibility(View.GONE);
        holder.myText.setVisibility(View.GONE);
        holder.articleLayout.setVisibility(View.GONE);
        holder.articleImg.setVisibility(View.GONE);
        holder.label2.setVisibility(View.GONE);
        holder.focus.setVisibility(View.GONE);
        holder.guanfang.setVisibility(View.GONE);
        holder.topicLayout.setVisibility(View.GONE);
        holder.label1.setVisibility(View.GONE);
        holder.delete.setVisibility(View.GONE);
        final MainPost mainPost = mainPostList.get(position);
        // The normal list shows the author header (avatar, name, optional label, time) and hides
        // time2; the else branch does the reverse.
        if (type == typeInNormal) {
            holder.headLayout.setVisibility(View.VISIBLE);
            Glide.with(context).load(mainPost.getAvatar()).apply(GlideOption.getAvatarOpt()).into(holder.userLogo);
            holder.name.setText(mainPost.getRuserName());
            holder.userLabel.setVisibility(TextUtils.isEmpty(mainPost.getLabelName())?View.GONE:View.VISIBLE);
            holder.userLabel.setText(mainPost.getLabelName());
            holder.time.setText(DateUtil.getMDorHHmm(new Date(mainPost.getCreateTime())));
            holder.time2.setVisibility(View.GONE);
            // The guanfang badge is shown only when the author id is 7747; the reset above hides
            // it again for other authors.
            if (mainPost.getRuserId() == 7747) {
                holder.guanfang.setVisibility(View.VISIBLE);
            }
            // The focus button's text, colour and border follow getAlreadyFollow: 0 gives the blue
            // "+关注" style, and any other value gives the gray "已关注" style. Whether the button is
            // visible at all is decided later, only in plant case 1.
            if (mainPost.getAlreadyFollow() == 0) {
                holder.focus.setText("+关注");
                holder.focus.setTextColor(context.getResources().getColor(R.color.text_blue));
                holder.focus.setBackgroundResource(R.drawable.shape_border_round2_blue);
            } else {
                holder.focus.setText("已关注");
                holder.focus.setTextColor(context.getResources().getColor(R.color.gray999999));
                holder.focus.setBackgroundResource(R.drawable.shape_border_round2_gray999);
            }
            // The handler uses the mainPost captured at bind time. Logged-out users get the login
            // dialog, and no request is made. Otherwise the current follow state and author id go
            // to bbsTools.follow; this adapter does not restyle the button afterwards.
            holder.focus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MyApplication.getMyApplication().checkIsLogin()) {
                        DialogUtil.showNoLoginDialog(context);
                        return;
                    }
                    bbsTools.follow(mainPost.getAlreadyFollow(), mainPost.getRuserId());
                }
            });
        } else {
            holder.headLayout.setVisibility(View.GONE);
            holder.time2.setVisibility(View.VISIBLE);
            holder.time2.setText(DateUtil.getMDorHHmm(new Date(mainPost.getCreateTime())));
            // Requires the adapter type typeInMy and a PlantBean id of 1; the tap reports code 1
            // and the bound position.
            if (type == typeInMy && plantBean.getId() == 1) {
                holder.delete.setVisibility(View.VISIBLE);
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPostFucClick(1, position);
                        }
                    }
                });
            }

        }
        // The spacer appears only under the last row; with 10 posts only position 9 shows it.
        holder.blank.setVisibility(position == getItemCount()-1?View.VISIBLE:View.GONE);
        // Defaults for label1 (gray background, 10dp side padding, 27dp height). The checks below
        // may override them.
        holder.label1.setBackgroundResource(R.drawable.shape_round_grayf5);

        // The cast requires export_layout's parent to be a LinearLayout. Its margins are changed
        // on this params object further down.
        LinearLayout.LayoutParams exportLp = (LinearLayout.LayoutParams) holder.exportLayout.getLayoutParams();

        ViewGroup.LayoutParams labelLp = holder.label1.getLayoutParams();
        int i = DeviceUtil.dp2px(context, 10);
        holder.label1.setPadding(i, 0, i, 0);
        labelLp.height = DeviceUtil.dp2px(context, 27);
        // For a post of the current plant, or of plant 3, label1 appears only when getPosition()
        // is above 0, as a compact red "置顶" tag. Its padding is a third of the 10dp value in whole
        // pixels (at density 3: 30px / 3 = 10px) and its height is 15dp. Posts of other plants
        // instead show "#" plus their plant name in gray.
        if (plantBean.getId() == mainPost.getPlantId() || mainPost.getPlantId() == 3) {
            if (mainPost.getPosition() > 0) {
                holder.label1.setVisibility(View.VISIBLE);
                holder.label1.setText("置顶");
                holder.label1.setTextColor(context.getResources().getColor(R.color.red3c));
                holder.label1.setBackgroundResource(R.drawable.shape_round_rede8);
                holder.label1.setPadding(i/3, 0, i/3, 0);
                labelLp.height = DeviceUtil.dp2px(context, 15);
            }
        } else {
            holder.label1.setVisibility(View.VISIBLE);
            holder.label1.setText(String.format("#%s", mainPost.getPlantName()));
            holder.label1.setTextColor(context.getResources().getColor(R.color.gray666));
            holder.label1.setBackgroundResource(R.drawable.shape_round_grayf5);
        }
        holder.label1.setLayoutParams(labelLp);
        // Type 2 posts get a gray rounded box with 15dp margins on the left, top and right, a
        // fixed sentence in myText, the white spacer, and grayeb backgrounds on both labels.
        if (mainPost.getType() == 2) {
            holder.exportLayout.setBackgroundResource(R.drawable.shape_round_grayf5);

            int m = DeviceUtil.dp2px(context, 15);
            exportLp.setMargins(m, m, m, 0);
            holder.myText.setVisibility(View.VISIBLE);
            holder.myText.setText("我发现了一篇文章，一起来看看吧");
            holder.blankWhite.setVisibility(View.VISIBLE);

            holder.label1.setBackgroundResource(R.drawable.shape_round_grayeb);
            holder.label2.setBackgroundResource(R.drawable.shape_round_grayeb);
        } else {
            // Setting the margins back to zero matters because a recycled holder may still hold
            // the 15dp margins from a type 2 post.
            holder.exportLayout.setBackgroundColor(Color.WHITE);

            exportLp.setMargins(0, 0, 0, 0);
            holder.myText.setVisibility(View.GONE);
            holder.blankWhite.setVisibility(View.GONE);
            // This is the exact negation of the pinned-tag condition above, so only non-pinned
            // labels are reset to gray and a pinned red tag keeps its background.
            if (mainPost.getPosition() <= 0 || (plantBean.getId() != mainPost.getPlantId() && mainPost.getPlantId() != 3)) {
                holder.label1.setBackgroundResource(R.drawable.shape_round_grayf5);
            }
        }
        // imgUrls stays null when the string is null or empty. Otherwise it is split on commas, so
        // "a.jpg,b.jpg" gives two entries.
        String[] imgUrls = null;
        if (!TextUtils.isEmpty(mainPost.getImageUrls())) {
            imgUrls = mainPost.getImageUrls().split(",");
        }

        // The post's own plant id picks the body: 4 shows a topic bar, the content as title, a
        // reply count and a subject label. 1 shows the content as text, counts, a sub label and
        // possibly the follow button. Any other id shows a title and an article card.
        switch (mainPost.getPlantId()) {
            case 4:
                // The topic bar needs both a positive topic id and a non-empty topic title.
                if (mainPost.getTopicId() > 0 && !TextUtils.isEmpty(mainPost.getTopicTitle())) {
                    holder.topicLayout.setVisibility(View.VISIBLE);
                    holder.topicId.setText(String.valueOf(mainPost.getTopicNumber()));
                    holder.topicContent.setText(mainPost.getTopicTitle());
                }
                holder.title.setText(Html.fromHtml(mainPost.getSubContent()));
                holder.title.setVisibility(View.VISIBLE);
                holder.reply.setVisibility(View.VISIBLE);
                holder.reply.setText(mainPost.getReplyCountString());
                holder.label2.setText(String.format("#%s",mainPost.getSubjectLabel()));
                holder.label2.setTextColor(context.getResources().getColor(R.color.gray666));
                holder.label2.setVisibility(View.VISIBLE);
                if (null != imgUrls) {
                    initImg(holder, imgUrls);
                }
                break;
            case 1:
                // For a type 2 post this replaces the fixed sentence set above whenever the sub
                // content is non-empty.
                if (!TextUtils.isEmpty(mainPost.getSubContent())) {
                    holder.myText.setVisibility(View.VISIBLE);
                    holder.myText.setText(Html.fromHtml(mainPost.getSubContent()));
                }
                holder.comment.setVisibility(View.VISIBLE);
                holder.comment.setText(String.valueOf(mainPost.getReplyCount()));
                holder.like.setVisibility(View.VISIBLE);
                holder.like.setText(mainPost.getGoodCountString());

                // This replaces every background label1 got above, the pinned red one included.
                holder.label1.setBackgroundResource(R.drawable.shape_round_bluef5);
                holder.label2.setText(String.format("#%s",mainPost.getSubLabel()));
                holder.label2.setTextColor(context.getResources().getColor(R.color.text_blue));
                holder.label2.setVisibility(View.VISIBLE);
                // The follow button appears only in normal lists, and only when the viewer is
                // logged out or their forum id differs from the author id, so it is not shown on
                // the viewer's own posts.
                if (type == typeInNormal && (!MyApplication.getMyApplication().checkIsLogin() || MyApplication.getMyApplication().getUserInfo().getForumId() != mainPost.getRuserId())) {
                    holder.focus.setVisibility(View.VISIBLE);
                }
                if (null != imgUrls) {
                    initImg(holder, imgUrls);
                }
                break;
            default:
                if (!TextUtils.isEmpty(mainPost.getTitle())) {
                    holder.title.setText(Html.fromHtml(mainPost.getTitle()));
                    holder.title.setVisibility(View.VISIBLE);
                }
                // The article card depends on getPostUserId rather than the getRuserId used for
                // the badge. It shows only the first image URL as a thumbnail.
                if (mainPost.getPostUserId() != 7747) {
                    holder.articleLayout.setVisibility(View.VISIBLE);
                    if (null != imgUrls && imgUrls.length > 0) {
                        holder.articleImg.setVisibility(View.VISIBLE);
                        Glide.with(context).load(imgUrls[0]).apply(GlideOption.getRoundOpt(5)).into(holder.articleImg);
                    }
                    if (!TextUtils.isEmpty(mainPost.getSubContent())) {
                        holder.content.setText(Html.fromHtml(mainPost.getSubContent()));
                    } else {
                        // The content is cleared explicitly so a recycled row does not keep the
                        // previous post's text.
                        holder.content.setText("");
                    }
                }
                holder.comment.setVisibility(View.VISIBLE);
                // This case uses getReplyCountString, while case 1 formats the raw getReplyCount.
                holder.comment.setText(mainPost.getReplyCountString());
                holder.like.setVisibility(View.VISIBLE);
                holder.like.setText(mainPost.getGoodCountString());
                break;
        }

        holder.vip.setVisibility(mainPost.isVip()?View.VISIBLE:View.GONE);
        // Opening a post requires login, as following does; the detail request goes through
        // bbsTools with the post id.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MyApplication.getMyApplication().checkIsLogin()) {
                    DialogUtil.showNoLoginDialog(context);
                    return;
                }
                bbsTools.getPostDetail(mainPost.getId());
            }
        });

    }

    /**
     * One URL fills the wide img1. Two or more fill the img2 and img3 squares, and img4 only when
     * there are at least three; URLs after the third are not shown, so 5 URLs show 3 images. An
     * empty array shows nothing, and imgLayout stays hidden from the reset.
     */
    private void initImg(Holder holder, String[] imgUrls) {
        if (imgUrls.length != 0) {
            holder.imgLayout.setVisibility(View.VISIBLE);
            if (imgUrls.length == 1) {
                holder.img1.setVisibility(View.VISIBLE);
                holder.img2.setVisibility(View.GONE);
                holder.img3.setVisibility(View.GONE);
                holder.img4.setVisibility(View.GONE);
                Glide.with(context).load(imgUrls[0]).apply(GlideOption.getRoundOpt(5)).into(holder.img1);
            } else {
                holder.img1.setVisibility(View.GONE);
                holder.img2.setVisibility(View.VISIBLE);
                holder.img3.setVisibility(View.VISIBLE);
                Glide.with(context).load(imgUrls[0]).apply(GlideOption.getRoundOpt(5)).into(holder.img2);
                Glide.with(context).load(imgUrls[1]).apply(GlideOption.getRoundOpt(5)).into(holder.img3);
                if (imgUrls.length > 2) {
                    holder.img4.setVisibility(View.VISIBLE);
                    Glide.with(context).load(imgUrls[2]).apply(GlideOption.getRoundOpt(5)).into(holder.img4);
                } else {
                    holder.img4.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mainPostList.size();
    }

    /**
     * An inner, non-static class, so the constructor can read the adapter's context to size the
     * images.
     */
    class Holder extends RecyclerView.ViewHolder {
        ImageView userLogo;
        ImageView articleImg;
        TextView name;
        TextView guanfang;
        TextView userLabel;
        TextView time;
        TextView time2;
        TextView focus;
        TextView label1;
        TextView label2;
        TextView comment;
        TextView like;
        TextView reply;
        TextView myText;
        TextView title;
        TextView content;
        View exportLayout;
        View headLayout;
        View blank;
        View articleLayout;
        View imgLayout;
        TextView topicId;
        TextView topicContent;
        View topicLayout;
        ImageView img1;
        ImageView img2;
        ImageView img3;
        ImageView img4;
        ImageView delete;
        ImageView vip;
        View blankWhite;

        public Holder(View itemView) {
            super(itemView);
            userLogo = itemView.findViewById(R.id.user_logo);
            articleImg = itemView.findViewById(R.id.article_img);
            name = itemView.findViewById(R.id.name);
            guanfang = itemView.findViewById(R.id.guanfang);
            userLabel = itemView.findViewById(R.id.user_label);
            time = itemView.findViewById(R.id.time);
            time2 = itemView.findViewById(R.id.time2);
            focus = itemView.findViewById(R.id.focus);
            label1 = itemView.findViewById(R.id.label1);
            label2 = itemView.findViewById(R.id.label2);
            comment = itemView.findViewById(R.id.comment);
            like = itemView.findViewById(R.id.like);
            reply = itemView.findViewById(R.id.question_reply);
            myText = itemView.findViewById(R.id.my_text);
            title = itemView.findViewById(R.id.title);
            content = itemView.findViewById(R.id.content);
            exportLayout = itemView.findViewById(R.id.export_layout);
            headLayout = itemView.findViewById(R.id.head_layout);
            blank = itemView.findViewById(R.id.blank);
            articleLayout = itemView.findViewById(R.id.article_layout);
            imgLayout = itemView.findViewById(R.id.img_layout);
            topicId = itemView.findViewById(R.id.topic_id);
            topicContent = itemView.findViewById(R.id.topic_content);
            topicLayout = itemView.findViewById(R.id.topic_layout);
            img1 = itemView.findViewById(R.id.img1);
            img2 = itemView.findViewById(R.id.img2);
            img3 = itemView.findViewById(R.id.img3);
            img4 = itemView.findViewById(R.id.img4);
            delete = itemView.findViewById(R.id.delete);
            vip = itemView.findViewById(R.id.vip);
            blankWhite = itemView.findViewById(R.id.blank_white);

            // The usable width is the screen width minus 30dp. img1 gets that width at 16:9, and
            // img2 to img4 are squares of (usable − 14dp) / 3. At 1080px and density 3: 1080 − 90
            // = 990, so img1 is 990×556, and (990 − 42) / 3 = 316 per square.
            int screenWidth = DeviceUtil.getScreenWidth(context) - DeviceUtil.dp2px(context, 30) ;
            int margin = DeviceUtil.dp2px(context, 14);
            int imgWidth = (screenWidth - margin) / 3;
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) img1.getLayoutParams();
            layoutParams1.width = screenWidth;
            layoutParams1.height = screenWidth * 9 / 16;
            img1.setLayoutParams(layoutParams1);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) img2.getLayoutParams();
            LinearLayout.LayoutParams layoutParams3 = (LinearLayout.LayoutParams) img3.getLayoutParams();
            LinearLayout.LayoutParams layoutParams4 = (LinearLayout.LayoutParams) img4.getLayoutParams();
            layoutParams2.width = imgWidth;
            layoutParams2.height = imgWidth;
            layoutParams3.width = imgWidth;
            layoutParams3.height = imgWidth;
            layoutParams4.width = imgWidth;
            layoutParams4.height = imgWidth;
            img2.setLayoutParams(layoutParams2);
            img3.setLayoutParams(layoutParams3);
            img4.setLayoutParams(layoutParams4);
        }
    }


}
