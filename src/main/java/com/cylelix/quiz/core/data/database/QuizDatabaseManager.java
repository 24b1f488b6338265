/*
 * Opens the app's SQLite database, which ships as an asset with the same name as the database
 * file. initDatabase builds the shared instance, copies the asset into the app's database
 * directory when no readable database is there yet, then opens it read-write. Schema versions are
 * handled in openDataBase rather than by the helper's onUpgrade: a stored version below
 * CURRENT_DATABASE_SCHEMA_VERSION runs one raw SQL resource per step. ApplicationConfiguration
 * must already supply the database name, and sharedInstance() returns null until initDatabase has
 * run.
 */
package com.cylelix.quiz.core.data.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cylelix.quiz.core.data.configurationManager.ApplicationConfiguration;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class QuizDatabaseManager extends SQLiteOpenHelper {
    /**
     * Format for the raw resource names of migration steps, where %d is the version being migrated
     * from, so the step from 4 to 5 reads database_schema_update_4.
     */
    public static final String DATABASE_SCHEMA_UPDATE_FILE_NAME = "database_schema_update_%d";

    /**
     * Compared against the file's user_version in openDataBase, so raising it needs a raw resource
     * for each step from the previous value.
     */
    public static final int CURRENT_DATABASE_SCHEMA_VERSION = 6;

    private static QuizDatabaseManager sharedInstance = null;
    /**
     * The order matters: openDataBase opens without a create flag, so the file has to exist first.
     * Calling this again replaces the shared instance without closing the previous one.
     */
    public static final void initDatabase(Context aContext) throws IOException {
        sharedInstance = new QuizDatabaseManager(aContext);
        sharedInstance.createDataBase();
        sharedInstance.openDataBase();
    }

    public static QuizDatabaseManager sharedInstance() {
        return sharedInstance;
    }

    private SQLiteDatabase dataBase;
    private Context context;
    private String databasePath;

    private QuizDatabaseManager(Context context) {
        super(context, ApplicationConfiguration.sharedInstance().databaseName(), null, CURRENT_DATABASE_SCHEMA_VERSION);
        this.context = context;
        // Directory holding the database, with a trailing slash so the file name can be appended
        // directly.
        this.databasePath = context.getDatabasePath(ApplicationConfiguration.sharedInstance().databaseName()).getParent() + "/";
    }

    public void createDataBase() throws IOException {
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            // Opening through the helper makes the database file exist before the asset copy
            // overwrites it. onCreate is empty, so no tables are created here. It is closed again
            // so that no connection (nor its journal files) outlives the copy.
            this.getWritableDatabase();
            this.close();
            try {
                copyDataBase();
            } catch (IOException e) {
                // An IOException from the copy surfaces as an unchecked Error, not through the
                // declared IOException.
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Any SQLiteException while opening read-only, such as a missing file, counts as absent; a
     * probe that succeeds is closed at once.
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = this.databasePath + ApplicationConfiguration.sharedInstance().databaseName();
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            // database doesn't exist yet
        }

        if(checkDB != null){
            checkDB.close();
        }
        return checkDB != null;
    }

    private void copyDataBase() throws IOException {
        String outFileName = this.databasePath + ApplicationConfiguration.sharedInstance().databaseName();
        // The asset is looked up under the database file's own name, and try-with-resources closes
        // both streams even if a write throws.
        try (InputStream myInput = context.getAssets().open(ApplicationConfiguration.sharedInstance().databaseName());
             OutputStream myOutput = new FileOutputStream(outFileName)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        }
    }

    public void openDataBase() throws SQLException{
        String myPath = this.databasePath + ApplicationConfiguration.sharedInstance().databaseName();
        dataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        // A user_version of 0, as in a file that never set one, is taken to be already current, so
        // no migrations run for it.
        if (dataBase.getVersion()==0) {
            dataBase.setVersion(CURRENT_DATABASE_SCHEMA_VERSION);
        }
        // Example: stored version 4 runs database_schema_update_4 and then _5, then stamps 6. A
        // stored version above 6 runs no steps and is set back to 6.
        if (dataBase.getVersion()!=CURRENT_DATABASE_SCHEMA_VERSION) {
            upgradeDatabase(dataBase.getVersion(), CURRENT_DATABASE_SCHEMA_VERSION);
            dataBase.setVersion(CURRENT_DATABASE_SCHEMA_VERSION);
        }
    }

    @Override
    public synchronized void close() {
        if(dataBase != null)
            dataBase.close();

        super.close();
    }

    /**
     * Left empty because the tables come from the copied asset and upgrades are driven by
     * openDataBase.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    private void upgradeDatabase(int oldVersion, int newVersion) {
        Log.d(getClass().getName(), String.format("Updating database from %d to %d", oldVersion, newVersion));
        for (int version = oldVersion; version< newVersion; version++) {
            String filename = String.format(QuizDatabaseManager.DATABASE_SCHEMA_UPDATE_FILE_NAME, version);
            Log.d(getClass().getName(), String.format("Will execute <%s> migration file", filename));
            // getIdentifier returns 0 when no raw resource has that name, and openRawResource then
            // throws Resources.NotFoundException before the version is stamped.
            int resID = context.getResources().getIdentifier(filename, "raw", context.getPackageName());
            executeSQLFromDataFile(resID);
            Log.d(getClass().getName(), String.format("Did execute <%s> migration file", filename));
        }
    }

    /**
     * Each line of the resource is one SQL statement, and all lines run in one transaction on the
     * connection from openDataBase. If execSQL throws, the transaction is never marked successful
     * and is rolled back. An IOException is printed and not rethrown.
     */
    public void executeSQLFromDataFile(int resID) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resID)))) {
            SQLiteDatabase db = getDataBase();
            db.beginTransaction();
            try {
                String line = br.readLine();
                while (line!=null) {
                    db.execSQL(line);
                    line = br.readLine();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }catch(IOException e) {
            e.printStackTrace();
        }
    }

    public SQLiteDatabase getDataBase() {
        return dataBase;
    }
}
