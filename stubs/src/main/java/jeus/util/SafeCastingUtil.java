// Stand-in for the application-server platform: long to int without wrapping.
package jeus.util;

public class SafeCastingUtil {
    public static int casting2Int(long value) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }
}
