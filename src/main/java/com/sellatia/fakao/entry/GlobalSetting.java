/*
 * Groups nine integer mode settings in one mutable bean, with one getter and one setter for each.
 * No value is validated or converted, so any int passes through and a mode that is never set reads
 * as 0.
 */
package com.sellatia.fakao.entry;

public class GlobalSetting {

    /**
     * Every mode is an int rather than a boolean, so a mode can carry more than two states;
     * nothing here limits it to 0 and 1.
     */
    private int modeNight;
    /**
     * Font size is kept in the same int form as the other modes and is not bounded, so callers
     * must check it before using it as a size.
     */
    private int modeFontSize;
    private int modeDownloadTopic;
    private int modeDownloadNote;
    private int modeSeeAnswer;
    private int modeDrawTopicNum;
    private int modeAutoPage;
    private int modeRemoveWrong;
    private int modeStudy;

    public int getModeNight() {
        return modeNight;
    }

    public void setModeNight(int modeNight) {
        this.modeNight = modeNight;
    }

    public int getModeFontSize() {
        return modeFontSize;
    }

    public void setModeFontSize(int modeFontSize) {
        this.modeFontSize = modeFontSize;
    }

    public int getModeDownloadTopic() {
        return modeDownloadTopic;
    }

    public void setModeDownloadTopic(int modeDownloadTopic) {
        this.modeDownloadTopic = modeDownloadTopic;
    }

    public int getModeDownloadNote() {
        return modeDownloadNote;
    }

    public void setModeDownloadNote(int modeDownloadNote) {
        this.modeDownloadNote = modeDownloadNote;
    }

    public int getModeSeeAnswer() {
        return modeSeeAnswer;
    }

    public void setModeSeeAnswer(int modeSeeAnswer) {
        this.modeSeeAnswer = modeSeeAnswer;
    }

    public int getModeDrawTopicNum() {
        return modeDrawTopicNum;
    }

    public void setModeDrawTopicNum(int modeDrawTopicNum) {
        this.modeDrawTopicNum = modeDrawTopicNum;
    }

    public int getModeAutoPage() {
        return modeAutoPage;
    }

    public void setModeAutoPage(int modeAutoPage) {
        this.modeAutoPage = modeAutoPage;
    }

    public int getModeRemoveWrong() {
        return modeRemoveWrong;
    }

    public void setModeRemoveWrong(int modeRemoveWrong) {
        this.modeRemoveWrong = modeRemoveWrong;
    }

    public int getModeStudy() {
        return modeStudy;
    }

    public void setModeStudy(int modeStudy) {
        this.modeStudy = modeStudy;
    }
}
