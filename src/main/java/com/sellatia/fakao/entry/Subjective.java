/*
 * Models a subjective question as a tree. The outer class holds the question text and its
 * metadata, a list of sub-questions and a list of the user's own questions. Each QuestionsBean
 * carries a full score, the user's score, an untyped grading result and its answer texts. Each
 * UserQuestionsBean carries the teachers' answers. Two separate nested classes are both named
 * AnswersBean, one under each list, and they share no fields. Only getters and setters exist, and
 * nothing is computed.
 */
package com.sellatia.fakao.entry;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

/**
 * A subjective question with its sub-questions, the user's questions about it and the note.
 * style 3 is an essay and 4 a short answer.
 */
public class Subjective {
    private int id;
    private String content;
    private String typeName;
    /**
     * topicNumber is held as text, not as a number.
     */
    private String topicNumber;
    /**
     * style is a plain int. Only 3 and 4 are named here, and an unset style reads 0.
     */
    private int style;
    private int answerTime;
    private int readTime;
    private String note;
    /**
     * Both lists stay null until set, so a caller must check for null before iterating either one.
     */
    private List<QuestionsBean> questions;
    private List<UserQuestionsBean> userQuestions;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getTopicNumber() {
        return topicNumber;
    }

    public void setTopicNumber(String topicNumber) {
        this.topicNumber = topicNumber;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getAnswerTime() {
        return answerTime;
    }

    public void setAnswerTime(int answerTime) {
        this.answerTime = answerTime;
    }

    public int getReadTime() {
        return readTime;
    }

    public void setReadTime(int readTime) {
        this.readTime = readTime;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public List<QuestionsBean> getQuestions() {
        return questions;
    }

    public void setQuestions(List<QuestionsBean> questions) {
        this.questions = questions;
    }

    public List<UserQuestionsBean> getUserQuestions() {
        return userQuestions;
    }

    public void setUserQuestions(List<UserQuestionsBean> userQuestions) {
        this.userQuestions = userQuestions;
    }

    /**
     * A sub-question with its full score, the user's score and the grading result.
     */
    public static class QuestionsBean {
        /**
         * goal is the full score as an int, while score is a float so that partial marks fit, e.g.
         * 2.5 out of a goal of 5.
         */
        private int goal;
        private float score;
        /**
         * readingResult is an untyped fastjson JSONObject. Its keys are read by name, and since it
         * is a Map, get returns null for a key that is absent.
         */
        private JSONObject readingResult;
        /**
         * answers holds the answer texts of this sub-question and stays null until set.
         */
        private List<AnswersBean> answers;

        public int getGoal() {
            return goal;
        }

        public void setGoal(int goal) {
            this.goal = goal;
        }

        public float getScore() {
            return score;
        }

        public void setScore(float score) {
            this.score = score;
        }

        public JSONObject getReadingResult() {
            return readingResult;
        }

        public void setReadingResult(JSONObject readingResult) {
            this.readingResult = readingResult;
        }

        public List<AnswersBean> getAnswers() {
            return answers;
        }

        public void setAnswers(List<AnswersBean> answers) {
            this.answers = answers;
        }

        /**
         * This AnswersBean holds only text and is a different class from
         * UserQuestionsBean.AnswersBean. Naming it as QuestionsBean.AnswersBean keeps the two
         * apart in imports and casts.
         */
        public static class AnswersBean {
            private String answerContent;

            public String getAnswerContent() {
                return answerContent;
            }

            public void setAnswerContent(String answerContent) {
                this.answerContent = answerContent;
            }
        }
    }

    /**
     * A question the user asked, with the teachers' answers.
     */
    public static class UserQuestionsBean {
        private int questionId;
        private String questContent;
        /**
         * isAppraise is an int flag with no value named here, and it reads 0 when unset.
         */
        private int isAppraise;
        private List<AnswersBean> answers;

        public int getQuestionId() {
            return questionId;
        }

        public void setQuestionId(int questionId) {
            this.questionId = questionId;
        }

        public String getQuestContent() {
            return questContent;
        }

        public void setQuestContent(String questContent) {
            this.questContent = questContent;
        }

        public int getIsAppraise() {
            return isAppraise;
        }

        public void setIsAppraise(int isAppraise) {
            this.isAppraise = isAppraise;
        }

        public List<AnswersBean> getAnswers() {
            return answers;
        }

        public void setAnswers(List<AnswersBean> answers) {
            this.answers = answers;
        }

        /**
         * One teacher's answer: the teacher's id and name with the answer text. Its bean property
         * name, taken from the getter and setter, is answserContent.
         */
        public static class AnswersBean {
            private int teacherId;
            private String teacherName;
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
    }
}
