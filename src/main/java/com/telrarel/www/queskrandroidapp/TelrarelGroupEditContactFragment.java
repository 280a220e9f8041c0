/*
 * Lets the user pick phone contacts to invite into a group, then sends the invites. The shared
 * mAddedMembers map holds the chosen recipients, and the search box filters the list on a
 * background task. Pressing the choose button first runs PerformRecipientResolution, which turns
 * email and sms keys into user keys when the database already knows them. Then postToFeeds writes
 * group records, builds links and pushes one dispatch-queue entry once every recipient's callback
 * has counted in. Much of the state is static and set by newInstance, which has to run before the
 * view is created.
 */
package com.telrarel.www.queskrandroidapp;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.InviteEvent;
import com.github.tamir7.contacts.Contact;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.Instant;

/**
 * Fragment that shows the contact list for one group. It is registered with EventBus only between
 * onStart and onStop, so label and scroll events posted while it is stopped do not reach it.
 */
public class TelrarelGroupEditContactFragment extends Fragment {
    TextView choose;
    /**
     * Completion counter used by both PerformRecipientResolution's callbacks and postToFeeds'
     * callbacks. Each phase resets it to 0 before starting, and callbacks compare it against the
     * expected number of recipients so they act when the last answer arrives.
     */
    int counter;
    /**
     * Static, so every instance shares the group, activity and chosen-member map last passed to
     * newInstance.
     */
    static TelrarelGroup mGroup;
    static Activity mActivity;
    /**
     * Chosen recipients. Keys are "user:<id>", "email:<address with dots as %%%>" or
     * "sms:<normalized number>", and values are display names. The same object is handed to the
     * adapter; resolution may rekey entries to "user:" before postToFeeds reads and then clears
     * it.
     */
    static Map<String, String> mAddedMembers;
    FastScrollRecyclerView mRecyclerView;
    LinearLayoutManager mLayoutManager;
    TelrarelContactAdapter mAdapter;
    static TextView toolbar_title;
    static TextView cancel_text;
    static ImageView toolbar_back;
    static ImageView cancel_icon;
    /**
     * Holds maps with deepLink, displayName and connectionDetails, added by the email link
     * callbacks and attached to the dispatch entry as email_list; smsQueueUserList below does the
     * same for sms_list.
     */
    private static List emailQueueUserList;
    private static List smsQueueUserList;
    /**
     * Per-type recipient counts computed in postToFeeds. recipients_queue_size is their sum and
     * the number of callbacks postToFeeds waits for.
     */
    private static int sms_queue_size;
    private static int email_queue_size;
    private static int user_queue_size;
    private static int recipients_queue_size;
    /**
     * When true, finishing the invite flow posts TelrarelEventSendInvites; otherwise it posts
     * TelrarelEventGroupInfo.
     */
    static boolean close_when_chosen;

    public TelrarelGroupEditContactFragment() {
        // Required empty public constructor
    }

    /**
     * Stores every argument in static fields and starts a fresh member map, zeroed counts and
     * empty queue lists. It must be called before onCreateView, which reads mGroup, mAddedMembers
     * and mActivity.
     */
    public static TelrarelGroupEditContactFragment newInstance(TelrarelGroup group, TextView title, ImageView back, boolean closeWhenChosen, Activity activity) {
        TelrarelGroupEditContactFragment fragment = new TelrarelGroupEditContactFragment();
        mGroup = group;
        // A new map on each call, so members chosen for an earlier instance do not carry over; the
        // adapter built in onCreateView receives this same object.
        mAddedMembers = new HashMap<>();

        email_queue_size = 0;
        sms_queue_size = 0;
        user_queue_size = 0;
        recipients_queue_size = 0;

        emailQueueUserList = new ArrayList<>();
        smsQueueUserList = new ArrayList<>();

        mActivity = activity;
        toolbar_title = title;
        toolbar_back = back;
        close_when_chosen = closeWhenChosen;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_list, container, false);

