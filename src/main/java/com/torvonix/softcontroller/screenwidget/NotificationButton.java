/*
 * Carries one notification button's id, icon name and key code inside intents; NotificationHelper
 * stores it as a parcelled extra and JobNotificationServices reads it back.
 */
package com.torvonix.softcontroller.screenwidget;

import android.os.Parcel;
import android.os.Parcelable;

final class NotificationButton implements Parcelable {

    int id;
    String code;
    String iconName;

    public NotificationButton(int id, String iconName, String code){
        this.id = id;
        this.iconName = iconName;
        this.code = code;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them (id, iconName, code); changing
     * one order without the other swaps the two strings.
     */
    protected NotificationButton(Parcel in) {
        this.id = in.readInt();
        this.iconName = in.readString();
        this.code = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.iconName);
        dest.writeString(this.code);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable unpacking uses this static CREATOR to rebuild the button from an intent extra.
     */
    public static final Creator<NotificationButton> CREATOR = new Creator<NotificationButton>() {
        @Override
        public NotificationButton createFromParcel(Parcel in) {
            return new NotificationButton(in);
        }

        @Override
        public NotificationButton[] newArray(int size) {
            return new NotificationButton[size];
        }
    };
}
