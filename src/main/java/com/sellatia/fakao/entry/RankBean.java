/*
 * Carries one ranking response: the ranked users in rankList, the bounds of the period as text,
 * and the current user's own score, rank, name and two avatar fields. The nested RankListBean
 * repeats the name, the two avatar fields and the score for each listed user. Nothing is computed
 * here, and every field is filled through its setter.
 */
package com.sellatia.fakao.entry;

import java.util.List;

/**
 * The ranking list with the current user's own score and rank. Times are "yyyy-MM-dd ..." text.
 */
public class RankBean {
    /**
     * rankList is null until set, so a caller that iterates it must check for null first.
     */
    private List<RankListBean> rankList;
    /**
     * Start and end stay as text. The day can be cut from the leading yyyy-MM-dd part by position,
     * e.g. substring(0, 10).
     */
    private String rankStartTime;
    private String rankEndTime;
    /**
     * userScore and userRank read 0 when unset, so a real 0 cannot be told apart from a missing
     * value.
     */
    private int userScore;
    private int userRank;
    private String username;
    /**
     * avatar and oauthAvatar are two separate image fields, and this class does not prefer one
     * over the other.
     */
    private String avatar;
    private String oauthAvatar;

    public List<RankListBean> getRankList() {
        return rankList;
    }

    public void setRankList(List<RankListBean> rankList) {
        this.rankList = rankList;
    }

    public String getRankStartTime() {
        return rankStartTime;
    }

    public void setRankStartTime(String rankStartTime) {
        this.rankStartTime = rankStartTime;
    }

    public String getRankEndTime() {
        return rankEndTime;
    }

    public void setRankEndTime(String rankEndTime) {
        this.rankEndTime = rankEndTime;
    }

    public int getUserScore() {
        return userScore;
    }

    public void setUserScore(int userScore) {
        this.userScore = userScore;
    }

    public int getUserRank() {
        return userRank;
    }

    public void setUserRank(int userRank) {
        this.userRank = userRank;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getOauthAvatar() {
        return oauthAvatar;
    }

    public void setOauthAvatar(String oauthAvatar) {
        this.oauthAvatar = oauthAvatar;
    }

    /**
     * One ranked user.
     */
    public static class RankListBean {
        /**
         * An entry has no rank field, so its place must come from its index in rankList.
         */
        private String username;
        private String avatar;
        private String oauthAvatar;
        private int score;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getOauthAvatar() {
            return oauthAvatar;
        }

        public void setOauthAvatar(String oauthAvatar) {
            this.oauthAvatar = oauthAvatar;
        }

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }
    }
}
