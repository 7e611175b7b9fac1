CREATE TABLE IF NOT EXISTS favourites_tbl (
    fav_id_pk INTEGER PRIMARY KEY AUTOINCREMENT,
    fav_item_id INTEGER,
    fav_icon_url TEXT,
    fav_name TEXT,
    fav_code INTEGER,
    fav_action TEXT,
    fav_package_name TEXT,
    fav_category INTEGER,
    launch_type INTEGER,
    launch_info TEXT,
    vendor_no INTEGER
);
