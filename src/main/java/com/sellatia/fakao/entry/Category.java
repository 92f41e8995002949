/*
 * A Serializable tree node whose children are Category objects too, so serializing the root
 * carries the whole subtree. The boxed fields id, topicNum, doneNum and degree can be null.
 * Unboxing one of them, for example in topicNum - doneNum, throws NullPointerException unless the
 * code checks for null first. The primitive fields read as 0 when nothing set them.
 */
package com.sellatia.fakao.entry;

import java.io.Serializable;
import java.util.List;

/**
 * A topic category of the practice tree. Nullable counts stay null when the server leaves
 * them out; degree is a mastery fraction from 0 to 1.
 */
public class Category implements Serializable {
    /**
     * Boxed like the counts, so it can also be null.
     */
    private Integer id;
    private String name;
    private String title;
    private String imgUrl;
    private int type;
    private int volume;
    private Integer topicNum;
    private Integer doneNum;
    /**
     * For example, 0.75 means three quarters mastered. It is still a Float, so check for null
     * before using floatValue.
     */
    private Float degree;
    /**
     * A primitive int, unlike the nullable counts, so when it is missing it reads as 0 rather than
     * null.
     */
    private int wrongTimes;
    /**
     * Holds subcategories of the same type to any depth. It is null until it is set.
     */
    private List<Category> children;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public Integer getTopicNum() {
        return topicNum;
    }

    public void setTopicNum(Integer topicNum) {
        this.topicNum = topicNum;
    }

    public Integer getDoneNum() {
        return doneNum;
    }

    public void setDoneNum(Integer doneNum) {
        this.doneNum = doneNum;
    }

    public Float getDegree() {
        return degree;
    }

    public void setDegree(Float degree) {
        this.degree = degree;
    }

    public int getWrongTimes() {
        return wrongTimes;
    }

    public void setWrongTimes(int wrongTimes) {
        this.wrongTimes = wrongTimes;
    }

    public List<Category> getChildren() {
        return children;
    }

    public void setChildren(List<Category> children) {
        this.children = children;
    }
}
