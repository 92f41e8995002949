/*
 * Static e and d log calls take a tag and message, but their bodies are empty, so nothing is
 * written.
 */
package com.sellatia.fakao.log;

/**
 * Description:  日志工具类，
 */
public class MyLog {
    public static final Boolean DEBUG_LOG = false;
    public static void e(String tag, String str) {
    }

    public static void d(String tag, String str) {
    }

}
