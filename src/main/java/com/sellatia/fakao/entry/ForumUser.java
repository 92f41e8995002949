/*
 * A Serializable user entry: ids, name, avatar, int relation flags, follow counters and a focus
 * time. isVip is the only derived member, and it returns true only when userIsVip is exactly 1.
 */
package com.sellatia.fakao.entry;

import java.io.Serializable;

/**
 * A forum user as listed in follow, fans and @ lists.
 */
public class ForumUser implements Serializable {
    private int id;
    /**
     * A separate int field beside id and followId. This class never relates the three ids.
     */
    private int ruserId;
    private int followId;
    private String username;
    private String avatar;
    private int userIsVip;
    /**
     * An int flag, not a boolean. This class does not interpret it, unlike userIsVip, which isVip
     * reads.
     */
    private int alreadyFollow;
    /**
     * An int flag stored as it is, like alreadyFollow.
     */
    private int alreadyInvite;
    private int followCount;
    private int followMeCount;
    private String labelName;
    /**
     * A long, so it can hold a millisecond time without overflow. This class does not state its
     * unit.
     */
    private long focusTime;

    /**
     * Any value other than 1, for example 0 or 2, gives false.
     */
    public boolean isVip() {
        return userIsVip == 1;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRuserId() {
        return ruserId;
    }

    public void setRuserId(int ruserId) {
        this.ruserId = ruserId;
    }

    public int getFollowId() {
        return followId;
    }

    public void setFollowId(int followId) {
        this.followId = followId;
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

    public int getUserIsVip() {
        return userIsVip;
    }

    public void setUserIsVip(int userIsVip) {
        this.userIsVip = userIsVip;
    }

    public int getAlreadyFollow() {
        return alreadyFollow;
    }

    public void setAlreadyFollow(int alreadyFollow) {
        this.alreadyFollow = alreadyFollow;
    }

    public int getAlreadyInvite() {
        return alreadyInvite;
    }

    public void setAlreadyInvite(int alreadyInvite) {
        this.alreadyInvite = alreadyInvite;
    }

    public int getFollowCount() {
        return followCount;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    public int getFollowMeCount() {
        return followMeCount;
    }

    public void setFollowMeCount(int followMeCount) {
        this.followMeCount = followMeCount;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public long getFocusTime() {
        return focusTime;
    }

    public void setFocusTime(long focusTime) {
        this.focusTime = focusTime;
    }
}
