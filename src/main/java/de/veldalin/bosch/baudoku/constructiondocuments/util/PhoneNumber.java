/*
 * Holds a phone number with its type (phone or fax) and a primary flag, and can be passed through
 * a Parcel.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

public class PhoneNumber implements Parcelable {

    public enum PhoneType { PHONE, FAX };

    private String no;
    private PhoneType type;
    private boolean primary;

    public PhoneNumber(String number, int type, String primary){
        this.no = number;

        // The three fax types of the contacts phone kinds map to FAX; every other type counts as
        // PHONE.
        if(type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME ||
                type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK ||
                type == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX ){
            this.type = PhoneType.FAX;
        }else{
            this.type = PhoneType.PHONE;
        }

        // Only the string "0" marks a number as not primary; null or any other value counts as
        // primary.
        this.primary = !"0".equals(primary);
    }

    private PhoneNumber(Parcel p){
        readFromParcel(p);
    }

    public PhoneNumber(String number, boolean isFax) {
        this.no = number;
        if(isFax)
            this.type = PhoneType.FAX;
        else
            this.type = PhoneType.PHONE;

        // Numbers built from a string and a fax flag are always primary.
        this.primary = true;
    }

    public boolean isFax(){
        return type.equals(PhoneType.FAX);
    }

    public String getNumber(){
        return no;
    }

    public boolean isPrimary(){
        return primary;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(no);
        // Fields are written as a string, a one-element boolean array, then the type's ordinal.
        // readFromParcel reads them in the same order, so the enum order must be the same on both
        // sides.
        dest.writeBooleanArray(new boolean[]{ primary });
        dest.writeInt(type.ordinal());
    }

    private void readFromParcel(Parcel p){
        this.no = p.readString();
        boolean[] primaryArray = new boolean[1];
        p.readBooleanArray(primaryArray);
        this.primary = primaryArray[0];
        this.type = PhoneType.values()[p.readInt()];
    }

    public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
        @Override
        public PhoneNumber createFromParcel(Parcel source) {
            return new PhoneNumber(source);
        }

        @Override
        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };
}
