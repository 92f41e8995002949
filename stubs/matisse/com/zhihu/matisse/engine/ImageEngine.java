// Stand-in for com.zhihu.matisse ImageEngine: the app's image loader handed to the picker. The system picker draws its own thumbnails, so nothing is asked of it.
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
