/*
 * Stores and reads favourite shortcuts in favourites_tbl through the shared DbOpenHelper
 * connection. addFavourite maps Shortcut fields onto columns, and removeFavourite deletes by item
 * id, category and vendor number. The two readers rebuild Shortcut objects from rows and attach
 * settings built from the stored action and code. Table and column names are written as literals
 * that must stay in step with the SQL scripts and with DbSchema. The single instance keeps the
 * first context it is given.
 */
package com.torvonix.softcontroller.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.torvonix.softcontroller.CommandBuilder;
import com.torvonix.softcontroller.model.CommandSet;
import com.torvonix.softcontroller.model.Shortcut;

public final class FavouritesDao {

    private static FavouritesDao instance;

    private DbOpenHelper dbHelper;
    private DbSchema schema;

    private Context context;

    private FavouritesDao(Context ctx) {
        this.context = ctx;
        this.dbHelper = DbOpenHelper.getInstance(ctx);
        this.schema = DbSchema.getInstance();
    }

    
    /**
     * Not synchronized; the context from the first call is the one kept, and later contexts are
     * ignored.
     */
    public static FavouritesDao getInstance(Context context) {

        if (instance == null) {
            instance = new FavouritesDao(context);
        }
        return instance;
    }

    /**
     * If the helper returns null or a closed database, the helper is closed and asked again, which
     * forces a fresh open. The result can still be null when opening fails.
     */
    public final SQLiteDatabase getDatabase() {
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        if(sqLiteDatabase == null || !sqLiteDatabase.isOpen()){
            dbHelper.close();
            sqLiteDatabase = dbHelper.getWritableDatabase();
        }
        return sqLiteDatabase;
    }


