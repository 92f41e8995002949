/*
 * Shows the user's ranking list, parsed from a JSON string extra into a RankBean. Row 0 of the
 * list also carries a header with the user's own score and rank. The last row shows bottom text
 * instead of a divider. A label shows the ranking period, built from the start and end times cut
 * to ten characters. Two seconds after creation, the bar holding that label shrinks to zero height
 * over one second.
 */
package com.sellatia.fakao.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.sellatia.fakao.MyApplication;
import com.sellatia.fakao.R;
import com.sellatia.fakao.entry.RankBean;
import com.sellatia.fakao.image.GlideOption;
import com.sellatia.fakao.widget.EmptyView;
import com.sellatia.fakao.widget.TitleView;

public class RankActivity extends BaseActivity {

    TitleView titleView;
    ListView listView;
    EmptyView emptyView;

    View timeLayout;
    TextView timeRank;
    TextView updateTime;

    RankBean rankBean;

    /**
     * The data string is parsed as RankBean JSON in onCreate.
     */
    public static void startInstanceActivity(Context context, String data) {
        Intent intent = new Intent();
        intent.putExtra("data", data);
        intent.setClass(context, RankActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);

        // If parsing yields null or an empty rank list, no adapter is set and the list shows its
        // empty view.
        rankBean = JSON.parseObject(getIntent().getStringExtra("data"), RankBean.class);

        titleView = findViewById(R.id.title_view);
        listView = findViewById(R.id.list_view);
        emptyView = findViewById(R.id.empty_view);

        timeLayout = findViewById(R.id.time_layout);
        timeRank = findViewById(R.id.time_rank);
        updateTime = findViewById(R.id.update_time);

        titleView.setTitle("我的榜单");
        titleView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The empty view appears whenever the list has no adapter or no rows, which covers every
        // failure path above.
        listView.setEmptyView(emptyView);
        emptyView.setEmpty();

        if (rankBean != null && rankBean.getRankList() != null && rankBean.getRankList().size() > 0) {
            listView.setAdapter(new Adapter());
            String time;
            // Each time is cut to its first ten characters, so a 19-character timestamp keeps only
            // its first 10. Values shorter than ten characters are used whole.
            if (!TextUtils.isEmpty(rankBean.getRankStartTime()) && rankBean.getRankStartTime().length() >= 10) {
                time = rankBean.getRankStartTime().substring(0, 10);
            } else {
                time = rankBean.getRankStartTime();
            }
            if (!TextUtils.isEmpty(rankBean.getRankEndTime()) && rankBean.getRankEndTime().length() >= 10) {
                time += " ~ " + rankBean.getRankEndTime().substring(0, 10);
            } else {
                time += " ~ " + rankBean.getRankEndTime();
            }
            timeRank.setText(time);
        }

        // The height is read when the runnable runs, after layout has measured the bar. The
        // animation then sets that height down to 0 on every frame and requests a relayout. The
        // null checks guard the view field, which the runnable reads later.
        timeLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (timeLayout != null) {
                    int dif = timeLayout.getHeight();
                    ValueAnimator animator = ValueAnimator.ofInt(dif, 0);
                    animator.setDuration(1000);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            if (timeLayout != null) {
                                ViewGroup.LayoutParams params = timeLayout.getLayoutParams();
                                params.height = (int) animation.getAnimatedValue();
                                timeLayout.requestLayout();
                            }
                        }
                    });
                    animator.start();
                }
            }
        }, 2000);
    }

    /**
     * Reads rankBean directly. It is only attached when the rank list is non-empty, so getCount
     * always sees a list.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rankBean.getRankList().size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the rank entry; rows read their data by position in
            // getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Rows are recycled through a Holder stored as the view tag, so each branch below sets
            // visibility again instead of relying on the inflated defaults.
            if (convertView == null) {
                convertView = LayoutInflater.from(RankActivity.this).inflate(R.layout.item_rank, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Only the first row shows the user's own block. A score of 0 or a rank of 0 or below
            // shows a placeholder, and ranks of 1500 or more are capped. For example, 1499 shows
            // "1499" and 1500 shows "1500+".
            if (position == 0) {
                holder.myLayout.setVisibility(View.VISIBLE);
                holder.myPoint.setText(rankBean.getUserScore() == 0 ? "暂无" : String.valueOf(rankBean.getUserScore()));
                if (rankBean.getUserRank() <= 0) {
                    holder.myRank.setText("暂无");
                } else if (rankBean.getUserRank() < 1500) {
                    holder.myRank.setText(String.valueOf(rankBean.getUserRank()));
                } else {
                    holder.myRank.setText("1500+");
                }
                holder.myName.setText(rankBean.getUsername());
                String url;
                // Falls back to the OAuth avatar when the user's own avatar is empty.
                if (TextUtils.isEmpty(rankBean.getAvatar())) {
                    url = rankBean.getOauthAvatar();
                } else {
                    url = rankBean.getAvatar();
                }
                Glide.with(RankActivity.this)
                        .load(url)
                        .apply(GlideOption.getAvatarOpt())
                        .into(holder.myLogo);

                // Hidden by default; only the branch for ranks outside the top three shows it, and
                // only for VIP users.
                holder.myVip.setVisibility(View.GONE);

                // Ranks 1 to 3 get a matching badge background and text image.
                switch (rankBean.getUserRank()) {
                    case 1:
                        holder.circle.setImageResource(R.drawable.rank1_bg);
                        holder.myRankText.setImageResource(R.drawable.rank1_text);
                        break;
                    case 2:
                        holder.circle.setImageResource(R.drawable.rank2_bg);
                        holder.myRankText.setImageResource(R.drawable.rank2_text);
                        break;
                    case 3:
                        holder.circle.setImageResource(R.drawable.rank3_bg);
                        holder.myRankText.setImageResource(R.drawable.rank3_text);
                        break;

                    default:
                        holder.circle.setVisibility(View.GONE);
                        holder.myRankText.setVisibility(View.GONE);

                        holder.myVip.setVisibility(MyApplication.getMyApplication().getUserInfo().isOneVip() ? View.VISIBLE : View.GONE);

                        break;
                }
            } else {
                holder.myLayout.setVisibility(View.GONE);
            }

            // The last row swaps its divider for the bottom text.
            if (position == rankBean.getRankList().size() - 1) {
                holder.bottomText.setVisibility(View.VISIBLE);
                holder.line.setVisibility(View.GONE);
            } else {
                holder.bottomText.setVisibility(View.GONE);
                holder.line.setVisibility(View.VISIBLE);
            }

            // Every row, including row 0, shows the list entry at its own position below the
            // header.
            RankBean.RankListBean rankListBean = rankBean.getRankList().get(position);
            holder.userName.setText(rankListBean.getUsername());
            holder.userPoint.setText(String.valueOf(rankListBean.getScore()));
            String url;
            if (TextUtils.isEmpty(rankListBean.getAvatar())) {
                url = rankListBean.getOauthAvatar();
            } else {
                url = rankListBean.getAvatar();
            }
            Glide.with(RankActivity.this)
                    .load(url)
                    .apply(GlideOption.getAvatarOpt())
                    .into(holder.userLogo);

            holder.userVip.setVisibility(MyApplication.getMyApplication().getUserInfo().isOneVip() ? View.VISIBLE : View.GONE);

            // The label reads the VIP or plain ranking text depending on the current user's VIP
            // flag.
            holder.rankLabel.setText(MyApplication.getMyApplication().getUserInfo().isOneVip() ? "vip排名" : "排名");

            // The text is cleared first because a recycled row may still hold a number. Positions
            // 0 to 2 use medal backgrounds, and the others show position + 1, so position 3 shows
            // "4".
            holder.rankNum.setText("");
            switch (position) {
                case 0:
                    holder.rankNum.setBackgroundResource(R.drawable.rank_1);
                    break;
                case 1:
                    holder.rankNum.setBackgroundResource(R.drawable.rank_2);
                    break;
                case 2:
                    holder.rankNum.setBackgroundResource(R.drawable.rank_3);
                    break;

                default:
                    holder.rankNum.setBackground(null);
                    holder.rankNum.setText(String.valueOf(position + 1));
                    break;
            }

            return convertView;
        }
    }

    /**
     * Caches the views of one item_rank row so getView does not look them up again on each bind.
     */
    class Holder {
        TextView myRank;
        TextView myName;
        TextView myPoint;

        TextView rankNum;
        TextView userName;
        TextView userPoint;

        ImageView myLogo;
        ImageView circle;
        ImageView myRankText;

        ImageView userLogo;

        View myLayout;
        View rankLayout;
        View line;
        View bottomText;

        ImageView myVip;
        ImageView userVip;

        TextView rankLabel;

        public Holder(View root) {
            myRank = root.findViewById(R.id.my_rank_num);
            myName = root.findViewById(R.id.my_name);
            myPoint = root.findViewById(R.id.rank_point);

            rankNum = root.findViewById(R.id.rank_num);
            userName = root.findViewById(R.id.user_name);
            userPoint = root.findViewById(R.id.user_point);

            myLogo = root.findViewById(R.id.logo);
            circle = root.findViewById(R.id.rank_circle);
            myRankText = root.findViewById(R.id.my_rank_text);

            userLogo = root.findViewById(R.id.user_logo);

            myLayout = root.findViewById(R.id.my_layout);
            rankLayout = root.findViewById(R.id.rank_layout);
            line = root.findViewById(R.id.bottom_line);
            bottomText = root.findViewById(R.id.bottom_text);

            myVip = root.findViewById(R.id.my_vip);
            userVip = root.findViewById(R.id.user_vip);
            rankLabel = root.findViewById(R.id.rank_label);
        }
    }

}
