/*
 * Lists the user's groups and opens the group editor for a new group. The adapter is filled from
 * TelrarelApplication.Groups on each resume and is recreated when a TelrarelEventUpdateGroupList
 * arrives, which can only happen between onStart and onStop while the activity is registered with
 * EventBus. Tapping the add row first goes through TelrarelApplication.checkContacts. The
 * permission result callback repeats that check with the app's own listener once contacts access
 * is granted.
 */
package com.telrarel.www.queskrandroidapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TelrarelGroupListActivity extends AppCompatActivity {

    Toolbar toolbar;
    RecyclerView mRecyclerView;
    LinearLayoutManager mLayoutManager;
    TelrarelGroupListAdapter mAdapter;

    // Add new group controls.
    RelativeLayout rl_add_group;
    TextView add_new_group_text;
    ImageView toolbar_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_list);

        // New group controls.
        rl_add_group = findViewById(R.id.rl_add_group);

        rl_add_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check contacts access before opening the group editor.
                TelrarelApplication.checkContacts(TelrarelGroupListActivity.this, new TelrarelOnCompletedListener() {
                    @Override
                    public void onCompleted() {
                        // The editor is started before the event is posted; a sticky post keeps
                        // the event stored, so the editor can still receive the empty group when
                        // it registers with EventBus later.
                        Intent intent = new Intent(TelrarelApplication.mContext, TelrarelGroupEditActivity.class);
                        startActivity(intent);

                        // Send event to create new group in edit activity.
                        EventBus.getDefault().postSticky(new TelrarelEventSendGroupUp(new TelrarelGroup()));
                    }
                });
            }
        });

        add_new_group_text = findViewById(R.id.add_new_group_text);
        // boldFirstWord adds markup around the first word, which fromHtml then renders as bold.
        add_new_group_text.setText(ImportedUtils.fromHtml(ImportedUtils.boldFirstWord(this.getResources().getString(R.string.add_new_group))));
        add_new_group_text.setTypeface(TelrarelApplication.typefaceRobotoMedium);

        toolbar_back = findViewById(R.id.toolbar_back);
        toolbar_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar = findViewById(R.id.toolbar);

        mRecyclerView = findViewById(R.id.group_list_recycler_view);


        // Adapter changes do not alter the RecyclerView's own size, which lets it skip some layout
        // work.
        mRecyclerView.setHasFixedSize(true);

        // sets item animation to null to avoid flickering while animations are running
        mRecyclerView.setItemAnimator(null);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);

        // Number of off-screen item views kept cached.
        mRecyclerView.setItemViewCacheSize(10);

        // Init adapter
        mAdapter = new TelrarelGroupListAdapter(this);

        // The wrapper fades items in, while data and notifications still come from mAdapter.
        mRecyclerView.setAdapter(new AlphaInAnimationAdapter(mAdapter));
    }

    // This method will be called when a TelrarelEventUpdateGroupList is posted
    @Subscribe
    public void onMessageEvent(TelrarelEventUpdateGroupList event){
        // A new adapter is set rather than the old one updated, so every row is rebound and faded
        // in again.
        mAdapter = new TelrarelGroupListAdapter(this);
        mRecyclerView.setAdapter(new AlphaInAnimationAdapter(mAdapter));

        mAdapter.setGroups(TelrarelApplication.Groups);
    }

    @Override
    public void onResume() {

        // Groups may have changed while another screen was in front, and events posted then were
        // missed because this activity was unregistered.
        super.onResume();

        // Refresh groups in adapter.
        mAdapter.setGroups(TelrarelApplication.Groups);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Acts only on the contacts request code, and only when its first result is a grant.
            case TelrarelApplication.MY_PERMISSIONS_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TelrarelApplication.checkContacts(this, TelrarelApplication.ContactsListener);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Event bus reg.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Event bus remove reg.
        EventBus.getDefault().unregister(this);
    }
}
