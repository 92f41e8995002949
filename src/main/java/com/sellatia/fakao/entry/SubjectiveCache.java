/*
 * Holds in-progress answers for a set of subjective questions in a map keyed by Integer, along
 * with three int time values. Unlike PracticeCardCache, it does not implement Serializable, so it
 * cannot go through Java serialization as it stands. The setter stores the given map itself, so
 * changes the caller makes to that map later show up here.
 */
package com.sellatia.fakao.entry;

import java.util.Map;

public class SubjectiveCache {
    private Map<Integer, AnswerBean> answerBeanMap;
    private int answerTime;
    private int topicTime;
    private int inActivityTime;

    public int getTopicTime() {
        return topicTime;
    }

    public void setTopicTime(int topicTime) {
        this.topicTime = topicTime;
    }

    public int getAnswerTime() {
        return answerTime;
    }

    public void setAnswerTime(int answerTime) {
        this.answerTime = answerTime;
    }

    public int getInActivityTime() {
        return inActivityTime;
    }

    public void setInActivityTime(int inActivityTime) {
        this.inActivityTime = inActivityTime;
    }
    public Map<Integer, AnswerBean> getAnswerBeanMap() {
        return answerBeanMap;
    }

    public void setAnswerBeanMap(Map<Integer, AnswerBean> answerBeanMap) {
        this.answerBeanMap = answerBeanMap;
    }

    /**
     * One saved answer. qId identifies its question, and state stays 0 under either constructor
     * until setState is called.
     */
    public static class AnswerBean {
        private String answer;
        private int qId;
        private int state;

        /**
         * Leaves answer null and qId and state at 0.
         */
        public AnswerBean() {}

        public AnswerBean(String answer, int qId) {
            this.answer = answer;
            this.qId = qId;
        }

        public String getAnswer() {
            return answer;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }

        public int getqId() {
            return qId;
        }

        public void setqId(int qId) {
            this.qId = qId;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

}
