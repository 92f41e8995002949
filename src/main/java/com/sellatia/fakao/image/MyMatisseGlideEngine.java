package com.sellatia.fakao.image;

import com.zhihu.matisse.engine.ImageEngine;

/**
 * The image engine handed to the picker; the picker draws its own thumbnails, so it asks nothing
 * of it.
 */
public class MyMatisseGlideEngine implements ImageEngine {
}
