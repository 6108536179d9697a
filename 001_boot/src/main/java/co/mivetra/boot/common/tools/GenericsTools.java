/*
 * Reads a generic type argument from the nearest superclass declared with type arguments, climbing
 * past subclasses whose superclass is raw.
 */
package co.mivetra.boot.common.tools;

import java.lang.reflect.ParameterizedType;

public class GenericsTools {

    private GenericsTools() {
    }

    /**
     * 获取父类声明的第index个泛型参数，跳过没有泛型声明的子类（如Spring的CGLIB子类）
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getSuperClassGenricType(Class<?> clazz, int index) {
        Class<?> current = clazz;
        // Example: for a proxy subclass of X, where X extends Base<User>, the loop moves from the
        // proxy to X, and index 0 then yields User.
        while (!(current.getGenericSuperclass() instanceof ParameterizedType)) {
            current = current.getSuperclass();
        }
        return (Class<T>) ((ParameterizedType) current.getGenericSuperclass()).getActualTypeArguments()[index];
    }
}
