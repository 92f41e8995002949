/*
 * Holds one comment record with its author, vote counts, status flags and an optional nested post
 * summary, and turns some of these fields into display text. Both vote counts go through one
 * shared formatter that prints small numbers as they are and larger ones in units of ten thousand
 * with one truncated decimal. The nested PostBean builds a preview that pairs the post's text with
 * one numbered placeholder per image URL. Setters store values as given, and the derived getters
 * read the fields at call time.
 */
package com.sellatia.fakao.entry;

import android.text.TextUtils;

public class MyComment {
    private int autoStatus;
    private String avatar;
    private int badCount;
    private String content;
    private long createTime;
    private int goodCount;
    private int id;
    private int isDelete;
    private int isVisible;
    private String labelName;
    private int personStatus;
    private String phone;
    private int position;
    private PostBean post;
    private int postId;
    private int postUser;
    private int replyChoice;
    private int ruserId;
    private String ruserName;
    private String searchType;
    private int subReplyCount;
    private int tipStatus;
    private int replyType;
    private long updateTime;
    private int userIsVip;

    /**
     * Only the exact value 1 counts as VIP; 0, negative or any other number gives false.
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

    public int getPersonStatus() {
        return personStatus;
    }

    public void setPersonStatus(int personStatus) {
        this.personStatus = personStatus;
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

    public int getSubReplyCount() {
        return subReplyCount;
    }

    public void setSubReplyCount(int subReplyCount) {
        this.subReplyCount = subReplyCount;
    }

    public int getAutoStatus() {
        return autoStatus;
    }

    public void setAutoStatus(int autoStatus) {
        this.autoStatus = autoStatus;
    }

    public int getRuserId() {
        return ruserId;
    }

    public void setRuserId(int ruserId) {
        this.ruserId = ruserId;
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

    public String getContent() {
        return isDelete == 1 ? content : "该回复已被删除";
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getBadCount() {
        return badCount;
    }

    public void setBadCount(int badCount) {
        this.badCount = badCount;
    }

    public int getPostUser() {
        return postUser;
    }

    public void setPostUser(int postUser) {
        this.postUser = postUser;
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

    public int getGoodCount() {
        return goodCount;
    }

    /**
     * Both vote labels share getCountString, so changing its format changes the like and dislike
     * labels together.
     */
    public String getZanString() {
        return getCountString(goodCount);
    }

    public String getCaiString() {
        return getCountString(badCount);
    }


    /**
     * Numbers below 10000 print as plain decimals, including zero and negatives. Larger ones are
     * divided by 1000 with integer division, so the last digit of the quotient becomes one decimal
     * place in units of ten thousand and the digits after it are dropped, not rounded. Example:
     * 12345 gives 12, last digit 2, 12/10 = 1, result "1.2万". 20000 gives 20, last digit 0, so the
     * decimal is left out and the result is "2万". 19999 gives "1.9万".
     */
    private String getCountString(int num) {
        String res = "";
        if (num < 10000) {
            res += num;
        } else {
            num = num / 1000;
            String zans = String.valueOf(num);
            // The quotient is at least 10 here, so its string has two or more digits and the
            // substring index is never negative.
            String last = zans.substring(zans.length() - 1);
            res = "0".equals(last) ? String.valueOf(num / 10) + "万" : String.valueOf(num / 10) + "." + last + "万";
        }
        return res;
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

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public int getReplyChoice() {
        return replyChoice;
    }

    public void setReplyChoice(int replyChoice) {
        this.replyChoice = replyChoice;
    }

    public PostBean getPost() {
        return post;
    }

    public void setPost(PostBean post) {
        this.post = post;
    }

    /**
     * Summary of the post a comment belongs to; its images arrive as one comma-separated string.
     */
    public static class PostBean {
        private String ruserName;
        private String imageUrls;
        private int ruserId;
        private int plantId;
        private int id;
        private String subContent;
        private int isDelete;
        private int isVisible;

        public int getIsDelete() {
            return isDelete;
        }

        public void setIsDelete(int isDelete) {
            this.isDelete = isDelete;
        }

        public int getIsVisible() {
            return isVisible;
        }

        public void setIsVisible(int isVisible) {
            this.isVisible = isVisible;
        }

        public String getRuserName() {
            return ruserName;
        }

        public void setRuserName(String ruserName) {
            this.ruserName = ruserName;
        }

        public int getRuserId() {
            return ruserId;
        }

        public void setRuserId(int ruserId) {
            this.ruserId = ruserId;
        }

        /**
         * Null and empty both come back as an empty string, so callers can split the result
         * without a null check.
         */
        public String getImageUrls() {
            return TextUtils.isEmpty(imageUrls) ? "" : imageUrls;
        }

        public void setImageUrls(String imageUrls) {
            this.imageUrls = imageUrls;
        }

        public int getPlantId() {
            return plantId;
        }

        public void setPlantId(int plantId) {
            this.plantId = plantId;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getSubContent() {
            return subContent;
        }

        public void setSubContent(String subContent) {
            this.subContent = subContent;
        }

        /**
         * Builds a preview in three steps. First the text, if there is any. Then, when image URLs
         * exist, a line break, added only if text came before it. Last, one numbered image
         * placeholder per comma-separated entry, counting from 1. Example: text "hi" and imageUrls
         * "a,b" give "hi", a newline, then placeholders 1 and 2. No text with "a" gives
         * placeholder 1 alone. Text with no images gives the text alone.
         */
        public String getSubContentWithImg() {
            StringBuilder res = new StringBuilder();
            if (!TextUtils.isEmpty(subContent)) {
                res.append(subContent);
            }
            // The split runs before the emptiness check, so the placeholders are added only inside
            // that check. String.split drops trailing empty pieces, so "a,b," counts two images
            // while "a,,b" counts three.
            String[] imgs = getImageUrls().split(",");
            if (!TextUtils.isEmpty(getImageUrls())) {
                if (!TextUtils.isEmpty(subContent)) {
                    res.append("\n");
                }
                // The index runs from 1 through imgs.length so the printed numbers start at 1
                // rather than 0.
                for (int i = 1; i < imgs.length + 1; i++) {
                    res.append("「图片").append(i).append("」");
                }
            }
            return res.toString();
        }
    }

}
