/*
 * Stand-in for the platform class of that name.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isNotBlank(String text) {
        return text != null && !text.isBlank();
    }
}
