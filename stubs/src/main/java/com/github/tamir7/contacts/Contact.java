// Stand-in for the tamir7 "contacts" library (com.github.tamir7.contacts), which is not served by
// Maven Central: a small working version that reads the device's ContactsContract.
package com.github.tamir7.contacts;

import java.util.ArrayList;
import java.util.List;

/** One contact as read by Query.find(): display name, photo URI, phone numbers and emails. */
public class Contact {

    private final String mDisplayName;
    private final String mPhotoUri;
    private final List<PhoneNumber> mPhoneNumbers = new ArrayList<PhoneNumber>();
    private final List<Email> mEmails = new ArrayList<Email>();

    Contact(String displayName, String photoUri) {
        mDisplayName = displayName;
        mPhotoUri = photoUri;
    }

    void addPhoneNumber(PhoneNumber number) {
        mPhoneNumbers.add(number);
    }

    void addEmail(Email email) {
        mEmails.add(email);
    }

    /** ContactsContract.Contacts.DISPLAY_NAME; may be null. */
    public String getDisplayName() {
        return mDisplayName;
    }

    /** ContactsContract.Contacts.PHOTO_URI as a string, or null when the contact has no photo. */
    public String getPhotoUri() {
        return mPhotoUri;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return mPhoneNumbers;
    }

    public List<Email> getEmails() {
        return mEmails;
    }
}
