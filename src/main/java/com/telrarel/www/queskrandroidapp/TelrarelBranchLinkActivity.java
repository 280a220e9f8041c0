package com.telrarel.www.queskrandroidapp;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import io.branch.referral.Branch;

import org.greenrobot.eventbus.EventBus;

public class TelrarelBranchLinkActivity  extends AppCompatActivity {

    @Override
    public void onResume(){
        super.onResume();

        if(Branch.isAutoDeepLinkLaunch(this)) {

            // Sticky, so that the main screen takes the link when it is started for it.
            EventBus.getDefault().postSticky( new TelrarelEventBranchLink(Branch.getInstance().getLatestReferringParams()));
            if (!TelrarelApplication.isFeedActive()) {
                startActivity(new Intent(this, TelrarelFeedActivity.class));
            }

        }
        finish();
    }
}
