package com.sellatia.fakao.entry;

import java.util.List;
import java.util.Map;

/**
 * A study plan: its cards grouped under integer keys.
 */
public class ProjectInfo {
    private Map<Integer, List<PlanCard>> cardListMap;

    public Map<Integer, List<PlanCard>> getCardListMap() {
        return cardListMap;
    }

    public void setCardListMap(Map<Integer, List<PlanCard>> cardListMap) {
        this.cardListMap = cardListMap;
    }
}
