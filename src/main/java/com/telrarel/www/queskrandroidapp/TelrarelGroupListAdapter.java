/*
 * Shows the user's groups in a RecyclerView, sorted by name without regard to case, and handles
 * taps on each row. The rows come from a sorted copy of TelrarelApplication.Groups that
 * OrderGroupsAsyncTask builds off the main thread, both at construction and on every setGroups
 * call, and that is assigned before notifyDataSetChanged runs. Every view holder forwards clicks
 * on its image, name or actions icon to one shared listener, using the view tag and the adapter
 * position. Tapping the image or name opens TelrarelGroupEditActivity after a contacts check. The
 * actions icon opens a menu whose item ids 10 to 70 select edit or info, share, delete or leave,
 * and the database review actions.
 */
package com.telrarel.www.queskrandroidapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class TelrarelGroupListAdapter extends RecyclerView.Adapter<TelrarelGroupListAdapter.GroupViewHolder> {

    /**
     * Holds one row's views and routes its clicks; the image, name and actions icon register this
     * holder as their listener, while the member count takes no clicks.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView group_image;
        public TextView group_name;
        public TextView group_num_of_members;
        public ImageView group_actions_icon;
        public GroupViewHolderClickListener mListener;

        public GroupViewHolder(View itemView, GroupViewHolderClickListener listener) {
            super(itemView);

            mListener = listener;
            group_image = itemView.findViewById(R.id.group_image);
            group_image.setOnClickListener(this);
            group_name = itemView.findViewById(R.id.group_name);
            group_name.setTypeface(TelrarelApplication.typefaceRobotoMedium);
            group_name.setOnClickListener(this);
            group_num_of_members = itemView.findViewById(R.id.group_num_of_members);
            group_num_of_members.setTypeface(TelrarelApplication.typefaceRobotoMedium);
            group_actions_icon = itemView.findViewById(R.id.group_actions_icon);
            group_actions_icon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks are told apart by view tag, so each clickable view in group_list_item must
            // carry one of these tag strings, because getTag() is used with no null check; the
            // position passed on is the adapter position at the moment of the click.
            if (v.getTag().equals("group_name") || v.getTag().equals("group_image")) {
                mListener.onGroupClick(v, getAdapterPosition());
            } else if (v.getTag().equals("group_actions_icon")) {
                mListener.onActionsClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Sorted copy of TelrarelApplication.Groups: null until the first OrderGroupsAsyncTask
     * finishes, then replaced as a whole by each later sort.
     */
    List<TelrarelGroup> mGroups;
    /**
     * Used for dialogs, string resources and the share chooser; it is assigned in the constructor.
     */
    Activity mActivity;

    /**
     * One listener instance is shared by every view holder made in onCreateViewHolder, so it reads
     * mGroups at click time instead of holding on to a row.
     */
    private GroupViewHolderClickListener mClickListener = new GroupViewHolderClickListener() {
        @Override
        public void onGroupClick(View v, int position) {

            // Get item
            final TelrarelGroup group = mGroups.get(position);
            // The edit screen is launched from the completion callback, so it starts after
            // checkContacts finishes rather than right away.
            TelrarelApplication.checkContacts(mActivity, new TelrarelOnCompletedListener() {
                @Override
                public void onCompleted() {
                    TelrarelGroup myTelrarelGroup = new TelrarelGroup(group);

                    // Posted sticky so TelrarelGroupEditActivity still receives the group when it
                    // subscribes after this post. It gets a new TelrarelGroup built from the item
                    // rather than the list entry itself.
                    EventBus.getDefault().postSticky(new TelrarelEventSendGroupUp(myTelrarelGroup));

                    Intent telrarel_group_edit_activity = new Intent(TelrarelApplication.mContext, TelrarelGroupEditActivity.class);
                    // The activity is started from TelrarelApplication.mContext rather than
                    // mActivity; NEW_TASK lets startActivity succeed when that context is not an
                    // Activity.
                    telrarel_group_edit_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TelrarelApplication.mContext.startActivity(telrarel_group_edit_activity);
                }
            });

        }

        @Override
        public void onActionsClick(View v, final int position) {

            // Get item
            final TelrarelGroup group = mGroups.get(position);


            // Selection dispatches on the numeric id each entry gets when the menu is built below,
            // not on its index, because entries are shown or hidden per group and per user.
            MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                @Override
                public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {

                    if (item.getId() == 10) {

                        TelrarelApplication.checkContacts(mActivity, new TelrarelOnCompletedListener() {
                            @Override
                            public void onCompleted() {
                                // Same path as tapping the row: a copy of the group is posted as a
                                // sticky event before the edit activity starts.
                                TelrarelGroup myTelrarelGroup = new TelrarelGroup(group);

                                EventBus.getDefault().postSticky(new TelrarelEventSendGroupUp(myTelrarelGroup));

                                Intent telrarel_group_edit_activity = new Intent(TelrarelApplication.mContext, TelrarelGroupEditActivity.class);
                                telrarel_group_edit_activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                TelrarelApplication.mContext.startActivity(telrarel_group_edit_activity);
                            }
                        });


                    } else if (item.getId() == 20) {

                        final String groupID = group.getID();

                        // Rechecks the rule that decided whether Share was shown: members may
                        // share when the group allows it, and the admin always may.
                        if (group.isMembersCanShare() || group.getAdminID().equals(TelrarelApplication.User.getID())) {
                            // The metadata travels with the generated link: the group id, the
                            // sender's name, id and email, and the app's Origin value and
                            // Generation, which is written as text.
                            ContentMetadata metadata = new ContentMetadata();
                            metadata.addCustomMetadata("group_id", groupID);
                            metadata.addCustomMetadata("sender_name", TelrarelApplication.User.getName());
                            metadata.addCustomMetadata("sender_id", TelrarelApplication.User.getID());
                            metadata.addCustomMetadata("sender_email", TelrarelApplication.User.getEmail());
                            metadata.addCustomMetadata("origin", TelrarelApplication.Origin);
                            metadata.addCustomMetadata("generation", Long.toString(TelrarelApplication.Generation));

                            // The canonical id is "group/" followed by the group id, e.g.
                            // group/abc for the id abc.
                            BranchUniversalObject buo = new BranchUniversalObject()
                                    .setCanonicalIdentifier("group/" + groupID)
                                    .setContentMetadata(metadata);
                            LinkProperties lp = new LinkProperties().setFeature("group_share");

                            String subject;
                            String recipient_string;
                            // The admin of a public-feed group gets the share_3/share_4 text and
                            // an invite line without the group name; every other share quotes the
                            // name, e.g. "Ann " + invite_1 text + " 'Hiking'!".
                            if (group.isPublicFeed() && group.isUserGroupAdmin()) {
                                subject = mActivity.getResources().getString(R.string.message_group_share_3) + "\n\n" + mActivity.getResources().getString(R.string.message_group_share_4);
                                recipient_string = TelrarelApplication.User.getName() + " " + mActivity.getResources().getString(R.string.email_title_group_invite_2) + "!";
                            } else {
                                subject = mActivity.getResources().getString(R.string.message_group_share_1) + "\n\n" + mActivity.getResources().getString(R.string.message_group_share_2);
                                recipient_string = TelrarelApplication.User.getName() + " " + mActivity.getResources().getString(R.string.email_title_group_invite_1) + " " + "'" + group.getName() + "'!";
                            }

                            // The link is created asynchronously; the counter update and the
                            // chooser run only in this callback, and only when no error came back.
                            buo.generateShortUrl(TelrarelApplication.mContext, lp, new Branch.BranchLinkCreateListener() {
                                @Override
                                public void onLinkCreate(String url, BranchError error) {
                                    if (error == null) {
                                        // The share count is kept in memory and the new total is
                                        // written to users/<id>/content_shared, e.g. 4 becomes 5
                                        // and 5 is stored.
                                        TelrarelApplication.contentShared += 1;
                                        Map<String, Object> updates = new HashMap<String, Object>();
                                        updates.put("content_shared", TelrarelApplication.contentShared);
                                        TelrarelApplication.firebaseRef.child("users").child(TelrarelApplication.User.getID()).updateChildren(updates);

                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        // The body is the invite line, a space, then the short
                                        // link.
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, recipient_string + " " + url);
                                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                        sendIntent.setType("text/plain");
                                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        mActivity.startActivity(Intent.createChooser(sendIntent, mActivity.getResources().getText(R.string.share_using)));
                                    }
                                }
                            });

                            // Logged as soon as link creation is requested, without waiting for
                            // the callback's result.
                            TelrarelApplication.ReportEvent("GroupShared");
                        } else {
                            return;
                        }

                    } else if (item.getId() == 30) {
                        // Only the admin gets the delete confirmation and everyone else gets
                        // leave, matching the label chosen when the menu was built.
                        if (group.getAdminID().equals(TelrarelApplication.User.getID())) {
                            new MaterialDialog.Builder(mActivity).title(R.string.dialog_delete_group).content(R.string.dialog_question_delete_group).positiveText(R.string.dialog_answer_yes).positiveColor(ContextCompat.getColor(mActivity, R.color.brand_blue_1)).onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // The notice bolds both names with HTML tags, e.g.
                                    // "<b>Hiking</b> " + has_been_deleted_by text + "<b>
                                    // Ann</b>.".
                                    String write_message = "<b>" + group.getName() + "</b> " + mActivity.getResources().getString(R.string.has_been_deleted_by) + "<b> " + TelrarelApplication.User.getName() + "</b>.";
                                    // Unlike leaving, the entry stays in mGroups here; only
                                    // TelrarelEventUpdateGroupList is posted.
                                    group.deleteGroup(write_message);
                                    EventBus.getDefault().post(new TelrarelEventUpdateGroupList());
                                }
                            }).neutralText(R.string.dialog_answer_no).neutralColor(ContextCompat.getColor(mActivity, R.color.brand_blue_1))
                                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                        // The No button only closes the dialog.
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                        }
                                    }).show();

                        } else {
                            new MaterialDialog.Builder(mActivity).title(R.string.dialog_leave_group).content(R.string.dialog_question_leave_group).positiveText(R.string.dialog_answer_yes).positiveColor(ContextCompat.getColor(mActivity, R.color.brand_blue_1)).onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Remove the user from the group
                                    TelrarelApplication.firebaseRef.child("user_groups").child(TelrarelApplication.User.getID()).child(group.getID()).removeValue();
                                    // Membership is removed on both sides: from the user's own
                                    // list of groups and from the group's list of members.
                                    TelrarelApplication.firebaseRef.child("group_members").child(group.getID()).child(TelrarelApplication.User.getID()).removeValue();

                                    // Update number of members
                                    TelrarelApplication.firebaseRef.child("groups").child(group.getID()).child("number_of_members").runTransaction(new Transaction.Handler() {
                                        @Override
                                        public Transaction.Result doTransaction(MutableData mutableData) {
                                            // A missing count is written as 0 rather than -1;
                                            // otherwise the stored Long drops by one, e.g. 5
                                            // becomes 4. Firebase may rerun this with fresh data
                                            // if another write lands first.
                                            if (mutableData.getValue() == null) {
                                                mutableData.setValue(0);
                                            } else {
                                                mutableData.setValue((Long) mutableData.getValue() - 1);
                                            }
                                            return Transaction.success(mutableData);
                                        }

                                        // The outcome is ignored, and the local lists are updated
                                        // below without waiting for the count.
                                        @Override
                                        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                                        }
                                    });

                                    // Stops delivery of this group's feed now that the user has
                                    // left the group.
                                    group.unsubscribeFromGroupFeed();

                                    // Removed by the group chosen when the menu opened, not by
                                    // position, which a refresh behind the dialog may have moved.
                                    // The two lists are separate objects, since
                                    // OrderGroupsAsyncTask always copies into a new ArrayList.
                                    TelrarelApplication.Groups.remove(group);
                                    mGroups.remove(group);

                                    // Posted after both removals, so subscribers see the group
                                    // already gone from TelrarelApplication.Groups.
                                    EventBus.getDefault().post(new TelrarelEventUpdateGroupList());
                                }
                            }).neutralText(R.string.dialog_answer_no).neutralColor(ContextCompat.getColor(mActivity, R.color.brand_blue_1))
                                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                        }
                                    }).show();
                        }
                    } else if (item.getId() == 40) {
                        // Each review entry posts a TelrarelEventOpenLink built from the group's ID
                        // instead of opening the URL here.
                        String group_url = "https://appdata.example/groups/" + group.getID();
                        EventBus.getDefault().post(new TelrarelEventOpenLink(group_url));
                    } else if (item.getId() == 50) {
                        String group_members_url = "https://appdata.example/group_members/" + group.getID();
                        EventBus.getDefault().post(new TelrarelEventOpenLink(group_members_url));
                    } else if (item.getId() == 60) {
                        String group_feed_url = "https://appdata.example/group_feed/" + group.getID();
                        EventBus.getDefault().post(new TelrarelEventOpenLink(group_feed_url));
                    } else if (item.getId() == 70) {
                        // Calls the resolveGroupContacts callable function with the group id; the
                        // returned task is not observed, so its result is not shown.
                        TelrarelApplication.functionsRef
                                .getHttpsCallable("resolveGroupContacts")
                                .call(group.getID());
                    }

                    // Runs after every branch except the Share branch's early return.
                    dialog.dismiss();
                }
            });

            int editInfoString;
            int editInfoIcon;
            // Admins see Edit and others see Info; both open TelrarelGroupEditActivity through id
            // 10.
            if (group.getAdminID().equals(TelrarelApplication.User.getID())) {
                editInfoString = R.string.edit_string;
                editInfoIcon = R.drawable.group_edit;
            } else {
                editInfoString = R.string.info_string;
                editInfoIcon = R.drawable.group_info;
            }
            // Entries are added in a fixed order: edit or info, share, delete or leave, then the
            // four review entries. The callback reads the ids, not this order.
            adapter.add(new MaterialSimpleListItem.Builder(mActivity).content(editInfoString).icon(editInfoIcon).iconPaddingDp(8).backgroundColor(Color.WHITE).id(10).build());

            // Share appears when members may share or the user is the admin, the same test that
            // the id 20 branch repeats.
            if (mGroups.get(position).isMembersCanShare() || mGroups.get(position).getAdminID().equals(TelrarelApplication.User.getID()))
                adapter.add(new MaterialSimpleListItem.Builder(mActivity).content(R.string.share_string).icon(R.drawable.group_share).iconPaddingDp(8).backgroundColor(Color.WHITE).id(20).build());

            // Public-feed groups offer neither delete nor leave, so id 30 never appears for them.
            if (!group.isPublicFeed()) {
                int deleteLeaveString;
                int deleteLeaveIcon;
                if (group.getAdminID().equals(TelrarelApplication.User.getID())) {
                    deleteLeaveString = R.string.delete_string;
                    deleteLeaveIcon = R.drawable.group_delete;
                } else {
                    deleteLeaveString = R.string.leave_string;
                    deleteLeaveIcon = R.drawable.group_leave;
                }
                adapter.add(new MaterialSimpleListItem.Builder(mActivity).content(deleteLeaveString).icon(deleteLeaveIcon).iconPaddingDp(8).backgroundColor(Color.WHITE).id(30).build());
            }

            // Review entries appear only for database admins; the first one shows the group id in
            // its label.
            if (TelrarelApplication.User.isDBAdmin()) {
                adapter.add(new MaterialSimpleListItem.Builder(mActivity)
                        .content(TelrarelApplication.mContext.getString(R.string.dialog_review_db_group) + " " + group.getID())
                        .backgroundColor(Color.WHITE)
                        .id(40)
                        .build());

                adapter.add(new MaterialSimpleListItem.Builder(mActivity)
                        .content(TelrarelApplication.mContext.getString(R.string.dialog_review_db_group_members))
                        .backgroundColor(Color.WHITE)
                        .id(50)
                        .build());

                adapter.add(new MaterialSimpleListItem.Builder(mActivity)
                        .content(TelrarelApplication.mContext.getString(R.string.dialog_review_db_group_feed))
                        .backgroundColor(Color.WHITE)
                        .id(60)
                        .build());

                adapter.add(new MaterialSimpleListItem.Builder(mActivity)
                        .content(TelrarelApplication.mContext.getString(R.string.dialog_review_db_group_resolve_contacts))
                        .backgroundColor(Color.WHITE)
                        .id(70)
                        .build());
            }

            // The list adapter carries its own selection callback, so no list callback is given at
            // the dialog level.
            new MaterialDialog.Builder(mActivity)
                    .adapter(adapter, null)
                    .show();
        }
    };

    public TelrarelGroupListAdapter(Activity mActivity) {
        // mGroups stays null until the sort task finishes on the main thread; getItemCount reports
        // 0 until then, and the list is told of the groups once they are in.
        new OrderGroupsAsyncTask() {
            @Override
            protected void onPostExecute(final List<TelrarelGroup> groups) {
                mGroups = groups;
                notifyDataSetChanged();
            }
        }.execute();

        this.mActivity = mActivity;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Rows are inflated without being attached to the parent; RecyclerView adds them itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.group_list_item, viewGroup, false);
        return new GroupViewHolder(itemView, mClickListener);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, final int position) {
        // An empty image URL falls back to the default avatar, and any other URL loads with a
        // circular crop; getImageURL must not return null, because equals is called on it.
        if (!mGroups.get(position).getImageURL().equals("")) {
            TelrarelApplication.Picasso.load(mGroups.get(position).getImageURL()).transform(new ImportedPicassoCircleTransform()).fit().centerInside().into(holder.group_image);
        } else {
            TelrarelApplication.Picasso.load(R.drawable.group_avatar_default).fit().centerInside().into(holder.group_image);
        }

        holder.group_name.setText(mGroups.get(position).getName());
        // Replaces the plain text set just above with an HTML version in which boldFirstWord marks
        // up the name's first word.
        holder.group_name.setText(ImportedUtils.fromHtml(ImportedUtils.boldFirstWord(mGroups.get(position).getName())));

        String groups_string;
        // Exactly one member reads "1 " + group_one_member. An admin of a group whose cap isn't
        // 100 sees count over cap, e.g. 7/20. Anyone else sees only the count, e.g. 7.
        if (mGroups.get(position).getNumberOfMembers() == 1)
            groups_string = String.valueOf(mGroups.get(position).getNumberOfMembers()) + " " + mActivity.getResources().getString(R.string.group_one_member);
        else if (mGroups.get(position).getMaxMembers() != 100 && mGroups.get(position).isUserGroupAdmin())
            groups_string = String.valueOf(mGroups.get(position).getNumberOfMembers()) + "/" + String.valueOf(mGroups.get(position).getMaxMembers()) + " " + mActivity.getResources().getString(R.string.group_num_of_members);
        else
            groups_string = String.valueOf(mGroups.get(position).getNumberOfMembers()) + " " + mActivity.getResources().getString(R.string.group_num_of_members);

        holder.group_num_of_members.setText(groups_string);
    }

    /**
     * Reloads from TelrarelApplication.Groups, sorts off the main thread, and notifies only after
     * the new list is assigned in onPostExecute.
     */
    public void setGroups(final List<TelrarelGroup> groups) {
        // The groups argument is not read, so callers must update TelrarelApplication.Groups
        // before calling; if two calls overlap, whichever task finishes last sets mGroups.
        new OrderGroupsAsyncTask() {
            @Override
            protected void onPostExecute(final List<TelrarelGroup> orderedGroups) {
                mGroups = orderedGroups;
                notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public int getItemCount() {
        if (mGroups != null) {
            return mGroups.size();
        } else {
            return 0;
        }
    }

    /**
     * Implemented once, by mClickListener. Positions come from getAdapterPosition, which returns
     * NO_POSITION (-1) while a row's position is not yet settled.
     */
    interface GroupViewHolderClickListener {
        void onGroupClick(View v, int position);

        void onActionsClick(View v, int position);
    }

    /**
     * Subclasses supply only onPostExecute; the shared background step builds and sorts a fresh
     * list.
     */
    private abstract class OrderGroupsAsyncTask extends AsyncTask<Void, Void, List<TelrarelGroup>> {

        @Override
        protected List<TelrarelGroup> doInBackground(Void... params) {

            // Copying into a new list means sorting never reorders TelrarelApplication.Groups
            // itself and each result is a distinct object; a null source yields an empty list.
            List<TelrarelGroup> orderedGroups = new ArrayList<>();
            if (TelrarelApplication.Groups != null)
                orderedGroups.addAll(TelrarelApplication.Groups);

            // Zero or one group needs no sorting.
            if (orderedGroups.size() <= 1)
                return orderedGroups;

            Collections.sort(orderedGroups, new Comparator<TelrarelGroup>() {
                @Override
                public int compare(TelrarelGroup o1, TelrarelGroup o2) {
                    // Names are compared without regard to case, e.g. alpha, Beta, gamma.
                    // Collections.sort is stable, so equal names keep their order from
                    // TelrarelApplication.Groups; names must not be null.
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });

            return orderedGroups;
        }

        @Override
        protected abstract void onPostExecute(List<TelrarelGroup> orderedGroups);
    }
}
