/*
 * Grading result for a subjective answer: an overall int check value with a conclusion ID and
 * text, plus per-keyword details in KeyDetailBean. Both levels also carry public isCheck and
 * feedBackContent fields with no accessors. Nothing here links the boolean isCheck to the int
 * check, so setting one leaves the other unchanged.
 */
package com.sellatia.fakao.entry;

import java.util.List;

public class SubjectiveResult {
    private int check;
    private int conluseId;
    private String conluse;
    public boolean isCheck;
    public String feedBackContent;


    /**
     * Null until setKeyDetail is called, and the getter returns the stored list itself, so callers
     * should check for null before iterating.
     */
    private List<KeyDetailBean> keyDetail;

    public int getConluseId() {
        return conluseId;
    }

    public void setConluseId(int conluseId) {
        this.conluseId = conluseId;
    }

    public String getConluse() {
        return conluse;
    }

    public void setConluse(String conluse) {
        this.conluse = conluse;
    }

    public int getCheck() {
        return check;
    }

    public void setCheck(int check) {
        this.check = check;
    }

    public List<KeyDetailBean> getKeyDetail() {
        return keyDetail;
    }

    public void setKeyDetail(List<KeyDetailBean> keyDetail) {
        this.keyDetail = keyDetail;
    }

    /**
     * One keyword entry with its own check value, plus a formula judged by a separate formulaCheck
     * value. As in the outer class, its public isCheck and feedBackContent fields are independent
     * of the int fields.
     */
    public static class KeyDetailBean {
        private int keyId;
        private String keyword;
        private int check;
        private int formulaCheck;
        private String formula;
        public boolean isCheck;
        public String feedBackContent;

        public int getKeyId() {
            return keyId;
        }

        public void setKeyId(int keyId) {
            this.keyId = keyId;
        }

        public String getKeyword() {
            return keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public int getCheck() {
            return check;
        }

        public void setCheck(int check) {
            this.check = check;
        }

        public String getFormula() {
            return formula;
        }

        public void setFormula(String formula) {
            this.formula = formula;
        }

        public int getFormulaCheck() {
            return formulaCheck;
        }

        public void setFormulaCheck(int formulaCheck) {
            this.formulaCheck = formulaCheck;
        }
    }
}
