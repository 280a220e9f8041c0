/*
 * Lets the user choose recipients for a question that is being composed. onCreate takes the
 * question and its recipient map from a sticky EventBus event, then builds a horizontal group list
 * and a fast-scroll contact list. Each change to the search text filters groups on the main thread
 * and contacts in a background task, and collapsing the search restores both lists. Both filters
 * sort by name, rotate leading entries that fail isAlphabeticalString to the end, and move current
 * recipients to the front. Send and cancel post sticky events and finish. EventBus registration
 * spans onStart to onStop, and a first-run tutorial can make leaving without recipients prompt a
 * dialog.
 */
package com.telrarel.www.queskrandroidapp;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Email;
import com.github.tamir7.contacts.PhoneNumber;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.ShowcaseTooltip;

/**
 * Shared state lives in these fields. The click handlers, search listeners and background contact
 * filter all read mAddedMembers, and the question event handler replaces it.
 */
public class TelrarelQuestionCreationRecipientsActivity extends AppCompatActivity {

    LinearLayoutManager mLayoutManagerGroups;
    RecyclerView mRecyclerViewGroups;
    LinearLayoutManager mLayoutManagerContacts;
    FastScrollRecyclerView mRecyclerViewContacts;

    /**
     * mAdapterGroups is only created when the application's group list is non-empty during
     * onCreate, and every later use repeats that size check before touching it.
     */
    TelrarelQuestionCreationGroupListAdapter mAdapterGroups;
    TelrarelContactAdapter mAdapterContacts;

    /**
     * The question being edited, taken from the sticky event in onCreate and replaced by
     * onTelrarelSendQuestionEvent. onDestroy compares the sticky event's question against it by
     * identity.
     */
    TelrarelQuestion mQuestion;
    /**
     * Current recipients keyed by recipient string: "group:" plus a group ID, or a value from
     * getRecipientString such as "user:...", "email:..." or "sms:...". The filters only test key
     * presence. It stays null if no sticky event was found, and each check here treats null like
     * empty.
     */
    Map<String,String> mAddedMembers;

    TextView groups_text;
    RelativeLayout bottom_pane;
    LinearLayout main_ll;

    ImageView cancel_icon;
    TextView cancel_text;
    TextView send_question;

