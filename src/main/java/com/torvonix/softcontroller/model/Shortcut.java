/*
 * Represents one controller button or app shortcut that Android can pass between components as a
 * Parcelable. Every constructor first resets the same defaults. The copy constructor and the
 * parcel carry the same twelve fields, while ready, pressed, repeating, hidden and settings fall
 * back to defaults. Equality is loose, so hashCode is constant.
 */
package com.torvonix.softcontroller.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.torvonix.softcontroller.model.CommandSet.Command.CommandType;

public final class Shortcut implements Parcelable {
	public int id;
	public String title;
	public String subtitle;
	public int position;
	public String value;
	public int keyCode;
	private boolean ready;
	public boolean pressed;
	public boolean repeating;
	public boolean active;
	/**
	 * Stays -1 until a constructor argument or a parcel sets it.
	 */
	public int type;
	public boolean hidden;
	public boolean muted;
	public int order;
	public String extra;
	public Settings2 settings;
	public String packageName;

	public Shortcut() {
		this.ready = false;
		this.pressed = false;
		this.repeating = false;
		this.active = false;
		this.type = -1;
		this.hidden = false;
		// value starts as the CODE keyword "code".
		this.value = CommandType.CODE.keyword;
	}

	/**
	 * The active argument replaces the false default, and muted is set to false.
	 */
	public Shortcut(int id, String title, String subtitle, int customInt,
			String packageName, String value, int keyCode, boolean active,
			int order, String extra, int position) {
		this.ready = false;
		this.pressed = false;
		this.repeating = false;
		this.active = false;
		this.type = -1;
		this.hidden = false;
		this.value = CommandType.CODE.keyword;
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.type = customInt;
		this.packageName = packageName;
		this.value = value;
		this.keyCode = keyCode;
		this.active = active;
		this.muted = false;
		this.order = order;
		this.extra = extra;
		this.position = position;
	}

	public Shortcut(Shortcut o) {
		this.ready = false;
		this.pressed = false;
		this.repeating = false;
		this.active = false;
		this.type = -1;
		this.hidden = false;
		this.value = CommandType.CODE.keyword;
		this.id = o.id;
		this.title = o.title;
		this.subtitle = o.subtitle;
		this.type = o.type;
		this.packageName = o.packageName;
		this.value = o.value;
		this.keyCode = o.keyCode;
		this.active = o.active;
		this.muted = o.muted;
		this.order = o.order;
		this.extra = o.extra;
		this.position = o.position;
	}

	@Override
	public final boolean equals(Object o) {
		if (o == null)
			return false;
		Shortcut that = (Shortcut) o;
		if (this.keyCode == that.keyCode && this.id == that.id)
			return true;
		if (this.keyCode == that.keyCode && this.type == that.type
				&& this.title.trim().startsWith(that.title))
			return true;
		return !TextUtils.isEmpty(this.packageName)
				&& !TextUtils.isEmpty(that.packageName)
				&& this.packageName.equals(that.packageName);
	}

	/**
	 * Equality can hold between shortcuts that differ in any single field, so all shortcuts share
	 * one hash value to stay consistent with equals.
	 */
	@Override
	public final int hashCode() {
		return 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
	 * every later field.
	 */
	private Shortcut(Parcel source) {
		this.ready = false;
		this.pressed = false;
		this.repeating = false;
		this.active = false;
		this.type = -1;
		this.hidden = false;
		this.value = CommandType.CODE.keyword;
		this.id = source.readInt();
		this.title = source.readString();
		this.subtitle = source.readString();
		this.type = source.readInt();
		this.packageName = source.readString();
		this.value = source.readString();
		this.keyCode = source.readInt();
		// Booleans travel as one byte each, and a non-zero byte is read as true.
		this.active = (source.readByte() != 0);
		this.muted = (source.readByte() != 0);
		this.order = source.readInt();
		this.extra = source.readString();
		this.position = source.readInt();
	}

	/**
	 * CREATOR is the static field Android looks up to rebuild Shortcut objects from a parcel.
	 */
	public static final Creator<Shortcut> CREATOR = new Creator<Shortcut>() {
		@Override
		public Shortcut createFromParcel(Parcel source) {
			return new Shortcut(source);
		}

		@Override
		public Shortcut[] newArray(int arg0) {
			return new Shortcut[arg0];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(subtitle);
		dest.writeInt(type);
		dest.writeString(this.packageName);
		dest.writeString(value);
		dest.writeInt(this.keyCode);
		dest.writeByte((byte) (active ? 1 : 0));
		dest.writeByte((byte) (muted ? 1 : 0));
		dest.writeInt(order);
		dest.writeString(extra);
		dest.writeInt(position);
	}
}
