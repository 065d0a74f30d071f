/*
 * Converts between timestamps, date strings and plain second counts using SimpleDateFormat with
 * patterns supplied by the caller. Several string methods first check the input with isValidDate,
 * a strict parse that rejects values such as month 13. Parse failures are reported through a
 * neutral value (empty string, false or -1) instead of an exception. Some methods parse with
 * Locale.CHINA and others with the default locale, and all Date and Calendar work uses the default
 * time zone. secondsToTimeString and timeToSeconds work on plain counts and fixed separators, not
 * calendar dates.
 */
package com.cn21.ehome.pro.x_utils;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * <pre>
 *     desc  : 时间工具类, 提供时间格式转换功能
 * </pre>
 */
public class DateUtils {

    /**
     * 格式化时间戳
     * @param templete 格式模板
     * @param currentTime 时间戳
     * @return 返回特定格式的时间
     */
    public static String formatTimestamp(String templete, Long currentTime) {
        String time = "";
        if (String.valueOf(currentTime).length() == 10 && String.valueOf(currentTime).length() == 13) {
            throw new IllegalArgumentException("The length of the parameter is not equal to 10 or 13.");
        }

        // Locale.CHINA fixes month and weekday names in text patterns, while the default time zone
        // decides which wall-clock time is shown.
        SimpleDateFormat sdf = new SimpleDateFormat(templete, Locale.CHINA);

        // The digit count picks the unit: 10 digits are seconds, so 1482892260 is multiplied by
        // 1000 first, and 13 digits are already milliseconds. Any other length, including a null
        // argument whose text is "null", leaves the empty string.
        if (String.valueOf(currentTime).length() == 10) {
            time = sdf.format(new Date(currentTime * 1000));
        } else if ((String.valueOf(currentTime)).length() == 13) {
            time = sdf.format(new Date(currentTime));
        }
        return time;
    }

