/*
 * Tests annotation-driven validation. Form's default values satisfy every rule, and the fails
 * helper changes one field at a time to check that exec reports the matching ValidationErrorType.
 * A second test covers Validation's collecting, throwing and single-value helpers.
 */
package co.mivetra.boot.common;

import co.mivetra.boot.common.message.ErrorCode;
import co.mivetra.boot.common.validate.Validation;
import co.mivetra.boot.common.validate.ValidationErrorType;
import co.mivetra.boot.common.validate.ValidationException;
import co.mivetra.boot.common.validate.ValidationResult;
import co.mivetra.boot.common.validate.annotation.CheckField;
import co.mivetra.boot.common.validate.annotation.CheckFields;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static co.mivetra.boot.common.validate.ValidationErrorType.*;
import static org.junit.jupiter.api.Assertions.*;

class ValidationTest {

    static class Form {
        /**
         * The expression is evaluated against the object, so code refers to this field's value.
         */
        @CheckField(message = "expression", expression = "code != 'x'")
        public String code = "a";
        @CheckField(message = "regex", regex = "\\w+@\\w+\\.\\w+")
        public String mail = "a@b.cn";
        @CheckField(message = "notEmpty", notEmpty = true)
        public List<String> tags = Collections.singletonList("t");
        /**
         * An empty string is not null, so owner "" passes notNull.
         */
        @CheckField(message = "notNull", notNull = true)
        public Object owner = "";
        /**
         * lt and gt are strict: 9 passes and 10 fails lt 10, and gt 0 rejects 0.
         */
        @CheckField(message = "lt", lt = "10")
        public int lt = 9;
        @CheckField(message = "gt", gt = "0")
        public int gt = 1;
        /**
         * le is inclusive: 10 passes and 10.5 fails.
         */
        @CheckField(message = "le", le = "10")
        public double le = 10;
        @CheckField(message = "ge", ge = "1")
        public long ge = 1;
        /**
         * "2~8" is an inclusive length range: 2 characters pass, while 1 and 9 fail.
         */
        @CheckField(message = "range", length = "2~8")
        public String name = "ab";
        /**
         * A null nick is reported as CAN_NOT_BE_EMPTY even though the same rule also sets notNull.
         * A single length "3" acts as a maximum, so "abc" passes and "abcd" fails.
         */
        @CheckFields(checkFields = {@CheckField(message = "both", notEmpty = true, notNull = true), @CheckField(message = "max", length = "3")})
        public String nick = "abc";
    }

    @Test
    void eachRulePassesAndFailsWithItsType() {
        assertTrue(Validation.exec(new Form()).isSuccess());
        fails(f -> f.code = "x", SCRIPT_DOES_NOT_MATCH);
        fails(f -> f.mail = "a@b", REGEX_SCRIPT_DOES_NOT_MATCH);
        fails(f -> f.tags = Collections.emptyList(), CAN_NOT_BE_EMPTY);
        fails(f -> f.owner = null, CAN_NOT_BE_NULL);
        fails(f -> f.lt = 10, LT);
        fails(f -> f.gt = 0, GT);
        fails(f -> f.le = 10.5, LTE);
        fails(f -> f.ge = 0, GTE);
        fails(f -> f.name = "a", LENGTH);
        fails(f -> f.name = "123456789", LENGTH);
        fails(f -> f.nick = null, CAN_NOT_BE_EMPTY);
        fails(f -> f.nick = "abcd", LENGTH);
    }

    /**
     * Each call builds a fresh Form, so only the one changed field can fail.
     */
    private void fails(Consumer<Form> change, ValidationErrorType type) {
        Form form = new Form();
        change.accept(form);
        ValidationResult result = Validation.exec(form);
        assertFalse(result.isSuccess());
        assertEquals(type, result.getErrorType());
    }

    @Test
    void execAllAssertAndErrors() {
        Form form = new Form();
        form.code = "x";
        form.gt = 0;
        // Two fields fail: execAll returns both, while exec with true returns a single result.
        assertEquals(2, Validation.execAll(form).size());
        assertEquals(1, Validation.exec(form, true).size());
        // assertSuccess throws with the failure on code, not the one on gt.
        ValidationException thrown = assertThrows(ValidationException.class, () -> Validation.assertSuccess(form));
        assertEquals("expression", thrown.getResult().getMsg());
        assertEquals("code", thrown.getResult().getFieldName());
        assertTrue(Validation.assertSuccess(new Form()).isSuccess());
        // A null object fails rather than passing.
        assertFalse(Validation.exec(null).isSuccess());

        // 0 counts as present, but a blank string fails notNull and throws with the given message.
        assertTrue(Validation.notNull(0, "m"));
        assertEquals("m", assertThrows(ValidationException.class, () -> Validation.notNull(" ", "m")).getMessage());
        assertFalse(Validation.error("e").getResult().isSuccess());
        // The ErrorCode overload copies the code and msg into the result.
        ValidationResult coded = Validation.error(new ErrorCode() {
            public int getCode() {
                return 40;
            }

            public String getMsg() {
                return "bad";
            }
        }).getResult();
        assertEquals(40, coded.getCode());
        assertEquals("bad", coded.getMsg());

        // Expressions are evaluated against form: the string 'FALSE' and the empty string are
        // false, while gt + 1 with gt 0 gives 1, which counts as true.
        assertFalse(Validation.checkExpression("'FALSE'", form));
        assertTrue(Validation.checkExpression("gt + 1", form));
        assertFalse(Validation.checkExpression("''", form));
    }
}
