/*
 * A Serializable course bean that can be passed between screens whole. isVip is boxed, so a course
 * without the field keeps it null. A test written as getIsVip() == 2 unboxes the value and throws
 * NullPointerException on null; Integer.valueOf(2).equals(getIsVip()) is false instead.
 */
package com.sellatia.fakao.entry;

import java.io.Serializable;

/**
 * A course. isVip 2 marks a members-only course; isSubjective 1 a subjective course.
 */
public class Course implements Serializable {
    private int id;
    private int tagId;
    private String name;
    private String teacher;
    private String cover;
    private int type;
    /**
     * A long, so large learner counts do not overflow an int.
     */
    private long learnNum;
    /**
     * Compared with the members-only value 2 from the class comment. Check for null before
     * unboxing it.
     */
    private Integer isVip;
    /**
     * A primitive int, so when it is missing it reads as 0, which means not subjective.
     */
    private int isSubjective;
    /**
     * Reads 0 when it is absent. Nothing here checks it against any id.
     */
    private int planCourseId;
    private String coursePdfUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTeacher() {
        return teacher;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getLearnNum() {
        return learnNum;
    }

    public void setLearnNum(long learnNum) {
        this.learnNum = learnNum;
    }

    public Integer getIsVip() {
        return isVip;
    }

    public void setIsVip(Integer isVip) {
        this.isVip = isVip;
    }

    public int getIsSubjective() {
        return isSubjective;
    }

    public void setIsSubjective(int isSubjective) {
        this.isSubjective = isSubjective;
    }

    public int getPlanCourseId() {
        return planCourseId;
    }

    public void setPlanCourseId(int planCourseId) {
        this.planCourseId = planCourseId;
    }

    public String getCoursePdfUrl() {
        return coursePdfUrl;
    }

    public void setCoursePdfUrl(String coursePdfUrl) {
        this.coursePdfUrl = coursePdfUrl;
    }
}
