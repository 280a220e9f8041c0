// Stand-in for the tamir7 "contacts" library (com.github.tamir7.contacts), which is not served by
// Maven Central: a small working version that reads the device's ContactsContract.
package com.github.tamir7.contacts;

/** A contact's email address. */
public class Email {

    private final String mAddress;

    Email(String address) {
        mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }
}
