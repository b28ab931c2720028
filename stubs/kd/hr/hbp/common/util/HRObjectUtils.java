/*
 * Stand-in for the host platform's HR object helper.
 */
package kd.hr.hbp.common.util;

public class HRObjectUtils {

    public static boolean isEmpty(Object value) {
        return value == null;
    }
}
