/*
 * Holds one device's address, name, connection state and signal value, and lets Android carry it
 * across process boundaries as a Parcelable. writeToParcel stores the state as its integer code.
 * The reading constructor turns that code back into a ConnectionState through fromValue. CREATOR
 * reaches that constructor through a package-visible overload that only adds a byte marker.
 * hashCode folds case the same way equals compares, so equal devices also hash alike.
 */
package com.torvonix.softcontroller.lib.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable device record. The parcel order (address, name, state code, rssi) must stay the
 * same in writeToParcel and the Parcel constructor.
 */
public final class DeviceInfo implements Parcelable {

    /**
     * Android calls createFromParcel to rebuild a DeviceInfo from a Parcel. The byte argument only
     * selects the package-visible overload, which forwards straight to the private reading
     * constructor.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator() {
        public final DeviceInfo createFromParcel(Parcel parcel) {
            return new DeviceInfo(parcel, (byte)0);
        }

        public final DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
    public String address;
    public String name;
    private DeviceInfo.ConnectionState state;
    public long rssi;

    public DeviceInfo() {
        this.state = DeviceInfo.ConnectionState.DISCONNECTED;
    }

    private DeviceInfo(Parcel parcel) {
        this.state = DeviceInfo.ConnectionState.DISCONNECTED;
        this.address = parcel.readString();
        this.name = parcel.readString();
        // fromValue maps any code outside 0 to 5 to DISCONNECTED, so an unknown code read from the
        // parcel still yields a usable state and never a null one.
        this.state = DeviceInfo.ConnectionState.fromValue(parcel.readInt());
        this.rssi = parcel.readLong();
    }

    DeviceInfo(Parcel parcel, byte unused) {
        this(parcel);
    }

    /**
     * Equality uses only the address, ignoring case. Name, state and rssi play no part.
     */
    public final boolean equals(Object other) {
        if (!(other instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo device = (DeviceInfo)other;
        // The address of this object must be non-null here. A null address on the other object
        // makes equalsIgnoreCase return false.
        return this.address.equalsIgnoreCase(device.address);
    }

    public final int hashCode() {
        int hash = 0;
        if (this.address != null) {
            for (int i = 0; i < this.address.length(); i++) {
                // Each character passes through upper and then lower case, so "AB:cd" and "ab:CD"
                // produce the same hash, in line with equalsIgnoreCase. A null address hashes to
                // 0.
                hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(this.address.charAt(i)));
            }
        }
        return hash;
    }

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.address);
        parcel.writeString(this.name);
        // The explicit code field is written, not the ordinal, and fromValue is what reads it
        // back.
        parcel.writeInt(this.state.code);
        parcel.writeLong(this.rssi);
    }

    public static enum ConnectionState {
        NOT_PAIRED(0, "Not paired"),
        PAIRING(1, "Pairing"),
        PAIRED(2, "Paired"),
        DISCONNECTED(3, "Disconnected"),
        CONNECTING(4, "Connecting"),
        CONNECTED(5, "Connected");

        public int code;
        public String label;

        private ConnectionState(int code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * Codes 0 to 5 map to their own constants. Every other value, such as -1 or 6, falls back
         * to DISCONNECTED.
         */
        public static DeviceInfo.ConnectionState fromValue(int code) {
            switch(code) {
                case 0:
                    return NOT_PAIRED;
                case 1:
                    return PAIRING;
                case 2:
                    return PAIRED;
                case 3:
                    return DISCONNECTED;
                case 4:
                    return CONNECTING;
                case 5:
                    return CONNECTED;
                default:
                    return DISCONNECTED;
            }
        }
    }
}