    Toolbar toolbar;
    ImageView toolbar_back;
    TextView toolbar_title;
    /**
     * True while the first-run tutorial is active, as set in runTutorial. The back icon and
     * toolbar then warn before leaving with no recipients. Only the dialog's back button clears
     * it.
     */
    boolean tutorial_mode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_creation_recipients);


        // The sticky event stays until this screen finishes (onDestroy), so a screen recreated on
        // rotation finds the question again. If none is pending, mQuestion and mAddedMembers stay
        // unset.
        TelrarelEventSendQuestionUp stickyEventQuestion = EventBus.getDefault().getStickyEvent(TelrarelEventSendQuestionUp.class);
        if (stickyEventQuestion != null) {
            mQuestion = stickyEventQuestion.mQuestion;
            mAddedMembers = mQuestion.getQuestionRecipients();
        }


        mRecyclerViewGroups = findViewById(R.id.groups_recycler_view);
        mRecyclerViewContacts = findViewById(R.id.contacts_recycler_view);
        groups_text = findViewById(R.id.groups_text);
        toolbar_back = findViewById(R.id.toolbar_back);
        toolbar_title = findViewById(R.id.toolbar_title);
        main_ll = findViewById(R.id.main_ll);


        // Set up groups recycler view or hide if no groups
        if (TelrarelApplication.Groups.size() > 0) {
            groups_text.setVisibility(View.VISIBLE);
            mRecyclerViewGroups.setVisibility(View.VISIBLE);

            mRecyclerViewGroups.setHasFixedSize(true);
            // Item change animations are turned off, and the AlphaInAnimationAdapter wrapped
            // around each adapter fades items in instead.
            mRecyclerViewGroups.setItemAnimator(null);
            // Horizontal and not reversed, so groups scroll sideways in list order.
            mLayoutManagerGroups = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
            mRecyclerViewGroups.setLayoutManager(mLayoutManagerGroups);
            mRecyclerViewGroups.setItemViewCacheSize(10);
            mAdapterGroups = new TelrarelQuestionCreationGroupListAdapter(this,mQuestion.getQuestionRecipients());
            AlphaInAnimationAdapter animationGroupAdapter = new AlphaInAnimationAdapter(mAdapterGroups);
            mRecyclerViewGroups.setAdapter(animationGroupAdapter);

        } else {
            groups_text.setVisibility(View.GONE);
            mRecyclerViewGroups.setVisibility(View.GONE);
        }





        mRecyclerViewContacts.setHasFixedSize(true);
        mRecyclerViewContacts.setItemAnimator(null);
        mLayoutManagerContacts = new LinearLayoutManager(TelrarelApplication.mContext);
        mRecyclerViewContacts.setLayoutManager(mLayoutManagerContacts);
        mRecyclerViewContacts.setItemViewCacheSize(10);

        // No contact list is passed in here, only mAddedMembers and this activity. onResume, which
        // follows onCreate, calls sortContacts on this adapter.
        mAdapterContacts = new TelrarelContactAdapter(null,mAddedMembers,this);
        AlphaInAnimationAdapter animationContactAdapter = new AlphaInAnimationAdapter(mAdapterContacts);
        mRecyclerViewContacts.setAdapter(animationContactAdapter);

        toolbar_back = findViewById(R.id.toolbar_back);
        toolbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the tutorial active and nothing selected, a non-cancelable dialog appears
                // instead of leaving at once. The positive button only clears tutorial_mode so the
                // next tap leaves directly, while the neutral button hides the keyboard and
                // finishes. In every other case the keyboard is hidden and the screen finishes.
                if (tutorial_mode && (mAddedMembers == null || mAddedMembers.size() == 0)) {
                    new MaterialDialog.Builder(TelrarelQuestionCreationRecipientsActivity.this)
                            .title(R.string.dialog_no_recipients_title)
                            .content(R.string.dialog_no_recipients_content)
                            .cancelable(false)
                            .positiveText(R.string.dialog_no_recipients_back)
                            .positiveColor(ContextCompat.getColor(TelrarelQuestionCreationRecipientsActivity.this, R.color.brand_blue_1))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    tutorial_mode = false;
                                }
                            })
                            .neutralText(R.string.dialog_no_recipients_finish)
                            .neutralColor(ContextCompat.getColor(TelrarelQuestionCreationRecipientsActivity.this, R.color.brand_blue_1))
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    ImportedUtils.hideSoftKeyboard(TelrarelQuestionCreationRecipientsActivity.this);
                                    finish();
                                }
                            })
                            .show();
                } else {
                    ImportedUtils.hideSoftKeyboard(TelrarelQuestionCreationRecipientsActivity.this);
                    finish();
                }

            }
        });

        toolbar = findViewById(R.id.toolbar);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap anywhere on the toolbar follows the same rule as the back icon, except
                // that neither path here hides the soft keyboard.
                if (tutorial_mode && (mAddedMembers == null || mAddedMembers.size() == 0)) {
                    new MaterialDialog.Builder(TelrarelQuestionCreationRecipientsActivity.this)
                            .title(R.string.dialog_no_recipients_title)
                            .content(R.string.dialog_no_recipients_content)
                            .cancelable(false)
                            .positiveText(R.string.dialog_no_recipients_back)
                            .positiveColor(ContextCompat.getColor(TelrarelQuestionCreationRecipientsActivity.this, R.color.brand_blue_1))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    tutorial_mode = false;
                                }
                            })
                            .neutralText(R.string.dialog_no_recipients_finish)
                            .neutralColor(ContextCompat.getColor(TelrarelQuestionCreationRecipientsActivity.this, R.color.brand_blue_1))
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    finish();
                                }
                            })
                            .show();
                } else {
                    finish();
                }
            }
        });

        send_question = findViewById(R.id.send_question);
        send_question.setTypeface(TelrarelApplication.typefaceRobotoRegular);
        send_question.setText(R.string.question_recipients_send_question);
        send_question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImportedUtils.hideSoftKeyboard(TelrarelQuestionCreationRecipientsActivity.this);
                // Posted sticky, so EventBus keeps the event after this screen finishes and a
                // subscriber that registers later still receives it. Only the signal to post is
                // sent, not the question itself.
                EventBus.getDefault().postSticky(new TelrarelEventPostQuestion());
                finish();
            }
        });
        cancel_text = findViewById(R.id.cancel_text);
        cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel text and the cancel icon behave the same way: each posts a sticky
                // cancel event and finishes without hiding the keyboard.
                EventBus.getDefault().postSticky(new TelrarelEventCancelQuestionCreation());
                finish();
            }
        });
        cancel_icon = findViewById(R.id.cancel_icon);
        cancel_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().postSticky(new TelrarelEventCancelQuestionCreation());
                finish();
            }
        });



        // The toolbar becomes the action bar so that onCreateOptionsMenu can place the search item
        // in it. The built-in title is turned off, leaving the toolbar_title view.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Reset before runTutorial, which sets it to true only if the tutorial actually starts.
        tutorial_mode = false;
        runTutorial();

    }


    /**
     * Return the recipient key for a contact: "user:" with the account ID if one of its emails or
     * phone numbers is known, otherwise "email:" or "sms:" with its first address, or "" if it has none.
     */
    public String getRecipientString(Contact contact) {

        for (int e = 0; e < contact.getEmails().size(); e++) {
            if (TelrarelApplication.IDMap.get(contact.getEmails().get(e).getAddress().replace(".", "%%%")) != null){
                return ("user:" + TelrarelApplication.IDMap.get(contact.getEmails().get(e).getAddress().replace(".", "%%%")));
            }
        }
        for (int p = 0; p < contact.getPhoneNumbers().size(); p++) {

            // Phone lookups use the contact's normalized number as it stands, with no dot
            // replacement.
            if (TelrarelApplication.IDMap.get(contact.getPhoneNumbers().get(p).getNormalizedNumber()) != null){
                return ("user:" + TelrarelApplication.IDMap.get(contact.getPhoneNumbers().get(p).getNormalizedNumber()));
            }
        }
        // The fallbacks use only the first email or, when there is none, the first phone number.
        // The contact filter drops contacts with neither before it calls this method.
        if (contact.getEmails().size() > 0) {
            return ("email:" + contact.getEmails().get(0).getAddress().replace(".", "%%%"));
        } else if (contact.getPhoneNumbers().size() > 0) {
            return ("sms:" + contact.getPhoneNumbers().get(0).getNormalizedNumber());
        } else {
            return "";
        }
    }


    /**
     * Returns the groups whose name contains the query, ignoring case, in display order: sorted by
     * name, leading names that fail isAlphabeticalString rotated to the end, current recipients
     * first. Null names count as "" when matching. An empty query matches every group because
     * String.contains is true for "", and a null query gives an empty list.
     */
    private List<TelrarelGroup> filterGroups(List<TelrarelGroup> groups, String query) {

        final List<TelrarelGroup> filteredGroupList = new ArrayList<>();

        if (query == null) {
            return filteredGroupList;
        }

        query = query.toLowerCase();

        for (TelrarelGroup group : groups) {
            String found_string;
            if (group.getName() != null) {
                found_string = group.getName().toLowerCase();
            } else {
                found_string = "";
            }
            if (found_string.contains(query)) {
                filteredGroupList.add(group);
            }
        }


        // With zero or one match there is nothing to order, so the sort, the rotation and the
        // recipient step are all skipped.
        if (filteredGroupList.size() < 2) {
            return filteredGroupList;
        }
        // Sort the groups alphabetically
        Collections.sort(filteredGroupList, new Comparator<TelrarelGroup>() {
            @Override
            public int compare(TelrarelGroup o1, TelrarelGroup o2) {
                // Names compare case-insensitively, and groups with a null name sort after named
                // ones. Two null names count as equal.
                if(o1.getName() != null && o2.getName() != null){
                    return o1.getName().compareToIgnoreCase(o2.getName());
                } else if (o1.getName() == null && o2.getName() != null) {
                    return 1;
                } else if (o1.getName() != null && o2.getName() == null) {
                    return -1;
                } else {
                    return 0;
                }

            }
        });

        // Check if the first letter is a number and if so push into end of list
        boolean number_check = TelrarelApplication.isAlphabeticalString(filteredGroupList.get(0).getName());
        if (!number_check) {
            int moved = 0;
            // Rotates the head to the tail while the head fails the check, with the moved counter
            // capping this at one pass. For sorted [A, B, C, D] where A and B fail, two moves give
            // [C, D, A, B]. If every entry fails, each moves once and the order ends where it
            // began. Failing entries behind a passing head stay where they are.
            while (!number_check && moved < filteredGroupList.size()) {
                TelrarelGroup temp_group = filteredGroupList.get(0);
                filteredGroupList.remove(0);
                filteredGroupList.add(temp_group);
                moved++;
                number_check = TelrarelApplication.isAlphabeticalString(filteredGroupList.get(0).getName());
            }
        }



        // Filter out the current recipients and put at beginning of list
        if (mAddedMembers != null && mAddedMembers.size() > 0) {
            List<TelrarelGroup> tempGroupList = new ArrayList<>();
            for (int x = 0; x < filteredGroupList.size(); x++) {
                TelrarelGroup group = filteredGroupList.get(x);
                String recipient_string = "group:" + group.getID();

                // Matches are removed in place, and x steps back so the element that slides into
                // index x isn't skipped. Inserting each match at index 0 of tempGroupList reverses
                // them, so recipients G1 and G3 in [G1, G2, G3] end as [G3, G1, G2].
                if (mAddedMembers.containsKey(recipient_string)){
                    filteredGroupList.remove(x);
                    tempGroupList.add(0,group);
                    x--;
                }
            }
            filteredGroupList.addAll(0,tempGroupList);
        }

        return filteredGroupList;
    }

    /**
     * Filters and sorts the application's contacts by the query in the background; the caller
     * supplies onPostExecute to show the result.
     */
    private abstract class FilterContactsAsyncTask extends AsyncTask<String, Void, List<Contact>> {

        /**
         * Left abstract so each caller decides how to apply the list. AsyncTask runs it on the
         * main thread once doInBackground returns.
         */
        @Override
        protected abstract void onPostExecute(List<Contact> contacts);



        /**
         * Matches only against the display name, the first email and the first phone number, then
         * orders the results as filterGroups does. It adds two steps: contacts with no phone and
         * no email are dropped, and starred contacts move ahead before current recipients are
         * moved ahead of them. It reads PhoneContacts and mAddedMembers off the main thread.
         */
        @Override
        protected List<Contact> doInBackground(String... params) {

            List<Contact> contactList = TelrarelApplication.PhoneContacts;
            final List<Contact> filteredContactList = new ArrayList<>();

            // Only execute if contacts and a query are present
            if (contactList == null) {
                return filteredContactList;
            }

            if (params[0] == null || contactList.size() == 0) {
                return filteredContactList;
            }


            String query = params[0];
            query = query.toLowerCase();
            for (Contact contact : contactList) {
                String found_string_name;
                String found_string_email;
                String found_string_phone;

                if (contact.getDisplayName() != null) {
                    found_string_name = contact.getDisplayName().toLowerCase();
                } else {
                    found_string_name = "";
                }

                if (contact.getEmails().size() > 0 && contact.getEmails().get(0).getAddress() != null) {
                    found_string_email = contact.getEmails().get(0).getAddress().toLowerCase();


                } else {
                    found_string_email = "";

                }

                // The query is lower-cased, but the phone number is compared as stored. A query of
                // "555" therefore matches any first normalized number containing those digits, and
                // an empty query matches every contact.
                if (contact.getPhoneNumbers().size() > 0 && contact.getPhoneNumbers().get(0).getNormalizedNumber() != null) {
                    found_string_phone = contact.getPhoneNumbers().get(0).getNormalizedNumber();
                } else {
                    found_string_phone = "";
                }

                if (found_string_name.contains(query) || found_string_email.contains(query) || found_string_phone.contains(query)) {
                    filteredContactList.add(contact);
                }

            }

            // Fewer than two matches skip every later step, including the removal of contacts
            // without a phone or email.
            if (filteredContactList.size() < 2) {
                return filteredContactList;
            }

            // Sort the contacts alphabetically
            Collections.sort(filteredContactList, new Comparator<Contact>() {
                @Override
                public int compare(Contact o1, Contact o2) {
                    // Contacts with a null display name sort after named ones, and two null names
                    // compare equal.
                    if(o1.getDisplayName() != null && o2.getDisplayName() != null){
                        return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
                    } else if (o1.getDisplayName() == null && o2.getDisplayName() != null) {
                        return 1;
                    } else if (o1.getDisplayName() != null && o2.getDisplayName() == null) {
                        return -1;
                    } else {
                        return 0;
                    }

                }
            });


            // Check if the first letter is a number and if so push into end of list
            boolean number_check = TelrarelApplication.isAlphabeticalString(filteredContactList.get(0).getDisplayName());
            if (!number_check) {
                int moved = 0;
                // The same bounded rotation as in filterGroups: a leading run of failing names
                // moves behind the rest, and the loop stops after each contact has moved once.
                while (!number_check && moved < filteredContactList.size()) {
                    Contact temp_contact = filteredContactList.get(0);
                    filteredContactList.remove(0);
                    filteredContactList.add(temp_contact);
                    moved++;
                    number_check = TelrarelApplication.isAlphabeticalString(filteredContactList.get(0).getDisplayName());
                }
            }

            //loop through the filtered list and remove all that don't have phones or emails
            for (int i = 0; i < filteredContactList.size(); i++) {
                // This runs after sorting, so removal keeps the order. i steps back after each
                // removal so the contact that moves into that slot is still checked.
                if (filteredContactList.get(i).getPhoneNumbers().size() == 0 && filteredContactList.get(i).getEmails().size() == 0) {
                    filteredContactList.remove(i);
                    i--;
                }
            }

            // Starred contacts go first
            if (TelrarelApplication.StarredContacts != null && TelrarelApplication.StarredContacts.size() > 0) {

                List<Contact> tempStarredList = new ArrayList<>();
                for (int x = 0; x < filteredContactList.size(); x++) {
                    Contact contact = filteredContactList.get(x);


                    // Starred contacts are matched by display name, so every contact sharing a
                    // starred name moves up. Collecting them at index 0 reverses their order
                    // within the starred block.
                    if (TelrarelApplication.StarredContacts.containsKey(contact.getDisplayName())) {
                        filteredContactList.remove(x);
                        tempStarredList.add(0,contact);
                        x--;
                    }

                }

                 filteredContactList.addAll(0,tempStarredList);



            }

            // Filter out the current recipients and put at beginning of list
            if (mAddedMembers != null && mAddedMembers.size() > 0) {
                List<Contact> tempContactList = new ArrayList<>();

                // Done after the starred step, so recipients end up ahead of starred contacts. For
                // [S, R, P] with S starred and R a recipient, the result is [R, S, P]. A contact
                // matches only when the key from getRecipientString is in the map.
                for (int x = 0; x < filteredContactList.size(); x++) {
                    Contact contact = filteredContactList.get(x);

                    String recipient_string = getRecipientString(contact);

                    if (mAddedMembers.containsKey(recipient_string)){
                        filteredContactList.remove(x);
                        tempContactList.add(0,contact);
                        x--;
                    }
                }

                filteredContactList.addAll(0,tempContactList);
            }

            return filteredContactList;
        }
    }



    @Override
    public boolean  onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_contact_picker, menu);

    // Retrieve the SearchView from the search menu item
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

    // Expanding the search hides the back icon and the title. Collapsing restores both lists,
    // clears focus and shows them again. Both callbacks return true so the expand or collapse goes
    // ahead.
    MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // Hide the back button and title while searching
            toolbar_back.setVisibility(View.GONE);
            toolbar_title.setVisibility(View.GONE);
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // Restore the unfiltered lists
            mAdapterContacts.sortContacts(new TelrarelOnCompletedListener() {
                @Override
                public void onCompleted() {
                    mRecyclerViewContacts.scrollToPosition(0);
                }
            });

            // Groups are touched only when the group list is non-empty, the same check onCreate
            // used before creating mAdapterGroups.
            if (TelrarelApplication.Groups.size() > 0) {
                mAdapterGroups.setGroups(TelrarelApplication.Groups);
                mAdapterGroups.notifyDataSetChanged();
                mRecyclerViewGroups.scrollToPosition(0);
            }


            searchView.clearFocus();
            toolbar_back.setVisibility(View.VISIBLE);
            toolbar_title.setVisibility(View.VISIBLE);
            return true;  // Return true to collapse action view
        }
    });

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView's default handling, since filtering
            // already happens on each text change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {

            // Filter contacts
            mAdapterContacts.sortContacts(new TelrarelOnCompletedListener() {
                @Override
                public void onCompleted() {
                    new FilterContactsAsyncTask() {
                        @Override
                        protected void onPostExecute(List<Contact> contacts) {
                            mAdapterContacts.animateTo(contacts);
                            mAdapterContacts.notifyDataSetChanged();
                            mRecyclerViewContacts.scrollToPosition(0);
                        }
                    }.execute(query);
                }
            });


            // Filter groups
            if (TelrarelApplication.Groups.size() > 0) {
                // setGroups restores the full list before animateTo receives the filtered one, and
                // filterGroups is passed the full TelrarelApplication.Groups. Each query is
                // therefore applied to every group rather than to the previous result.
                mAdapterGroups.setGroups(TelrarelApplication.Groups);
                final List<TelrarelGroup> filteredGroups = filterGroups(TelrarelApplication.Groups,query);
                mAdapterGroups.animateTo(filteredGroups);
                mAdapterGroups.notifyDataSetChanged();
                mRecyclerViewGroups.scrollToPosition(0);
            }






            // Returning true marks the text change as handled.
            return true;
        }
    });

    return true;
}

    // Event handler that updates the question and its current recipients
    @Subscribe
    public void onTelrarelSendQuestionEvent(TelrarelEventSendQuestionUp event) {
        // This handler is registered only between onStart and onStop and is not marked sticky, so
        // it sees only questions posted while the screen is visible; onCreate reads the sticky
        // copy instead. The filters read mAddedMembers on each run, so the new map changes which
        // entries move to the front on the next search.
        mQuestion = event.mQuestion;
        mAddedMembers = mQuestion.getQuestionRecipients();


    }

    // Event handler allows us to know when to scroll to the top of the contacts
    @Subscribe
    public void onMessageEvent(TelrarelEventScrollContactsUp event){
        if (mRecyclerViewContacts != null) {
            mRecyclerViewContacts.scrollToPosition(0);
        }

    }

    public void runTutorial() {

        // Defaults to true, so the tutorial runs only when the stored value is false. Dismissing
        // it stores true, so it shows once.
        boolean tutorial_completed = TelrarelApplication.Preferences.getBoolean("recipients_tutorial_completed",true);

        if (!tutorial_completed) {
            tutorial_mode = true;
            TelrarelApplication.ReportEvent("TutorialChoosingRecipients");
            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(500); // half second between each showcase view

            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
            sequence.setConfig(config);


            // The colour goes through a hex string to drop its alpha. Masking with 0xFFFFFF keeps
            // the RGB part and "#%06X" prints six digits, so 0x80123456 becomes "#123456" and
            // parses as the opaque 0xFF123456.
            ShowcaseTooltip tooltip_bar = ShowcaseTooltip.build(this)
                    .corner(30)
                    .textColor(Color.parseColor(String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(this, R.color.brand_blue_2)))))
                    .textSize(TypedValue.COMPLEX_UNIT_SP, 16)
                    .text(TelrarelQuestionCreationRecipientsActivity.this.getString(R.string.tutorial_choose_recipients));


            // A single item highlights the whole toolbar with a rectangle, and any touch dismisses
            // it.
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(toolbar)
                    .setDismissOnTouch(true)
                    .setToolTip(tooltip_bar)
                    .withRectangleShape()
                    .setTooltipMargin(30)
                    .setShapePadding(50)
                    .setListener(new IShowcaseListener() {
                        @Override
                        public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {


                        }

                        @Override
                        public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {

                            // Save preferences to indicate whether or not to show again
                            SharedPreferences.Editor ed = TelrarelApplication.Preferences.edit();
                            // Written in the dismiss callback, so the tutorial counts as done only
                            // once the user dismisses it. apply() writes in the background, and
                            // tutorial_mode is not cleared here.
                            ed.putBoolean("recipients_tutorial_completed", true);
                            ed.apply();
                        }
                    })
                    .build());


            sequence.start();
        }
    }


    @Override
    public void onResume() {
        super.onResume();


        // Re-sorts the contacts each time the screen comes to the foreground, including right
        // after onCreate. Nothing waits on completion.
        mAdapterContacts.sortContacts(new TelrarelOnCompletedListener() {
            @Override
            public void onCompleted() {

            }
        });

    }


    @Override
    public void onStart() {
        super.onStart();

        // Registering in onStart and unregistering in onStop keep both @Subscribe handlers active
        // only while the screen is visible. The two calls must stay paired.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the question's sticky event once this screen is done with it, unless a newer one
        // has replaced it.
        TelrarelEventSendQuestionUp stickyEventQuestion = EventBus.getDefault().getStickyEvent(TelrarelEventSendQuestionUp.class);
        // isFinishing is false during a configuration change, so the event survives for the
        // recreated screen.
        if (isFinishing() && stickyEventQuestion != null && stickyEventQuestion.mQuestion == mQuestion) {
            EventBus.getDefault().removeStickyEvent(stickyEventQuestion);
        }
    }

}
