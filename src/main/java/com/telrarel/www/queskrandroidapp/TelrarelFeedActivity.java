/*
 * Wires the feed screen and joins the event bus before starting the splash, so the splash's
 * register or logout event reaches it. registerUser writes the user's record and builds
 * TelrarelUser; only that user's load callback marks the user registered and starts the loaders.
 * Each loader attaches a database listener and records it in one of TelrarelApplication's listener
 * maps, so logout can detach every one. Feed entries wait in mLoading until their question loads,
 * then enter TelrarelApplication.Feed in timestamp order. Link and share events that arrive before
 * registration wait in mAfterRegistration until registrationDone runs them.
 */
package com.telrarel.www.queskrandroidapp;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.SignInActivity;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.Instant;
import org.json.JSONObject;

/**
 * The launcher and main screen: the feed of TelrarelApplication.Feed, a drawer with the user's
 * level and counters and the ways to the other screens. It starts the splash, which posts
 * TelrarelEventRegisterUser or TelrarelEventLogoutUser back here; registration loads the user and
 * starts the loaders of the feed, the groups, the mute list and the counters.
 */
public class TelrarelFeedActivity extends AppCompatActivity {

    /**
     * Passed with the sign-in intent and matched in onActivityResult.
     */
    static final int REQUEST_SIGN_IN = 100;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private TelrarelFeedAdapter mAdapter;
    private DrawerLayout mDrawer;
    // work that waits for a registered user (a shared item, a link opened early)
    private final List<Runnable> mAfterRegistration = new ArrayList<>();
    // feed entries whose question is still loading, by feed entry ID
    private final Map<String, TelrarelQuestion> mLoading = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mDrawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();

        mRecyclerView = findViewById(R.id.feed_recycler_view);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The loaders below change TelrarelApplication.Feed and then call the matching notify
        // method on this adapter.
        mAdapter = new TelrarelFeedAdapter(TelrarelApplication.Feed, getAssets(), this, this);
        mRecyclerView.setAdapter(mAdapter);

