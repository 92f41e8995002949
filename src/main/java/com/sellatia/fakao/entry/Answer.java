/*
 * A Serializable bean holding a teacher's id and name and the answer text, so it can travel inside
 * an Intent or Bundle as a Serializable.
 */
package com.sellatia.fakao.entry;

import java.io.Serializable;

/**
 * A teacher's answer to a question asked about a topic.
 */
public class Answer implements Serializable {
    private int teacherId;
    private String teacherName;
    /**
     * The field, getter and setter all use the spelling answserContent, so mapped keys use it too.
     */
    private String answserContent;

    public int getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(int teacherId) {
        this.teacherId = teacherId;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public String getAnswserContent() {
        return answserContent;
    }

    public void setAnswserContent(String answserContent) {
        this.answserContent = answserContent;
    }
}
