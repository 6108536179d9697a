/*
 * Checks an object's fields against their CheckField and CheckFields annotations by reflection,
 * and gathers the results into ValidationResults. exec stops at the first failure, execAll keeps
 * every failure, and assertSuccess throws a ValidationException on failure. The error methods only
 * build exceptions for callers to throw. Expression rules are evaluated by one shared SpEL parser,
 * with the whole object as the root.
 */
package co.mivetra.boot.common.validate;

import co.mivetra.boot.common.message.ErrorCode;
import co.mivetra.boot.common.tools.AnnotationTools;
import co.mivetra.boot.common.tools.ObjectTools;
import co.mivetra.boot.common.tools.ReflectTools;
import co.mivetra.boot.common.tools.StringTools;
import co.mivetra.boot.common.validate.annotation.CheckField;
import co.mivetra.boot.common.validate.annotation.CheckFields;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Map;

import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class Validation {

    /**
     * Every checkExpression call shares this parser, but each call builds its own evaluation
     * context.
     */
    private static ExpressionParser parser = new SpelExpressionParser();

    /**
     * Returns the exception rather than throwing it, so callers write "throw
     * Validation.error(...)".
     */
    public static ValidationException error(String msg) {
        return new ValidationException(new ValidationResult(false, msg));
    }

    public static ValidationException error(ErrorCode errorCode) {
        return new ValidationException(new ValidationResult(false, errorCode.getMsg(), errorCode.getCode(), errorCode.getKey()));
    }

    /**
     * Fails on whatever ObjectTools.isBlank treats as blank, not only on null. Otherwise it
     * returns true.
     */
    public static boolean notNull(Object obj, String msg) {
        if (ObjectTools.isBlank(obj)) {
            throw error(msg);
        }
        return true;
    }

    /**
     * 验证，失败抛异常
     */
    public static <T> ValidationResult assertSuccess(T t) {

        ValidationResult exec = exec(t);
        if (exec.isSuccess()) {
            return exec;
        }
        throw new ValidationException(exec);
    }

    /**
     * Each rule that fails returns at once, with the annotation's message and an error type. Only
     * one of three branches runs: expression (when it is set and t is non-null), then regex (when
     * it is set and the value is a String), then the remaining checks. A field with both an
     * expression and notEmpty never has notEmpty checked, and a regex rule on a null value falls
     * through to the remaining checks.
     */
    private static <T> ValidationResult checkField(T t, Map.Entry<Field, Annotation> fieldEntry, CheckField annotation) throws IllegalAccessException {

        ValidationResult result = new ValidationResult();

        Field field = fieldEntry.getKey();
        result.setFieldName(field.getName());
        result.setSuccess(false);

        Object value = ReflectTools.getValue(field, t);

        String script = annotation.expression();
        // 表达式
        if (StringTools.isNotBlank(script) && t != null) {

            // The script runs against the whole object, not the field value, so it can compare
            // fields with each other.
            boolean flag = checkExpression(script, t);
            if (!flag) {
                result.setMsg(annotation.message());
                result.setErrorType(ValidationErrorType.SCRIPT_DOES_NOT_MATCH);
                return result;
            }
        } else if (StringTools.isNotBlank(annotation.regex()) && value instanceof String) {

            boolean flag = StringTools.regexMatch(value.toString(), annotation.regex());
            if (!flag) {
                result.setMsg(annotation.message());
                result.setErrorType(ValidationErrorType.REGEX_SCRIPT_DOES_NOT_MATCH);
                return result;
            }
        } else {

            // notEmpty is checked before notNull, so when a value fails both, the error type is
            // CAN_NOT_BE_EMPTY.
            if (annotation.notEmpty() && ObjectTools.isBlank(value)) {
                result.setMsg(annotation.message());
                result.setErrorType(ValidationErrorType.CAN_NOT_BE_EMPTY);
                return result;
            }

            if (annotation.notNull() && value == null) {
                result.setMsg(annotation.message());
                result.setErrorType(ValidationErrorType.CAN_NOT_BE_NULL);
                return result;
            }

            // The bounds are parsed as Double and are exclusive for lt/gt and inclusive for le/ge.
            // With lt "10", a value of 10 fails LT. With le "10", 10 passes and 10.5 fails LTE. A
            // non-numeric bound throws, and exec reports it as an expression error.
            if (value instanceof Number) {
                Number num = (Number) value;

                if (StringTools.isNotBlank(annotation.lt())) {
                    Double target = Double.valueOf(annotation.lt());
                    if (target <= num.doubleValue()) {
                        result.setMsg(annotation.message());
                        result.setErrorType(ValidationErrorType.LT);
                        return result;
                    }
                }
                if (StringTools.isNotBlank(annotation.gt())) {
                    Double target = Double.valueOf(annotation.gt());
                    if (target >= num.doubleValue()) {
                        result.setMsg(annotation.message());
                        result.setErrorType(ValidationErrorType.GT);
                        return result;
                    }
                }

                if (StringTools.isNotBlank(annotation.le())) {
                    Double target = Double.valueOf(annotation.le());
                    if (target < num.doubleValue()) {
                        result.setMsg(annotation.message());
                        result.setErrorType(ValidationErrorType.LTE);
                        return result;
                    }
                }
                if (StringTools.isNotBlank(annotation.ge())) {
                    Double target = Double.valueOf(annotation.ge());
                    if (target > num.doubleValue()) {
                        result.setMsg(annotation.message());
                        result.setErrorType(ValidationErrorType.GTE);
                        return result;
                    }
                }
            }

            // "2~8", "2,8" and "2-8" each allow a length from 2 to 8 inclusive. A single number
            // such as "8" sets only a maximum. The length is String.length().
            if (StringTools.isNotBlank(annotation.length()) && value instanceof String) {
                String target = annotation.length();
                if (target.contains("~") || target.contains(",") || target.contains("-")) {

                    String[] tar = target.split("~|,|-");

                    Integer min = Integer.valueOf(tar[0]);
                    Integer max = Integer.valueOf(tar[1]);

                    if (value.toString().length() < min || value.toString().length() > max) {
                        result.setMsg(annotation.message());
                        result.setErrorType(ValidationErrorType.LENGTH);
                        return result;
                    }
                } else {
                    Integer max = Integer.valueOf(target);

                    if (value.toString().length() > max) {
                        result.setMsg(annotation.message());
                        result.setErrorType(ValidationErrorType.LENGTH);
                        return result;
                    }
                }
            }

        }

        // Success is reached only when no rule returned early.
        result.setSuccess(true);
        return result;
    }

    /**
     * 執行驗證，返回第一個結果
     */
    public static <T> ValidationResult exec(T t) {
        return exec(t, true).first();
    }

    public static <T> ValidationResults execAll(T t) {
        return exec(t, false);
    }

    /**
     * A null object gives a single failure and no reflection is done.
     */
    public static <T> ValidationResults exec(T t, boolean firstError) {

        ValidationResults result = new ValidationResults();

        if (t == null) {
            result.add(new ValidationResult(false, "待检查对象为null"));
            return result;
        }

        try {
            // 验证字段
            Map<Field, Annotation> checkFieldMap = AnnotationTools.findAllFieldAnnotation(t.getClass(), CheckField.class);
            for (Map.Entry<Field, Annotation> fieldEntry : checkFieldMap.entrySet()) {
                CheckField checkField = (CheckField) fieldEntry.getValue();

                ValidationResult item = checkField(t, fieldEntry, checkField);
                if (!item.isSuccess()) {
                    result.add(item);
                    if (firstError) {
                        // This break leaves only the CheckField loop, so the CheckFields pass
                        // below still runs and may add more failures even in firstError mode.
                        break;
                    }
                }
            }

            // 验证字段s
            Map<Field, Annotation> checkFieldsMap = AnnotationTools.findAllFieldAnnotation(t.getClass(), CheckFields.class);
            for (Map.Entry<Field, Annotation> fieldEntry : checkFieldsMap.entrySet()) {
                CheckFields annotation = (CheckFields) fieldEntry.getValue();

                CheckField[] checkFields = annotation.checkFields();
                // A field's CheckFields rules run in their declared order.
                for (CheckField checkField : checkFields) {
                    ValidationResult item = checkField(t, fieldEntry, checkField);
                    if (!item.isSuccess()) {
                        result.add(item);
                        if (firstError) {
                            // This leaves only this field's rule loop, and later CheckFields
                            // fields are still checked.
                            break;
                        }
                    }
                }
            }

            return result;
        } catch (IllegalAccessException e) {
            // Raised when reflection cannot read a field.
            result.add(new ValidationResult(false, "读取对象属性异常：" + e.getMessage()));
        } catch (Exception e) {
            // Catches SpEL parse or evaluation errors and number-format errors from bounds or
            // lengths. Failures already collected stay in the result.
            result.add(new ValidationResult(false, "验证表达式异常：" + e.getMessage()));
        }
        return result;
    }

    /**
     * 執行驗證表達式
     */
    public static <T> boolean checkExpression(String expression, T t) {
        // The object is the root, so an expression such as "age > 18" reads t's properties.
        StandardEvaluationContext context = new StandardEvaluationContext(t);
        Expression result = parser.parseExpression(expression);
        Object eval = result.getValue(context);

        // 非标准写法，都返回为true
        boolean flag = true;
        // A Boolean is used as it is. A String is true unless it is blank or "false" in any case,
        // so "FALSE" fails and "no" passes. Any other result, null included, counts as true.
        if (eval instanceof Boolean) {
            flag = (Boolean) eval;
        } else if (eval instanceof String) {
            flag = StringTools.isNotBlank(eval.toString()) && !((String) eval).equalsIgnoreCase("false");
        }
        return flag;
    }


}
