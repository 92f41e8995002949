/*
 * A Serializable chapter name with its card list. Serializing a Chapter at runtime also needs
 * every Card in cardList to be Serializable.
 */
package com.sellatia.fakao.entry;

import java.io.Serializable;
import java.util.List;

/**
 * A chapter of a course with its cards.
 */
public class Chapter implements Serializable {
    private String name;
    private List<Card> cardList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Card> getCardList() {
        return cardList;
    }

    public void setCardList(List<Card> cardList) {
        this.cardList = cardList;
    }
}
