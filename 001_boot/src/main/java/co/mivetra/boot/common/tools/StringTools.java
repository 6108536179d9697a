/*
 * String helpers built on commons-lang blank checks, regex matching, placeholder replacement and
 * Spring type conversion.
 */
package co.mivetra.boot.common.tools;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.convert.support.DefaultConversionService;

public class StringTools {

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private StringTools() {
    }

    /**
     * 任意一个为空白即返回true
     */
    public static boolean isBlank(String... strs) {
        // A null array counts as blank, while an empty argument list falls through the loop and
        // returns false.
        if (strs == null) {
            return true;
        }
        for (String str : strs) {
            if (StringUtils.isBlank(str)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNotBlank(String str) {
        return !StringUtils.isBlank(str);
    }

    /**
     * 整个字符串匹配正则
     */
    public static boolean regexMatch(String str, String regex) {
        // Pattern.matches must cover the whole input, so regexMatch("ab1", "\\w") is false.
        return Pattern.matches(regex, str);
    }

    public static String nvl(String str, String defaultValue) {
        return str == null ? defaultValue : str;
    }

    /**
     * 用参数依次替换 {0}、{1}…，其余字符原样保留
     */
    public static String format(String template, Object... args) {
        String result = template;
        for (int i = 0; i < args.length; i++) {
            // Example: format("{0}/{1}", "a", null) gives "a/null". A placeholder with no matching
            // argument, such as {2}, stays as written.
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    /**
     * 转换为默认值的类型；默认值为null或String时原样返回，空白字符串返回默认值
     */
    @SuppressWarnings("unchecked")
    public static <T> T coverTo(String str, T defaultValue) {
        // Traces: coverTo(null, "x") gives null rather than the default, coverTo("  ", 5) gives 5,
        // and coverTo(" 42 ", 5) trims the text and converts it to Integer 42.
        if (defaultValue == null || defaultValue instanceof String) {
            return (T) str;
        }
        if (isBlank(str)) {
            return defaultValue;
        }
        // Spring's shared conversion service targets the default's runtime class and throws when
        // the text cannot be converted.
        return (T) DefaultConversionService.getSharedInstance().convert(str.trim(), defaultValue.getClass());
    }
}
