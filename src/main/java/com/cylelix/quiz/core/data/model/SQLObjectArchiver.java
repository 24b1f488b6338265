/*
 * Converts ArchivableObject values to text for a database column and back. archiveObject writes
 * the class name next to the object's own JSON; unarchiveObject builds an instance of that class
 * by name and hands it that JSON. Errors on either side are logged and give null, so a column that
 * cannot be read behaves like an empty one.
 */
package com.cylelix.quiz.core.data.model;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores an ArchivableObject as text: {"class": its class name, "data": its archive}.
 */
public class SQLObjectArchiver {

    public static final String CLASS_KEY = "class";
    public static final String DATA_KEY = "data";

    public static String archiveObject(ArchivableObject object) {
        if (object == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put(CLASS_KEY, object.getClass().getName());
            json.put(DATA_KEY, object.archiveObject());
            return json.toString();
        } catch (JSONException e) {
            Log.e(SQLObjectArchiver.class.getSimpleName(), "Cannot archive " + object.getClass().getName(), e);
            return null;
        }
    }

    public static ArchivableObject unarchiveObject(String archive) {
        // Null or empty text gives null, matching what archiveObject writes for a null object.
        if (TextUtils.isEmpty(archive)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(archive);
            // Needs a public no-argument constructor, and the stored class name must still
            // resolve.
            ArchivableObject object = (ArchivableObject) Class.forName(json.getString(CLASS_KEY)).newInstance();
            object.configureObjectFromArchive(json.getJSONObject(DATA_KEY));
            return object;
        } catch (Exception e) {
            Log.e(SQLObjectArchiver.class.getSimpleName(), "Cannot unarchive " + archive, e);
            return null;
        }
    }
}
