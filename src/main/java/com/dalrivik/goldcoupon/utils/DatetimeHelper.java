/*
 * Turns dates into text three ways: fixed patterns, Chinese relative labels measured against now
 * or an injected current date, and time left until an end date. The relative formatters reduce the
 * gap to whole seconds and return the label of the first range it falls in. They use subDate's
 * calendar-day count to tell yesterday from the day before.
 */
package com.dalrivik.goldcoupon.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatetimeHelper {

    /**
     * Tries each pattern in order and returns the first non-empty result. With silent set, a null
     * date or bad pattern gives "" instead of an exception. For example, with patterns "'" then
     * "HH:mm", the unclosed quote throws and is printed, and "HH:mm" gives "09:05". No patterns at
     * all gives "".
     */
    public static String formatDate(Date date, boolean silent,
                                    String... formats) {
        String dateString = "";
        if (date == null) {
            if (!silent) {
                throw new RuntimeException("date is not allowed null");
            }
            return dateString;
        }
        SimpleDateFormat dateFormat;
        for (String dateFormatString : formats) {
            try {
                // A fresh formatter is built on each pass and never shared, since SimpleDateFormat
                // is not thread-safe.
                dateFormat = new SimpleDateFormat(dateFormatString);
                dateString = dateFormat.format(date);
            } catch (Exception e) {
                if (!silent) {
                    throw new RuntimeException(e);
                }
                // Only reached when silent; the loop goes on to the next pattern.
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(dateString)) {
                break;
            }
        }

        return dateString;
    }

    public static String formatDateSilent(Date date) {
        return formatDate(date, true, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatDateSilentWithFormat(Date date, String dateFormat) {
        return formatDate(date, true, dateFormat);
    }

    public static String formatDateToReadable(Date date) {
        return formatDateUsingReadable(date, new Date());
    }

    public static String formatDateToReadable2(Date date) {
        return formatDateUsingReadable2(date, new Date());
    }

    /**
     * mockCurrentDate lets a test fix the current time; null, empty or a null first element falls
     * back to the real clock.
     */
    public static String formatDateUsingReadable(Date date,
                                                 Date... mockCurrentDate) {
        if (date == null) {
            return "";
        }

        Date curDate = new Date();
        if (mockCurrentDate != null && mockCurrentDate.length > 0
                && mockCurrentDate[0] != null) {
            curDate = mockCurrentDate[0];
        }

        long subTime = curDate.getTime() - date.getTime();
        // A future date counts as zero, and so reads as 1 second ago.
        if (subTime < 0) {
            subTime = 0;
        }
        // Division truncates: 119999 ms gives 119 s, which is shown as 1 minute.
        long subSec = subTime / 1000;

        if (subSec < 60) {
            // 1分钟内：n秒前
            if (subSec == 0)
                subSec = 1;
            return subSec + "秒前";
        } else if (subSec < (60 * 60)) {
            // 1小时内：n分钟前
            return (subSec / 60) + "分钟前";
        } else if (subSec < (60 * 60 * 24)) {
            // 24小时内：n小时前
            return (subSec / 60 / 60) + "小时前";
        } else if (subSec < (60 * 60 * 24 * 2)
                && subDate(date, curDate) == 1) {
            // This label also needs one calendar day apart. For example, 23:00 to 01:00 two days
            // later is 26 hours but subDate 2, so it gets the day-before label instead.
            return "昨天";
        } else if (subSec < (60 * 60 * 24 * 3)
                && subDate(date, curDate) == 2) {
            return "前天";
        } else if (subSec < (60 * 60 * 24 * 7)) {
            // Catches day gaps the labels above reject: 23:00 to 11:00 three days later is 60
            // hours with subDate 3.
            return subDate(date, curDate) + "天前";
        } else if (subSec < (60 * 60 * 24 * 14)) {
            return "1周前";
        } else if (subSec < (60 * 60 * 24 * 21)) {
            return "2周前";
        } else if (subSec < (60 * 60 * 24 * 28)) {
            return "3周前";
        } else if (subSec < 60 * 60 * 24 * 365) {
            // Months are 30 days, so 28 or 29 days gives 0 and falls back to 3 weeks; 45 days
            // gives 1 and 364 days gives 12.
            long month = subSec / (60 * 60 * 24 * 30);
            if (month == 0) {
                return "3周前";
            }
            return month + "个月前";
        } else if (subSec < 60 * 60 * 24 * 365 * 2) {
            return "去年";
        } else if (subSec < 60 * 60 * 24 * 365 * 3) {
            return "前年";
        }
        // Years are 365 days, truncated: 1100 days gives 3.
        return subSec / 60 / 60 / 24 / 365 + "年前";
    }

    /**
     * Same ladder as formatDateUsingReadable, except that gaps over 3 days give an empty string.
     */
    public static String formatDateUsingReadable2(Date date,
                                                  Date... mockCurrentDate) {
        if (date == null) {
            return "";
        }

        Date curDate = new Date();
        if (mockCurrentDate != null && mockCurrentDate.length > 0
                && mockCurrentDate[0] != null) {
            curDate = mockCurrentDate[0];
        }

        long subTime = curDate.getTime() - date.getTime();
        if (subTime < 0) {
            subTime = 0;
        }
        long subSec = subTime / 1000;
        // Exactly 3 days (259200 s) is not over the limit and falls through to the day-count
        // label.
        if (subSec > (60 * 60 * 24 * 3)) {
            return "";
        } else if (subSec < 60) {
            // 1分钟内：n秒前
            if (subSec == 0)
                subSec = 1;
            return subSec + "秒前";
        } else if (subSec < (60 * 60)) {
            // 1小时内：n分钟前
            return (subSec / 60) + "分钟前";
        } else if (subSec < (60 * 60 * 24)) {
            // 24小时内：n小时前
            return (subSec / 60 / 60) + "小时前";
        } else if (subSec < (60 * 60 * 24 * 2)
                && subDate(date, curDate) == 1) {
            return "昨天";
        } else if (subSec < (60 * 60 * 24 * 3)
                && subDate(date, curDate) == 2) {
            return "前天";
        } else if (subSec < (60 * 60 * 24 * 7)) {
            return subDate(date, curDate) + "天前";
        } else if (subSec <  (60 * 60 * 24 * 14)) {
            return "1周前";
        } else if (subSec < (60 * 60 * 24 * 21)) {
            return "2周前";
        } else if (subSec < (60 * 60 * 24 * 28)) {
            return "3周前";
        } else if (subSec < 60 * 60 * 24 * 365) {
            return (int)(subSec / (60 * 60 * 24 * 30)) + "个月前";
        } else if (subSec < 60 * 60 * 24 * 365 * 2) {
            return "去年";
        } else if (subSec < 60 * 60 * 24 * 365 * 3) {
            return "前年";
        }
        return subSec / 60 / 60 / 24 / 365 + "年前";
    }

    /**
     * Days between the two dates after dropping the time of day, at least 1.
     */
    private static int subDate(Date before, Date after) {
        Calendar before_c = Calendar.getInstance();
        before_c.setTime(before);
        // Uses HOUR_OF_DAY, not HOUR, so afternoon times also move to midnight.
        before_c.set(Calendar.HOUR_OF_DAY, 0);
        before_c.set(Calendar.MINUTE, 0);
        before_c.set(Calendar.SECOND, 0);

        Calendar after_c = Calendar.getInstance();
        after_c.setTime(after);
        after_c.set(Calendar.HOUR_OF_DAY, 0);
        after_c.set(Calendar.MINUTE, 0);
        after_c.set(Calendar.SECOND, 0);

        // Two times on the same day give 0, which the floor lifts to 1. Rounding counts a whole day
        // across a daylight-saving change (a 23-hour day) and the milliseconds left in the times.
        return Math.max(
                (int) Math.round((after_c.getTimeInMillis() - before_c.getTimeInMillis())
                        / (1000.0 * 60 * 60 * 24)), 1);
    }

    /**
     * endDate must not be null. Time left is truncated to whole days, 30-day months or 365-day
     * years; a past end date gives the expired label.
     */
    public static String leftDate(Date endDate) {
        String result;
        long subTime = endDate.getTime() - new Date().getTime();
        if (subTime < 0) {
            return "已过期";
        }
        long subSec = subTime / 1000;
        // Less than a day, even a few seconds, reads as 1 day; 36 hours also gives 1 from the
        // division below.
        if (subSec < (86400)) {
            result = "还有1天";
        }
        else if (subSec < (60 * 60 * 24 * 30)) {
            result = "还有" + (subSec / 86400) + "天";
        }
        else if (subSec < (60 * 60 * 24 * 365)) {
            // 45 days gives 1 month; 364 days gives 12.
            result = "还有" +  (subSec /  (60 * 60 * 24 * 30)) + "月";
        }
        else {
            result = "还有" + subSec / 60 / 60 / 24 / 365 + "年";
        }
        return result;
    }
}
