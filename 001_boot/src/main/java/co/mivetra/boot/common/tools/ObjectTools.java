/*
 * Checks whether any object is empty, choosing the test by its runtime type.
 */
package co.mivetra.boot.common.tools;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ObjectTools {

    private ObjectTools() {
    }

    /**
     * null、空白字符串、空集合、空Map、空数组、空Iterable为空；Boolean.FALSE和0不为空
     */
    public static boolean isBlank(Object obj) {
        if (obj == null) {
            return true;
        }
        // The order matters: collections and maps answer through isEmpty, and only other Iterables
        // create an iterator. Arrays go through reflection, so primitive arrays work too; for
        // example new int[0] is blank, but Integer 0 is not.
        if (obj instanceof CharSequence) {
            return StringUtils.isBlank((CharSequence) obj);
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof Iterable) {
            return !((Iterable<?>) obj).iterator().hasNext();
        }
        return false;
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }
}
