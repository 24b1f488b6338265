/*
 * Converts whole JSON trees to Java collections and back by recursion. The to-Java side dispatches
 * on each value's type and the to-JSON side on each object's type, so nested maps, lists and
 * arrays are converted at every level.
 */
package com.cylelix.quiz.core.utils;

import com.cylelix.quiz.core.data.model.ArchivableObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deep conversions between org.json values and Java collections: JSONObject and Map, JSONArray and
 * List, JSONObject.NULL and null.
 */
public class JSONUtils
{
    /**
     * Strings, numbers and booleans pass through unchanged; only the two container types and
     * JSONObject.NULL are converted.
     */
    public static Object jsonObjectToJavaObject(Object json)
    {
        if (json instanceof JSONObject)
            return jsonObjectToMap((JSONObject) json);
        if (json instanceof JSONArray)
            return jsonArrayToList((JSONArray) json);
        if (json == JSONObject.NULL)
            return null;
        return json;
    }

    /**
     * A null object gives an empty map.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject jsonObject)
    {
        Map<String, Object> map = new HashMap<>();
        if (jsonObject != null)
        {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                // opt is used instead of get, so each key the iterator yields is read without a
                // checked exception.
                map.put(key, jsonObjectToJavaObject(jsonObject.opt(key)));
            }
        }
        return map;
    }

    /**
     * A null array gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> jsonArrayToList(JSONArray jsonArray)
    {
        List<T> list = new ArrayList<>();
        if (jsonArray != null)
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                // Each element is cast unchecked to T, so a wrong T fails only later, where the
                // element is used.
                list.add((T) jsonObjectToJavaObject(jsonArray.opt(i)));
            }
        }
        return list;
    }

    /**
     * A Map gives a JSONObject, a Collection or an array a JSONArray, null JSONObject.NULL, and any
     * other ArchivableObject its archive.
     */
    public static Object javaObjectToJSONObject(Object object)
    {
        try
        {
            if (object == null)
                return JSONObject.NULL;
            // The container checks come before the ArchivableObject check, so a map or collection
            // that is also archivable is written as plain JSON. ArchivableList and ArchivableMap
            // depend on this to avoid recursing into their own archiveObject.
            if (object instanceof Map)
            {
                JSONObject json = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet())
                {
                    // Keys go through String.valueOf, so a key 1 and a key "1" map to the same
                    // name, and whichever the entry set yields last wins.
                    json.put(String.valueOf(entry.getKey()), javaObjectToJSONObject(entry.getValue()));
                }
                return json;
            }
            if (object instanceof Collection)
            {
                JSONArray json = new JSONArray();
                for (Object item : (Collection<?>) object)
                {
                    json.put(javaObjectToJSONObject(item));
                }
                return json;
            }
            // This branch covers primitive arrays too, because Array.get boxes each element; for
            // example, new int[]{1, 2} gives [1,2].
            if (object.getClass().isArray())
            {
                JSONArray json = new JSONArray();
                for (int i = 0; i < Array.getLength(object); i++)
                {
                    json.put(javaObjectToJSONObject(Array.get(object, i)));
                }
                return json;
            }
            if (object instanceof ArchivableObject)
                return ((ArchivableObject) object).archiveObject();
            return object;
        }
        catch (JSONException e)
        {
            // A checked JSONException from a put or an archive is rethrown unchecked, so callers
            // need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }
}
