/*
 * One mutable bean covers three kinds of entry, chosen by type. AnnDialog reads title, content and
 * username when it shows an announcement. There are two group references: the int swgId and the
 * String groupId. The two progress fields doneNum and undoUsers are set on their own, so nothing
 * keeps them consistent.
 */
package com.sellatia.fakao.entry;

import java.util.List;

/**
 * A group check-in (type 1), homework (2) or announcement (3). endDate is in milliseconds; doneNum
 * and undoUsers tell who did it (a check-in: today) and who has not.
 */
public class DakaAndHomework {
    private int swgId;
    /**
     * A String, unlike the int swgId. Compare it with equals, not ==.
     */
    private String groupId;
    private String title;
    private String content;
    private String username;
    /**
     * An int flag. This class gives it no meaning.
     */
    private int isRemind;
    /**
     * In milliseconds, so it compares directly with System.currentTimeMillis() to see whether the
     * entry has ended.
     */
    private long endDate;
    private int type;
    private long createDate;
    /**
     * A count only. Nothing ties it to the size of undoUsers.
     */
    private int doneNum;
    /**
     * Null until it is set, so check for null before iterating.
     */
    private List<UndoUser> undoUsers;

    public int getSwgId() {
        return swgId;
    }

    public void setSwgId(int swgId) {
        this.swgId = swgId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getIsRemind() {
        return isRemind;
    }

    public void setIsRemind(int isRemind) {
        this.isRemind = isRemind;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public int getDoneNum() {
        return doneNum;
    }

    public void setDoneNum(int doneNum) {
        this.doneNum = doneNum;
    }

    public List<UndoUser> getUndoUsers() {
        return undoUsers;
    }

    public void setUndoUsers(List<UndoUser> undoUsers) {
        this.undoUsers = undoUsers;
    }
}
