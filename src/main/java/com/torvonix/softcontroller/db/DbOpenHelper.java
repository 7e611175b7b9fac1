/*
 * Owns the one SQLite connection for the app's database, whose name and version come from
 * DbSchema, and builds or upgrades the database by running SQL scripts from the assets folder.
 * getInstance creates the helper once and opens the database right away, which triggers onCreate
 * or onUpgrade. Both of those end in onUpgrade, which feeds every script in the scripts directory
 * through executeScript. getWritableDatabase caches the opened database so later callers share it.
 */
package com.torvonix.softcontroller.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public final class DbOpenHelper extends SQLiteOpenHelper {

    private static DbOpenHelper instance;
    private static DbSchema schema;
    private SQLiteDatabase database = null;
    private Context context;
    private static String logTag = "DbOpenHelper";


    private DbOpenHelper(final Context context) {
        super(context, schema.databaseName, null, schema.databaseVersion);
        this.context = context;
    }

    /**
     * schema must be assigned before the constructor runs, because the constructor reads its name
     * and version. Later calls ignore their context and return the first instance.
     */
    public static synchronized DbOpenHelper getInstance(final Context context) {
        schema = DbSchema.getInstance();

        if (instance == null) {
            instance = new DbOpenHelper(context);
            instance.getWritableDatabase(); //create the schema
        }
        return instance;
    }

    /**
     * Splits the asset text on semicolons and runs each nonblank piece as one statement, so a
     * semicolon inside a string literal would split that statement. A failing statement is printed
     * and skipped so later ones still run. An asset that cannot be opened ends the script with
     * nothing run.
     */
    private static void executeScript(SQLiteDatabase database, AssetManager assetManager, String path) {
        InputStream is = null;
        Scanner sc = null;
        try {
            is = assetManager.open(path);
            if(is != null) {
                sc = new Scanner(is).useDelimiter(";");
                while (sc.hasNext()) {
                    String query = sc.next();
                    try {
                        if (query != null && !query.isEmpty() && query.toString().trim().length() > 0)
                            database.execSQL(query);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(sc != null)
                sc.close();
            if(is != null) {
                try {
                    is.close();
                } catch(IOException e) { }
            }
        }

    }


    /**
     * Returns the cached database if one is held; otherwise it opens one and caches it. Any
     * failure clears the cache and returns null, so callers must check for null.
     */
    @Override
    public final SQLiteDatabase getWritableDatabase(){
        SQLiteDatabase writableDatabase = null;
        try {
            if (database != null) {
                writableDatabase = database;
            } else {
                writableDatabase = super.getWritableDatabase();
                database = writableDatabase;
            }
        }catch (Exception e){
            database = null;
            writableDatabase = null;
        }
        return writableDatabase;
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        try{
            // A fresh database is treated as an upgrade from version 0.
            DbOpenHelper.this.onUpgrade(database,0,schema.databaseVersion);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        try{
            AssetManager assetManager = context.getAssets();
            String[] scripts = assetManager.list(schema.scriptsDir);

            // Every listed script runs once per version step. From 4 to 6 the loop runs for 5 and
            // 6, so each script runs twice, and a fresh install at version 6 runs each script six
            // times. The scripts therefore have to tolerate being run again.
            while (++oldVersion <= newVersion) {
                for (String script : scripts) {
                    executeScript(database, assetManager, (schema.scriptsDir + "/" + script));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
