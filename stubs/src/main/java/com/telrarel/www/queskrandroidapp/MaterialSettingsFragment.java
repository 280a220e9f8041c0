// Stand-in for the MaterialSettings settings-screen library that TelrarelSettingsActivity uses
// (from its own package), which is not served by Maven Central: a small working version.
package com.telrarel.www.queskrandroidapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** Shows the activity's items, in the order added, as a vertical list in a ScrollView. */
public class MaterialSettingsFragment extends Fragment {

    private final List<MaterialSettingsItem> mItems = new ArrayList<MaterialSettingsItem>();
    private LinearLayout mList;

    void addItem(MaterialSettingsItem item) {
        mItems.add(item);
        if (mList != null) {
            mList.addView(item.createView(mList.getContext()));
        }
    }

    MaterialSettingsStorageInterface getStorageInterface() {
        return ((MaterialSettingsActivity) requireActivity()).getStorageInterface();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        mList = new LinearLayout(inflater.getContext());
        mList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mList, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        for (MaterialSettingsItem item : mItems) {
            mList.addView(item.createView(mList.getContext()));
        }
        return scroll;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mList = null;
    }
}
