/*
 * Shows a screen for adding, editing or viewing one group. onCreate takes the group from a sticky
 * EventBus event; when it has no ID, it first writes a new group record and the current user's
 * membership entry to Firebase, then builds the UI. The toolbar title depends on whether the group
 * is new, whether the user is its admin, or neither. Admins, and anyone when members can share,
 * get a tabbed ViewPager; everyone else gets only the info fragment placed in main_ll. From
 * onStart to onStop the activity is registered on EventBus, and a TelrarelEventGroupInfo event
 * sends the pager back to its first page.
 */
package com.telrarel.www.queskrandroidapp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseReference;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TelrarelGroupEditActivity extends AppCompatActivity {
    LinearLayout main_ll;
    TelrarelGroup mGroup;
    TelrarelOnCompletedListener mListener;
    /**
     * Both maps start empty in onCreate; only mRemovedMembers is handed to the pager adapter, as
     * the same instance held here.
     */
    Map<String, String> mAddedMembers, mRemovedMembers;
    private boolean new_group;
    Toolbar toolbar;
    ViewPager viewPager;
    TextView toolbar_title;
    int counter;
    ImageView toolbar_back;
    TextView toolbar_post_button;

    public void setGroupUploadListener(TelrarelOnCompletedListener listener) {
        mListener = listener;
    }

    public TelrarelGroupEditActivity() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_edit);
        main_ll = findViewById(R.id.main_ll);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mAddedMembers = new HashMap<>();
        mRemovedMembers = new HashMap<>();
        // The sticky event is read, not removed, so a screen recreated after a rotation gets the
        // same group again; the next group opened replaces it.
        TelrarelEventSendGroupUp groupEvent = EventBus.getDefault().getStickyEvent(TelrarelEventSendGroupUp.class);
        if(groupEvent != null) {
            mGroup = groupEvent.mGroup;
        }

        // A null or empty ID both mean the group is new, and createNewGroup gives it an ID before
        // the rest of onCreate reads the group.
        new_group = mGroup.getID() == null || mGroup.getID().equals("");
        if(new_group) {
            createNewGroup();
        }

        toolbar_title = findViewById(R.id.toolbar_title);
        if(new_group) {
            toolbar_title.setText(R.string.group_option_add_new);
        } else if(mGroup.isUserGroupAdmin()) {
            toolbar_title.setText(R.string.group_option_edit_group);
        } else {
            toolbar_title.setText(R.string.group_option_info);
        }



        toolbar_back = findViewById(R.id.toolbar_back);
        toolbar_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            finish();
            }
        });

        viewPager = findViewById(R.id.viewpager);
        // The adapter gets the group, the removed-members map and the toolbar title and back
        // views, and this activity is passed to it twice.
        TelrarelGroupEditPagerAdapter groupEditPagerAdapter = new TelrarelGroupEditPagerAdapter(getSupportFragmentManager(), this, mGroup, mRemovedMembers, this, toolbar_title, toolbar_back);
        viewPager.setAdapter(groupEditPagerAdapter);

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Either condition shows the tabs, so a non-admin in a group where members can share still
        // sees them.
        if(mGroup.isUserGroupAdmin()  || mGroup.isMembersCanShare()) {
            viewPager.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            viewPager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // This branch adds the info fragment directly, because the pager and tabs are hidden.
            fragmentTransaction.add(R.id.main_ll, TelrarelGroupEditInfoFragment.newInstance(mGroup, toolbar_title, toolbar_back, getBaseContext(), this));
            fragmentTransaction.commit();
        }
    }

    private void createNewGroup() {
        // push() creates a new unique child key under "groups", and that key becomes the group's
        // ID.
        final DatabaseReference groupRef = TelrarelApplication.firebaseRef.child("groups").push();
        // The ID must be set before the membership write below, which uses it as a path segment.
        mGroup.setID(groupRef.getKey());
        Map<String, Object> group_info = new HashMap<>();
        group_info.put("name", mGroup.getName());
        group_info.put("admin", TelrarelApplication.User.getID());
        group_info.put("type", mGroup.getType());
        group_info.put("members_can_share", mGroup.isMembersCanShare());
        // A new group starts with a member count of zero.
        group_info.put("number_of_members",0);
        // Neither write is awaited, so the toast and the reported event follow whether or not they
        // succeed.
        groupRef.setValue(group_info);
        Map<String, Object> group_members_info = new HashMap<>();
        group_members_info.put("added_by", TelrarelApplication.User.getID());
        group_members_info.put("added_by_name",TelrarelApplication.User.getName());
        // The membership entry is stored at user_groups, then the current user's ID, then the
        // group ID, and records who added the user.
        TelrarelApplication.firebaseRef.child("user_groups").child(TelrarelApplication.User.getID()).child(mGroup.getID()).setValue(group_members_info);
        TelrarelApplication.sendToast(getString(R.string.new_group_created));

        TelrarelApplication.ReportEvent("NewGroup");

    }



    @Subscribe
    public void onMessageEvent(TelrarelEventGroupInfo event) {
        // Page 0 is the first tab of the pager.
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with unregister in onStop, so events are received only
        // between the two calls.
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
