package com.cylelix.quiz.core.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtils
{
    /**
     * Indexes each map of the list by its value for the key; maps without the key are left out and
     * a later duplicate replaces an earlier one.
     */
    public static <V extends Map<String, ?>> Map<String, V> listToMapUsingKey(String key, List<V> list)
    {
        Map<String, V> result = new HashMap<>();
        if (list != null)
        {
            for (V element : list)
            {
                if (element != null && element.get(key) != null)
                    result.put(String.valueOf(element.get(key)), element);
            }
        }
        return result;
    }
}
