// Stand-in for com.baoyz.swipemenulistview SwipeMenuItem: one button of a row's swipe menu (icon, title, width in px).
package com.baoyz.swipemenulistview;

import android.content.Context;

public class SwipeMenuItem {

    int icon;
    String title;
    int width;

    public SwipeMenuItem(Context context) {
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
