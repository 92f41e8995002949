/*
 * Carries one station message: ids, type, title, content, update time, read flag and a nested
 * ParamsBean. type decides how content is opened, and params supplies the post to open and the
 * text for the title placeholders. This class does no filling or routing itself.
 */
package com.sellatia.fakao.entry;

/**
 * A station message. type 4 or less opens content as a web page, 6 a forum post; isRead 2
 * means unread. updateTime is in milliseconds.
 */
public class StationMessage {
    private int id;
    /**
     * letterId is separate from id, and both read 0 until they are set.
     */
    private int letterId;
    private int type;
    private String title;
    private String content;
    /**
     * updateTime is a long in milliseconds, so dividing it by 1000 gives seconds.
     */
    private long updateTime;
    /**
     * isRead is an int flag. Only 2 has a meaning stated here, and an unset message reads 0.
     */
    private int isRead;
    /**
     * params stays null until set, and getParams returns it as it is, so a caller must check for
     * null before reading from it.
     */
    private ParamsBean params;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLetterId() {
        return letterId;
    }

    public void setLetterId(int letterId) {
        this.letterId = letterId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public ParamsBean getParams() {
        return params;
    }

    public void setParams(ParamsBean params) {
        this.params = params;
    }

    /**
     * Values that fill the placeholders of the title, and the post to open.
     */
    public static class ParamsBean {
        /**
         * postId is the post that a type 6 message opens. It reads 0 when unset.
         */
        private int postId;
        /**
         * subContent and replyContent are the two placeholder values, and each stays null until it
         * is set.
         */
        private String subContent;
        private String replyContent;

        public int getPostId() {
            return postId;
        }

        public void setPostId(int postId) {
            this.postId = postId;
        }

        public String getSubContent() {
            return subContent;
        }

        public void setSubContent(String subContent) {
            this.subContent = subContent;
        }

        public String getReplyContent() {
            return replyContent;
        }

        public void setReplyContent(String replyContent) {
            this.replyContent = replyContent;
        }
    }
}
