/*
 * Shows a group's members in a fast-scroll RecyclerView and lets the group's admin remove them.
 * The constructor builds mMembers from the group through orderContacts. A tap on a row's remove
 * icon goes from the view holder to mClickListener, which asks for confirmation in a dialog. On
 * Yes it calls removeMember to write the removal, a push message, a notification question and a
 * feed entry to Firebase, then records the member in mRemovedMembers and re-sorts. mRemovedMembers
 * is read by the click guard, orderContacts and onBindViewHolder, so removed members stay listed,
 * move to the top and show a faded icon.
 */
package com.telrarel.www.queskrandroidapp;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.joda.time.Instant;

public class TelrarelGroupEditMembersAdapter extends RecyclerView.Adapter<TelrarelGroupEditMembersAdapter.GroupMemberViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Callback from a view holder to the adapter, carrying the tapped view and the holder's
     * adapter position.
     */
    interface GroupMemberViewHolderClickListener {
        void onContactClick(View caller, int position);
    }

    /**
     * View holder class
     *
     */
    public static class GroupMemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public GroupMemberViewHolderClickListener mListener;

        public LinearLayout cv;
        public TextView contact_name;
        public TextView contact_identifiers;
        public ImageView contact_image;
        public TextView contact_text;
        ImageView remove_contact;

        /**
         * Looks up the row's child views once and sets their fonts; only the remove icon gets this
         * holder as its click listener.
         */
        public GroupMemberViewHolder(View v, GroupMemberViewHolderClickListener listener) {
            super(v);
            mListener = listener;
            cv = v.findViewById(R.id.cv);
            contact_image = v.findViewById(R.id.contact_image);
            contact_name = v.findViewById(R.id.contact_name);
            contact_name.setTypeface(TelrarelApplication.typefaceRobotoMedium);
            contact_identifiers = v.findViewById(R.id.contact_identifiers);
            contact_identifiers.setTypeface(TelrarelApplication.typefaceRobotoItalic);
            contact_text = v.findViewById(R.id.contact_text);
            contact_text.setTypeface(TelrarelApplication.typefaceRobotoMedium);
            remove_contact = v.findViewById(R.id.remove_contact);

            remove_contact.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Forwards a click only when the view's tag is "remove_contact"; getAdapterPosition
            // gives the row's current index in mMembers, which the listener uses to find the
            // member.
            if (v.getTag().equals("remove_contact")) {
                mListener.onContactClick(v, getAdapterPosition());
            }
        }
    }
    private GroupMemberViewHolderClickListener mClickListener = new GroupMemberViewHolderClickListener() {
        /**
         * Click on remove icon, ask whether to remove the member
         *
         * @param v View
         * @param position int
         */
        @Override
        public void onContactClick(View v, final int position) {
            // if user is not group admin, never allow to remove user.
            if (mOnlyView) return;

            // If group admin, don't allow to remove
            if(mMembers.get(position).getID().equals(mGroup.getAdminID())) return;

            // If already removed, do nothing
            if(mRemovedMembers.get(mMembers.get(position).getID()) != null) return;

            // Only the Yes button acts; No just closes the dialog with nothing changed.
            new MaterialDialog.Builder(mActivity)
                    .title(R.string.dialog_delete_member)
                    .content(R.string.dialog_question_delete_member)
                    .positiveText(R.string.dialog_answer_yes)
                    .positiveColor(ContextCompat.getColor(mActivity, R.color.brand_blue_1))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Writes the removal to Firebase first, then marks the member in
                            // mRemovedMembers keyed by ID with the name as value. The member stays
                            // in the group's list, so sortContacts rebuilds mMembers with the
                            // marked member moved to the top.
                            removeMember(mMembers.get(position).getID());

                            mRemovedMembers.put(mMembers.get(position).getID(), mMembers.get(position).getName());

                            // sort contacts, thus putting removed person at the beginning of the list.
                            sortContacts();

                            // Sends a removal notice for the tapped position and then a full data
                            // change, so every row is rebound with the new order and the faded
                            // icon.
                            notifyItemRemoved(position);
                            notifyDataSetChanged();
                        }
                    })
                    .neutralText(R.string.dialog_answer_no)
                    .neutralColor(ContextCompat.getColor(mActivity, R.color.brand_blue_1))
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                        }
                    })
                    .show();
        }
    };

    /**
     * Members in display order; sortContacts replaces this list with a newly built one rather than
     * editing it.
     */
    List<TelrarelUser> mMembers;
    TelrarelGroup mGroup;
    ColorGenerator mColorGenerator;
    Activity mActivity;
    /**
     * True when the signed-in user is not the group's admin; removal taps are then ignored.
     */
    boolean mOnlyView;
    /**
     * IDs of members removed while this adapter lives, mapped to their names; a non-null lookup
     * means the member is marked as removed.
     */
    Map<String, String> mRemovedMembers;

    public TelrarelGroupEditMembersAdapter(TelrarelGroup group, Activity parent) {
        mGroup = group;
        // Must exist before orderContacts runs on the next line, because that method reads it.
        mRemovedMembers = new HashMap<>();
        mColorGenerator = ColorGenerator.MATERIAL;
        mMembers = orderContacts();
        mOnlyView = !TelrarelApplication.User.getID().equals(mGroup.getAdminID());
        mActivity = parent;
    }

    /**
     * Removes memberID from the group in Firebase and tells that member. It deletes both
     * membership links, decrements the group's member count, queues a push message for the
     * member's devices and posts a notification question to the member's feed. The writes are
     * started one after another without waiting for each other.
     */
    void removeMember(final String memberID) {

        String group_id = mGroup.getID();

        // Remove users from group_members.
        TelrarelApplication.firebaseRef.child("group_members")
                .child(group_id).child(memberID).removeValue();

        // Remove groups from user_groups
        TelrarelApplication.firebaseRef.child("user_groups")
                .child(memberID)
                .child(group_id)
                .removeValue();

        // Decrement group count.
        TelrarelApplication.firebaseRef.child("groups")
                .child(group_id).child("number_of_members")
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData currentData) {

                        // Set value and report transaction success
                        if (currentData.getValue() == null) {
                            currentData.setValue(0);
                        } else {
                            // The transaction works on the latest stored value and Firebase
                            // returns whole numbers as Long, which this cast expects; a count of 5
                            // becomes 4, and a missing count is written as 0.
                            long count = (long) currentData.getValue();
                            count--;
                            currentData.setValue(count);
                        }

                        return Transaction.success(currentData);
                    }
                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed,
                                           DataSnapshot currentData) {
                    }
                });

        // Send in app notification
        final Map<String, Object> notificationQueue = new HashMap<>();
        // Keyed by device token with value true, so a token stored under several entries appears
        // once.
        final Map<Object, Object> fcmTokens = new HashMap<>();
        notificationQueue.put("message_text", mActivity.getString(R.string.you_were_removed_from_string) + " " + mGroup.getName() + ".");
        notificationQueue.put("handled", false);
        notificationQueue.put("group_id", mGroup.getID());
        notificationQueue.put("group_name", mGroup.getName());
        notificationQueue.put("message_type", "group_remove");
        notificationQueue.put("sender_name", TelrarelApplication.User.getName());
        // Built from the device's default locale, for example "en-US".
        String locale = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        notificationQueue.put("locale", locale);

        // Notifications to dispatch already removed user.
        TelrarelApplication.firebaseRef.child("users").child(memberID).child("device_tokens")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // device_tokens holds token strings as values under their own keys; those
                        // values become the keys of fcmTokens.
                        Map<String, Object> tokens = (Map<String, Object>) dataSnapshot.getValue();
                        if (tokens != null) {
                            for (Map.Entry<String, Object> entry : tokens.entrySet()) {
                                fcmTokens.put(entry.getValue(), true);
                            }
                        }
                        // The queue entry is pushed only after the token read returns, whether or
                        // not any tokens were found.
                        notificationQueue.put("fcm_list", fcmTokens);
                        TelrarelApplication.firebaseRef.child("messages_dispatch_queue")
                                .push().setValue(notificationQueue);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        // Send notification question.
        String publicQuestionText = TelrarelApplication.mContext.getResources().getString(R.string.have_been_removed) + " <b>" + mGroup.getName() + "</b>.";

        // push() creates the key on the device, so the feed entry below can reference the question
        // ID before this write completes.
        DatabaseReference messageNotificationQuestion = TelrarelApplication.firebaseRef.child("questions").push();
        Map<String, Object> messageNotificationQuestionMap = new HashMap<>();
        messageNotificationQuestionMap.put("creator", "TelrarelMessages");
        messageNotificationQuestionMap.put("question", publicQuestionText);
        messageNotificationQuestionMap.put("time_created", new Instant().toString());
        messageNotificationQuestionMap.put("question_type","QUESTION_TYPE_NOTIFICATION_LEAVE_GROUP");
        messageNotificationQuestionMap.put("question_pics_amount", 0);
        messageNotificationQuestionMap.put("priv_type", "PRIV_TYPE_CLOSED");
        // Negated milliseconds, so an ascending sort on reverse_timestamp puts the newest entries
        // first; 1000 becomes -1000.
        messageNotificationQuestionMap.put("reverse_timestamp", Instant.now().getMillis()*-1);
        messageNotificationQuestion.setValue(messageNotificationQuestionMap);

        // Send to person feed.
        Map<String, Object> map = new HashMap<>();
        map.put("sent_to", "CONTACT_TYPE_PERSON");
        map.put("time_posted", new Instant().toString());
        map.put("reverse_timestamp", Instant.now().getMillis()*-1);
        map.put("question_id", messageNotificationQuestion.getKey());

        // Each feed entry gets its own push key under the removed member's user_feed node.
        TelrarelApplication.firebaseRef.child("user_feed").child(memberID).push().setValue(map);

    }

    @Override
    public GroupMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_list_item, parent, false);

        // Every holder shares mClickListener, which reads the adapter's current state at click
        // time.
        return new GroupMemberViewHolder(v, mClickListener);
    }

    @Override
    public void onBindViewHolder(GroupMemberViewHolder holder, int position) {

        TextDrawable drawable = null;

        String imageURL = mMembers.get(position).getURL();

        // A member with an empty URL gets a round initials badge instead of a loaded photo.
        if (!imageURL.equals("")) {
            TelrarelApplication.Picasso.load(mMembers.get(position).getURL())
                    .transform(new ImportedPicassoCircleTransform()).fit().centerInside()
                    .into(holder.contact_image);
        }
        else {
            String initials = "";
            final StringTokenizer name = new StringTokenizer(mMembers.get(position).getName());
            // At most three words contribute: "ana maria de souza" gives "amd", which the drawable
            // shows upper-cased as AMD.
            int maxTokens = 3;
            // take each word
            while (name.hasMoreTokens() && maxTokens-- > 0) {
                String word = name.nextToken();
                initials += word.charAt(0);
            }
            // The color is taken from the name, so a given name always gets the same badge color.
            drawable = TextDrawable.builder()
                    .beginConfig()
                    .textColor(Color.WHITE)
                    .useFont(Typeface.DEFAULT)
                    .fontSize(45)
                    .bold()
                    .toUpperCase()
                    .endConfig()
                    .buildRound(initials, mColorGenerator.getColor(mMembers.get(position).getName()));
            holder.contact_image.setImageDrawable(drawable);
        }

        // The admin row shows the admin label and no remove icon, a removed member keeps the icon
        // at 20% opacity, and others show it fully opaque. Each branch sets both views because
        // holders are recycled between rows.
        if (mGroup.getAdminID().equals(mMembers.get(position).getID())) {

            holder.contact_text.setVisibility(View.VISIBLE);
            holder.contact_text.setText(mActivity.getResources().getString(R.string.group_admin_string));

            holder.remove_contact.setVisibility(View.GONE);
        }
        else if(mRemovedMembers.get(mMembers.get(position).getID()) != null) {
            holder.contact_text.setVisibility(View.GONE);
            holder.remove_contact.setVisibility(View.VISIBLE);
            holder.remove_contact.setAlpha(0.2f);
        }
        else {
            holder.contact_text.setVisibility(View.GONE);
            holder.remove_contact.setVisibility(View.VISIBLE);
            holder.remove_contact.setAlpha(1.0f);
        }

        // Check if it is public feed.
        if (mGroup.isPublicFeed())holder.remove_contact.setVisibility(View.GONE);

        String member_name = mMembers.get(position).getName();
        // The member's name is rendered as HTML markup.
        holder.contact_name.setText(ImportedUtils.fromHtml(member_name));
        holder.contact_identifiers.setText(mMembers.get(position).getEmail());
    }

    /**
     * Sort contacts
     */
    public void sortContacts() {
        // Rebuilds the list from mGroup's members without notifying, so callers must notify
        // afterwards.
        mMembers = orderContacts();
    }

    public TelrarelUser removeItem(int position) {
        // Positions must be valid indexes of mMembers; each of these helpers pairs the list change
        // with the matching fine-grained notification.
        final TelrarelUser model = mMembers.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, TelrarelUser model) {
        mMembers.add(position, model);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final TelrarelUser model = mMembers.remove(fromPosition);
        mMembers.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    private void applyAndAnimateRemovals(List<TelrarelUser> newModels) {
        // Walks backward so removing index i never shifts the indexes still to be visited.
        for (int i = mMembers.size() - 1; i >= 0; i--) {
            final TelrarelUser model = mMembers.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<TelrarelUser> newModels) {
        // Inserts each missing model at its index in newModels; after the removals, mMembers holds
        // only models that newModels also contains.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final TelrarelUser model = newModels.get(i);
            if (!mMembers.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<TelrarelUser> newModels) {
        // Fills target positions from the end, moving each model from its current index when it
        // differs.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final TelrarelUser model = newModels.get(toPosition);
            final int fromPosition = mMembers.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * The order of removals, then additions, then moves leaves mMembers in the same order as
     * models. Matching relies on TelrarelUser equality through contains and indexOf.
     */
    public void animateTo(List<TelrarelUser> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    /**
     * Copies the group's members into a new list, sorts them by name ignoring case, rotates
     * leading names that fail isAlphabeticalString to the end, and then puts removed members
     * first.
     */
    private List<TelrarelUser> orderContacts() {
        List<TelrarelUser> orderedMembers = new ArrayList<>();

        orderedMembers.addAll(mGroup.getMembers());

        // Zero or one member needs no ordering, and this also keeps the get(0) calls below off an
        // empty list.
        if (orderedMembers.size() < 2) {
            return orderedMembers;
        }

        Collections.sort(orderedMembers, new Comparator<TelrarelUser>() {
            @Override
            public int compare(TelrarelUser lhs, TelrarelUser rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });

        // Move names not starting alphabetically to the end.
        if (!TelrarelApplication.isAlphabeticalString(orderedMembers.get(0).getName())) {
            // moved limits the loop to one full rotation, so it also ends when no name passes. If
            // "#1" and "9x" fail and "Ann" passes, the sorted list [#1, 9x, Ann, Bob] becomes
            // [Ann, Bob, #1, 9x].
            boolean found = false;
            int moved = 0;
            while (!found && moved < orderedMembers.size()) {
                TelrarelUser first = orderedMembers.get(0);
                orderedMembers.remove(0);
                orderedMembers.add(first);
                moved++;
                found = TelrarelApplication.isAlphabeticalString(orderedMembers.get(0).getName());
            }
        }

        // Move removed persons to the beginning.
        if (mRemovedMembers.size() > 0) {

            List<TelrarelUser> removedPersons = new ArrayList<>();

            for (int i = 0; i < orderedMembers.size(); i++) {

                if (mRemovedMembers.containsKey(orderedMembers.get(i).getID())) {
                    // Inserting at index 0 reverses the sorted order, and i-- revisits the index
                    // the next element now holds. For example, [Al, Bo*, Cy*] with the starred
                    // members removed gives removedPersons [Cy, Bo] and a final list [Cy, Bo, Al].
                    removedPersons.add(0, orderedMembers.get(i));
                    orderedMembers.remove(i);
                    i--;
                }
            }

            // Add removed persons in front of all other.
            orderedMembers.addAll(0, removedPersons);
        }

        return orderedMembers;
    }

    // Return the string to be displayed.
    @Override
    public String getSectionName(int position) {
        // The fast-scroll bubble shows the upper-cased first character of the member's name.
        char firstChar = mMembers.get(position).getName().charAt(0);
        return String.valueOf(Character.toUpperCase(firstChar));
    }

    // Return the size of the dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mMembers.size();
    }
}
