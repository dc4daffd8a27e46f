/*
 * Null-tolerant lookups on a raw Map: a null map, a missing key or a null value all give null.
 * getLong builds on getNumber, which returns Number values as they are and parses String values.
 */
package com.kakao.album.util;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Map;

public final class MapUtils {
    public static String getString(Map map, Object key) {
        if (map != null) {
            Object answer = map.get(key);
            if (answer != null) {
                return answer.toString();
            }
        }
        return null;
    }

    public static Number getNumber(Map map, Object key) {
        if (map != null) {
            Object answer = map.get(key);
            if (answer != null) {
                if (answer instanceof Number) {
                    return (Number) answer;
                } else if (answer instanceof String) {
                    try {
                        String s = (String) answer;
                        // Parsing uses the default locale's NumberFormat, which yields a Long or a
                        // Double; "1,234" in an English locale gives 1234. Text that fails to
                        // parse, and values of any other type, give null.
                        NumberFormat format = NumberFormat.getInstance();
                        return format.parse(s);
                    } catch (ParseException e) {
                        System.out.println("INFO: Exception: " + e);
                    }
                }

            }
        }
        return null;
    }

    public static Long getLong(Map map, Object key) {
        Number answer = getNumber(map, key);
        if (answer == null) {
            return null;
        } else if (answer instanceof Long) {
            return (Long) answer;
        } else {
            // Double results are truncated, so "12.7" becomes 12.
            return new Long(answer.longValue());
        }
    }
}
