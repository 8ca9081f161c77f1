/*
 * Holds a contact's name, address, phone, fax, email and note, and can be passed through a Parcel.
 * The list and map setters pick one entry from several candidates, preferring one marked primary
 * and falling back to the first suitable one. Equality and hash code look only at first and last
 * name, so two people with the same name count as equal whatever their other details.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.util;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

public class Person implements Parcelable {

    private String fName;
    private String lName;
    private PhoneNumber phone;
    private PhoneNumber fax;
    private Address address;
    private Email email;
    private String note;

    public Person(String firstName, String lastName){
        this.fName = firstName;
        this.lName = lastName;
    }

    public Person(String firstName, String lastName, Address address, String phone, String email, String fax,
                  String note){
        this.fName = firstName;
        this.lName = lastName;
        // The phone and fax strings are wrapped as phone and fax entries, and both are marked
        // primary.
        this.address = address;
        this.phone = new PhoneNumber(phone, false);
        this.fax = new PhoneNumber(fax, true);
        this.email = new Email(email);
        this.note = note;
    }

    private Person(Parcel p){
        readFromParcel(p);
    }


    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     * Takes the first address mapped to true. If none is, and no address was set before, the map's
     * first key in iteration order is used. Values must not be null, since each is unboxed.
     */
    public void setAddress(Map<Address, Boolean> addresses) {
        for(Address item : addresses.keySet()){
            if(addresses.get(item) == true){
                this.address = item;
                break;
            }
        }

        if(address == null && !addresses.isEmpty()){
            this.address = addresses.keySet().iterator().next();
        }
    }

    public void setPhoneAndFax(List<PhoneNumber> numbers){
        setPrimaryPhone(numbers);
        setFax(numbers);
    }

    public void setPrimaryPhone(String phoneNo){
        this.phone = new PhoneNumber(phoneNo, false);
    }

    /**
     * First choice is a primary number that is not a fax. Failing that, and only if no phone is
     * set yet, the first non-fax number is used. The loop variable shadows the field, so the
     * second loop's null check reads the field.
     */
    private void setPrimaryPhone(List<PhoneNumber> numbers){
        for (PhoneNumber phone : numbers){
            if(phone.isPrimary() && !phone.isFax()){
                this.phone = phone;
                break;
            }
        }

        for(int i = 0; phone == null && i < numbers.size(); i++){
            if(!numbers.get(i).isFax()){
                phone = numbers.get(i);
                break;
            }
        }
    }

    public void setFax(String fax){
        this.fax = new PhoneNumber(fax, true);
    }

    private void setFax(List<PhoneNumber> numbers){
        // Fills the fax only if it is still unset, using the first fax-type entry; a fax set
        // earlier is kept.
        for(int i = 0; fax == null && i < numbers.size(); i++){
            if(numbers.get(i).isFax()){
                fax = numbers.get(i);
                break;
            }
        }
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setEmail(String emailAddress) {
        this.email = new Email(emailAddress);
    }

    /**
     * Same choice as for phones: a primary email first, otherwise the first email if none is set
     * yet.
     */
    public void setEmail(List<Email> emails){
        for (Email email : emails){
            if(email.isPrimary()){
                this.email = email;
                break;
            }
        }

        if(email == null && !emails.isEmpty()){
            email = emails.get(0);
        }
    }

    public String getFullName(){
        // Missing parts become empty and the result is trimmed, so a person with only a last name
        // gets just that name, with no leading space.
        return (((fName == null) ? "" : fName) + " " + ((lName == null) ? "" : lName)).trim();
    }

    public String getFirstName(){
        return (fName == null) ? "" : fName;
    }

    public String getLastName(){
        return (lName == null) ? "" : lName;
    }

    public Address getAddress(){
        return address;
    }

    public String getPhoneAsString(){
        return phone!=null ? phone.getNumber() : null;
    }

    public String getFaxAsString(){
        return fax!=null ? fax.getNumber() : null;
    }

    public String getEmailAsString(){
        return email!=null ? email.getAddress() : null;
    }

    public String getNote(){
        return note;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes three strings, then four parcelables; readFromParcel must read them in this same
        // order and count.
        dest.writeStringArray(new String[] { fName, lName, note });
        dest.writeParcelableArray(new Parcelable[] { phone, fax, email, address }, 0);
    }

    private void readFromParcel(Parcel in){
        String[] strArray = new String[3];
        in.readStringArray(strArray);

        // Person's class loader is used to rebuild the phone, fax, email and address entries.
        Parcelable[] parcelArray = in.readParcelableArray(Person.class.getClassLoader());

        this.fName = strArray[0];
        this.lName = strArray[1];
        this.note = strArray[2];
        this.phone = (PhoneNumber) parcelArray[0];
        this.fax = (PhoneNumber) parcelArray[1];
        this.email = (Email) parcelArray[2];
        this.address = (Address) parcelArray[3];
    }

    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the names feed the hash, which matches equals.
        result = prime * result + ((fName == null) ? 0 : fName.hashCode());
        result = prime * result + ((lName == null) ? 0 : lName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Person other = (Person) obj;
        if (fName == null) {
            if (other.fName != null)
                return false;
        } else if (!fName.equals(other.fName))
            return false;
        if (lName == null) {
            if (other.lName != null)
                return false;
        } else if (!lName.equals(other.lName))
            return false;
        return true;
    }
}