    /**
     * Returns every row as a Shortcut, or null rather than an empty array when the table is empty
     * or any step throws.
     */
    public final Shortcut[] getFavourites2(){
        Cursor cursor = null;
        try {
            SQLiteDatabase sqLiteDatabase = getDatabase();
            cursor = sqLiteDatabase.query("favourites_tbl", null,
                    null, null, null, null, null);
            // The array is sized from the row count, so i stays within it while the cursor
            // advances row by row.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Shortcut[] shortcuts = new Shortcut[cursor.getCount()];
                int i = 0;
                while (!cursor.isAfterLast()) {
                    int category = cursor.getInt(cursor.getColumnIndex("fav_category"));
                    String packageName = null;
                    // A NULL package name stays null instead of being read through getString.
                    if(!cursor.isNull(cursor.getColumnIndex("fav_package_name")))
                        packageName = cursor.getString(cursor.getColumnIndex("fav_package_name"));
                    Shortcut shortCut = new Shortcut(cursor.getInt(cursor.getColumnIndex("fav_item_id")),
                            cursor.getString(cursor.getColumnIndex("fav_name")),
                            cursor.getString(cursor.getColumnIndex("fav_icon_url")),
                            cursor.getInt(cursor.getColumnIndex("fav_code")),
                            packageName,
                            cursor.getString(cursor.getColumnIndex("fav_action")),
                            category,false,
                            cursor.getInt(cursor.getColumnIndex("launch_type")),
                            cursor.getString(cursor.getColumnIndex("launch_info")),
                            cursor.getInt(cursor.getColumnIndex("vendor_no")));

                    CommandBuilder.getInstance();
                    // settings is derived rather than stored: the stored fav_action text and the
                    // fav_code number as text go to the builder, so code 5 is passed as "5".
                    shortCut.settings = CommandBuilder
                            .buildFavoriteCommand(cursor.getString(cursor
                                    .getColumnIndex("fav_action")), String
                                    .valueOf(cursor.getInt(cursor
                                            .getColumnIndex("fav_code"))));
                    shortcuts[i] = shortCut;
                    i++;
                    cursor.moveToNext();
                }

                return shortcuts;
            }

        } catch (Exception e) {
            Log.e("DbHelper", "Exception getFavourites() : ", e);
        } finally {
            // The cursor is closed on every path, including the return of the filled array.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }


    /**
     * Returns the new row id from insert, which is -1 when SQLite rejects the row, or 0 if an
     * exception is thrown.
     */
    public final long addFavourite(Shortcut shortcut) {
        try {
            SQLiteDatabase sqLiteDatabase = getDatabase();
            ContentValues values = new ContentValues();

            // Field-to-column mapping: id to fav_item_id, subtitle to fav_icon_url, title to
            // fav_name, type to fav_code, keyCode to fav_category, order to launch_type, extra to
            // launch_info and position to vendor_no.
            values.put("fav_item_id", shortcut.id);
            values.put("fav_icon_url", shortcut.subtitle);
            values.put("fav_name", shortcut.title);
            values.put("fav_code", shortcut.type);

            // A null or empty action is stored as the CODE keyword, so rows written here never
            // carry an empty fav_action for the command builder.
            String value = shortcut.value;
            if (TextUtils.isEmpty(value)) {
                value = CommandSet.Command.CommandType.CODE.keyword;
            }
            values.put("fav_action", value);
            values.put("fav_package_name", shortcut.packageName);
            values.put("fav_category", shortcut.keyCode);
            values.put("launch_type", shortcut.order);
            values.put("launch_info", shortcut.extra);
            values.put("vendor_no", shortcut.position);

            // No duplicate check is made here; whether a repeated insert fails depends on the
            // table's constraints.
            return sqLiteDatabase.insert("favourites_tbl", null, values);
        } catch (Exception e) {
            Log.e("DbHelper", "Exception getFavourites() : ", e);
        }
        return 0;
    }


    /**
     * Deletes rows matching the shortcut's id, keyCode and position together, the same fields
     * addFavourite writes to fav_item_id, fav_category and vendor_no. Returns true only when at
     * least one row was removed, and false on an exception.
     */
    public final boolean removeFavourite(Shortcut shortCut) {
        SQLiteDatabase sqLiteDatabase;
        Integer rowdelete = null;

        try {
            sqLiteDatabase = getDatabase();

            // Values are bound as string arguments rather than joined into the SQL, so the where
            // clause stays fixed.
            rowdelete = sqLiteDatabase.delete("favourites_tbl",
                    "fav_item_id=? and fav_category=? AND vendor_no=?", new String[] {
                            String.valueOf(shortCut.id),
                            String.valueOf(shortCut.keyCode),
                            String.valueOf(shortCut.position) });
        } catch (Exception e) {
            Log.e("DbHelper", "Exception remove() : ", e);
            return false;
        }

        if (rowdelete != null && rowdelete != 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Uses the same row-to-Shortcut conversion as getFavourites2, limited to rows whose
     * fav_category equals category, which is bound as a string argument. Returns null when nothing
     * matches or on error.
     */
    public final Shortcut[] getFavouritesByCategory(final int category) {
        SQLiteDatabase sqLiteDatabase;
        Cursor cursor = null;
        try {
            sqLiteDatabase = getDatabase();

            cursor = sqLiteDatabase.query("favourites_tbl", null,
                    "fav_category=?", new String[] { String.valueOf(category) }, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Shortcut[] shortcuts = new Shortcut[cursor.getCount()];
                int i = 0;
                while (!cursor.isAfterLast()) {
                    // The category is read back from the row rather than reusing the parameter;
                    // the two are equal because of the where clause.
                    int c = cursor.getInt(cursor.getColumnIndex("fav_category"));
                    String packageName = null;
                    if(!cursor.isNull(cursor.getColumnIndex("fav_package_name")))
                        packageName = cursor.getString(cursor.getColumnIndex("fav_package_name"));
                    Shortcut shortCut = new Shortcut(cursor.getInt(cursor.getColumnIndex("fav_item_id")),
                            cursor.getString(cursor.getColumnIndex("fav_name")),
                            cursor.getString(cursor.getColumnIndex("fav_icon_url")),
                            cursor.getInt(cursor.getColumnIndex("fav_code")),
                            packageName,
                            cursor.getString(cursor.getColumnIndex("fav_action")),
                            c,false,
                            cursor.getInt(cursor.getColumnIndex("launch_type")),
                            cursor.getString(cursor.getColumnIndex("launch_info")),
                            cursor.getInt(cursor.getColumnIndex("vendor_no")));

                    CommandBuilder.getInstance();
                    shortCut.settings = CommandBuilder
                            .buildFavoriteCommand(cursor.getString(cursor
                                    .getColumnIndex("fav_action")), String
                                    .valueOf(cursor.getInt(cursor
                                            .getColumnIndex("fav_code"))));
                    shortcuts[i] = shortCut;
                    i++;
                    cursor.moveToNext();
                }

                return shortcuts;
            }
        } catch (Exception e) {
            Log.e("DbHelper", "Exception getFavourites() : ", e);
        } finally {
            // Closed on every path, as in getFavourites2.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

}
