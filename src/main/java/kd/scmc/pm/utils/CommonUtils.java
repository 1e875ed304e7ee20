/*
 * Treats a null array and an empty array alike, as holding nothing.
 */
package kd.scmc.pm.utils;

/**
 * 通用工具
 */
public class CommonUtils {
    /** 数组为空或没有元素 */
    public static boolean isNull(Object[] values) {
        return values == null || values.length == 0;
    }
}
