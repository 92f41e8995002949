/*
 * Turns timestamps and durations into display strings. format measures how long ago a Date was
 * against the current clock and picks a unit by threshold, while getSimpleTime, getDayHHmm and
 * getMDorHHmm use siSameDay to choose a pattern for today, yesterday or older dates. The private
 * toSeconds to toYears chain converts milliseconds by successive truncating division. Every
 * SimpleDateFormat is created per call, so no formatter state is shared between calls or threads.
 */
package com.sellatia.fakao.util;

import android.content.Context;

import com.sellatia.fakao.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil {

    /**
     * Millisecond lengths of each unit; ONE_WEEK is used only for the 48-week month cutoff in
     * format.
     */
    private static final long ONE_MINUTE = 60000L;
    private static final long ONE_HOUR = 3600000L;
    private static final long ONE_DAY = 86400000L;
    private static final long ONE_WEEK = 604800000L;


    /**
     * Returns a truncated count followed by a localized suffix string. The cutoffs are 1 minute,
     * 45 minutes, 24 hours, 30 days and 48 weeks. Example: a delta of 90,000 ms passes the first
     * cutoff, toMinutes gives 1, so the result is 1 plus the minute suffix. A future date gives a
     * negative delta, lands in the seconds branch and reads as 1.
     */
    public static String format(Context context, Date date) {
        long delta = new Date().getTime() - date.getTime();
        if (delta < 1L * ONE_MINUTE) {
            long seconds = toSeconds(delta);
            return (seconds <= 0 ? 1 : seconds) + context.getString(R.string.one_second_ago);
        }
        if (delta < 45L * ONE_MINUTE) {
            long minutes = toMinutes(delta);
            return (minutes <= 0 ? 1 : minutes) + context.getString(R.string.one_minute_ago);
        }
        // Between 45 and 60 minutes toHours returns 0, so 50 minutes (3,000,000 ms) is clamped and
        // shown as 1 hour.
        if (delta < 24L * ONE_HOUR) {
            long hours = toHours(delta);
            return (hours <= 0 ? 1 : hours) + context.getString(R.string.one_hour_ago);
        }
        if (delta < 30L * ONE_DAY) {
            long days = toDays(delta);
            return (days <= 0 ? 1 : days) + context.getString(R.string.one_day_ago);
        }
        // 48 weeks is 336 days; months are day counts divided by 30, so 100 days gives 3.
        if (delta < 12L * 4L * ONE_WEEK) {
            long months = toMonths(delta);
            return (months <= 0 ? 1 : months) + context.getString(R.string.one_month_ago);
        }
        // toYears divides a day count by 365. A delta between 48 weeks and one year gives 0 here,
        // so that output is clamped to 1 year.
        long years = toYears(delta);
        return (years <= 0 ? 1 : years) + context.getString(R.string.one_year_ago);
    }

    public static String getFullDate(Date date) {
        // A null date yields an empty string instead of an exception.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return date == null ? "" : sdf.format(date);
    }

    /**
     * Formats a duration as [H:]MM:SS with unpadded hours; zero or negative input gives 00:00.
     * Example: 3,725,000 ms gives hour 1, total minutes 62 so 62 % 60 = 2, seconds 3725 % 60 = 5,
     * producing 1:02:05; 65,000 ms gives 01:05.
     */
    public static String formatMinutesAndSeconds(long timeInMillis) {
        String result = "";
        if (timeInMillis <= 0) {
            result = "00:00";
        } else {
            //时
            long hour = toHours(timeInMillis);
            //分
            long minute = toMinutes(timeInMillis);
            //秒
            long second = (timeInMillis / 1000) % 60;
            if (hour > 0) {
                result += hour + ":";
            }
            if (minute % 60 >= 10) {
                result += minute % 60 + ":";
            } else {
                result = result + "0" + minute % 60 + ":";
            }
            if (second >= 10) {
                result += second;
            } else {
                result = result + "0" + second;
            }
        }
        return result;
    }

    /**
     * Each converter divides the previous one's result, so fractions are dropped at every step.
     */
    private static long toSeconds(long date) {
        return date / 1000L;
    }

    private static long toMinutes(long date) {
        return toSeconds(date) / 60L;
    }

    private static long toHours(long date) {
        return toMinutes(date) / 60L;
    }

    private static long toDays(long date) {
        return toHours(date) / 24L;
    }

    private static long toMonths(long date) {
        return toDays(date) / 30L;
    }

    private static long toYears(long date) {
        return toDays(date) / 365L;
    }

    /**
     * Removes every character outside ASCII 0 to 9, so a1-b2 becomes 12 and a string without
     * digits becomes empty.
     */
    public static String getStringNum(String str) {
        String regEx = "[^0-9]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    /**
     * 获取日期字符串
     *
     * @param time
     * @param formate
     * @return
     */
    public static String getDateString(long time, String formate) {
        Date d = new Date(time);
        // time is epoch milliseconds; an invalid caller pattern makes the SimpleDateFormat
        // constructor throw IllegalArgumentException.
        SimpleDateFormat f = new SimpleDateFormat(formate, Locale.CHINA);
        return f.format(d);
    }


    /**
     * Compares year, month and day of month, each read in that calendar's own time zone; time of
     * day is ignored.
     */
    public static boolean siSameDay(Calendar c1, Calendar c2) {
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 简单显示时间
     * 今天的时间  显示为	19:47
     * 昨天的时间  显示为	昨天
     * 其他时间  显示为	06-30
     *
     * @param date
     * @return
     */
    public static String getSimpleTime(Date date) {

        // Today and yesterday are matched by year, month and day. A date one year back is not
        // shown as today's time, and on 1 January the previous 31 December reads as yesterday.
        Calendar t = Calendar.getInstance();
        t.setTime(date);


        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        SimpleDateFormat dateFormat;
        // 今天
        if (siSameDay(t, today)) {
            dateFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
        } else
            // 昨天
            if (siSameDay(t, yesterday)) {
                return "昨天";
            }
            // 其他日期
            else {
                dateFormat = new SimpleDateFormat("MM-dd", Locale.CHINA);

            }
        return dateFormat.format(date);
    }

    /**
     * 获取几天前 几点
     *
     * @param date
     * @return
     */
    public static String getDayHHmm(Date date) {

        Calendar t = Calendar.getInstance();
        t.setTime(date);


        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        SimpleDateFormat dateFormat;
        // 今天
        if (siSameDay(t, today)) {
            dateFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
        } else
            // 昨天
            if (siSameDay(t, yesterday)) {
                // SimpleDateFormat treats only ASCII letters as pattern letters, so the Chinese
                // characters and space are copied literally before the time.
                dateFormat = new SimpleDateFormat("昨天 HH:mm", Locale.CHINA);
            } else {
                dateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.CHINA);
            }
        return dateFormat.format(date);
    }


    public static String getMDorHHmm(Date date) {

        // Differs from getDayHHmm only for dates before yesterday, which show year, month and day
        // with no time.
        Calendar t = Calendar.getInstance();
        t.setTime(date);


        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        SimpleDateFormat dateFormat;
        // 今天
        if (siSameDay(t, today)) {
            dateFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
        } else
            // 昨天
            if (siSameDay(t, yesterday)) {
                dateFormat = new SimpleDateFormat("昨天 HH:mm", Locale.CHINA);
            } else {
                dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
            }
        return dateFormat.format(date);
    }


    /**
     * Splits a minute count into days, hours and minutes, appending only non-zero parts. Example:
     * 1500 gives day 1 with 60 left, then hour 1 with 0 left, so the result is 1天1小时 with no
     * minute part. Zero or negative input returns the fixed zero-minute string.
     */
    public static String min2String(int min) {
        if (min <= 0) {
            return "0分钟";
        }
        int day = min / 60 / 24;
        if (day > 0) {
            min = min - day * 60 * 24;
        }
        int hour = min / 60;
        if (hour > 0) {
            min = min - hour * 60;
        }
        String result = "";
        if (day > 0) result += day + "天";
        if (hour > 0) result += hour + "小时";
        if (min > 0) result += min + "分钟";
        return result;
    }
}
