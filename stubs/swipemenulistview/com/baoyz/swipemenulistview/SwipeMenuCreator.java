// Stand-in for com.baoyz.swipemenulistview SwipeMenuCreator: fills the menu of a row when it is opened.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
