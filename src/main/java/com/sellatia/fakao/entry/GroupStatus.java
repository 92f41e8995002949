/*
 * Pairs a group id with a nested ResultStatusBean that holds six integer status values, all
 * exposed through plain getters and setters. Nothing links the id to the statuses or checks any of
 * their values.
 */
package com.sellatia.fakao.entry;

public class GroupStatus {

    private String groupId;
    /**
     * Null until setResultStatus is called, so reading a status through getResultStatus() needs a
     * null check first.
     */
    private ResultStatusBean resultStatus;

    public ResultStatusBean getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(ResultStatusBean resultStatus) {
        this.resultStatus = resultStatus;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Static nested class, so a status bean can exist and be filled on its own before it is
     * attached to a GroupStatus.
     */
    public static class ResultStatusBean {

        /**
         * Each status is a bare int, with 0 as the value of any field that is never set.
         */
        private int titleStatus;
        private int answerStatus;
        private int chatStatus;
        private int workStatus;
        private int signStatus;
        private int anStatus;

        public int getTitleStatus() {
            return titleStatus;
        }

        public void setTitleStatus(int titleStatus) {
            this.titleStatus = titleStatus;
        }

        public int getAnswerStatus() {
            return answerStatus;
        }

        public void setAnswerStatus(int answerStatus) {
            this.answerStatus = answerStatus;
        }

        public int getChatStatus() {
            return chatStatus;
        }

        public void setChatStatus(int chatStatus) {
            this.chatStatus = chatStatus;
        }

        public int getWorkStatus() {
            return workStatus;
        }

        public void setWorkStatus(int workStatus) {
            this.workStatus = workStatus;
        }

        public int getSignStatus() {
            return signStatus;
        }

        public void setSignStatus(int signStatus) {
            this.signStatus = signStatus;
        }

        public int getAnStatus() {
            return anStatus;
        }

        public void setAnStatus(int anStatus) {
            this.anStatus = anStatus;
        }
    }
}
