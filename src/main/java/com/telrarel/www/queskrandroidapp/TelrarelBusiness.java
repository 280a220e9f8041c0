/*
 * Loads one business record from the Firebase database node business_entities/<id> and can keep it
 * current afterwards. The constructor sets every field except the ID to an empty string and starts
 * a one-time read. That read copies each non-null value from the returned map and then calls the
 * loaded listener, which is also called if the read is cancelled. The add and remove
 * change-listener methods share one database value listener among all registered change listeners.
 * The first registration attaches it, and removing the last one detaches it; each live update
 * overwrites fields the same way and then notifies every registered listener.
 */
package com.telrarel.www.queskrandroidapp;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each data field starts as an empty string and is replaced only by a non-null database value, so
 * getters return empty strings rather than null for absent keys; business_id is whatever the
 * caller passed.
 */
public class TelrarelBusiness {

    private String business_id;
    private String business_name;
    private String business_address;
    private String business_phone;
    private String mailgun_api_key;
    private String mailgun_domain;
    private String phone_number;
    private String sendgrid_api_key;
    private String twilio_account_sid;
    private String twilio_auth_token;
    private String twilio_phone_number;

    /**
     * May hold duplicates because add does not check; a listener added twice is notified twice and
     * must be removed twice before the database listener detaches.
     */
    private List<TelrarelBusinessChangeListener> mChangeListeners;
    /**
     * Called once, from the constructor's one-time read, on either success or cancellation.
     */
    private TelrarelBusinessLoadedListener mListener;
    /**
     * The single database listener shared by all change listeners; null means none is attached,
     * and addChangeListener uses that to decide whether to attach one.
     */
    private ValueEventListener changeListener;

    /**
     * Kept so that the same node reference is used to attach and later detach changeListener.
     */
    private DatabaseReference businessReference;

    public interface TelrarelBusinessLoadedListener {
        void onCompleted(TelrarelBusiness business);
    }

    public interface TelrarelBusinessChangeListener {
        void onChanged(TelrarelBusiness business);
    }

