/*
 * Holds an address and a primary flag that travels through a Parcel. writeToParcel writes the
 * string and then a one-element boolean array. The private constructor, reached only through
 * CREATOR, reads them back in that same order.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable e-mail address of a participant, twin of PhoneNumber.
 */
public class Email implements Parcelable {

    private String address;
    /**
     * True unless the two-argument constructor was given exactly "0".
     */
    private boolean primary;

    /**
     * Addresses built this way are always primary.
     */
    public Email(String address) {
        this.address = address;
        this.primary = true;
    }

    /**
     * Only the exact string "0" means not primary, as in PhoneNumber.
     */
    public Email(String address, String isPrimary) {
        this.address = address;
        // For example, "1", "" and null all give a primary address, and only "0" gives a
        // non-primary one.
        this.primary = !"0".equals(isPrimary);
    }

    private Email(Parcel p) {
        readFromParcel(p);
    }

    public boolean isPrimary() {
        return primary;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        // The order and the array length of one must match readFromParcel.
        dest.writeBooleanArray(new boolean[]{ primary });
    }

    private void readFromParcel(Parcel p) {
        this.address = p.readString();
        boolean[] primaryArray = new boolean[1];
        // The array must have the length that was written; Parcel rejects a boolean array of a
        // different length.
        p.readBooleanArray(primaryArray);
        this.primary = primaryArray[0];
    }

    /**
     * Parcelable requires this static field to be named CREATOR so that Parcel can rebuild an
     * Email from a Parcel.
     */
    public static final Creator<Email> CREATOR = new Creator<Email>() {
        @Override
        public Email createFromParcel(Parcel source) {
            return new Email(source);
        }

        @Override
        public Email[] newArray(int size) {
            return new Email[size];
        }
    };
}
