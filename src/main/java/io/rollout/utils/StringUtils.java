/*
 * A thin wrapper that joins parts with the separator through String.join.
 */
package io.rollout.utils;

import java.util.List;

public class StringUtils {
    public static String join(String separator, List<String> parts) {
        return String.join(separator, parts);
    }
}
