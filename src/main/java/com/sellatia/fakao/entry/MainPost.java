/*
 * Models a post and, when type is 2, a post that wraps another one held in oldPost. For such a
 * post, a set of getters (id, title, topic fields, labels, good and reply counts, images, sub
 * content, and the author through getPostUserId) read the wrapped post when oldPost is set. Fields
 * such as content, avatar, ruserName and collectionCount always come from this object. The class
 * also builds display strings: counts shortened to units of 万, a formatted create time, and a
 * summary with numbered image placeholders.
 */
package com.sellatia.fakao.entry;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainPost implements Serializable {


    private int autoStatus;
    private String title;
    private String subjectLabel;
    private int id;
    private int ruserId;
    private int goodCount;
    private int replyCount;
    private long createTime;
    private int personStatus;
    private int type;
    private String content;
    private String subContent;
    private String phone;
    private String avatar;
    private String ruserName;
    private int isEdit;
    private int topicNumber;
    private int plantId;
    private String imageUrls;
    private int collectionCount;
    private String subLabel;
    private int alreadyGood;
    private int alreadyFollow;
    private int alreadyCollection;
    /**
     * A non-null topicDetail is written along with the post when it is serialized, so its runtime
     * class must be serializable or writing fails with NotSerializableException.
     */
    private Topic topicDetail;
    private String plantName;
    private String labelName;
    private int isDelete;
    private String topicTitle;
    private int topicId;
    private String notiyfUser;
    private int isVisible;
    private int userIsVip;
    private String sharedUrl;
    private int tipStatus;
    private long updateTime;
    private int mockType;

    public String getSharedUrl() {
        return sharedUrl;
    }

    public void setSharedUrl(String sharedUrl) {
        this.sharedUrl = sharedUrl;
    }

    public int getUserIsVip() {
        return userIsVip;
    }

    public void setUserIsVip(int userIsVip) {
        this.userIsVip = userIsVip;
    }

    /**
     * Only the exact value 1 counts as VIP; 0, 2 or any other value returns false.
     */
    public boolean isVip() {
        return userIsVip == 1;
    }

    /**
     * Package-private and read field by field by the delegating getters; serializing a post writes
     * this wrapped post with it.
     */
    MainPost oldPost;

    public MainPost getOldPost() {
        return oldPost;
    }

    public void setOldPost(MainPost oldPost) {
        this.oldPost = oldPost;
    }

    public String getDealMsg() {
        return dealMsg;
    }

    public void setDealMsg(String dealMsg) {
        this.dealMsg = dealMsg;
    }

    private String dealMsg;

    public Topic getTopicDetail() {
        return topicDetail;
    }

    public void setTopicDetail(Topic topicDetail) {
        this.topicDetail = topicDetail;
    }

    public int getTopicNumber() {
        // Same rule as the other type-2 getters: a type-2 post with no oldPost falls back to its
        // own topicNumber.
        if (getType() == 2) {
            return oldPost == null ? topicNumber : oldPost.topicNumber;
        }

        return topicNumber;
    }

    public void setTopicNumber(int topicNumber) {
        this.topicNumber = topicNumber;
    }

    public int getAlreadyGood() {
        return alreadyGood;
    }

    public void setAlreadyGood(int alreadyGood) {
        this.alreadyGood = alreadyGood;
    }

    public int getAlreadyCollection() {
        return alreadyCollection;
    }

    public void setAlreadyCollection(int alreadyCollection) {
        this.alreadyCollection = alreadyCollection;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public String getTopicTitle() {
        // For a type-2 post with oldPost set, this returns the wrapped post's title field, not its
        // topicTitle.
        if (getType() == 2 && oldPost != null) {
            return oldPost.title;
        } else {
            return topicTitle;
        }
    }

    public void setTopicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
    }

    public int getTopicId() {
        if (getType() == 2 && oldPost != null) {
            return oldPost.topicId;
        } else {
            return topicId;
        }
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public String getTitle() {
        if (getType() == 2 && oldPost != null) {
            return oldPost.title;
        }

        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPlantName() {
        return plantName;
    }

    public void setPlantName(String plantName) {
        this.plantName = plantName;
    }

    public String getSubjectLabel() {
        if (getType() == 2) {
            return oldPost == null ? subjectLabel : oldPost.subjectLabel;
        } else {
            return subjectLabel;
        }
    }

    public void setSubjectLabel(String subjectLabel) {
        this.subjectLabel = subjectLabel;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getPersonStatus() {
        return personStatus;
    }

    public void setPersonStatus(int personStatus) {
        this.personStatus = personStatus;
    }


    public int getRuserId() {
        return ruserId;
    }

    public int getPostUserId() {
        // Unlike getRuserId, which always returns this object's own ruserId, this returns the
        // wrapped post's author for a type-2 post with oldPost set.
        return getType() == 2 && oldPost != null ? oldPost.ruserId : ruserId;
    }

    public void setRuserId(int ruserId) {
        this.ruserId = ruserId;
    }

    public int getAlreadyFollow() {
        return alreadyFollow;
    }

    public void setAlreadyFollow(int alreadyFollow) {
        this.alreadyFollow = alreadyFollow;
    }

    public int getMockType() {
        return mockType;
    }

    public void setMockType(int mockType) {
        this.mockType = mockType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }


    public int getGoodCount() {
        return getType() == 2 && oldPost != null ? oldPost.goodCount : goodCount;
    }

    public String getGoodCountString() {
        return getCountString(getGoodCount());
    }

    public void setGoodCount(int goodCount) {
        this.goodCount = goodCount;
    }

    public int getId() {
        // For a type-2 post with oldPost set, the id returned is the wrapped post's, so this
        // object's own id cannot be read through this getter.
        return getType() == 2 && oldPost != null ? oldPost.id : id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNotiyfUser() {
        return notiyfUser;
    }

    public void setNotiyfUser(String notiyfUser) {
        this.notiyfUser = notiyfUser;
    }

    public String getSubLabel() {
        if (getType() == 2 && oldPost != null) {

            // Calls the getter rather than reading the field, so if oldPost is itself a type-2
            // post with its own oldPost, the lookup keeps following the chain; the other
            // delegating getters stop after one level.
            return oldPost.getSubLabel();
        } else {
            return subLabel;
        }
    }

    public void setSubLabel(String subLabel) {
        this.subLabel = subLabel;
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

    public int getAutoStatus() {
        return autoStatus;
    }

    public void setAutoStatus(int autoStatus) {
        this.autoStatus = autoStatus;
    }

    public int getPlantId() {
        return plantId;
    }

    public void setPlantId(int plantId) {
        this.plantId = plantId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getIsVisible() {
        return isVisible;
    }

    public void setIsVisible(int isVisible) {
        this.isVisible = isVisible;
    }

    public int getReplyCount() {
        return getType() == 2 && oldPost != null ? oldPost.replyCount : replyCount;
    }

    public String getReplyCountString() {
        return getCountString(getReplyCount());
    }

    // Counts from 10000 on are shown in units of 万 with at most one decimal.
    private String getCountString(int count) {
        String countStr = count + "";
        // Below 10000, including any negative count, the number is shown as it is.
        if (count < 10000) {
            countStr = count + "";
        } else {
            // Integer division drops the last three digits, so i counts thousands and its last
            // digit is the tenths of 万; the rest is truncated, not rounded: 12345 gives i = 12 and
            // "1.2万", and 10999 gives i = 10 and "1万".
            int i = count / 1000;
            String oriStr = String.valueOf(i);
            int length = oriStr.length();
            String lastOne = oriStr.substring(length - 1);

            // A zero tenths digit is left off, so 20000 gives i = 20 and "2万" rather than "2.0万".
            if ("0".equals(lastOne)) {
                countStr = String.valueOf(i / 10) + "万";
            } else {
                countStr = String.valueOf(i / 10) + "." + lastOne + "万";
            }
        }

        return countStr;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getCreateTimeStr() {
        // Date reads createTime as milliseconds since the epoch, and the pattern is applied in the
        // default time zone; a fresh SimpleDateFormat per call means no instance of that
        // non-thread-safe class is shared.
        Date date = new Date(createTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return sdf.format(date);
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


    public int getIsEdit() {
        return isEdit;
    }

    public void setIsEdit(int isEdit) {
        this.isEdit = isEdit;
    }

    public String getImageUrls() {

        // Both branches turn null or empty into "", so callers such as getSubContentWithImg can
        // split the result without a null check.
        if (getType() == 2 && oldPost != null) {
            return TextUtils.isEmpty(oldPost.imageUrls) ? "" : oldPost.imageUrls;
        }

        return TextUtils.isEmpty(imageUrls) ? "" : imageUrls;
    }

    public void setImageUrls(String imageUrls) {
        this.imageUrls = imageUrls;
    }


    public int getCollectionCount() {
        return collectionCount;
    }

    /**
     * collectionCount is not delegated, so for a type-2 post this shows this object's own count,
     * not the wrapped post's.
     */
    public String getCollectionCountString() {
        return getCountString(getCollectionCount());
    }

    public void setCollectionCount(int collectionCount) {
        this.collectionCount = collectionCount;
    }

    private int position;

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

    public String getSubContent() {

        return getType() == 2 && oldPost != null ? oldPost.subContent : subContent;
    }

    public String getSubContentWithImg() {
        StringBuilder sb = new StringBuilder();

        // A null or empty sub content adds nothing, instead of the text "null" that StringBuilder
        // would append for a null value.
        sb.append(TextUtils.isEmpty(getSubContent()) ? "" : getSubContent());

        String[] split = getImageUrls().split(",");
        // an empty url string still splits into one element
        if (!TextUtils.isEmpty(getImageUrls()) && split.length > 0) {
            // The line break is added only when text comes before the placeholders, so an
            // image-only post starts with the first placeholder.
            if (!TextUtils.isEmpty(getSubContent())) {
                sb.append("\n");
            }

            // One numbered placeholder per comma-separated entry, counted from 1: "a.jpg,b.jpg"
            // yields 「图片1」「图片2」. String.split drops trailing empty entries, so "a.jpg," yields
            // only one placeholder.
            for (int i = 1; i <= split.length; i++) {
                sb.append("「图片").append(i).append("」");
            }
        }

        return sb.toString();
    }


    public void setSubContent(String subContent) {
        this.subContent = subContent;
    }
}
