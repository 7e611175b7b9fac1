/*
 * Holds the database file name, schema version and assets scripts directory that DbOpenHelper
 * reads, behind a single lazily created instance.
 */
package com.torvonix.softcontroller.db;

public final class DbSchema {

    String databaseName = "x18p_softcontroller.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases.
     */
    int databaseVersion = 6;
    String scriptsDir = "db_scripts";

    private static DbSchema instance;

    /**
     * These column names match the literal names FavouritesDao uses in its queries.
     */
    private final String favouritesTable = "favourites_tbl";
    private final String primaryKeyColumn = "fav_id_pk";
    private final String itemIdColumn = "fav_item_id";
    private final String iconUrlColumn = "fav_icon_url";
    private final String nameColumn = "fav_name";
    private final String codeColumn = "fav_code";
    private final String actionColumn = "fav_action";
    private final String packageNameColumn = "fav_package_name";
    private final String categoryColumn = "fav_category";
    private final String launchTypeColumn = "launch_type";
    private final String launchInfoColumn = "launch_info";
    private final String vendorNoColumn = "vendor_no";

    public static DbSchema getInstance(){
        if(instance == null)
            instance = new DbSchema();

        return instance;
    }

    private DbSchema(){
    }

}