    /**
     * 日期格式字符串转毫秒数
     * @param dateTimeString 时间格式类型为yyyy-MM-dd HH:mm:ss
     * @param templete       转换模板yyyy-MM-dd HH:mm
     */
    public static long parseTimeMillis(String dateTimeString, String templete) {
        // Stays -1 when the text does not match; parsing here is lenient, so "2016-13-01" rolls
        // over into January 2017 instead of failing.
        long milliseconds = -1;
        try {
            SimpleDateFormat sf = new SimpleDateFormat(templete, Locale.CHINA);
            // A null string throws from parse and escapes, since only ParseException is caught.
            milliseconds = sf.parse(dateTimeString).getTime();
        } catch (ParseException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return milliseconds;
    }

    /**
     *  将一种日期格式转换成另一种格式
     * @param currentFormat 元字符串时间格式
     * @param targetFormat 目标时间格式
     * @param fromFormatTime 元字符串时间
     */
    public static String convertDateFormat(String currentFormat, String targetFormat, String fromFormatTime) {
        SimpleDateFormat formatter = new SimpleDateFormat(currentFormat, Locale.CHINA);
        // Strict parsing makes "2016-02-30" fail and return "" instead of rolling into March;
        // "2016-12-28" from yyyy-MM-dd to yyyyMMdd gives "20161228".
        formatter.setLenient(false);
        Date newDate = null;

        try {
            newDate = formatter.parse(fromFormatTime);
        } catch (ParseException e) {
            ThrowableExtension.printStackTrace(e);
            return "";
        }
        SimpleDateFormat targetFormatter = new SimpleDateFormat(targetFormat, Locale.CHINA);
        String date = targetFormatter.format(newDate);
        return date;
    }

    /**
     * 比较两个时间早晚
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param dateFormat 时间格式
     * @return
     */
    public static boolean isEndTimeLater(String startTime, String endTime, String dateFormat) {
        boolean flag = false;
        // Both strings must strictly match dateFormat; otherwise the result is false after a debug
        // log, the same as for equal or reversed times.
        if (!(isValidDate(startTime, dateFormat) && isValidDate(endTime, dateFormat))) {
            LogUtils.debug("DateUtils-isEndtimeLaterThanStarttime()", "传入的时间参数与时间格式不符合");
        } else {
            try {
                // This parser uses the default locale in lenient mode, but the strict check above
                // has already ruled out rolled-over fields.
                SimpleDateFormat sdf1 = new SimpleDateFormat(dateFormat);
                Date StartTime = sdf1.parse(startTime);
                Date EndTime = sdf1.parse(endTime);
                Calendar c1 = Calendar.getInstance();
                c1.setTime(StartTime);
                Calendar c2 = Calendar.getInstance();
                c2.setTime(EndTime);
                // compareTo is negative only when the start is strictly earlier, so equal instants
                // give false.
                int result = c1.compareTo(c2);
                if (result < 0) {
                    flag = true;
                }
            } catch (ParseException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return flag;
    }

    /**
     * @param fromFormatTime   时间
     * @param dataFormat       格式
     * @param isMinuteAndSecond 是否要拼接分和秒
     * @return "yyyy-MM-dd"─>"yyyyMMdd"
     */
    public static String formatTimeDigits(String fromFormatTime, String dataFormat, boolean isMinuteAndSecond) {
        // Only the three patterns in the switch produce output; any other pattern, or text failing
        // isValidDate, yields "". For "2016-12-28 10:31" with yyyy-MM-dd HH:mm the result is
        // "20161228", or "201612281031" when isMinuteAndSecond is true.
        StringBuilder sb = new StringBuilder();

        if (isValidDate(fromFormatTime, dataFormat)) {
            String[] arrayStr;
            String dateString;
            String timeString;
            switch (dataFormat) {
                case "yyyy-MM-dd HH:mm":
                    if (!(TextUtils.isEmpty(fromFormatTime))) {
                        arrayStr = fromFormatTime.split(" ");
                        if (arrayStr.length > 0) {
                            dateString = arrayStr[0];
                            timeString = arrayStr[1];

                            if (!TextUtils.isEmpty(dateString)) {
                                arrayStr = dateString.split("-");
                                if (arrayStr.length == 3) {
                                    sb.append(arrayStr[0]).append(arrayStr[1]).append(arrayStr[2]);
                                }
                            }
                            if (isMinuteAndSecond) {
                                if (!TextUtils.isEmpty(timeString)) {
                                    arrayStr = timeString.split(":");
                                    if (arrayStr.length == 2) {
                                        sb.append(arrayStr[0]).append(arrayStr[1]);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Same joining with seconds included: "2016-12-28 10:31:05" gives "20161228103105"
                // when isMinuteAndSecond is true, otherwise "20161228".
                case "yyyy-MM-dd HH:mm:ss":
                    if (!TextUtils.isEmpty(fromFormatTime)) {
                        arrayStr = fromFormatTime.split(" ");
                        if (arrayStr.length > 0) {
                            dateString = arrayStr[0];
                            timeString = arrayStr[1];

                            if (!TextUtils.isEmpty(dateString)) {
                                arrayStr = dateString.split("-");
                                if (arrayStr.length > 2) {
                                    sb.append(arrayStr[0]).append(arrayStr[1]).append(arrayStr[2]);
                                }
                            }
                            if (isMinuteAndSecond) {
                                if (!TextUtils.isEmpty(timeString)) {
                                    arrayStr = timeString.split(":");
                                    if (arrayStr.length > 2) {
                                        sb.append(arrayStr[0]).append(arrayStr[1]).append(arrayStr[2]);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case "yyyy-MM-dd":
                    // Splitting on "-" keeps the three date parts, so "2016-12-28" becomes
                    // "20161228".
                    if (!TextUtils.isEmpty(fromFormatTime) && !TextUtils.isEmpty(fromFormatTime)) {
                        arrayStr = fromFormatTime.split("-");
                        if (arrayStr.length > 2) {
                            sb.append(arrayStr[0]).append(arrayStr[1]).append(arrayStr[2]);
                        }
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * 判断时间格式和时间字符串是否匹配
     *
     * @param dateTimeString
     * @param dateFormat     "yyyy-MM-dd HH:mm:ss"   "yyyy-MM-dd HH:mm"  "yyyy-MM-dd" "yyyyMMdd"
     * @return
     */
    private static boolean isValidDate(String dateTimeString, String dateFormat) {
        boolean convertSuccess = true;
        SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.CHINA);
        try {
            // Non-lenient parsing rejects out-of-range fields such as hour 25, and a null string
            // also lands in the catch; a malformed pattern throws from the constructor above,
            // outside the try.
            format.setLenient(false);
            format.parse(dateTimeString);
        } catch (Exception e) {
            // 如果throw java.text.ParseException或者NullPointerException，就说明格式不对
            convertSuccess = false;
        }
        return convertSuccess;
    }

    /**
     * 判断两个时间是否为同一天
     * @param thisTime
     * @param anyTime
     * @return
     */
    public static boolean isSameDay(Date thisTime, Date anyTime) {
        // Compares year and day of year in the default time zone, so 23:59 on Dec 31 and 00:00 on
        // Jan 1 differ. One Calendar is reused, so both fields of the first date are read before
        // setTime replaces it.
        Calendar cal = Calendar.getInstance();
        cal.setTime(thisTime);
        int thisYear = cal.get(Calendar.YEAR);
        int thisDayOfYear = cal.get(Calendar.DAY_OF_YEAR);

        cal.setTime(anyTime);
        int anyYear = cal.get(Calendar.YEAR);
        int anyDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        return thisYear == anyYear && thisDayOfYear == anyDayOfYear;
    }

    /**
     * 判断两个时间字符串是否为同一天
     * @param startTime
     * @param endTime
     * @param dateFormat
     * @return
     */
    public static boolean isSameDayString(String startTime, String endTime, String dateFormat) {
        boolean flag = false;
        // The strict check guards the parse below; invalid input gives false after a debug log.
        if ( !(isValidDate(startTime, dateFormat) && isValidDate(endTime, dateFormat)) ) {
            LogUtils.debug("DateUtils-isEndtimeLaterThanStarttime()", "传入的时间参数与时间格式不符合");
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            Date date1;
            Date date2;

            try {
                date1 = sdf.parse(startTime);
                date2 = sdf.parse(endTime);

            } catch (ParseException e) {
                ThrowableExtension.printStackTrace(e);
                date1 = new Date();
                date2 = new Date();
            }

            flag = isSameDay(date1, date2);
        }
        return flag;
    }

    /**
     * @param startTime  2016-12-28 10:31
     * @param endTime    2016-12-31 13:32
     * @param dateFormat yyyy-MM-dd HH:mm
     * @return X天X小时X分X秒
     */
    public static String getTimeDifference(String startTime, String endTime, String dateFormat) {
        String difference = "";

        StringBuilder sb = new StringBuilder();

        try {
            SimpleDateFormat df = new SimpleDateFormat(dateFormat);
            Date stime = df.parse(startTime);
            Date et = df.parse(endTime);
            // Each unit is the total in that unit minus what the larger units took: 2016-12-28
            // 10:31 to 2016-12-31 13:32 is 270060000 ms, giving 3 days, 3 hours, 1 minute and 0
            // seconds, so "3天3小时1分0秒".
            long diff = et.getTime() - stime.getTime();
            long days = diff / (1000 * 60 * 60 * 24);
            long hours = (diff / (1000 * 60 * 60)) - (days * 24);
            long minutes = (diff / (1000 * 60)) - (days * 24 * 60) - (hours * 60);
            long seconds = (diff / (1000)) - (days * 24 * 60 * 60) - (hours * 60 * 60) - (minutes * 60);

            // Zero parts are left out, but seconds always follow a non-zero minute count; an end
            // equal to the start gives "", as does a parse failure.
            if (days != 0) {
                sb.append(days).append("天");
            }

            if (hours != 0) {
                sb.append(hours).append("小时");
            }

            if (minutes != 0) {
                sb.append(minutes).append("分").append(seconds).append("秒");
            } else {
                if (seconds != 0) {
                    sb.append(seconds).append("秒");
                }
            }

            difference = sb.toString();
        } catch (ParseException e) {
            ThrowableExtension.printStackTrace(e);
        }

        return difference;
    }

    /**
     * @param appointTime
     * @param dataFormat
     * @param unit       year  month  day hour minute  seconds
     */
    public static String getTimePoint(String appointTime, String dataFormat, String unit) {
        String mTime = "";
        try {
            if (isValidDate(appointTime, dataFormat)) {
                SimpleDateFormat df = new SimpleDateFormat(dataFormat);
                //形成Date类型
                Date d1 = df.parse(appointTime);

                // Calendar.getInstance uses the default time zone, matching the parser above, so
                // the fields come back as written in the text.
                Calendar cale = Calendar.getInstance();
                cale.setTime(d1);
                int year = cale.get(Calendar.YEAR);
                int month = cale.get(Calendar.MONTH) + 1;       //开始从0计算月
                int day = cale.get(Calendar.DAY_OF_MONTH);
                int hour = cale.get(Calendar.HOUR_OF_DAY);
                int minute = cale.get(Calendar.MINUTE);
                int second = cale.get(Calendar.SECOND);

                int week = cale.get(Calendar.DAY_OF_WEEK);              //获取星期
                int intDayOfMonth = cale.get(Calendar.DAY_OF_MONTH);    //获取日期
                int intDayOfYear = cale.get(Calendar.DAY_OF_YEAR);

                // Only minute is zero-padded, so 10:05 gives "10" for hour and "05" for minute,
                // and December gives "12"; an unknown unit or text failing isValidDate leaves "".
                switch (unit) {
                    case "year":
                        mTime = String.valueOf(year);
                        break;

                    case "month":
                        mTime = String.valueOf(month);
                        break;

                    case "day":
                        mTime = String.valueOf(day);
                        break;

                    case "hour":
                        mTime = String.valueOf(hour);
                        break;

                    case "minute":
                        if (minute < 10) {
                            mTime = "0" + minute;
                        } else {
                            mTime = String.valueOf(minute);
                        }
                        break;

                    case "seconds":
                        mTime = String.valueOf(second);
                        break;
                }
            }
        } catch (ParseException e) {
            ThrowableExtension.printStackTrace(e);
        }
        if (StringUtils.isEmpty(mTime)) {
            new IllegalArgumentException("传入时间格式与所需时间点不匹配");
        }
        return mTime;
    }

    /**
     * @param formatTime
     * @param dataFormat  HH:mm:ss  HH-mm-ss  HH mm ss
     * @return
     */
    public static int timeToSeconds(String formatTime, String dataFormat) {
        int totalSeconds = -1;

        // Text failing strict validation returns -1; a valid one starts the sum at 0.
        if (isValidDate(formatTime, dataFormat)) {
            String[] arrayStr = new String[]{};
            totalSeconds = 0;
            // The pattern only chooses the separator to split on; a valid pattern not listed
            // leaves the array empty, which the length checks below turn into -1.
            switch (dataFormat) {
                case "HH:mm:ss":
                    arrayStr = formatTime.split(":");
                    break;

                case "HH-mm-ss":
                    arrayStr = formatTime.split("-");
                    break;

                case "HH mm ss":
                    arrayStr = formatTime.split(" ");
                    break;

                case "HH:mm":
                    arrayStr = formatTime.split(":");
                    break;

                case "HH-mm":
                    arrayStr = formatTime.split("-");
                    break;

                case "HH mm":
                    arrayStr = formatTime.split(" ");
                    break;
            }


            // Each field is added only inside its clock range: "01:23:45" with HH:mm:ss gives 3600
            // + 1380 + 45 = 5025, and a zero field adds nothing.
            if (arrayStr.length == 3) {
                Integer hours = Integer.valueOf(arrayStr[0]); //时
                Integer minutes = Integer.valueOf(arrayStr[1]);//60 * 60分钟
                Integer seconds = Integer.valueOf(arrayStr[2]);

                if (hours > 0 && hours < 24) {
                    totalSeconds = totalSeconds + (hours * 60 * 60);
                }

                if (minutes > 0 && minutes < 60) {
                    totalSeconds = totalSeconds + (minutes * 60);
                }

                if (seconds > 0 && seconds < 60) {
                    totalSeconds = totalSeconds + seconds;
                }

            } else if (arrayStr.length == 2) { //1:23
                Integer hours = Integer.valueOf(arrayStr[0]);//时
                Integer minutes = Integer.valueOf(arrayStr[1]);//60 * 60分钟

                if (hours > 0 && hours < 24) {
                    totalSeconds = totalSeconds + (hours * 60 * 60);
                }

                if (minutes > 0 && minutes < 60) {
                    totalSeconds = totalSeconds + (minutes * 60);
                }
            } else {
                totalSeconds = -1;
                new IllegalArgumentException("传入时间格式与所需时间点不匹配");
            }
        } else {
            new IllegalArgumentException("传入时间格式与所需时间点不匹配");
        }

        return totalSeconds;
    }

    /**
     *  转成特定的字符串格式
     * @param secondNum
     * @return  1>> 00:00:01
     *           65>> 00:01:05
     *          3601>> 01:00:01
     */
    public static String secondsToTimeString(int secondNum) {
        // Builds zero-padded HH:mm:ss text by range; hours of 100 or more print with all their
        // digits.
        StringBuilder time = new StringBuilder();
        int i, j, k;
        if (secondNum < 10) {      // 小于10秒
            time.append("00:00:0").append(secondNum);

        } else if (secondNum < 60) {      // 小于 60秒
            time.append("00:00:").append(secondNum);

        } else if (secondNum < (60 * 60)) {     //小于1小时
            // Under an hour the count splits into minutes and remaining seconds: 65 gives 1 and 5,
            // printed as "00:01:05".
            i = (secondNum / 60);   //总分钟
            j = secondNum - (i * 60);
            if (i < 10) {
                if (j < 10) {
                    time.append("00:0").append(i).append(":0").append(j);
                } else {
                    time.append("00:0").append(i).append(":").append(j);
                }
            } else {
                if (j < 10) {
                    time.append("00:").append(i).append(":0").append(j);
                } else {
                    time.append("00:").append(i).append(":").append(j);
                }
            }
        }
        // 超过一个小时的
        else {
            // Hours take whole 3600-second blocks and minutes the rest: 3661 gives 1, 1 and 1,
            // printed as "01:01:01".
            i = (secondNum / (60 * 60));            //小时计算
            j = ((secondNum - (i * 60 * 60)) / 60); //剩余的分钟
            k = (secondNum - (i * 60 * 60) - (j * 60));     //获得剩余的第N秒，最后的秒

            if (i < 10) {
                if (j < 10) {
                    if (k < 10) {
                        time.append("0").append(i).append(":0").append(j).append(":0").append(k);
                    } else {
                        time.append("0").append(i).append(":0").append(j).append(":").append(k);
                    }
                } else {
                    if (k < 10) {
                        time.append("0").append(i).append(":").append(j).append(":0").append(k);
                    } else {
                        time.append("0").append(i).append(":").append(j).append(":").append(k);

                    }
                }
            } else {
                if (j < 10) {
                    if (k < 10) {
                        time.append(i).append(":0").append(j).append(":0").append(k);
                    } else {
                        time.append(i).append(":0").append(j).append(":").append(k);
                    }
                } else {
                    if (k < 10) {
                        time.append(i).append(":").append(j).append(":0").append(k);

                    } else {
                        time.append(i).append(":").append(j).append(":").append(k);
                    }
                }
            }

        }
        return time.toString();
    }

}
