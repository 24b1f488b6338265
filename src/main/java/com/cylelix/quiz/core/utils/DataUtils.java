package com.cylelix.quiz.core.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataUtils
{
    /**
     * Optional sign, digits, then either a dot followed by digits or more digits, so "3.5" matches
     * whole but "3." matches only "3".
     */
    public static final String NUMBER_REGEX = "[-+]?[0-9]+(\\.[0-9]+|[0-9]*)";

    public static final String NBSP_STR = "&nbsp;";
    public static final String NBSP_CHAR = "\u00A0";

    private static Pattern numberRegex = Pattern.compile(NUMBER_REGEX);

    /**
     * Rewrites String values in place and returns the same map instance; null and non-String
     * values are left untouched.
     */
    public static final Map<String, Object> cleanMapStrings(Map <String, Object> map)
    {
        // Iterates over a copy of the keys so writing back values never runs over the live key
        // set.
        Set<String> keys = new HashSet<>(map.keySet());
        for(String k : keys)
        {
            Object tmp = map.get(k);
            if (tmp instanceof String)
                map.put(k, cleanedString((String) tmp));
        }
        return map;
    }

    /**
     * Null becomes "" rather than propagating.
     */
    public static final String cleanedString(String string)
    {
        if (string == null)
            return "";
        else
            return StringUtils.stringByAddingNonBreakingSpaceCharacters(string.trim()).replace(NBSP_STR, NBSP_CHAR);
    }

    /**
     * replaceAll takes regexes, but these three contain no special characters: "1 234,5" gives
     * "1234.5"; a single "%" is kept.
     */
    public static final String cleanedNumber(String string)
    {
        return string.replaceAll(" ", "").replaceAll(",", ".").replaceAll("%%", "");
    }

    public static final boolean isNumber(String string)
    {
        // Check with regex -> ok
        // Check if we got exactly the input => prevent parsing 1r3 parsed as 13
        // Otherwise crap data like 7-17-17 might get accepted!

        String cleanedStringNumber = cleanedNumber(string);

        Matcher matcher = numberRegex.matcher(cleanedStringNumber);

        // The first match must be as long as the cleaned input: "12.5" matches "12.5", 4 equals 4,
        // so it is accepted.
        return (matcher.find() && matcher.group().length() == cleanedStringNumber.length());
    }

    /**
     * Flatten a map of nested map into a one-level map prefixing its keys (joined by a dot '.')
     * Example :
     * <pre>{@code {
     *                 a:10,
     *                 b:20,
     *                 c: {
     *                        d:30,
     *                        e:40,
     *                        f: {
     *                               g:50
     *                        }
     *                    }
     * }
     *
     * { a:10,  b:20, c.d:30, c.e:40, c.f.g:50 }
     * }</pre>
     *
     * @param map the map to flatten
     * @return a Map<String, Object> exploring all nested Map<String,Object> structure
     */
    public static Map<String, Object> flattenMap(final Map<String, Object> map)
    {
        // Works on a copy; the argument is never modified.
        Map<String, Object> res = new HashMap<>(map);
        for (String key : map.keySet()){
            Object value = map.get(key);
            if(value instanceof Map)
            {
                Map<String, Object> flattenedMap = flattenMap((Map<String, Object>)value);
                for (String subkey: flattenedMap.keySet()) {
                    // A nested entry always overwrites a top-level key of the same dotted name,
                    // such as "c.d".
                    res.put(key + "." + subkey, flattenedMap.get(subkey));
                }
                // The parent key is dropped even when its nested map is empty, so an empty map
                // leaves no entry.
                res.remove(key);
            }
        }
        return res;
    }
}
