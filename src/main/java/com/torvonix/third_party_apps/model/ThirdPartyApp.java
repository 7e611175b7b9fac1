package com.torvonix.third_party_apps.model;

/**
 * One entry of third_party_apps.json, as AppsJsonParser reads it, with the installed flag the
 * package lookups set.
 */
public class ThirdPartyApp {
    public int id;
    public String title;
    public String iconUrl;
    public String appUrl;
    public String description;
    public String packageName;
    public boolean installed;
}
