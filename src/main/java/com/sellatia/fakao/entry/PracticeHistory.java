/*
 * One page of past practice records, with the total record count and page count beside that page's
 * entries; all fields are public and read directly.
 */
package com.sellatia.fakao.entry;

import java.util.List;

public class PracticeHistory {
    public List<ListBean> list;
    public int totalCount;
    public int totalPage;

    public static class ListBean {
        public long id;
        public int isMark;
        public long createTime;
        public String title;
        public int score;
        public int status;
        public int costTime;
        public int totalCore;
        public int topic_num;
        public int time;
        public int doneTopic;
        public int topicNum;
        public long paperId;
        public int type;
        public int volume;
        /**
         * Maps each type from 1 to 5 to its own one-character label. Any other value, including
         * the default 0, yields an empty string, so callers get a blank label for unknown types.
         */
        public String getTypeName() {
            String res = "";
            switch (type) {
                case 1:
                    res = "模";
                    break;
                case 2:
                    res = "练";
                    break;
                case 3:
                    res = "真";
                    break;
                case 4:
                    res = "课";
                    break;
                case 5:
                    res = "主";
                    break;
                default:
                    break;
            }
            return res;
        }
    }
}