    /**
     * Returns before any data arrives; until the listener's onCompleted runs, all fields except
     * business_id are empty strings.
     */
    public TelrarelBusiness(String bizID, final TelrarelBusinessLoadedListener listener) {
        mListener = listener;
        mChangeListeners = new ArrayList<TelrarelBusiness.TelrarelBusinessChangeListener>();

        business_id = bizID;
        business_name = "";
        business_address = "";
        business_phone = "";
        mailgun_api_key = "";
        mailgun_domain = "";
        phone_number = "";
        sendgrid_api_key = "";
        twilio_account_sid = "";
        twilio_auth_token = "";
        twilio_phone_number = "";

        businessReference = TelrarelApplication.firebaseRef.child("business_entities").child(business_id);

        // A single-value read fires once and is then dropped by the library, so later database
        // changes do not reach the loaded listener.
        TelrarelApplication.firebaseRef.child("business_entities").child(business_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // The value is null when no record exists at this path; fields then stay empty and
                // the listener still fires. The cast requires the node to be an object, not a
                // plain value.
                Map<String, Object> businessObject = (Map<String, Object>) snapshot.getValue();

                if (businessObject != null) {
                    // Each null check keeps the default for a missing key; a present value that is
                    // not a string makes the cast throw.
                    if (businessObject.get("business_name") != null) {
                        business_name = (String) businessObject.get("business_name");
                    }
                    if (businessObject.get("business_address") != null) {
                        business_address = (String) businessObject.get("business_address");
                    }
                    if (businessObject.get("business_phone") != null) {
                        business_phone = (String) businessObject.get("business_phone");
                    }
                    if (businessObject.get("mailgun_api_key") != null) {
                        mailgun_api_key = (String) businessObject.get("mailgun_api_key");
                    }
                    if (businessObject.get("mailgun_domain") != null) {
                        mailgun_domain = (String) businessObject.get("mailgun_domain");
                    }
                    if (businessObject.get("phone_number") != null) {
                        phone_number = (String) businessObject.get("phone_number");
                    }
                    if (businessObject.get("sendgrid_api_key") != null) {
                        sendgrid_api_key = (String) businessObject.get("sendgrid_api_key");
                    }
                    if (businessObject.get("twilio_account_sid") != null) {
                        twilio_account_sid = (String) businessObject.get("twilio_account_sid");
                    }
                    if (businessObject.get("twilio_auth_token") != null) {
                        twilio_auth_token = (String) businessObject.get("twilio_auth_token");
                    }
                    if (businessObject.get("twilio_phone_number") != null) {
                        twilio_phone_number = (String) businessObject.get("twilio_phone_number");
                    }
                }

                // The listener receives the object itself, now filled from the snapshot.
                mListener.onCompleted(TelrarelBusiness.this);
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                // The caller gets the object with its empty defaults, so it cannot tell a
                // cancelled read from an empty record.
                mListener.onCompleted(TelrarelBusiness.this);
            }
        });
    }

    /**
     * The listener is added before the attach check, so it is already in the list when the
     * database's first delivery arrives.
     */
    public void addChangeListener(TelrarelBusinessChangeListener listener) {
        mChangeListeners.add(listener);

        // Only the first registration creates and attaches the database listener. For example,
        // adding A and then B leaves one database listener that notifies both.
        if (changeListener == null) {
            changeListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    // Missing or null keys keep their previous value rather than resetting to
                    // empty, so a key deleted in the database leaves its old value here.
                    Map<String, Object> businessObject = (Map<String, Object>) snapshot.getValue();

                    if (businessObject != null) {
                        if (businessObject.get("business_name") != null) {
                            business_name = (String) businessObject.get("business_name");
                        }
                        if (businessObject.get("business_address") != null) {
                            business_address = (String) businessObject.get("business_address");
                        }
                        if (businessObject.get("business_phone") != null) {
                            business_phone = (String) businessObject.get("business_phone");
                        }
                        if (businessObject.get("mailgun_api_key") != null) {
                            mailgun_api_key = (String) businessObject.get("mailgun_api_key");
                        }
                        if (businessObject.get("mailgun_domain") != null) {
                            mailgun_domain = (String) businessObject.get("mailgun_domain");
                        }
                        if (businessObject.get("phone_number") != null) {
                            phone_number = (String) businessObject.get("phone_number");
                        }
                        if (businessObject.get("sendgrid_api_key") != null) {
                            sendgrid_api_key = (String) businessObject.get("sendgrid_api_key");
                        }
                        if (businessObject.get("twilio_account_sid") != null) {
                            twilio_account_sid = (String) businessObject.get("twilio_account_sid");
                        }
                        if (businessObject.get("twilio_auth_token") != null) {
                            twilio_auth_token = (String) businessObject.get("twilio_auth_token");
                        }
                        if (businessObject.get("twilio_phone_number") != null) {
                            twilio_phone_number = (String) businessObject.get("twilio_phone_number");
                        }
                    }

                    // Listeners are notified in registration order, and only after all fields are
                    // updated.
                    for (int i=0; i<mChangeListeners.size(); i++) {
                        mChangeListeners.get(i).onChanged(TelrarelBusiness.this);
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {

                }
            };

            // Firebase delivers the current value right after attaching and then again on each
            // change, so new listeners get an immediate callback.
            businessReference.addValueEventListener(changeListener);
        }
    }

    /**
     * Removing a listener that is not registered leaves the list unchanged. For example, with A
     * and B added, removing A keeps the database listener; removing B detaches it and clears the
     * field, so a later add attaches a fresh one.
     */
    public void removeChangeListener(TelrarelBusinessChangeListener listener) {
        mChangeListeners.remove(listener);

        if (mChangeListeners.size() == 0 && changeListener != null) {
            businessReference.removeEventListener(changeListener);
            changeListener = null;
        }
    }

    @Override
    public String toString() {
        String s = "";
        s += "business_id: " + business_id + "\n";
        s += "business_name: " + business_name + "\n";
        s += "business_address: " + business_address + "\n";
        s += "business_phone: " + business_phone + "\n";
        s += "mailgun_api_key: " + mailgun_api_key + "\n";
        s += "mailgun_domain: " + mailgun_domain + "\n";
        s += "phone_number: " + phone_number + "\n";
        s += "sendgrid_api_key: " + sendgrid_api_key + "\n";
        s += "twilio_account_sid: " + twilio_account_sid + "\n";
        s += "twilio_auth_token: " + twilio_auth_token + "\n";
        s += "twilio_phone_number: " + twilio_phone_number + "\n";
        return s;
    }

    public String getBusiness_id() {
        return business_id;
    }

    public String getBusiness_name() {
        return business_name;
    }

    public String getBusiness_address() {
        return business_address;
    }

    public String getBusiness_phone() {
        return business_phone;
    }

    public String getMailgun_api_key() {
        return mailgun_api_key;
    }

    public String getMailgun_domain() {
        return mailgun_domain;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public String getSendgrid_api_key() {
        return sendgrid_api_key;
    }

    public String getTwilio_account_sid() {
        return twilio_account_sid;
    }

    public String getTwilio_auth_token() {
        return twilio_auth_token;
    }

    public String getTwilio_phone_number() {
        return twilio_phone_number;
    }
}
