/*
 * Shows the invite-contacts screen for the signed-in user's public feed group. It looks up the
 * group whose ID is "public_feed_" plus the user's ID, then hosts TelrarelGroupEditContactFragment
 * in main_ll, passing it the toolbar title and back views. The activity is registered with
 * EventBus only between onStart and onStop, and it closes itself when a TelrarelEventSendInvites
 * arrives.
 */
package com.telrarel.www.queskrandroidapp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TelrarelPublicFeedInviteActivity extends AppCompatActivity {

    Toolbar toolbar;
    LinearLayout main_ll;
    TextView toolbar_title;
    TextView toolbar_post_button;
    ImageView toolbar_back;
    ViewPager viewPager;
    private boolean new_group;
    TelrarelGroup mGroup;

    Map<String, String> mAddedMembers;
    Map<String, String> mRemovedMembers;

    int counter;

    TelrarelOnCompletedListener mListener;

    public void setGroupUploadListener(TelrarelOnCompletedListener listener){
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invite_contacts);


        main_ll = findViewById(R.id.main_ll);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // With no signed-in user the activity finishes, and the return skips the group lookup and
        // fragment setup, which both need the user's ID.
        if (TelrarelApplication.User == null) {
            finish();
            return;
        }

        // For a user ID of "42", this looks up the group "public_feed_42".
        mGroup = TelrarelApplication.findGroupByID("public_feed_" + TelrarelApplication.User.getID());

        mAddedMembers = new HashMap<String, String>();
        mRemovedMembers = new HashMap<String, String>();

        toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.invite_contacts);
        toolbar_back = findViewById(R.id.toolbar_back);
        toolbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TelrarelPublicFeedInviteActivity.this.finish();
            }
        });

        // Create new fragment and transaction
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.main_ll, TelrarelGroupEditContactFragment.newInstance(mGroup,
                toolbar_title, toolbar_back, true, TelrarelPublicFeedInviteActivity.this));
        transaction.commit();
    }

    @Subscribe
    public void onMessageEvent(TelrarelEventSendInvites event) {
        // Delivered only while registered, so sending invites closes this screen only while it is
        // started.
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here pairs with unregistering in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

}
