/*
 * Plain data holder describing one media group plus three separate keyed collections of
 * favourites.
 */
package com.torvonix.softcontroller.ui;

import java.util.HashMap;

public final class MediaGroup {
    public String id;
    public String name;
    public String url;
    public String iconUrl;
    public String imageUrl;
    public String type;
    public String description;
    public String category;
    /**
     * All three maps are created with the object, so they start empty rather than null.
     */
    public HashMap<String, Favorite> items = new HashMap<>();
    public HashMap<String, Favorite> secondaryItems = new HashMap<>();
    public HashMap<String, Favorite> extraItems = new HashMap<>();

    /**
     * The type argument is the map key; a later add with the same key replaces the earlier
     * favourite, and the same holds for the two methods below.
     */
    public final void addItem(String type, Favorite favorite) {
        this.items.put(type, favorite);
    }

    public final void addSecondaryItem(String key, Favorite favorite) {
        this.secondaryItems.put(key, favorite);
    }

    public final void addExtraItem(String key, Favorite favorite) {
        this.extraItems.put(key, favorite);
    }
}
