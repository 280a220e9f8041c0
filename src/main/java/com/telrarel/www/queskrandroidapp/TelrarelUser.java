/*
 * Models one user record held under users/<id> in the Firebase Realtime Database. getUser serves a
 * cached instance from TelrarelApplication.SavedUsers or builds one that reads the node once,
 * fills its fields, caches itself and then calls the loaded listener. addChangeListener attaches a
 * single live database listener that re-parses every snapshot, reloads businesses and notifies
 * each registered change listener. removeChangeListener detaches it once no change listeners
 * remain. A second constructor makes offline contact entries that never touch the database.
 */
package com.telrarel.www.queskrandroidapp;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TelrarelUser {
    /**
     * Receives exactly one onCompleted call, made after the single read in the loading constructor
     * succeeds; it stays null for contact instances.
     */
    private TelrarelUserLoadedListener mListener;
    /**
     * Holds the callbacks notified on each live snapshot; the contact constructor leaves it null.
     */
    private List<TelrarelUserChangeListener> mChangeListeners;

    private String mName;
    private String mID;
    private String mURL;
    private String mEmail;
    private String mType;
    /**
     * Non-null exactly while the live listener is attached to userReference, so it also serves as
     * the "already attached" flag in addChangeListener and removeChangeListener.
     */
    private ValueEventListener changeListener;
    private String mProviderName;
    private String mProviderURL;
    private boolean mTermsAndConditions;
    private boolean mNeverResolve;
    private boolean hide_recipients;

    private boolean db_admin;
    private boolean reporting_admin;
    private boolean targeting_admin;
    /**
     * Derived only from whether the snapshot has a "connections" key, not from that key's value.
     */
    private boolean online;
    /**
     * Points at users/<id> for the ID given at construction and is used to attach and detach the
     * live listener.
     */
    private DatabaseReference userReference;

    private boolean can_upload_contacts;
    private boolean asked_can_upload_contacts;

    private boolean isContact;

    /**
     * Maps business ID to a privilege string; getDefaultBusinessID looks for the value "admin".
     */
    private Map<String, String> mBusinessPrivs;
    /**
     * Keyed by the same IDs as mBusinessPrivs and filled only by loadBusinesses.
     */
    private Map<String, TelrarelBusiness> mBusinesses;


    /**
     * On a cache hit the listener runs synchronously, before this returns. On a miss the returned
     * object still holds its defaults and the listener runs later. The object is cached only when
     * its read completes, so two calls for one ID before then create two objects and two reads,
     * and the later put replaces the earlier one.
     */
    public static TelrarelUser getUser(String userID, TelrarelUserLoadedListener listener) {
        if (TelrarelApplication.SavedUsers.get(userID) != null) {
            // first try to load from saved users
            TelrarelUser alreadyLoadedUser = TelrarelApplication.SavedUsers.get(userID);
            listener.onCompleted(alreadyLoadedUser);
            return alreadyLoadedUser;
        } else {
            return new TelrarelUser(userID, listener);
        }
    }
    /**
     * Every field is given a default first, so getters return empty strings and false until the
     * read arrives.
     */
    public TelrarelUser(final String userID, TelrarelUserLoadedListener listener) {
        mListener = listener;
        mChangeListeners = new ArrayList<TelrarelUserChangeListener>();
        mBusinessPrivs = new HashMap<String, String>();
        mBusinesses = new HashMap<String, TelrarelBusiness>();
        mName = "";
        mID = userID;
        mURL = "";
        mEmail = "";
        mType = "";
        mProviderName = "";
        mProviderURL = "";
        mTermsAndConditions = false;
        mNeverResolve = false;
        hide_recipients = false;
        db_admin = false;
        reporting_admin = false;
        targeting_admin = false;
        online = false;
        userReference = TelrarelApplication.firebaseRef.child("users").child(mID);
        can_upload_contacts = false;
        asked_can_upload_contacts = false;

        isContact = false;

        // Reads the node once; this instance is not kept up to date unless addChangeListener is
        // used.
        TelrarelApplication.firebaseRef.child("users").child(mID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // getValue is null when the node does not exist. The defaults are then kept, but
                // the user is still cached and the listener still called.
                Map<String, Object> userMap = (Map<String, Object>) snapshot.getValue();
                if (userMap != null) {
                    // Each key overwrites its field only when present, so missing keys keep their
                    // defaults.
                    if (userMap.get("telrarelDisplayName") != null) {
                        mName = (String) userMap.get("telrarelDisplayName");
                    }
                    if (userMap.get("telrarelProfileImageURL") != null) {
                        mURL = (String) userMap.get("telrarelProfileImageURL");
                    }
                    if (userMap.get("displayName") != null) {
                        mProviderName = (String) userMap.get("displayName");
                    }
                    if (userMap.get("profileImageURL") != null) {
                        mProviderURL = (String) userMap.get("profileImageURL");
                    }
                    if (userMap.get("email") != null) {
                        mEmail = (String) userMap.get("email");
                    }
                    if (userMap.get("type") != null) {
                        mType = (String) userMap.get("type");
                    }
                    if (userMap.get("terms_and_conditions") != null) {
                        // The cast expects the stored value to be a boolean.
                        mTermsAndConditions = (Boolean) userMap.get("terms_and_conditions");
                    }
                    if (userMap.get("never_resolve") != null) {
                        mNeverResolve = (Boolean) userMap.get("never_resolve");
                    }
                    if (userMap.get("hide_recipients") != null) {
                        hide_recipients = (Boolean) userMap.get("hide_recipients");
                    }
                    if (userMap.get("db_admin") != null) {
                        db_admin = (Boolean) userMap.get("db_admin");
                    }
                    if (userMap.get("reporting_admin") != null) {
                        reporting_admin = (Boolean) userMap.get("reporting_admin");
                    }
                    if (userMap.get("targeting_admin") != null) {
                        targeting_admin = (Boolean) userMap.get("targeting_admin");
                    }

                    // This path can only set online to true; it never resets it.
                    if (userMap.get("connections") != null) {
                        online = true;
                    }

                    if (userMap.get("android_contacts_upload_permission") != null) {
                        can_upload_contacts = (Boolean) userMap.get("android_contacts_upload_permission");
                    }
                    if (userMap.get("android_contacts_upload_permission_asked") != null) {
                        asked_can_upload_contacts = (Boolean) userMap.get("android_contacts_upload_permission_asked");
                    }
                    if (userMap.get("business_entities") != null) {
                        // Only the privileges are stored here; loadBusinesses is not called, so
                        // getBusinesses stays empty after this read alone.
                        mBusinessPrivs = (Map<String, String>) userMap.get("business_entities");
                    }
                }

                // Caching happens before the listener runs, so a getUser call for the same ID made
                // inside the listener hits the cache.
                TelrarelApplication.SavedUsers.put(userID, TelrarelUser.this);
                mListener.onCompleted(TelrarelUser.this);
            }
            // With an empty body, a cancelled read neither caches the user nor calls mListener.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    /**
     * Contact instance: no read, and userReference, mChangeListeners and both business maps stay
     * null. addChangeListener and removeChangeListener return early for these instances.
     */
    public TelrarelUser(String userID, String userName) {
        mName = userName;
        mID = userID;
        mURL = "";
        mEmail = "";
        mType = "";
        mProviderName = "";
        mProviderURL = "";
        mTermsAndConditions = false;
        mNeverResolve = false;
        hide_recipients = false;
        db_admin = false;
        reporting_admin = false;
        targeting_admin = false;
        online = false;
        can_upload_contacts = false;
        asked_can_upload_contacts = false;

        isContact = true;

        // "email" has five characters, so substring(6) also drops one separator character. For
        // example "email_x%%%y" gives "x.y". For "sms", substring(4) likewise gives "123" from
        // "sms_123", and that number is stored in mEmail.
        if (mID.startsWith("email")) {
            mEmail = mID.substring(6).replace("%%%", ".");
        } else if (mID.startsWith("sms")) {
            mEmail = mID.substring(4);
        }
    }

    public interface TelrarelUserLoadedListener {
        void onCompleted(TelrarelUser user);
    }
    public interface TelrarelUserChangeListener {
        void onChanged(TelrarelUser changedTelrarelUser);
    }
    /**
     * Attaching the database listener empties both business maps before its first snapshot, so
     * privileges read as empty until then and loaded businesses are discarded. Only one database
     * listener is attached at a time, shared by all change listeners.
     */
    public void addChangeListener(TelrarelUserChangeListener listener) {
        if (isContact) return;
        mChangeListeners.add(listener);
        // Only the first registration attaches the database listener; later ones just join the
        // list.
        if (changeListener == null) {
            mBusinessPrivs = new HashMap<String, String>();
            mBusinesses = new HashMap<String, TelrarelBusiness>();
            changeListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Parses the same keys as the loading constructor. Unlike it, this path sets
                    // online back to false when "connections" is absent and loads businesses.
                    Map<String, Object> userMap = (Map<String, Object>) snapshot.getValue();
                    if (userMap != null) {
                        if (userMap.get("telrarelDisplayName") != null) {
                            mName = (String) userMap.get("telrarelDisplayName");
                        }
                        if (userMap.get("telrarelProfileImageURL") != null) {
                            mURL = (String) userMap.get("telrarelProfileImageURL");
                        }
                        if (userMap.get("displayName") != null) {
                            mProviderName = (String) userMap.get("displayName");
                        }
                        if (userMap.get("profileImageURL") != null) {
                            mProviderURL = (String) userMap.get("profileImageURL");
                        }
                        if (userMap.get("email") != null) {
                            mEmail = (String) userMap.get("email");
                        }
                        if (userMap.get("type") != null) {
                            mType = (String) userMap.get("type");
                        }
                        if (userMap.get("terms_and_conditions") != null) {
                            mTermsAndConditions = (Boolean) userMap.get("terms_and_conditions");
                        }
                        if (userMap.get("never_resolve") != null) {
                            mNeverResolve = (Boolean) userMap.get("never_resolve");
                        }
                        if (userMap.get("hide_recipients") != null) {
                            hide_recipients = (Boolean) userMap.get("hide_recipients");
                        }
                        if (userMap.get("db_admin") != null) {
                            db_admin = (Boolean) userMap.get("db_admin");
                        }
                        if (userMap.get("reporting_admin") != null) {
                            reporting_admin = (Boolean) userMap.get("reporting_admin");
                        }
                        if (userMap.get("targeting_admin") != null) {
                            targeting_admin = (Boolean) userMap.get("targeting_admin");
                        }
                        if (userMap.get("android_contacts_upload_permission") != null) {
                            can_upload_contacts = (Boolean) userMap.get("android_contacts_upload_permission");
                        }
                        if (userMap.get("android_contacts_upload_permission_asked") != null) {
                            asked_can_upload_contacts = (Boolean) userMap.get("android_contacts_upload_permission_asked");
                        }

                        if (userMap.get("connections") != null) {
                            online = true;
                        } else {
                            online = false;
                        }
                        // If the key is absent, the previous map is kept; after addChangeListener
                        // that is the empty map it created. The businesses it names are loaded
                        // again after the attach emptied them.
                        if (userMap.get("business_entities") != null) {
                            mBusinessPrivs = (Map<String, String>) userMap.get("business_entities");
                            loadBusinesses();
                        }
                    }
                    // Runs on every snapshot, including the first one delivered right after
                    // attaching, and even when the node is missing.
                    for (int i = 0; i < mChangeListeners.size(); i++) {
                        mChangeListeners.get(i).onChanged(TelrarelUser.this);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            // Firebase delivers the current value once on attach and then again on each change
            // until removeEventListener is called.
            userReference.addValueEventListener(changeListener);
        }
    }
    /**
     * The database listener is detached only when the last change listener is removed; the next
     * addChangeListener attaches it again.
     */
    public void removeChangeListener(TelrarelUserChangeListener listener) {
        if (isContact) return;
        // Removing a listener that was never added leaves the list unchanged.
        mChangeListeners.remove(listener);
        if (mChangeListeners.size() == 0 && changeListener != null) {
            userReference.removeEventListener(changeListener);
            changeListener = null;
        }
    }
    public String getURL() { return mURL; };
    /**
     * setURL, setName, setID and setProviderName change only this object, not the database. A
     * later live snapshot overwrites them whenever the matching key is present.
     */
    public void setURL(String url) { mURL = url; };
    public String getName() { return mName; };
    public String getEmail() { return mEmail; };
    public void setName(String name) { mName = name; } ;
    public String getID() { return mID; };
    /**
     * userReference is not rebuilt, so the live listener keeps watching the node of the original
     * ID.
     */
    public void setID(String id) { mID = id; } ;
    public String getType() { return mType; } ;
    /**
     * The write goes to the node of TelrarelApplication.User, whatever this object's own ID is.
     */
    public void setType(String type) {
        mType = type;
        Map<String, Object> updatedType = new HashMap<String, Object>();
        updatedType.put("type", type);
        TelrarelApplication.firebaseRef.child("users").child(TelrarelApplication.User.getID()).updateChildren(updatedType);
    };
    public String getProviderName() { return mProviderName; };
    public void setProviderName(String name) { mProviderName = name; } ;
    public String getProviderURL() { return mProviderURL; };
    public void setProviderURL(String url) { mProviderURL = url; };
    public boolean isApprovedTermsAndConditions() { return mTermsAndConditions; };
    /**
     * Changes only the local flag; nothing is written to the database.
     */
    public void setApprovedTermsAndConditions(boolean newValue) { mTermsAndConditions = newValue; };
    /**
     * Looks the current type up in userTypePics and returns an empty string when the type has no
     * entry, including the default empty type.
     */
    public String getTypeResourceID() {
        if (TelrarelApplication.userTypePics.get(getType()) != null) {
            return TelrarelApplication.userTypePics.get(getType());
        } else {
            return "";
        }
    }
    /**
     * Falls back to the localized regular-user label when the type has no name entry.
     */
    public String getTypeString() {
        if (TelrarelApplication.userTypeNames.get(getType()) != null) {
            return TelrarelApplication.userTypeNames.get(getType());
        } else {
            return TelrarelApplication.mContext.getResources().getString(R.string.user_type_regular);
        }
    }
    public boolean isNeverResolve() { return mNeverResolve; };
    public void setNeverResolve(boolean isNeverResolve) { mNeverResolve = isNeverResolve; };
    public boolean isHideRecipients() { return hide_recipients; };
    public void setHideRecipients(boolean isHideRecipients) { hide_recipients = isHideRecipients; };
    public boolean isDBAdmin() { return db_admin; };
    /**
     * Unlike setType, this writes to this object's own node (mID). The local flag changes at once,
     * without waiting for the write.
     */
    public void setDBAdmin(boolean isDBAdmin) { TelrarelApplication.firebaseRef.child("users").child(mID).child("db_admin").setValue(isDBAdmin); db_admin = isDBAdmin; };
    public boolean isReportingAdmin() { return reporting_admin; };
    public void setReportingAdmin(boolean isReportingAdmin) { TelrarelApplication.firebaseRef.child("users").child(mID).child("reporting_admin").setValue(isReportingAdmin); reporting_admin = isReportingAdmin; };
    public boolean isTargetingAdmin() { return targeting_admin; };
    public boolean isOnline() { return online; };
    /**
     * Local only; the live listener recomputes online from "connections" on the next snapshot.
     */
    public void setOnline(boolean isOnline) { online = isOnline; };
    public boolean can_upload_contacts() {
        return can_upload_contacts;
    }
    public boolean asked_upload_contacts() {
        return asked_can_upload_contacts;
    }
    /**
     * This setter and set_asked_upload_contacts change only local flags; neither writes to the
     * database.
     */
    public void set_upload_contacts(boolean can) {
        can_upload_contacts = can;
    }
    public void set_asked_upload_contacts(boolean asked) { asked_can_upload_contacts = asked; }
    /**
     * Needs an exact match, so the default empty type returns false.
     */
    public boolean isBusinessUser() { if (mType.equals("CONTACT_TYPE_BUSINESS")) { return true; } return false; }
    /**
     * The field is replaced, not cleared, on each snapshot that has business_entities, so a map
     * obtained earlier keeps its old entries.
     */
    public Map<String, String> getBusinessPrivs() { return mBusinessPrivs; }
    public Map<String, TelrarelBusiness> getBusinesses() { return mBusinesses; }
    /**
     * Each business starts loading here and is put in the map at once, which is why the callback
     * has nothing to do. Calling again loads only the businesses not in the map yet.
     */
    public void loadBusinesses() {
        // A privilege removed from the database stays in mBusinesses, because entries are only
        // ever added here.
        for (Map.Entry<String, String> entry : mBusinessPrivs.entrySet()) {
            if (mBusinesses.containsKey(entry.getKey())) continue;
            mBusinesses.put(entry.getKey(), new TelrarelBusiness(entry.getKey(), new TelrarelBusiness.TelrarelBusinessLoadedListener() {
                @Override
                public void onCompleted(TelrarelBusiness business) {
                    // already added
                }
            }));
        }
    }
    /**
     * Picks whichever matching entry the map's iteration yields first; a HashMap defines no order.
     * Returns "" when no value equals "admin", including for an empty map.
     */
    public String getDefaultBusinessID() { // return first business where user is admin
        for (Map.Entry<String, String> entry : mBusinessPrivs.entrySet()) {
            if (entry.getValue().equals("admin")) {
                return entry.getKey();
            }
        }
        return "";
    }

    @Override
    public String toString() {
        // Lists only the scalar fields; the business maps and the contact-upload flags are left
        // out.
        String prettyString = "mName: " + mName + "\n" +
                "mID: " + mID + "\n" +
                "mEmail: " + mEmail + "\n" +
                "mType: " + mType + "\n" +
                "mURL: " + mURL.toString() + "\n" +
                "mProviderName: " + mProviderName + "\n" +
                "mProviderURL: " + mProviderURL + "\n" +
                "mTermsAndConditions: " + Boolean.toString(mTermsAndConditions) + "\n" +
                "mNeverResolve: " + Boolean.toString(mNeverResolve) + "\n" +
                "hide_recipients: " + Boolean.toString(hide_recipients) + "\n" +
                "db_admin: " + Boolean.toString(db_admin) + "\n" +
                "reporting_admin: " + Boolean.toString(reporting_admin) + "\n" +
                "targeting_admin: " + Boolean.toString(targeting_admin) + "\n" +
                "isContact: " + Boolean.toString(isContact) + "\n" +
                "online: " + Boolean.toString(online) + "\n";

        return prettyString;
    }
}
