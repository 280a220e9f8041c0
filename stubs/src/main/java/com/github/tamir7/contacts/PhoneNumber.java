// Stand-in for the tamir7 "contacts" library (com.github.tamir7.contacts), which is not served by
// Maven Central: a small working version that reads the device's ContactsContract.
package com.github.tamir7.contacts;

/** A contact's phone number in normalized form (E.164 where the provider knows it). */
public class PhoneNumber {

    private final String mNormalizedNumber;

    PhoneNumber(String normalizedNumber) {
        mNormalizedNumber = normalizedNumber;
    }

    public String getNormalizedNumber() {
        return mNormalizedNumber;
    }
}