        // Needed so onCreateOptionsMenu is called and the search item is added to the toolbar.
        setHasOptionsMenu(true);

        mRecyclerView = view.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // No item animator; the AlphaInAnimationAdapter wrapper set below supplies the fade-in.
        mRecyclerView.setItemAnimator(null);

        mLayoutManager = new LinearLayoutManager(TelrarelApplication.mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setItemViewCacheSize(10);

        // The adapter shares the mAddedMembers object with resolution and postToFeeds, and its
        // sortContacts callback drives every reordering in this fragment.
        mAdapter = new TelrarelContactAdapter(mGroup, mAddedMembers, mActivity);

        mRecyclerView.setAdapter(new AlphaInAnimationAdapter(mAdapter));

        choose = view.findViewById(R.id.choose);
        choose.setTypeface(TelrarelApplication.typefaceRobotoRegular);
        // The label starts without the count in parentheses that onMessageEvent appends.
        choose.setText(getResources().getString(R.string.group_send_invites));

        // Order matters: resolution has to finish rekeying mAddedMembers before postToFeeds reads
        // it. postToFeeds empties the map, then the label is reset without a count and the list
        // re-sorted before the follow-up event is posted.
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty mAddedMembers, resolution starts no lookups and never calls
                // onCompleted, so nothing is posted and the label stays as it was.
                new PerformRecipientResolution(new TelrarelOnCompletedListener(){
                    @Override
                    public void onCompleted() {
                        postToFeeds();

                        choose.setText(TelrarelApplication.mContext.getResources().getString(R.string.group_send_invites));

                        mAdapter.sortContacts(new TelrarelOnCompletedListener(){
                            @Override
                            public void onCompleted() {
                                if(close_when_chosen) {
                                    EventBus.getDefault().post(new TelrarelEventSendInvites());
                                } else {
                                    EventBus.getDefault().post(new TelrarelEventGroupInfo());
                                }
                            }
                        });

                    }
                }).execute();

            }
        });

        // Both cancel controls finish the activity passed to newInstance, and no invite is
        // written.
        cancel_text = view.findViewById(R.id.cancel_text);
        cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.finish();
            }
        });

        cancel_icon = view.findViewById(R.id.cancel_icon);
        cancel_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.finish();
            }
        });

        return view;
    }

    public String getRecipientString(Contact contact) {
        for(int i = 0; i< contact.getEmails().size(); i++) {
            // Dots become %%% because Firebase database keys cannot contain '.', and IDMap uses
            // the same escaped form.
            if(TelrarelApplication.IDMap.get(contact.getEmails().get(i).getAddress().replace(".", "%%%")) != null) {
                return "user:" + TelrarelApplication.IDMap.get(contact.getEmails().get(i).getAddress().replace(".", "%%%"));
            }
        }
        for(int i = 0; i< (contact.getPhoneNumbers().size()); i++) {
            if(TelrarelApplication.IDMap.get(contact.getPhoneNumbers().get(i).getNormalizedNumber()) != null) {
                return "user:" + TelrarelApplication.IDMap.get((contact.getPhoneNumbers().get(i).getNormalizedNumber()));
            }
        }
        if(contact.getEmails().size() > 0) {
            return "email:" + contact.getEmails().get(0).getAddress().replace(".", "%%%");
        }
        if(contact.getPhoneNumbers().size() > 0) {
            return "sms:" + contact.getPhoneNumbers().get(0).getNormalizedNumber();
        }
        // The empty key matches no member key, so such a contact is never pulled to the front as
        // chosen.
        return "";
    }

    /**
     * Filters TelrarelApplication.PhoneContacts by the query in params[0] off the main thread. It
     * orders chosen members first, then starred contacts, then the rest by name with
     * non-alphabetical names last. Subclasses supply onPostExecute to show the result.
     */
    private abstract class FilterContactsAsyncTask extends AsyncTask<String, Void, List<Contact>> {

        @Override
        protected List<Contact> doInBackground(String... params) {

            List<Contact> allContacts = TelrarelApplication.PhoneContacts;
            List<Contact> matches = new ArrayList<>();
            if((allContacts == null)) {
                return matches;
            }

            // A null query or an empty contact list gives an empty list, not the full list.
            if((params[0] == null) || (allContacts.size() == 0)) {
                return matches;
            }

            String query = params[0].toLowerCase();
            for(Contact contact : allContacts) {
                // Missing names, emails or numbers become "", which matches only an empty query;
                // an empty query matches every contact, since "" is contained in any string.
                String displayNameLower = (contact.getDisplayName() != null ? contact.getDisplayName().toLowerCase() : "");
                String emailLower = contact.getEmails().size() > 0 && contact.getEmails().get(0).getAddress() != null ? contact.getEmails().get(0).getAddress().toLowerCase() : "";
                String phone_number = contact.getPhoneNumbers().size() > 0 && contact.getPhoneNumbers().get(0).getNormalizedNumber() != null ? contact.getPhoneNumbers().get(0).getNormalizedNumber() : "";
                if (displayNameLower.contains(query) || emailLower.contains(query) || phone_number.contains(query)) {
                    matches.add(contact);
                }
            }

            // Zero or one match is returned as is, skipping the ordering and the removal of
            // contacts without email or phone below.
            if(matches.size() < 2) {
                return matches;
            }

            // Names compare ignoring case, and contacts with a null name sort after all named
            // ones.
            Collections.sort(matches, new Comparator<Contact>() {
                public int compare(Contact a, Contact b) {
                    if ((a.getDisplayName() != null) && (b.getDisplayName() != null)) {
                        return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
                    } else if ((a.getDisplayName() == null) && (b.getDisplayName() != null)) {
                        return 1;
                    } else if ((a.getDisplayName() != null) && (b.getDisplayName() == null)) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            // Move contacts whose names don't start alphabetically to the end
            if (!TelrarelApplication.isAlphabeticalString(matches.get(0).getDisplayName())) {
                // Each pass moves the head to the tail, keeping the moved contacts' relative
                // order. The bound on moved ends the loop when every match is non-alphabetical,
                // which would otherwise rotate forever.
                int moved = 0;
                while (moved < matches.size() && !TelrarelApplication.isAlphabeticalString(matches.get(0).getDisplayName())) {
                    Contact badContact = matches.get(0);
                    matches.remove(0);
                    matches.add(badContact);
                    moved++;
                }
            }

            // Drops contacts with neither phone nor email, since getRecipientString gives them no
            // usable key. i is stepped back after a removal so the element shifted into slot i is
            // still checked.
            int i = 0;
            while (i < matches.size()) {
                if ((matches.get(i).getPhoneNumbers().size() == 0) && (matches.get(i).getEmails().size() == 0)) {
                    matches.remove(i);
                    i = i - 1;
                }
                i = i + 1;
            }

            int j = 0;
            // Starred contacts, matched by display name, are lifted to the front. add(0) reverses
            // their order, e.g. starred B then D in the list end up as D, B.
            if(TelrarelApplication.StarredContacts != null && (TelrarelApplication.StarredContacts.size() > 0)) {
                List<Contact> starred = new ArrayList<>();
                while (j < matches.size()) {
                    if (TelrarelApplication.StarredContacts.containsKey(matches.get(j).getDisplayName())) {
                        Contact contact = matches.remove(j);
                        starred.add(0, contact);
                        j--;
                    }
                    j++;
                }
                matches.addAll(0, starred);
            }

            int k = 0;
            // Already chosen contacts go ahead of everything, starred ones included, matched
            // through the key getRecipientString builds; again add(0) reverses their previous
            // order.
            if((mAddedMembers != null) && (mAddedMembers.size() > 0)) {
                List<Contact> added = new ArrayList<>();
                while (k < matches.size()) {
                    String recipient_string = getRecipientString(matches.get(k));
                    if (mAddedMembers.containsKey(recipient_string)) {
                        Contact contact = matches.remove(k);
                        added.add(0, contact);
                        k--;
                    }
                    k++;
                }
                matches.addAll(0, added);
            }

            return matches;

        }

        @Override
        protected abstract void onPostExecute(List<Contact> result);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_contact_picker, menu);

        final MenuItem item = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);

        // Expanding search hides the toolbar title and back arrow. Collapsing restores them and
        // re-sorts the full list, scrolling to the top once sorting completes.
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                toolbar_back.setVisibility(View.GONE);
                toolbar_title.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mAdapter.sortContacts(new TelrarelOnCompletedListener(){
                    @Override
                    public void onCompleted() {
                        mRecyclerView.scrollToPosition(0);
                        searchView.clearFocus();
                    }
                });
                toolbar_back.setVisibility(View.VISIBLE);
                toolbar_title.setVisibility(View.VISIBLE);
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happens on every change.
                return false;
            }
            @Override
            public boolean onQueryTextChange(final String query_string) {
                // Each change re-sorts the adapter first, and only when that completes starts a
                // new filter task for the text. The filtered list then replaces the shown items
                // and the view scrolls to the top.
                mAdapter.sortContacts(new TelrarelOnCompletedListener(){
                    @Override
                    public void onCompleted() {
                        new FilterContactsAsyncTask(){
                            @Override
                            protected void onPostExecute(List<Contact> result) {
                                mAdapter.animateTo(result);
                                mAdapter.notifyDataSetChanged();
                                mRecyclerView.scrollToPosition(0);
                            }
                        }.execute(query_string);

                    }
                });

                return true;
            }
        });
    }

    /**
     * Resolves chosen email and sms recipients to known user ids, and refreshes the display name
     * of user recipients, then calls the listener when every lookup has answered. doInBackground
     * only starts asynchronous database reads, so the work ends in their callbacks, not when the
     * task returns.
     */
    private class PerformRecipientResolution extends AsyncTask<Void, Void, Void> {
        private TelrarelOnCompletedListener listener;

        public PerformRecipientResolution(TelrarelOnCompletedListener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reset here because postToFeeds reuses the same counter afterwards.
            counter = 0;
            // The lookups' callbacks change mAddedMembers on the main thread, so this loop and
            // the completion count go by a copy taken before any lookup starts.
            final Map<String, String> recipients = new HashMap<>(mAddedMembers);

            for (final Map.Entry<String, String> entry : recipients.entrySet()) {
                final String recipient_id = entry.getKey();
                final String recipient_name = entry.getValue();

                // The key prefix picks the lookup; substring(5), (6) and (4) strip "user:",
                // "email:" and "sms:".
                if (recipient_id.startsWith("user")) {
                    String user_id = recipient_id.substring(5);
                    // Refreshes the stored name of an existing user; a null snapshot or value
                    // stores an empty name.
                    TelrarelApplication.firebaseRef.child("users").child(user_id).child("telrarelDisplayName").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            String user_name = dataSnapshot != null && dataSnapshot.getValue() != null ? dataSnapshot.getValue().toString() : "";
                            mAddedMembers.put(recipient_id, user_name);
                            counter++;
                            // The total comes from the copy, so rekeying mAddedMembers in other
                            // callbacks does not change it; e.g. with three recipients the third
                            // answer calls the listener.
                            if (recipients.size() == counter) {
                                listener.onCompleted();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // The recipient stays as chosen and is counted, so the invites still go
                            counter++;
                            if (recipients.size() == counter) {
                                listener.onCompleted();
                            }
                        }
                    });

                } else if (recipient_id.startsWith("email")) {
                    final String email = recipient_id.substring(6).replace(".", "%%%");
                    // Queries user_ids for a key equal to the escaped address. A hit returns a map
                    // from that key to the user id.
                    TelrarelApplication.firebaseRef.child("user_ids").orderByKey().equalTo(email).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            if(dataSnapshot.getValue() != null) {
                                HashMap<String, String> IDMap = (HashMap<String, String>) dataSnapshot.getValue();
                                if ((IDMap != null) && (IDMap.get(email) != null)) {
                                    String user_id = IDMap.get(email);

                                    // Caches the match locally, records it in the current user's
                                    // resolution table, and rekeys the member from "email:..." to
                                    // "user:<id>" with the same name. postToFeeds then sends an
                                    // in-app invite instead of an email.
                                    TelrarelApplication.IDMap.put(email, user_id);

                                    HashMap<String, Object> entry = new HashMap<>();
                                    entry.put(email, user_id);
                                    TelrarelApplication.firebaseRef.child("user_resolution_tables").child(TelrarelApplication.User.getID()).updateChildren(entry);

                                    mAddedMembers.remove(recipient_id);
                                    mAddedMembers.put("user:" + user_id, recipient_name);
                                }
                            }
                            // Counted whether or not a user was found; an unmatched address stays
                            // an email recipient.
                            counter++;
                            if (recipients.size() == counter) {
                                listener.onCompleted();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // The recipient stays as chosen and is counted, so the invites still go
                            counter++;
                            if (recipients.size() == counter) {
                                listener.onCompleted();
                            }
                        }
                    });

                } else if (recipient_id.startsWith("sms")) {
                    // Same as the email case, but the number is used unescaped as the user_ids
                    // key.
                    final String sms = recipient_id.substring(4);
                    TelrarelApplication.firebaseRef.child("user_ids").orderByKey().equalTo(sms).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            if(dataSnapshot.getValue() != null) {
                                HashMap<String, String> IDMap = (HashMap<String, String>) dataSnapshot.getValue();
                                if ((IDMap != null) && (IDMap.get(sms) != null)) {
                                    String user_id = IDMap.get(sms);

                                    TelrarelApplication.IDMap.put(sms, user_id);

                                    HashMap<String, Object> entry = new HashMap<>();
                                    entry.put(sms, user_id);
                                    TelrarelApplication.firebaseRef.child("user_resolution_tables").child(TelrarelApplication.User.getID()).updateChildren(entry);

                                    mAddedMembers.remove(recipient_id);
                                    mAddedMembers.put("user:" + user_id, recipient_name);
                                }
                            }
                            counter++;
                            if (recipients.size() == counter) {
                                listener.onCompleted();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // The recipient stays as chosen and is counted, so the invites still go
                            counter++;
                            if (recipients.size() == counter) {
                                listener.onCompleted();
                            }
                        }
                    });

                }

            }

            return null;
        }
    }

    /**
     * Sends invites to everyone in mAddedMembers. It writes a group record for each recipient
     * right away, then gathers device tokens for users and short links for email and sms
     * recipients through callbacks. A single messages_dispatch_queue entry is pushed when the last
     * callback arrives.
     */
    private void postToFeeds() {
        // The counts and lists are static and survive earlier sends, so they are reset here.
        email_queue_size = 0;
        sms_queue_size = 0;
        user_queue_size = 0;
        recipients_queue_size = 0;
        counter = 0;

        emailQueueUserList.clear();
        smsQueueUserList.clear();

        // Counts by key prefix. recipients_queue_size is the number of callbacks to wait for, e.g.
        // 2 users and 1 sms give 3.
        for (Map.Entry<String, String> entry : mAddedMembers.entrySet()) {
            if(entry.getKey().startsWith("user")) {
                user_queue_size++;
            } else if(entry.getKey().startsWith("email")) {
                email_queue_size++;
            } else if(entry.getKey().startsWith("sms")) {
                sms_queue_size++;
            }
        }

        recipients_queue_size = user_queue_size + email_queue_size + sms_queue_size;

        // The shared dispatch entry. Its email_list, sms_list and fcm_list are added only by
        // whichever callback brings counter up to recipients_queue_size.
        final HashMap<String, Object> firebaseEntry = new HashMap<>();
        firebaseEntry.put("handled", false);
        firebaseEntry.put("group_id", mGroup.getID());
        firebaseEntry.put("message_type", "group_add");
        firebaseEntry.put("group_name", mGroup.getName());
        firebaseEntry.put("sender_name", TelrarelApplication.User.getName());
        firebaseEntry.put("sender_email", TelrarelApplication.User.getEmail());
        // The locale is sent as language-country, e.g. "en-US".
        firebaseEntry.put("locale", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        firebaseEntry.put("sender_id", TelrarelApplication.User.getID());

        // With a default business set, sender credentials go into the entry: Mailgun when its key
        // is non-empty, else SendGrid. SMS settings are added only when a Twilio account sid is
        // set.
        if(!TelrarelApplication.User.getDefaultBusinessID().equals("")) {

            final TelrarelBusiness business = TelrarelApplication.User.getBusinesses().get(TelrarelApplication.User.getDefaultBusinessID());
            firebaseEntry.put("business", true);

            if(!business.getMailgun_api_key().equals("")) {
                firebaseEntry.put("email_service", "mailgun");
                firebaseEntry.put("mailgun_api_key", business.getMailgun_api_key());
                firebaseEntry.put("mailgun_domain", business.getMailgun_domain());
            } else {
                firebaseEntry.put("email_service", "sendgrid");
                firebaseEntry.put("sendgrid_api_key", business.getSendgrid_api_key());
            }

            if(!business.getTwilio_account_sid().equals("")) {
                firebaseEntry.put("sms_service", "twilio");
                firebaseEntry.put("twilio_account_sid", business.getTwilio_account_sid());
                firebaseEntry.put("twilio_auth_token", business.getTwilio_auth_token());
                firebaseEntry.put("twilio_phone_number", business.getTwilio_phone_number());
            }

        }

        // Tokens become keys mapped to true, so a token shared by several users appears once.
        final Map<String, Boolean> fcmTokens = new HashMap<>();

        for (final Map.Entry<String, String> entry : mAddedMembers.entrySet()) {
            final String recipient_id = entry.getKey();
            final String recipient_display_name = entry.getValue();

            Log.d("TelrarelLog", "Handling " + recipient_id + "/" + recipient_display_name);

            if (recipient_id.startsWith("user")) {
                TelrarelApplication.ReportEvent("GroupInviteUserRecipientCounter");

                // Writes the group under user_groups/<user id> at once, whether or not the token
                // read below succeeds.
                String user_id = recipient_id.substring(5);
                HashMap<String, Object> invite = new HashMap<>();
                invite.put("added_by", TelrarelApplication.User.getID());
                invite.put("added_by_name", TelrarelApplication.User.getName());
                invite.put("time_added", new Instant().toString());
                TelrarelApplication.firebaseRef.child("user_groups").child(user_id).child(mGroup.getID()).setValue(invite);

                // Reads the recipient's device_tokens map; each value is a token added to
                // fcm_list.
                TelrarelApplication.firebaseRef.child("users").child(recipient_id.substring(5)).child("device_tokens").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Map<String, String> user_tokens = (Map<String, String>) dataSnapshot.getValue();
                        if(user_tokens != null) {
                            for (Map.Entry<String, String> device_token_entry : user_tokens.entrySet()) {
                                fcmTokens.put(device_token_entry.getValue(), true);
                            }
                        }
                        counter++;
                        // Only the callback that brings counter to the total, from any recipient
                        // type, attaches the lists and pushes the entry. counter then equals the
                        // total and picks the toast: 1 gives the singular message, 3 the plural.
                        if(counter == recipients_queue_size) {
                            firebaseEntry.put("email_list", emailQueueUserList);
                            firebaseEntry.put("sms_list", smsQueueUserList);
                            firebaseEntry.put("fcm_list", fcmTokens);

                            TelrarelApplication.firebaseRef.child("messages_dispatch_queue").push().setValue(firebaseEntry);

                            if(counter > 1) {
                                TelrarelApplication.sendToast(TelrarelApplication.mContext.getString(R.string.invites_sent_notification));
                            } else if (counter == 1) {
                                TelrarelApplication.sendToast(TelrarelApplication.mContext.getString(R.string.invite_sent_notification));
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // The user is invited without push tokens, and counted so the queue entry
                        // still goes
                        counter++;
                        if(counter == recipients_queue_size) {
                            firebaseEntry.put("email_list", emailQueueUserList);
                            firebaseEntry.put("sms_list", smsQueueUserList);
                            firebaseEntry.put("fcm_list", fcmTokens);

                            TelrarelApplication.firebaseRef.child("messages_dispatch_queue").push().setValue(firebaseEntry);

                            if(counter > 1) {
                                TelrarelApplication.sendToast(TelrarelApplication.mContext.getString(R.string.invites_sent_notification));
                            } else if (counter == 1) {
                                TelrarelApplication.sendToast(TelrarelApplication.mContext.getString(R.string.invite_sent_notification));
                            }
                        }
                    }
                });

            } else if (entry.getKey().startsWith("email")) {
                TelrarelApplication.ReportEvent("GroupInviteEmailRecipientCounter");

                HashMap<String, Object> invite = new HashMap<>();
                invite.put("added_by", TelrarelApplication.User.getID());
                invite.put("added_by_name", TelrarelApplication.User.getName());
                invite.put("time_added", new Instant().toString());
                // Pending membership is stored under temp_groups, keyed by the escaped address,
                // because there is no user id yet.
                TelrarelApplication.firebaseRef.child("temp_groups").child(recipient_id.substring(6).replace(".", "%%%")).child(mGroup.getID()).setValue(invite);

                // Link metadata carries the group, the sender, and the recipient address with %%%
                // turned back into dots, plus origin and generation values from
                // TelrarelApplication.
                final ContentMetadata metadata = new ContentMetadata();
                metadata.addCustomMetadata("group_id", mGroup.getID());
                metadata.addCustomMetadata("sender_name", TelrarelApplication.User.getName());
                metadata.addCustomMetadata("sender_id", TelrarelApplication.User.getID());
                metadata.addCustomMetadata("sender_email", TelrarelApplication.User.getEmail());
                metadata.addCustomMetadata("recipient_id_type", "email");
                metadata.addCustomMetadata("recipient_id", recipient_id.substring(6).replace("%%%", "."));
                metadata.addCustomMetadata("origin", TelrarelApplication.Origin);
                metadata.addCustomMetadata("generation", Long.toString(TelrarelApplication.Generation));

                final BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                        .setCanonicalIdentifier("group/" + mGroup.getID())
                        .setContentMetadata(metadata);

                final LinkProperties linkProperties = new LinkProperties()
                        .setChannel("email")
                        .setFeature("group_add");

                // Link creation is asynchronous. Only on success is the recipient added to
                // emailQueueUserList with its link, name and dotted address.
                branchUniversalObject.generateShortUrl(TelrarelApplication.mContext, linkProperties, new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                        if(error == null) {
                            HashMap<String, Object> user = new HashMap<>();
                            user.put("deepLink", url);
                            user.put("displayName", recipient_display_name);
                            user.put("connectionDetails", recipient_id.substring(6).replace("%%%", "."));
                            emailQueueUserList.add(user);

                            Answers.getInstance().logInvite(new InviteEvent()
                                    .putMethod("email"));
                        }
                        // A link that failed leaves this recipient out, but is counted so the
                        // others are still queued
                        counter++;
                        if(counter == recipients_queue_size) {
                            firebaseEntry.put("email_list", emailQueueUserList);
                            firebaseEntry.put("sms_list", smsQueueUserList);
                            firebaseEntry.put("fcm_list", fcmTokens);

                            TelrarelApplication.firebaseRef.child("messages_dispatch_queue").push().setValue(firebaseEntry);

                            if(counter > 1) {
                                TelrarelApplication.sendToast(TelrarelApplication.mContext.getString(R.string.invites_sent_notification));
                            } else if (counter == 1) {
                                TelrarelApplication.sendToast(TelrarelApplication.mContext.getString(R.string.invite_sent_notification));
                            }
                        }
                    }
                });

            } else if (entry.getKey().startsWith("sms")) {
                // Same as the email branch, with the number used as is for the temp_groups key,
                // the link metadata and sms_list.
                TelrarelApplication.ReportEvent("GroupInviteSMSRecipientCounter");

                HashMap<String, Object> invite = new HashMap<>();
                invite.put("added_by", TelrarelApplication.User.getID());
                invite.put("added_by_name", TelrarelApplication.User.getName());
                invite.put("time_added", new Instant().toString());
                TelrarelApplication.firebaseRef.child("temp_groups").child(recipient_id.substring(4)).child(mGroup.getID()).setValue(invite);

                final ContentMetadata metadata = new ContentMetadata();
                metadata.addCustomMetadata("group_id", mGroup.getID());
                metadata.addCustomMetadata("sender_name", TelrarelApplication.User.getName());
                metadata.addCustomMetadata("sender_id", TelrarelApplication.User.getID());
                metadata.addCustomMetadata("sender_email", TelrarelApplication.User.getEmail());
                metadata.addCustomMetadata("recipient_id_type", "sms");
                metadata.addCustomMetadata("recipient_id", recipient_id.substring(4));
                metadata.addCustomMetadata("origin", TelrarelApplication.Origin);
                metadata.addCustomMetadata("generation", Long.toString(TelrarelApplication.Generation));

                final BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                        .setCanonicalIdentifier("group/" + mGroup.getID())
                        .setContentMetadata(metadata);

                final LinkProperties linkProperties = new LinkProperties()
                        .setChannel("sms")
                        .setFeature("group_add");

                branchUniversalObject.generateShortUrl(TelrarelApplication.mContext, linkProperties, new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                        if(error == null) {
                            HashMap<String, Object> user = new HashMap<>();
                            user.put("deepLink", url);
                            user.put("displayName", recipient_display_name);
                            user.put("connectionDetails", recipient_id.substring(4));
                            smsQueueUserList.add(user);

                            Answers.getInstance().logInvite(new InviteEvent()
                                    .putMethod("sms"));
                        }
                        // A link that failed leaves this recipient out, but is counted so the
                        // others are still queued
                        counter++;
                        if(counter == recipients_queue_size) {
                            firebaseEntry.put("email_list", emailQueueUserList);
                            firebaseEntry.put("sms_list", smsQueueUserList);
                            firebaseEntry.put("fcm_list", fcmTokens);

                            TelrarelApplication.firebaseRef.child("messages_dispatch_queue").push().setValue(firebaseEntry);

                            if(counter > 1) {
                                TelrarelApplication.sendToast(TelrarelApplication.mContext.getString(R.string.invites_sent_notification));
                            } else if (counter == 1) {
                                TelrarelApplication.sendToast(TelrarelApplication.mContext.getString(R.string.invite_sent_notification));
                            }
                        }
                    }
                });

            }

        }

        // The pending callbacks use their captured final key and name, not the map, so clearing it
        // here does not change what they send. The adapter is refreshed after the map is emptied.
        mAddedMembers.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Updates the button label with the count from the event; e.g. mAmount 3 appends " (3)" to the
     * send-invites text.
     */
    @Subscribe
    public void onMessageEvent(TelrarelEventGroupEditContact event) {
        String choose_string = getResources().getString(R.string.group_send_invites);
        choose_string += " (" + event.mAmount + ")";
        choose.setText(choose_string);

    }

    @Subscribe
    public void onMessageEvent(TelrarelEventScrollContactsUp event) {
        // Guards against the event arriving before onCreateView has set up the list.
        if(mRecyclerView != null) {
            mRecyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-sorts the list each time the fragment comes back to the foreground; nothing follows
        // the sort.
        mAdapter.sortContacts(new TelrarelOnCompletedListener(){
            @Override
            public void onCompleted() {
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so the bus keeps no reference to a stopped fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


}
