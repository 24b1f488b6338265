/*
 * Lets a list round-trip through JSON. Archiving wraps the items, converted by JSONUtils, under
 * the items key. Restoring replaces the current contents with the converted array.
 */
package com.cylelix.quiz.core.utils;

import com.cylelix.quiz.core.data.model.ArchivableObject;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list stored in a text column through SQLObjectArchiver, as {"items": [...]}.
 */
public class ArchivableList<E> extends ArrayList<E> implements ArchivableObject
{
    public static final String ITEMS_KEY = "items";

    public ArchivableList()
    {
        super();
    }

    public ArchivableList(Collection<? extends E> collection)
    {
        super();
        if (collection != null)
            addAll(collection);
    }

    @Override
    public JSONObject archiveObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        // Passing this list takes the Collection branch of JSONUtils, which is checked before its
        // ArchivableObject branch, so this call does not loop back into archiveObject.
        json.put(ITEMS_KEY, JSONUtils.javaObjectToJSONObject(this));
        return json;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void configureObjectFromArchive(JSONObject json) throws JSONException
    {
        clear();
        // An archive without the key gives an empty list, so the list ends up empty. Elements come
        // back as the maps, lists and plain values JSONUtils produces, whatever E was.
        addAll((Collection<? extends E>) JSONUtils.jsonArrayToList(json.optJSONArray(ITEMS_KEY)));
    }
}
