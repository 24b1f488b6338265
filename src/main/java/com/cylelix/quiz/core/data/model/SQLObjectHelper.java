/*
 * Reads and writes one table's rows for one SQLObject subclass. All helpers share a single
 * SQLiteDatabase, which setDatabase must store before any query or save. Every query orders rows
 * by _id and starts on the first row; subclasses supply buildObject(Cursor) to turn the current
 * row into an object. Saving picks insert or update from the object's id and writes a new row id
 * back, so later saves update that row.
 */
package com.cylelix.quiz.core.data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the rows of one table as objects of one class.
 */
public abstract class SQLObjectHelper<T extends SQLObject> {

    /**
     * Shared by every helper instance and set by setDatabase.
     */
    private static SQLiteDatabase database;

    private final String tableName;

    public SQLObjectHelper(String tableName) {
        this.tableName = tableName;
    }

    public static void setDatabase(SQLiteDatabase database) {
        SQLObjectHelper.database = database;
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Builds an object from the cursor's current row.
     */
    public abstract T buildObject(Cursor c);

    /**
     * The cursor is on its first row; the caller closes it.
     */
    public Cursor allObjectsCursor() {
        return allObjectsCursorWithCondition(null);
    }

    public Cursor allObjectsCursorWithCondition(String where) {
        return cursor(where, null);
    }

    private Cursor cursor(String where, String[] arguments) {
        Cursor cursor = database.query(tableName, null, where, arguments, null, null, SQLObject.COL_ID_NAME + " ASC");
        cursor.moveToFirst();
        return cursor;
    }

    private T firstObject(Cursor cursor) {
        try {
            // An empty result gives null, and the cursor is closed either way.
            return cursor.getCount() > 0 ? buildObject(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public T buildObject(long id) {
        // The id is passed as a bound argument, not written into the SQL text.
        return firstObject(cursor(SQLObject.COL_ID_NAME + " = ?", new String[]{String.valueOf(id)}));
    }

    public T buildObject(String where) {
        // The where text goes into the query as is.
        return firstObject(cursor(where, null));
    }

    public List<T> buildObjects() {
        return buildObjects((String) null);
    }

    public List<T> buildObjects(String where) {
        Cursor cursor = cursor(where, null);
        try {
            return buildObjects(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Every row of the cursor, from its first one; the cursor stays open.
     */
    public List<T> buildObjects(Cursor cursor) {
        List<T> objects = new ArrayList<>();
        // moveToFirst rewinds a cursor that was already read, and an empty cursor gives an empty
        // list.
        if (cursor.moveToFirst()) {
            do {
                objects.add(buildObject(cursor));
            } while (cursor.moveToNext());
        }
        return objects;
    }

    /**
     * The rows with these ids, in the order of the ids.
     */
    public List<T> buildObjects(List<Long> ids) {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        String[] arguments = new String[ids.size()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = String.valueOf(ids.get(i));
        }
        // Three ids give "?,?,?".
        String placeholders = TextUtils.join(",", Collections.nCopies(arguments.length, "?"));
        Map<Long, T> objectsById = new HashMap<>();
        Cursor cursor = cursor(SQLObject.COL_ID_NAME + " IN (" + placeholders + ")", arguments);
        try {
            for (T object : buildObjects(cursor)) {
                objectsById.put(object.getId(), object);
            }
        } finally {
            cursor.close();
        }
        List<T> objects = new ArrayList<>();
        // Rebuilds the caller's order from the map: ids [5, 2, 9] with no row 9 give the objects
        // for 5 and 2, and a repeated id gives the same object twice.
        for (Long id : ids) {
            if (objectsById.containsKey(id)) {
                objects.add(objectsById.get(id));
            }
        }
        return objects;
    }

    public void saveObject(T object) {
        // Ids stay at -1 until the first insert, so any id of 0 or less means a new row.
        if (object.getId() <= 0) {
            // insertOrThrow raises an exception on failure instead of returning -1, so a failed
            // insert never sets a row id.
            object.setId(database.insertOrThrow(tableName, null, object.contentValues()));
        } else {
            // Updates the row by id; contentValues leaves the id column out.
            database.update(tableName, object.contentValues(), SQLObject.COL_ID_NAME + " = ?", new String[]{String.valueOf(object.getId())});
        }
    }

    public void saveObjects(Collection<? extends T> objects) {
        // All saves share one transaction: an exception in any of them skips
        // setTransactionSuccessful, and endTransaction then rolls every one of them back.
        database.beginTransaction();
        try {
            for (T object : objects) {
                saveObject(object);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void deleteObject(T object) {
        database.delete(tableName, SQLObject.COL_ID_NAME + " = ?", new String[]{String.valueOf(object.getId())});
    }

    public void deleteObjects(Collection<? extends T> objects) {
        // Each object is deleted by its own statement, outside any transaction.
        for (T object : objects) {
            deleteObject(object);
        }
    }
}
