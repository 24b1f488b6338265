/*
 * Archives the map as one JSON object of its entries, and restores it by replacing every entry
 * with the converted object.
 */
package com.cylelix.quiz.core.utils;

import com.cylelix.quiz.core.data.model.ArchivableObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map stored in a text column through SQLObjectArchiver, as the JSON object of its entries.
 */
public class ArchivableMap<K, V> extends HashMap<K, V> implements ArchivableObject
{
    public ArchivableMap()
    {
        super();
    }

    public ArchivableMap(Map<? extends K, ? extends V> map)
    {
        super();
        if (map != null)
            putAll(map);
    }

    @Override
    public JSONObject archiveObject() throws JSONException
    {
        // The Map branch of JSONUtils comes before its ArchivableObject branch, so this does not
        // recurse into archiveObject.
        return (JSONObject) JSONUtils.javaObjectToJSONObject(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void configureObjectFromArchive(JSONObject json) throws JSONException
    {
        clear();
        // Restored keys are always strings, whatever K was, and a null archive leaves the map
        // empty.
        putAll((Map<? extends K, ? extends V>) JSONUtils.jsonObjectToMap(json));
    }
}
