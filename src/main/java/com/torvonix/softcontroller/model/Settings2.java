/*
 * Holds a named, described entry with its command set; new entries have an empty tag and are
 * unlocked and visible.
 */
package com.torvonix.softcontroller.model;

public final class Settings2 {
	public String name;
	public String description;
	public String icon;
	public String link;

	public CommandSet commandSet;
	public String tag;
	public boolean locked;
	public boolean visible;

	public Settings2() {
		this.tag = "";
		this.locked = false;
		this.visible = true;
	}
}
