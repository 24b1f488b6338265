package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

/**
 * A row of the database. Its id is -1 until it is first saved. Each concrete class registers its
 * helper in classesHelpers and the target class of each to-one relationship in
 * relationshipsClasses, under "ConcreteClassSimpleName.relationship".
 */
public abstract class SQLObject {

    public static final String COL_ID_NAME = "_id";

    protected static final Map<String, Class<?>> relationshipsClasses = new HashMap<>();
    protected static final Map<Class<?>, SQLObjectHelper<?>> classesHelpers = new HashMap<>();

    private long id = -1;
    /**
     * Loaded to-one relationships: the same object is returned while its id is unchanged, so edits
     * made through a getter are kept until saved.
     */
    private final Map<String, SQLObject> relationshipsValues = new HashMap<>();

    public SQLObject() {
    }

    public SQLObject(Cursor c) {
        this.id = c.getLong(c.getColumnIndex(COL_ID_NAME));
    }

    public SQLObject(ContentValues contentValues) {
        Long longId = contentValues.getAsLong(COL_ID_NAME);
        if (longId != null) {
            this.id = longId;
        }
    }

    public SQLObject(Map<String, Object> entityDictionary) {
        Object objectId = entityDictionary.get(COL_ID_NAME);
        if (objectId instanceof Number) {
            this.id = ((Number) objectId).longValue();
        }
    }

    public long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    private <T extends SQLObject> SQLObjectHelper<T> objectHelper() {
        return (SQLObjectHelper<T>) classesHelpers.get(getClass());
    }

    public void save() {
        objectHelper().saveObject(this);
    }

    public void delete() {
        objectHelper().deleteObject(this);
    }

    /**
     * The row's columns, without its id: the helper adds it for an update.
     */
    public ContentValues contentValues() {
        return new ContentValues();
    }

    public abstract void updateWithMap(Map<String, Object> map);

    public void configureWithMap(Map<String, Object> map) {
        updateWithMap(map);
        didConfigureWithMap(map);
    }

    protected void didConfigureWithMap(Map<String, Object> map) {
    }

    protected SQLObject getToOneRelationshipValue(String relationship, long relationshipId) {
        SQLObject value = relationshipsValues.get(relationship);
        if (value != null && value.getId() == relationshipId) {
            return value;
        }
        value = null;
        if (relationshipId > 0) {
            Class<?> targetClass = relationshipsClasses.get(getClass().getSimpleName() + "." + relationship);
            try {
                // Initialising the class registers its helper.
                Class.forName(targetClass.getName(), true, targetClass.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            value = classesHelpers.get(targetClass).buildObject(relationshipId);
        }
        setToOneRelationshipValue(relationship, value);
        return value;
    }

    protected void setToOneRelationshipValue(String relationship, SQLObject value) {
        if (value == null) {
            relationshipsValues.remove(relationship);
        } else {
            relationshipsValues.put(relationship, value);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return id > 0 && other != null && other.getClass() == getClass() && ((SQLObject) other).id == id;
    }

    @Override
    public int hashCode() {
        return id > 0 ? (int) (id ^ (id >>> 32)) * 31 + getClass().hashCode() : System.identityHashCode(this);
    }
}
