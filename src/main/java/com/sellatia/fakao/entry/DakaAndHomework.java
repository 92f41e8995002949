package com.sellatia.fakao.entry;

/**
 * A group check-in, homework or announcement. endDate is in milliseconds.
 */
public class DakaAndHomework {
    private int swgId;
    private String groupId;
    private String title;
    private String content;
    private String username;
    private int isRemind;
    private long endDate;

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
}
