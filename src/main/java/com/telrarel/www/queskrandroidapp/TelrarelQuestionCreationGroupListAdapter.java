/*
 * Lists the user's groups, sorted by name and without the public-feed groups they administer, so
 * groups can be picked as recipients. Tapping a row toggles an entry keyed "group:" plus the group
 * ID in mAddedMembers, and the row's add_group mark shows while that key is present. animateTo
 * moves the list to a new set in three passes (removals, additions, moves), notifying RecyclerView
 * item by item.
 */
package com.telrarel.www.queskrandroidapp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class TelrarelQuestionCreationGroupListAdapter extends RecyclerView.Adapter<TelrarelQuestionCreationGroupListAdapter.GroupViewHolder> {

    List<TelrarelGroup> mGroups;
    /**
     * This map is shared with the caller and changed in place, so the caller sees every group
     * picked here.
     */
    Map<String, String> mAddedMembers;
    Activity mActivity;

    public TelrarelQuestionCreationGroupListAdapter(Activity activity, Map<String, String> mAddedMembers){
        // Works on a copy of TelrarelApplication.Groups, so reordering here never changes the global
        // list.
        mGroups = orderGroups(TelrarelApplication.Groups);
        mActivity = activity;
        this.mAddedMembers = mAddedMembers;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.question_creation_group_list_item, parent, false);

        return new GroupViewHolder(itemView, mClickListener);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {

        // Groups with an empty image URL get the default avatar; others are loaded circle-cropped.
        if(!mGroups.get(position).getImageURL().equals("")){
            TelrarelApplication.Picasso.load(mGroups.get(position).getImageURL()).transform(new ImportedPicassoCircleTransform()).fit().centerInside().into(holder.group_image);
        } else {
            TelrarelApplication.Picasso.load(R.drawable.group_avatar_default).fit().centerInside().into(holder.group_image);
        }

        holder.group_name.setText(mGroups.get(position).getName());

        // Replaces the plain name set on the line above with an HTML version whose first word is
        // bold.
        holder.group_name.setText(ImportedUtils.fromHtml(ImportedUtils.boldFirstWord(mGroups.get(position).getName())));
        // The singular label is used for exactly one member: 1 gives "1 " plus group_one_member,
        // and 5 gives "5 " plus group_num_of_members.
        String members = (mGroups.get(position).getNumberOfMembers() == 1) ? String.valueOf(mGroups.get(position).getNumberOfMembers()) + " " + mActivity.getResources().getString(R.string.group_one_member)
                : String.valueOf(mGroups.get(position).getNumberOfMembers()) + " " + mActivity.getResources().getString(R.string.group_num_of_members);

        holder.group_num_of_members.setText(members);

        // INVISIBLE rather than GONE keeps the mark's space reserved, so row layout does not shift
        // when it is toggled.
        if (this.mAddedMembers.containsKey("group:" + mGroups.get(position).getID())) {
            holder.add_group.setVisibility(View.VISIBLE);
        } else {
            holder.add_group.setVisibility(View.INVISIBLE);
        }


    }

    private List<TelrarelGroup> orderGroups(List<TelrarelGroup> allGroups) {
        List<TelrarelGroup> orderedGroups = new ArrayList<TelrarelGroup>(allGroups);

        // The i-- after a removal re-checks the slot that the next element has shifted into; with
        // matching groups at 0 and 1, both are removed.
        for (int i = 0; i < orderedGroups.size(); i++) {
            if (orderedGroups.get(i).isPublicFeed() &&
                    orderedGroups.get(i).isUserGroupAdmin()) {
                orderedGroups.remove(i);
                i--;
            }
        }

        // Lists of zero or one groups are returned as they are, with no sort.
        if (orderedGroups.size() < 2) {
            return orderedGroups;
        }
        Collections.sort(orderedGroups, new Comparator<TelrarelGroup>() {
            @Override
            public int compare(TelrarelGroup o1, TelrarelGroup o2) {
                // Case-insensitive name order puts "alpha" before "Beta".
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        return orderedGroups;
    }

    public void setGroups(List<TelrarelGroup> allGroups) {
        // No notify call here; the view shows the new list only once the adapter is told its data
        // changed.
        mGroups = orderGroups(new ArrayList<TelrarelGroup>(allGroups));
    }

    public TelrarelGroup removeItem(int position) {
        final TelrarelGroup model = mGroups.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, TelrarelGroup model) {
        mGroups.add(position, model);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final TelrarelGroup model = mGroups.remove(fromPosition);
        mGroups.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    private void applyAndAnimateRemovals(List<TelrarelGroup> newModels) {
        // Walks backwards so that removing index i does not shift entries not yet checked.
        for (int i = mGroups.size() - 1; i >= 0; i--) {
            final TelrarelGroup model = mGroups.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<TelrarelGroup> newModels) {
        // Inserting at the new list's index works because removals have already run, so the items
        // before i already match.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final TelrarelGroup model = newModels.get(i);
            if (!mGroups.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<TelrarelGroup> newModels) {
        // Runs last and from the end, moving each remaining item to its target index.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final TelrarelGroup model = newModels.get(toPosition);
            // contains and indexOf rely on TelrarelGroup.equals, as do removal and addition.
            final int fromPosition = mGroups.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Order matters. Take current [A,B,C] and new [C,A]: removal drops B, leaving [A,C]; nothing
     * is added; moving A from 0 to 1 gives [C,A], and C is already in place.
     */
    public void animateTo(List<TelrarelGroup> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    static interface GroupViewHolderClickListener {

        public void onActionsClick(View v, int position);
    }

    private GroupViewHolderClickListener mClickListener = new GroupViewHolderClickListener() {

        public void onActionsClick(View v, int position) {
            String groupID = mGroups.get(position).getID();
            String groupName = mGroups.get(position).getName();

            String recipientKey = "group:" + groupID;

            // Toggles the group in or out of the recipients, then rebinds only this row to update
            // its mark.
            if (!mAddedMembers.containsKey(recipientKey)) {
                mAddedMembers.put(recipientKey, groupName);
            } else {
                mAddedMembers.remove(recipientKey);
            }

            notifyItemChanged(position);
        }
    };

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder

    public static class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public GroupViewHolderClickListener mListener;
        public LinearLayout main_ll;
        public ImageView group_image;
        public TextView group_name;
        public TextView group_num_of_members;
        public ImageView add_group;


        /**
         * Only main_ll gets a click listener, so the whole row is the single tap target.
         */
        public GroupViewHolder(View v, GroupViewHolderClickListener listener) {
            super(v);

            mListener = listener;

            main_ll = v.findViewById(R.id.main_ll);
            main_ll.setOnClickListener(this);
            group_image = v.findViewById(R.id.group_image);
            group_name = v.findViewById(R.id.group_name);
            group_name.setTypeface(TelrarelApplication.typefaceRobotoMedium);
            group_num_of_members = v.findViewById(R.id.group_num_of_members);
            group_num_of_members.setTypeface(TelrarelApplication.typefaceRobotoMedium);
            add_group = v.findViewById(R.id.add_group);

        }

        public void onClick(View v) {

            // The row layout must tag main_ll as "main_ll" for the tap to reach onActionsClick.
            if (v.getTag().equals("main_ll")) {
                mListener.onActionsClick(v, getAdapterPosition());
            }

        }
    }
}
