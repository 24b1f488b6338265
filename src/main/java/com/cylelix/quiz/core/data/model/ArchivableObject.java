package com.cylelix.quiz.core.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that SQLObjectArchiver can store in a text column: it gives its content as JSON and is
 * configured back from it, after being built through its public no-argument constructor.
 */
public interface ArchivableObject {

    JSONObject archiveObject() throws JSONException;

    void configureObjectFromArchive(JSONObject json) throws JSONException;
}
