/*
 * Serializable reply record holding the author, thread position, vote counts and the current
 * user's vote and follow flags. refreshGood merges only the vote fields from a newer copy, so an
 * item on screen can update its counts without being replaced. Vote counts are rendered through
 * the same ten-thousand formatter the comment model uses, and content access applies the same
 * isDelete check. Setters store values as given.
 */
package com.sellatia.fakao.entry;

import java.io.Serializable;

public class Reply implements Serializable {
    private int personStatus;
    private int id;
    private String ruserName;
    private int postId;
    private int parentId;
    private int replyChoice;
    private String content;
    private int createUser;
    private int updateUser;
    private long updateTime;
    private long createTime;
    private String updateUserName;
    private int postUser;
    private int position;
    private int ruserId;
    private String avatar;
    private String labelName;
    private String phone;
    private String searchType;
    private int replyType;
    private int subReplyCount;
    private int autoStatus;
    private int goodCount;
    private int badCount;
    private int isVisible;
    private int tipStatus;
    private int isDelete;
    private int alreadyGood;
    private int alreadyBad;
    private int replyUserId;
    private int alreadyFollow;
    private String replyUserName;
    private int userIsVip;

    /**
     * Copies goodCount, badCount, alreadyGood and alreadyBad from newReply and nothing else, so
     * content, IDs and sub-reply counts keep their current values. newReply must not be null,
     * since its fields are read directly.
     */
    public void refreshGood(Reply newReply) {
        goodCount = newReply.goodCount;
        badCount = newReply.badCount;
        alreadyBad = newReply.alreadyBad;
        alreadyGood = newReply.alreadyGood;
    }

    /**
     * True only when userIsVip is exactly 1.
     */
    public boolean isVip() {
        return userIsVip == 1;
    }

    public int getUserIsVip() {
        return userIsVip;
    }

    public void setUserIsVip(int userIsVip) {
        this.userIsVip = userIsVip;
    }

    public int getReplyUserId() {
        return replyUserId;
    }

    public void setReplyUserId(int replyUserId) {
        this.replyUserId = replyUserId;
    }

    public int getAlreadyFollow() {
        return alreadyFollow;
    }

    public void setAlreadyFollow(int alreadyFollow) {
        this.alreadyFollow = alreadyFollow;
    }

    public String getReplyUserName() {
        return replyUserName;
    }

    public void setReplyUserName(String replyUserName) {
        this.replyUserName = replyUserName;
    }

    public int getAlreadyGood() {
        return alreadyGood;
    }

    public void setAlreadyGood(int alreadyGood) {
        this.alreadyGood = alreadyGood;
    }

    public int getAlreadyBad() {
        return alreadyBad;
    }

    public void setAlreadyBad(int alreadyBad) {
        this.alreadyBad = alreadyBad;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    /**
     * Shares getCountString with the dislike label below, so both always use one format.
     */
    public String getZanString() {
        return getCountString(goodCount);
    }

    public String getCaiString() {
        return getCountString(badCount);
    }


    /**
     * Numbers below 10000 print as they are. From 10000 up, integer division by 1000 keeps one
     * truncated decimal in units of ten thousand. Example: 123456 gives 123, last digit 3, 123/10
     * = 12, result "12.3万". 10000 gives 10, last digit 0, result "1万". 9999 stays "9999".
     */
    private String getCountString(int num) {
        String res = "";
        if (num < 10000) {
            res += num;
        } else {
            num = num / 1000;
            String zans = String.valueOf(num);
            // The quotient is at least 10 here, so its string has at least two characters and the
            // substring index stays valid.
            String last = zans.substring(zans.length() - 1);
            res = "0".equals(last) ? String.valueOf(num / 10) + "万" : String.valueOf(num / 10) + "." + last + "万";
        }
        return res;
    }

    public int getPersonStatus() {
        return personStatus;
    }

    public void setPersonStatus(int personStatus) {
        this.personStatus = personStatus;
    }

    public int getSubReplyCount() {
        return subReplyCount;
    }

    public void setSubReplyCount(int subReplyCount) {
        this.subReplyCount = subReplyCount;
    }

    public int getRuserId() {
        return ruserId;
    }

    public void setRuserId(int ruserId) {
        this.ruserId = ruserId;
    }

    public String getContent() {
        return isDelete == 1 ? content : "该回复已被删除";
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getPostUser() {
        return postUser;
    }

    public void setPostUser(int postUser) {
        this.postUser = postUser;
    }

    public int getGoodCount() {
        return goodCount;
    }

    public void setGoodCount(int goodCount) {
        this.goodCount = goodCount;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getReplyType() {
        return replyType;
    }

    public void setReplyType(int replyType) {
        this.replyType = replyType;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public int getIsDelete() {
        return isDelete;
    }

    public void setIsDelete(int isDelete) {
        this.isDelete = isDelete;
    }

    public int getTipStatus() {
        return tipStatus;
    }

    public void setTipStatus(int tipStatus) {
        this.tipStatus = tipStatus;
    }

    public String getUpdateUserName() {
        return updateUserName;
    }

    public void setUpdateUserName(String updateUserName) {
        this.updateUserName = updateUserName;
    }

    public int getAutoStatus() {
        return autoStatus;
    }

    public void setAutoStatus(int autoStatus) {
        this.autoStatus = autoStatus;
    }

    public int getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(int updateUser) {
        this.updateUser = updateUser;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getPostId() {
        return postId;
    }

    public void setPostId(int postId) {
        this.postId = postId;
    }

    public int getIsVisible() {
        return isVisible;
    }

    public void setIsVisible(int isVisible) {
        this.isVisible = isVisible;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getBadCount() {
        return badCount;
    }

    public void setBadCount(int badCount) {
        this.badCount = badCount;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getCreateUser() {
        return createUser;
    }

    public void setCreateUser(int createUser) {
        this.createUser = createUser;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getRuserName() {
        return ruserName;
    }

    public void setRuserName(String ruserName) {
        this.ruserName = ruserName;
    }

    public int getReplyChoice() {
        return replyChoice;
    }

    public void setReplyChoice(int replyChoice) {
        this.replyChoice = replyChoice;
    }
}
