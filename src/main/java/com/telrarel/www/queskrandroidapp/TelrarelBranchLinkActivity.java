package com.telrarel.www.queskrandroidapp;

import androidx.appcompat.app.AppCompatActivity;

import io.branch.referral.Branch;

import org.greenrobot.eventbus.EventBus;

public class TelrarelBranchLinkActivity  extends AppCompatActivity {

    @Override
    public void onResume(){
        super.onResume();

        if(Branch.isAutoDeepLinkLaunch(this)) {

            EventBus.getDefault().post( new TelrarelEventBranchLink(Branch.getInstance().getLatestReferringParams()));

        }
        finish();
    }
}
