/*
 * Keeps topic lists in memory in one static map keyed by paper id; setTopicList replaces any list
 * stored for that id, and getTopicList returns null for ids never set.
 */
package com.sellatia.fakao.provider;

import com.sellatia.fakao.entry.Topic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TempData {

    private static Map<Integer, List<Topic>> topicList = new HashMap<>();

    public static List<Topic> getTopicList(int paperId){
        return topicList.get(paperId);
    }

    public static void setTopicList(int paperId, List<Topic> topicList) {
        TempData.topicList.put(paperId, topicList);
    }
}