        // Shared by the toolbar button and the drawer entry. It opens question creation with no
        // recipients and an empty followup.
        View.OnClickListener newQuestion = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQuestionCreation(new HashMap<String, String>(), "");
            }
        };
        findViewById(R.id.new_question).setOnClickListener(newQuestion);
        findViewById(R.id.drawer_new_question).setOnClickListener(newQuestion);
        findViewById(R.id.drawer_groups).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.closeDrawers();
                startActivity(new Intent(TelrarelFeedActivity.this, TelrarelGroupListActivity.class));
            }
        });
        findViewById(R.id.drawer_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.closeDrawers();
                startActivity(new Intent(TelrarelFeedActivity.this, TelrarelPublicFeedInviteActivity.class));
            }
        });
        findViewById(R.id.drawer_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.closeDrawers();
                startActivity(new Intent(TelrarelFeedActivity.this, TelrarelSettingsActivity.class));
            }
        });

        // The splash covers this screen and posts RegisterUser or LogoutUser to it, so the bus is
        // joined first.
        EventBus.getDefault().register(this);
        // Active while it exists (under question creation, or with the app in the background): a
        // share then opens question creation straight (TelrarelSharedDataActivity). Set after
        // registering, so a sticky share that started this screen is taken.
        TelrarelApplication.feedStarted();
        // The splash starts only on a fresh creation. A screen recreated with saved state does not
        // show it again.
        if (savedInstanceState == null) {
            startActivity(new Intent(this, TelrarelSplashActivity.class));
        }
        // Before registration this fills only the level and the counters, because updateDrawer
        // gates the user's name and photo on UserRegistered.
        updateDrawer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TelrarelApplication.feedResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        TelrarelApplication.feedPaused();
    }

    @Override
    protected void onDestroy() {
        // Undoes feedStarted. Leaving the bus as well means no later event reaches a destroyed
        // screen.
        TelrarelApplication.feedStopped();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                // A successful sign-in continues as after the splash's register event.
                registerUser();
            } else {
                // nobody signed in: there is no feed to show
                finish();
            }
        }
    }

    @Subscribe
    public void onMessageEvent(TelrarelEventRegisterUser event) {
        registerUser();
    }

    /**
     * Drops the user's listeners and per-user state, then asks the sign-in service for a user.
     */
    @Subscribe
    public void onMessageEvent(TelrarelEventLogoutUser event) {
        // Per-question listeners and group feeds go first. Then every listener the loaders
        // recorded in the three maps is detached, so a user signed in afterwards hears nothing of
        // this one.
        for (TelrarelQuestion question : TelrarelApplication.Feed) {
            question.clearListeners();
        }
        for (TelrarelGroup group : TelrarelApplication.Groups) {
            if (group.groupFeedRef != null) group.unsubscribeFromGroupFeed();
        }
        for (Map.Entry<DatabaseReference, ChildEventListener> entry : TelrarelApplication.childEventListeners.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        for (Map.Entry<DatabaseReference, ValueEventListener> entry : TelrarelApplication.valueEventListeners.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        for (Map.Entry<Query, ChildEventListener> entry : TelrarelApplication.queryChildEventListeners.entrySet()) {
            entry.getKey().removeEventListener(entry.getValue());
        }
        // Questions still loading are dropped. When one finishes, mLoading.remove returns null,
        // which is not that question, so its onQuestionLoaded returns without adding it.
        mLoading.clear();
        TelrarelApplication.resetApplication();
        TelrarelApplication.FeedEntryIDs.clear();
        mAdapter.notifyDataSetChanged();
        // Sign-out comes after the state is cleared. The sign-in screen's result then returns to
        // onActivityResult.
        FirebaseAuth.getInstance().signOut();
        startActivityForResult(new Intent(this, SignInActivity.class), REQUEST_SIGN_IN);
    }

    /**
     * Writes the signed-in user's record under users/<uid>, loads TelrarelApplication.User and
     * starts the user's listeners. A second call for a registered user only refreshes the screen.
     */
    private void registerUser() {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user, the logout path is taken, and it ends by asking for sign-in.
        if (firebaseUser == null) {
            onMessageEvent(new TelrarelEventLogoutUser());
            return;
        }
        // An already registered user only gets the drawer refresh and the queued work, so the
        // loaders attach their listeners once per registration.
        if (TelrarelApplication.UserRegistered) {
            registrationDone();
            return;
        }
        final String uid = firebaseUser.getUid();
        final DatabaseReference userRef = TelrarelApplication.firebaseRef.child("users").child(uid);
        // A single read, used only to see whether the user's own display name already exists.
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String photo = firebaseUser.getPhotoUrl() == null ? "" : firebaseUser.getPhotoUrl().toString();
                Map<String, Object> record = new HashMap<>();
                record.put("displayName", firebaseUser.getDisplayName());
                record.put("email", firebaseUser.getEmail());
                record.put("profileImageURL", photo);
                // the name and picture shown in the app are the user's own once set
                if (dataSnapshot.child("telrarelDisplayName").getValue() == null) {
                    record.put("telrarelDisplayName", firebaseUser.getDisplayName());
                    record.put("telrarelProfileImageURL", photo);
                }
                // updateChildren merges the record, so other fields under users/<uid>, such as the
                // counters, stay as they are.
                userRef.updateChildren(record);
                if (firebaseUser.getEmail() != null) {
                    // lets others' contacts resolve this email to the user (read through user_ids)
                    TelrarelApplication.firebaseRef.child("user_ids")
                            .child(firebaseUser.getEmail().replace(".", "%%%")).setValue(uid);
                }
                // User is set at once, but UserRegistered turns true only in this callback. Queued
                // links and shares wait until then.
                TelrarelApplication.User = new TelrarelUser(uid, new TelrarelUser.TelrarelUserLoadedListener() {
                    @Override
                    public void onCompleted(TelrarelUser user) {
                        TelrarelApplication.UserRegistered = true;
                        TelrarelApplication.UserLoggedIn = true;
                        // shares and invites read the businesses the user belongs to
                        user.loadBusinesses();
                        startUserListeners(user);
                        registrationDone();
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void registrationDone() {
        updateDrawer();
        // The queue is copied and cleared before running, so each runnable runs once. A runnable
        // that reaches this screen's handlers again finds the user registered and is not queued a
        // second time.
        List<Runnable> waiting = new ArrayList<>(mAfterRegistration);
        mAfterRegistration.clear();
        for (Runnable runnable : waiting) runnable.run();
    }

    private void startUserListeners(final TelrarelUser user) {
        final String uid = user.getID();
        loadFeed(uid);
        loadGroups(uid);
        loadMuteList(uid);
        loadCounters(uid);
        TelrarelApplication.initIconLinks();
        // Its completion callback does nothing.
        TelrarelApplication.VerifyPublicFeed(uid, user.getName(), user.getURL(), new TelrarelOnCompletedListener() {
            @Override
            public void onCompleted() {
            }
        });
        // contacts resolved earlier by this user (see the recipient screens)
        TelrarelApplication.firebaseRef.child("user_resolution_tables").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot entry : dataSnapshot.getChildren()) {
                    TelrarelApplication.IDMap.put(entry.getKey(), (String) entry.getValue());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Any change the user object reports refreshes the drawer.
        user.addChangeListener(new TelrarelUser.TelrarelUserChangeListener() {
            @Override
            public void onChanged(TelrarelUser changedUser) {
                updateDrawer();
            }
        });
        TelrarelApplication.reloadContacts(this);
    }

    /**
     * user_feed/<uid> entries become TelrarelQuestion cards, newest first (by reverse_timestamp).
     * Deleted entries stay out, and so does a second entry of a question already shown (such as
     * the copy a group's feed makes); an entry deleted or removed later leaves the feed.
     */
    private void loadFeed(final String uid) {
        DatabaseReference feedRef = TelrarelApplication.firebaseRef.child("user_feed").child(uid);
        ChildEventListener feedListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                final String entryID = dataSnapshot.getKey();
                // Every key seen is recorded once, including deleted entries and entries without
                // question_id.
                if (!TelrarelApplication.FeedEntryIDs.contains(entryID)) {
                    TelrarelApplication.FeedEntryIDs.add(entryID);
                }
                // A deleted entry, or one without a question, makes no card.
                if (Boolean.TRUE.equals(dataSnapshot.child("deleted").getValue())
                        || dataSnapshot.child("question_id").getValue() == null) return;

                // Missing fields default as follows: time_posted to now, sent_to to a person, and
                // shared_by to empty.
                String timePosted = dataSnapshot.child("time_posted").getValue() != null
                        ? (String) dataSnapshot.child("time_posted").getValue() : new Instant().toString();
                String sentTo = dataSnapshot.child("sent_to").getValue() != null
                        ? (String) dataSnapshot.child("sent_to").getValue() : "CONTACT_TYPE_PERSON";
                String sharedBy = dataSnapshot.child("shared_by").getValue() != null
                        ? (String) dataSnapshot.child("shared_by").getValue() : "";
                final TelrarelQuestion question = new TelrarelQuestion(
                        (String) dataSnapshot.child("question_id").getValue(), sentTo, timePosted, sharedBy);
                question.setFeedEntryID(entryID);
                if (dataSnapshot.child("group_id").getValue() != null) {
                    question.setSentToGroupID((String) dataSnapshot.child("group_id").getValue());
                }
                if (dataSnapshot.child("reverse_timestamp").getValue() != null) {
                    question.setReverseTimestamp(((Number) dataSnapshot.child("reverse_timestamp").getValue()).longValue());
                } else {
                    // The fallback negates the posting time: 2000 ms gives -2000 and 1000 ms gives
                    // -1000. The later post therefore has the smaller value and sorts first.
                    question.setReverseTimestamp(-Instant.parse(timePosted).getMillis());
                }
                question.setRead(Boolean.TRUE.equals(dataSnapshot.child("read").getValue()));
                final List<String> myAnswers = new ArrayList<>();
                // Keys of my_answers are answer indexes. Only keys whose value is true are applied
                // once the question has loaded.
                for (DataSnapshot answer : dataSnapshot.child("my_answers").getChildren()) {
                    if (Boolean.TRUE.equals(answer.getValue())) myAnswers.add(answer.getKey());
                }
                // The entry is tracked until its question loads. onChildRemoved and logout both
                // use this map to stop a pending entry.
                mLoading.put(entryID, question);
                question.setTelrarelQuestionLoadingListener(new TelrarelQuestion.TelrarelQuestionLoadingListener() {
                    @Override
                    public void onQuestionLoaded() {
                        // remove runs first, so the entry always leaves mLoading. The card is
                        // dropped in four cases: the entry was replaced or cleared meanwhile, it
                        // was deleted, its entry id is already in Feed, or its question id is
                        // already in Feed.
                        if (mLoading.remove(entryID) != question || question.isDeleted()
                                || TelrarelApplication.findQuestionByFeedEntryID(entryID) != null
                                || TelrarelApplication.findQuestionByID(question.getID()) != null) return;
                        for (String answer : myAnswers) {
                            question.setMyAnswer(Integer.parseInt(answer), true);
                        }
                        question.setLoaded(true);
                        // Finds the first card with a larger reverse timestamp. With Feed at
                        // [-300, -200, -100] and a new -200, the index passes -300 and -200 and
                        // stops at 2, so equal values go after the existing card.
                        int index = 0;
                        while (index < TelrarelApplication.Feed.size()
                                && TelrarelApplication.Feed.get(index).getReverseTimestamp() <= question.getReverseTimestamp()) {
                            index++;
                        }
                        TelrarelApplication.Feed.add(index, question);
                        mAdapter.notifyItemInserted(index);
                        // Scrolls only when the new card is the top one.
                        if (index == 0) mRecyclerView.scrollToPosition(0);
                        // The user's own question can change the level. Another sender's unread
                        // question rings instead.
                        if (question.isUserCreator()) {
                            TelrarelApplication.updateUserLevel();
                        } else if (!question.isRead()) {
                            announceNewQuestion(question);
                        }
                    }
                });
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                String entryID = dataSnapshot.getKey();
                if (Boolean.TRUE.equals(dataSnapshot.child("deleted").getValue())) {
                    // A change that sets deleted is handled exactly as a removal.
                    onChildRemoved(dataSnapshot);
                    return;
                }
                TelrarelQuestion question = TelrarelApplication.findQuestionByFeedEntryID(entryID);
                // read is only ever set to true here, never back to false.
                if (question != null && Boolean.TRUE.equals(dataSnapshot.child("read").getValue())) {
                    question.setRead(true);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String entryID = dataSnapshot.getKey();
                if (mLoading.containsKey(entryID)) {
                    // A question still loading is marked deleted so its onQuestionLoaded discards
                    // it.
                    mLoading.remove(entryID).setDeleted(true);
                }
                // Returns -1 when the entry has no card in Feed.
                int index = TelrarelApplication.findQuestionIndexByFeedEntryID(entryID);
                if (index != -1) {
                    TelrarelQuestion question = TelrarelApplication.Feed.remove(index);
                    question.setDeleted(true);
                    // Clearing its listeners stops the removed card from being updated further.
                    question.clearListeners();
                    mAdapter.notifyItemRemoved(index);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        feedRef.addChildEventListener(feedListener);
        // Recorded so that logout can detach the listener.
        TelrarelApplication.childEventListeners.put(feedRef, feedListener);
    }

    // The ringtone for a new question, unless its sender is muted; at most one every few seconds.
    private void announceNewQuestion(TelrarelQuestion question) {
        // MuteList is keyed by the sender's id, which is the creator of the question.
        if (TelrarelApplication.MuteList.containsKey(question.getCreatorID())) return;
        Instant now = new Instant();
        // The window counts from the last ring, because lastBeep changes only when the tone plays.
        // A ring at 0 s leaves a question at 3 s silent and lets one at 6 s ring, since 6000 >
        // 5000.
        if (TelrarelApplication.lastBeep == null || now.getMillis() - TelrarelApplication.lastBeep.getMillis() > 5000) {
            TelrarelApplication.lastBeep = now;
            TelrarelApplication.mMediaPlayer.start();
        }
    }

    /**
     * user_groups/<uid> entries become TelrarelGroups in TelrarelApplication.Groups (hidden ones
     * also in HiddenGroups), each subscribed to its group feed from the time the user was added.
     */
    private void loadGroups(final String uid) {
        DatabaseReference groupsRef = TelrarelApplication.firebaseRef.child("user_groups").child(uid);
        ChildEventListener groupsListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                // Read now, before the group loads asynchronously. Only a String value becomes the
                // group's timestamp.
                final Object timeAdded = dataSnapshot.child("time_added").getValue();
                new TelrarelGroup(dataSnapshot.getKey(), uid, TelrarelApplication.User.getName(), true,
                        new TelrarelGroup.TelrarelGroupLoadedListener() {
                    @Override
                    public void groupLoaded(TelrarelGroup group) {
                        // A group already present is ignored, so Groups never holds two groups
                        // with one id.
                        if (TelrarelApplication.findGroupByID(group.getID()) != null) return;
                        TelrarelApplication.Groups.add(group);
                        if (group.getType().equals("CONTACT_TYPE_GROUP_HIDDEN")) {
                            TelrarelApplication.HiddenGroups.put(group.getID(), true);
                        }
                        if (timeAdded instanceof String) group.setTimestamp((String) timeAdded);
                        group.subscribeToGroupFeed();
                        // Other screens rebuild their group lists from the event, and the feed
                        // cards are redrawn.
                        EventBus.getDefault().post(new TelrarelEventUpdateGroupList());
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                TelrarelGroup group = TelrarelApplication.findGroupByID(dataSnapshot.getKey());
                if (group != null) {
                    // Only a group with a feed reference has a subscription to drop.
                    if (group.groupFeedRef != null) group.unsubscribeFromGroupFeed();
                    TelrarelApplication.Groups.remove(group);
                }
                // Removed by key even when the group is not in Groups.
                TelrarelApplication.HiddenGroups.remove(dataSnapshot.getKey());
                EventBus.getDefault().post(new TelrarelEventUpdateGroupList());
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        groupsRef.addChildEventListener(groupsListener);
        TelrarelApplication.childEventListeners.put(groupsRef, groupsListener);
    }

    // user_mute_list/<uid>: the senders this user muted
    private void loadMuteList(String uid) {
        DatabaseReference muteRef = TelrarelApplication.firebaseRef.child("user_mute_list").child(uid);
        ChildEventListener muteListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                // Keyed by the muted sender's id, the key announceNewQuestion checks. The cards
                // are redrawn after each change.
                TelrarelApplication.MuteList.put(dataSnapshot.getKey(), dataSnapshot.getValue());
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                TelrarelApplication.MuteList.remove(dataSnapshot.getKey());
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        muteRef.addChildEventListener(muteListener);
        TelrarelApplication.childEventListeners.put(muteRef, muteListener);
    }

    // the user's counters, level and group privileges from users/<uid>; updateUserLevel reads and
    // writes the counters and level
    private void loadCounters(String uid) {
        DatabaseReference userRef = TelrarelApplication.firebaseRef.child("users").child(uid);
        // A value listener, so it runs on the first load and again on each later change to
        // users/<uid>.
        ValueEventListener countersListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot user) {
                TelrarelApplication.questionsSent = count(user, "questions_sent");
                TelrarelApplication.groupsCreated = count(user, "groups_created");
                TelrarelApplication.contactsReached = count(user, "contacts_reached");
                TelrarelApplication.contentShared = count(user, "content_shared");
                TelrarelApplication.questionYesNoCount = count(user, "question_yes_no_count");
                TelrarelApplication.questionYesMaybeNoCount = count(user, "question_yes_maybe_no_count");
                TelrarelApplication.questionPicturesCount = count(user, "question_pictures_count");
                TelrarelApplication.questionAnswersCount = count(user, "question_answers_count");
                TelrarelApplication.questionTimesPlacesCount = count(user, "question_times_places_count");
                TelrarelApplication.question5StarsCount = count(user, "question_5_stars_count");
                TelrarelApplication.question1To10Count = count(user, "question_1_to_10_count");
                TelrarelApplication.question1To100Count = count(user, "question_1_to_100_count");
                TelrarelApplication.consecutive_days = count(user, "consecutive_days");
                TelrarelApplication.max_consecutive_days = count(user, "max_consecutive_days");
                TelrarelApplication.user_level = count(user, "user_level");
                // group types the user may use beside regular ones; absent means not allowed
                for (String privilege : new String[] {"broadcast_groups_allowed", "hidden_groups_allowed"}) {
                    TelrarelApplication.Privileges.put(privilege, Boolean.TRUE.equals(user.child(privilege).getValue()));
                }
                // The drawer shows the fresh counters before updateUserLevel works from them.
                updateDrawer();
                TelrarelApplication.updateUserLevel();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        userRef.addValueEventListener(countersListener);
        TelrarelApplication.valueEventListeners.put(userRef, countersListener);
    }

    /**
     * A missing or non-numeric value counts as 0. A fractional number is truncated, so 3.7 gives
     * 3.
     */
    private static long count(DataSnapshot user, String key) {
        Object value = user.child(key).getValue();
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    // The drawer: the user, the level, the next level and the counters.
    private void updateDrawer() {
        TelrarelUser user = TelrarelApplication.User;
        // The name and photo appear only after registration. The level and counters are always
        // filled.
        if (user != null && TelrarelApplication.UserRegistered) {
            ((TextView) findViewById(R.id.user_name)).setText(user.getName());
            ImageView photo = findViewById(R.id.user_photo);
            // An empty URL shows the drawable built from the user's name instead of a loaded
            // picture.
            if (user.getURL().equals("")) {
                photo.setImageDrawable(TelrarelApplication.getTokenziedDrawable(user.getName()));
            } else {
                TelrarelApplication.Picasso.load(user.getURL()).fit().centerInside()
                        .transform(new CropCircleTransformation()).into(photo);
            }
        }
        ((ImageView) findViewById(R.id.level_image)).setImageResource(TelrarelApplication.getLevelImageResource());
        ((TextView) findViewById(R.id.level_text)).setText(TelrarelApplication.getLevelText());
        ((TextView) findViewById(R.id.next_level_text)).setText(getString(R.string.next_level, TelrarelApplication.getNextLevelText()));
        ((TextView) findViewById(R.id.questions_sent_text)).setText(getString(R.string.counter_questions_sent, TelrarelApplication.questionsSent));
        ((TextView) findViewById(R.id.groups_created_text)).setText(getString(R.string.counter_groups_created, TelrarelApplication.groupsCreated));
        ((TextView) findViewById(R.id.contacts_reached_text)).setText(getString(R.string.counter_contacts_reached, TelrarelApplication.contactsReached));
    }

    @Subscribe
    public void onMessageEvent(TelrarelEventUpdateDrawer event) {
        updateDrawer();
    }

    @Subscribe
    public void onMessageEvent(TelrarelEventLevelUp event) {
        // The drawer is refreshed first, so it shows the same new level as the dialog.
        updateDrawer();
        new MaterialDialog.Builder(this)
                .title(R.string.level_up_title)
                .iconRes(TelrarelApplication.getLevelImageResource())
                .content(getString(R.string.level_up_content, TelrarelApplication.getLevelText()))
                .positiveText(R.string.no_email_dismiss)
                .show();
    }

    @Subscribe
    public void onMessageEvent(TelrarelEventNewQuestion event) {
        openQuestionCreation(event.mRecipients, event.mFollowup);
    }

    // Question creation, with the recipients and the question followed up (or none).
    private void openQuestionCreation(Map<String, String> recipients, String followup) {
        mDrawer.closeDrawers();
        // Posted sticky, so question creation gets the recipients when it registers after
        // starting.
        EventBus.getDefault().postSticky(new TelrarelEventSendQuestionRecipients(recipients, followup));
        startActivity(new Intent(this, TelrarelQuestionCreationActivity.class));
    }

    @Subscribe
    public void onMessageEvent(TelrarelEventScrollToQuestion event) {
        // Offset 0 puts the card at the top of the list.
        mLayoutManager.scrollToPositionWithOffset(event.mIndex, 0);
    }

    @Subscribe
    public void onMessageEvent(TelrarelEventOpenLink event) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(event.mLink)));
    }

    /**
     * Shows the picture full size: the question's picture, a picture answer, or the sender's
     * picture.
     */
    @Subscribe
    public void onMessageEvent(TelrarelEventEnlargePic event) {
        // An index outside the current Feed does nothing.
        if (event.mQuestionIndex < 0 || event.mQuestionIndex >= TelrarelApplication.Feed.size()) return;
        TelrarelQuestion question = TelrarelApplication.Feed.get(event.mQuestionIndex);
        ImageView image = new ImageView(this);
        String url;
        // mAnswerIndex picks the answer for a selection picture and the picture number for a
        // question picture. Any other type shows the sender's picture.
        if (event.mType == TelrarelEventEnlargePic.ENLARGE_PIC_TYPE_SELECTION_PIC) {
            url = question.getAnswer(event.mAnswerIndex).getPicture();
        } else if (event.mType == TelrarelEventEnlargePic.ENLARGE_PIC_TYPE_QUESTION_PIC) {
            url = question.getQuestionPic(event.mAnswerIndex);
        } else {
            url = question.getCreatorPic();
        }
        // An empty URL, whichever type was asked for, shows the drawable built from the creator's
        // name.
        if (url.equals("")) {
            image.setImageDrawable(TelrarelApplication.getTokenziedDrawable(question.getCreatorName()));
        } else {
            TelrarelApplication.Picasso.load(url).into(image);
        }
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(image);
        dialog.show();
    }

    // The newest card was seen: the app's notifications are read.
    @Subscribe
    public void onMessageEvent(TelrarelEventNewQuestionViewed event) {
        // Resets the count and cancels every notification this app has shown.
        TelrarelApplication.NotificationCount = 0;
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    @Subscribe
    public void onMessageEvent(TelrarelEventUpdateQuestion event) {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * An answer's action: the question goes into the user's feed after mDelay seconds.
     */
    @Subscribe
    public void onMessageEvent(final TelrarelEventAddQuestionToFeed event) {
        // The delay is in seconds. Multiplying by 1000L keeps the product a long, so 3 gives 3000
        // ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                addQuestionToFeed(event.mID, null);
            }
        }, event.mDelay * 1000L);
    }

    private void addQuestionToFeed(String questionID, String senderID) {
        // A question already in Feed gets no second entry.
        if (TelrarelApplication.findQuestionByID(questionID) != null) return;
        Map<String, Object> entry = new HashMap<>();
        entry.put("question_id", questionID);
        entry.put("sent_to", "CONTACT_TYPE_PERSON");
        entry.put("time_posted", new Instant().toString());
        // Pushing a new entry under user_feed is what makes loadFeed's listener build the card.
        // The negative timestamp sorts it with the others.
        entry.put("reverse_timestamp", Instant.now().getMillis() * -1);
        if (senderID != null) entry.put("sender_id", senderID);
        TelrarelApplication.firebaseRef.child("user_feed").child(TelrarelApplication.User.getID()).push().setValue(entry);
    }

    @Subscribe
    public void onMessageEvent(TelrarelEventSubscribeToGroup event) {
        joinGroup(event.mGroup);
    }

    // The user joins the group: member of it, the group among the user's groups, one more member.
    private void joinGroup(String groupID) {
        // A group already in Groups is not joined again.
        if (TelrarelApplication.findGroupByID(groupID) != null) return;
        String uid = TelrarelApplication.User.getID();
        Map<String, Object> membership = new HashMap<>();
        membership.put("added_by", uid);
        membership.put("added_by_name", TelrarelApplication.User.getName());
        membership.put("time_added", new Instant().toString());
        TelrarelApplication.firebaseRef.child("group_members").child(groupID).child(uid).setValue(TelrarelApplication.User.getName());
        // This write is what loadGroups's listener reacts to, adding the group to Groups.
        TelrarelApplication.firebaseRef.child("user_groups").child(uid).child(groupID).setValue(membership);
        // Counted through a transaction, which reruns on conflict, so concurrent joins are all
        // counted. No count gives 1, and 4 gives 5.
        TelrarelApplication.firebaseRef.child("groups").child(groupID).child("number_of_members").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Object value = mutableData.getValue();
                mutableData.setValue(value == null ? 1 : (Long) value + 1);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
            }
        });
    }

    /**
     * The app was opened from a link, running or started for it: a group link joins the group, a
     * question link puts the question in the user's feed.
     */
    @Subscribe(sticky = true)
    public void onMessageEvent(final TelrarelEventBranchLink event) {
        // Removed at once, so the link is handled only once. The queued runnable calls this method
        // again after registration.
        EventBus.getDefault().removeStickyEvent(event);
        if (!TelrarelApplication.UserRegistered) {
            mAfterRegistration.add(new Runnable() {
                @Override
                public void run() {
                    onMessageEvent(event);
                }
            });
            return;
        }
        JSONObject link = event.mLink;
        // Only clicked links act, and a group id wins over a question id. optString gives "" when
        // a key is absent. sender_id defaults to null, which leaves it out of the new entry.
        if (!link.optBoolean("+clicked_branch_link")) return;
        if (!link.optString("group_id").equals("")) {
            joinGroup(link.optString("group_id"));
        } else if (!link.optString("question_id").equals("")) {
            addQuestionToFeed(link.optString("question_id"), link.optString("sender_id", null));
        }
    }

    /**
     * Shared from another app while the feed was not running: question creation opens with the
     * shared item (it takes the sticky event) once the user is registered.
     */
    @Subscribe(sticky = true)
    public void onMessageEvent(TelrarelEventSharedData event) {
        // Ignored while the feed is active, or when the share is not for a new question.
        if (TelrarelApplication.isFeedActive() || !event.mNewQuestion) return;
        Runnable open = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(TelrarelFeedActivity.this, TelrarelQuestionCreationActivity.class);
                intent.putExtra("type", "shared_data");
                startActivity(intent);
            }
        };
        // Opens at once for a registered user. Otherwise registrationDone opens it later.
        if (TelrarelApplication.UserRegistered) open.run();
        else mAfterRegistration.add(open);
    }
}
