package com.sellatia.fakao.entry;

import com.alibaba.fastjson.JSONArray;
import com.sellatia.fakao.util.TopicPropertiesUtil;

import java.io.Serializable;
import java.util.List;

/**
 * A topic. type: 1 single, 2 multiple, 3 indefinite, 4 true/false, 5 fill-in, 6 short answer.
 * item holds one option per line; answer is the key as option letters joined by commas, e.g.
 * "A,C", or "正确"/"错误" for a true/false topic of the memory test. isLaw 1 marks a law
 * topic; collection 1 means collected.
 */
public class Topic implements Serializable {
    private Integer id;
    private Integer topicId;
    private Integer type;
    private int categoryId;
    private int number;
    private String title;
    private String item;
    private String answer;
    private int core;
    private String resolve;
    private String warn;
    private String note;
    private Integer collection;
    private int isLaw;
    private JSONArray points;
    private List<ResolveItem> resolveItem;
    private List<TopicQuestionItem> questions;
    /**
     * The user's earlier answer when the server sends one with the topic.
     */
    public String yourAnswer;

    /**
     * The label shown before the title: "简答" for type 6, the TopicPropertiesUtil name otherwise.
     */
    public String getTypeName() {
        if (type == null) {
            return TopicPropertiesUtil.topicTypeToString(0);
        }
        return type == 6 ? "简答" : TopicPropertiesUtil.topicTypeToString(type);
    }

    /**
     * Whether the topic is a law topic, as shown in the typeFashuo app.
     */
    public String getIsLawString() {
        return isLaw == 1 ? "法学" : "非法学";
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getTopicId() {
        return topicId;
    }

    public void setTopicId(Integer topicId) {
        this.topicId = topicId;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public int getCore() {
        return core;
    }

    public void setCore(int core) {
        this.core = core;
    }

    public String getResolve() {
        return resolve;
    }

    public void setResolve(String resolve) {
        this.resolve = resolve;
    }

    public String getWarn() {
        return warn;
    }

    public void setWarn(String warn) {
        this.warn = warn;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Integer getCollection() {
        return collection;
    }

    public void setCollection(Integer collection) {
        this.collection = collection;
    }

    public int getIsLaw() {
        return isLaw;
    }

    public void setIsLaw(int isLaw) {
        this.isLaw = isLaw;
    }

    public JSONArray getPoints() {
        return points;
    }

    public void setPoints(JSONArray points) {
        this.points = points;
    }

    public List<ResolveItem> getResolveItem() {
        return resolveItem;
    }

    public void setResolveItem(List<ResolveItem> resolveItem) {
        this.resolveItem = resolveItem;
    }

    public List<TopicQuestionItem> getQuestions() {
        return questions;
    }

    public void setQuestions(List<TopicQuestionItem> questions) {
        this.questions = questions;
    }

    /**
     * One answer point of a short answer topic; itemBoolean is whether the user knows it, null
     * until set.
     */
    public static class ResolveItem implements Serializable {
        private String itemContent;
        private Boolean itemBoolean;

        public Boolean isItemBoolean() {
            return itemBoolean;
        }

        public void setItemBoolean(Boolean itemBoolean) {
            this.itemBoolean = itemBoolean;
        }

        public String getItemContent() {
            return itemContent;
        }

        public void setItemContent(String itemContent) {
            this.itemContent = itemContent;
        }
    }
}
