package co.mivetra.boot.common.type;

import co.mivetra.boot.common.tools.StringTools;
import co.mivetra.boot.common.validate.Validation;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * 日期格式和工具类
 */
public enum TimeFormat {

    MONTH("yyyy-MM"),
    DATE("yyyy-MM-dd"),
    TIME("HH:mm:ss"),
    DATETIME("yyyy-MM-dd HH:mm:ss"),
    DATE_NOTLINE("yyyyMMdd"),
    DATETIME_NOTLINE("yyyyMMddHHmmss");

    String pattern;

    TimeFormat(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    /**
     * This mutates a shared enum constant, so the new pattern applies JVM-wide to every later use
     * of that constant.
     */
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    // ########### 工具方法 ###########

    /**
     * 时间转字符串
     *
     * @param time   时间
     * @param format 格式
     * @return 字符串
     */
    public static String toStr(LocalDateTime time, TimeFormat format) {
        return time.format(DateTimeFormatter.ofPattern(format.pattern));
    }

    /**
     * 日期转字符串
     *
     * @param time   日期
     * @param format 格式
     * @return 字符串
     */
    public static String toStr(LocalDate time, TimeFormat format) {
        // The date is formatted at midnight, so any time fields in the pattern print as 00:00:00.
        return toStr(time.atTime(0, 0), format);
    }

    /**
     * 转换日期时间
     *
     * @param time   字符串
     * @param format 预期格式
     * @return 日期
     */
    public static LocalDateTime toTime(String time, TimeFormat format) {
        // The two datetime patterns are parsed with a time part, and TIME is taken as that time
        // today. Every other format is parsed as a date and set to midnight.
        if (format == DATETIME || format == DATETIME_NOTLINE) {
            return toTime(time, format.pattern);
        }
        if (format == TIME) {
            return LocalTime.parse(time, DateTimeFormatter.ofPattern(format.pattern)).atDate(LocalDate.now());
        }
        return toDate(time, format).atTime(0, 0);
    }

    public static LocalDateTime toTime(String time, String format) {

        // Fixed-width patterns have the same length as valid text. For example, "yyyyMMddHHmmss"
        // is 14 characters, so 13-character input is rejected here with a Validation error. Blank
        // input skips this check and fails inside parse instead.
        if (StringTools.isNotBlank(time) && time.length() != format.length()) {
            throw Validation.error("时间格式不正确,预期:" + format + ",实际:" + time);
        }
        return LocalDateTime.parse(time, DateTimeFormatter.ofPattern(format));
    }

    /**
     * 转换日期
     *
     * @param time   字符串
     * @param format 预期格式
     * @return 日期
     */
    public static LocalDate toDate(String time, TimeFormat format) {
        // MONTH has no day, so it gives the first day of that month.
        if (format == MONTH) {
            return YearMonth.parse(time, DateTimeFormatter.ofPattern(format.pattern)).atDay(1);
        }
        return toDate(time, format.pattern);
    }

    public static LocalDate toDate(String time, String format) {

        if (StringTools.isNotBlank(time) && time.length() != format.length()) {
            throw Validation.error("时间格式不正确,预期:" + format + ",实际:" + time);
        }
        return LocalDate.parse(time, DateTimeFormatter.ofPattern(format));
    }


    /**
     * jdk旧版本的时间类型转换
     *
     * @param date 时间
     * @return 时间
     */
    public static LocalDateTime fromDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    /**
     * 转换一天的起点
     *
     * @param time 时间
     * @return 起点时间
     */
    public static LocalDateTime toOrigin(LocalDateTime time) {
        // Zeroing the nanos too keeps the start exact for comparisons.
        return time.withHour(0).withMinute(0).withSecond(0).withNano(0);
    }

    /**
     * 转换一天的终点
     *
     * @param time 时间
     * @return 终点时间
     */
    public static LocalDateTime toTerminus(LocalDateTime time) {
        // 999999999 nanos makes this the last representable instant of the day, so an inclusive
        // range ending here covers the whole day.
        return time.withHour(23).withMinute(59).withSecond(59).withNano(999999999);
    }

    /**
     * jdk旧版本的时间类型转换
     *
     * @param date 日期
     * @return date
     */
    public static Date toDate(LocalDateTime date) {
        return Date.from(date.atZone(ZoneId.systemDefault()).toInstant());
    }


    /**
     * 秒时间戳
     */
    public static long toSecond(LocalDateTime datetime) {
        // The offset is the one in force at datetime, so the result matches toDate(datetime).
        return datetime.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /**
     * 毫秒时间戳
     */
    public static long toMilliSecond(LocalDateTime datetime) {
        return datetime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static Duration between(LocalDateTime startTime, LocalDateTime endTime) {
        return Duration.between(startTime, endTime);
    }

    /**
     * 获取系统默认时区偏移量
     */
    public static ZoneOffset systemDefaultZoneOffset() {
        return OffsetDateTime.now(ZoneId.systemDefault()).getOffset();
    }

}
