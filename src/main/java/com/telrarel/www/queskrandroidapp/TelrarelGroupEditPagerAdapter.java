/*
 * Supplies the two tabs of the group editor: position 0 is the group-info fragment and every other
 * position is the contacts fragment. Each fragment is built with the group, the toolbar views and
 * the parent activity.
 */
package com.telrarel.www.queskrandroidapp;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.Map;

public class TelrarelGroupEditPagerAdapter extends FragmentPagerAdapter {
    /**
     * The titles are read from resources when the adapter is built, and their order must match the
     * positions in getItem.
     */
    private String tabTitles[] = new String[] {
            TelrarelApplication.mContext.getResources().getString(R.string.tab_title_group_info),
            TelrarelApplication.mContext.getResources().getString(R.string.tab_title_add_contacts)
    };
    private Context mContext;
    private TelrarelGroup mGroup;
    private boolean mOnlyView;
    Map<String, String> mRemovedMembers;
    Activity mActivity;

    TextView toolbar_title;
    ImageView toolbar_back;

    Map<String, String> mAddedMembers;
    public TelrarelGroupEditPagerAdapter(FragmentManager fm, Context context, TelrarelGroup group,
    Map<String, String> removedMembers, Activity parent, TextView toolbarTitle,
    ImageView toolbarBack) {
        super(fm);
        mContext = context;
        mGroup = group;
        mRemovedMembers = removedMembers;
        mActivity = parent;

        toolbar_title = toolbarTitle;
        toolbar_back = toolbarBack;
    }

    @Override
    public int getCount() {
        // Fixed at two, matching tabTitles and the two branches of getItem.
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return TelrarelGroupEditInfoFragment.newInstance(mGroup, toolbar_title, toolbar_back, mContext, mActivity);
        } else {
            return TelrarelGroupEditContactFragment.newInstance(mGroup, toolbar_title, toolbar_back, false, mActivity);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

}
