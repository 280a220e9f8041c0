/*
 * Lists the device's phone contacts for picking recipients and records the picks in a map that the
 * caller passes in and the adapter changes in place. getRecipientString turns each contact into
 * one recipient string: a known user ID, an email or an SMS number. Binding and ordering both use
 * that string. A click adds or removes the contact in the map, then re-sorts the whole list on a
 * background task so picked contacts come first, then starred ones, and then posts events with the
 * new count. Two configuration flags, read from Firebase when the adapter is built, can block
 * picking email or SMS recipients.
 */
package com.telrarel.www.queskrandroidapp;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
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
import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Email;
import com.github.tamir7.contacts.PhoneNumber;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.greenrobot.eventbus.EventBus;

public class TelrarelContactAdapter extends RecyclerView.Adapter<TelrarelContactAdapter.GroupMemberViewHolder> implements FastScrollRecyclerView.SectionedAdapter {
    /**
     * Optional group being edited; when it is null, the member and group-size checks on click are
     * skipped.
     */
    TelrarelGroup mGroup;
    /**
     * Rows in display order; sortContacts replaces the whole list, and the animate helpers below
     * change it in place.
     */
    List<Contact> mContacts;

    ColorGenerator mColorGenerator;
    /**
     * Picked recipients, keyed by recipient string with the display name as value; clicks add and
     * remove entries, and ordering reads the keys to move picked contacts to the top.
     */
    Map<String, String> mAddedContacts;
    Activity mActivity;

    PhoneNumberUtil mPhoneNumberUtil;

    /**
     * Both flags start true, so picking is allowed until the configuration reads answer; a null
     * value from a read leaves a flag unchanged.
     */
    boolean email_available;
    boolean sms_available;

    public TelrarelContactAdapter(TelrarelGroup group, Map<String, String> addedContacts, Activity activity)
    {
        mGroup = group;
        // The first order is built synchronously so getItemCount and binding work at once, from
        // the static contact list as it is at this moment.
        mContacts = orderContacts();
        mColorGenerator = ColorGenerator.MATERIAL;
        mPhoneNumberUtil = PhoneNumberUtil.getInstance();
        mAddedContacts = addedContacts;
        mActivity = activity;

        email_available = true;
        sms_available = true;

        // Each flag is read once, not kept live, so a later configuration change does not reach an
        // adapter already built; onCancelled does nothing, so after an error the flags stay true.
        TelrarelApplication.firebaseRef.child("configuration").child("email_dispatch_enabled").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue()!=null){
                    email_available = (boolean)dataSnapshot.getValue();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });

        TelrarelApplication.firebaseRef.child("configuration").child("sms_dispatch_enabled").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue()!=null){
                    sms_available = (boolean)dataSnapshot.getValue();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });


    }

    public String getRecipientString(Contact contact)
    {
        for(int j=0; j<contact.getEmails().size(); j++){
            if(TelrarelApplication.IDMap.get(contact.getEmails().get(j).getAddress().replace(".", "%%%"))!=null){
                return "user:"+TelrarelApplication.IDMap.get(contact.getEmails().get(j).getAddress().replace(".", "%%%"));
            }
        }

        for(int j=0; j<contact.getPhoneNumbers().size(); j++){
            if(TelrarelApplication.IDMap.get(contact.getPhoneNumbers().get(j).getNormalizedNumber())!=null){
                return "user:"+TelrarelApplication.IDMap.get(contact.getPhoneNumbers().get(j).getNormalizedNumber());
            }
        }

        if(contact.getEmails().size()>0){
            return "email:"+contact.getEmails().get(0).getAddress().replace(".", "%%%");
        }
        if(contact.getPhoneNumbers().size()>0){
            return "sms:"+contact.getPhoneNumbers().get(0).getNormalizedNumber();
        }
        return "";
    }

    @Override
    public GroupMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder gets the single adapter-wide mClickListener, so a click always acts on this
        // adapter's current mContacts.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
        return new GroupMemberViewHolder(itemView,mClickListener);
    }

    @Override
    public void onBindViewHolder(GroupMemberViewHolder holder, final int position) {
        String identifier = "";
        final String recipientString = getRecipientString(mContacts.get(position));
        // A contact without a name is shown as one with an empty name.
        final String displayName = mContacts.get(position).getDisplayName() != null ? mContacts.get(position).getDisplayName() : "";

        // A contact photo is loaded through Picasso and cropped to a circle; without a photo, the
        // row shows the application's drawable for the display name.
        if(mContacts.get(position).getPhotoUri()!=null){
            TelrarelApplication.Picasso.load(mContacts.get(position).getPhotoUri()).transform(new ImportedPicassoCircleTransform()).fit().centerInside().into(holder.contact_image);
        }else{
            StringTokenizer st1 = new StringTokenizer(displayName);
            int count = st1.countTokens();
            String text = "";
            int i = 0;

            // initials of up to the first three words
            while (st1.hasMoreTokens()){
                if(i>=3){
                    break;
                }
                text += st1.nextToken().charAt(0);
                i++;
            }


            TextDrawable drawable = TextDrawable.builder().beginConfig()
                    .textColor(Color.WHITE)
                    .useFont(Typeface.DEFAULT)
                    .fontSize(45)
                    .bold()
                    .toUpperCase().endConfig().buildRound(text, mColorGenerator.getColor(displayName));
            holder.contact_image.setImageDrawable(TelrarelApplication.getTokenziedDrawable(displayName));
        }

        // The star is looked up by display name, so every contact sharing a starred name shows the
        // star.
        if(TelrarelApplication.StarredContacts.containsKey(mContacts.get(position).getDisplayName())){
            holder.starred_contact.setVisibility(View.VISIBLE);
        }else{
            holder.starred_contact.setVisibility(View.GONE);
        }

        if(!displayName.equals("")){
            holder.contact_name.setText(ImportedUtils.fromHtml(ImportedUtils.boldFirstWord(displayName)));
        }else{
            holder.contact_name.setText("");
        }

        // The second line shows the first email if there is one. Otherwise it shows the first
        // phone number, parsed with US as the default region and formatted nationally, so
        // "+14155550123" becomes "(415) 555-0123". If parsing fails, the raw normalized number is
        // shown, and a contact with neither keeps an empty line.
        if(mContacts.get(position).getEmails().size()>0){
            identifier = mContacts.get(position).getEmails().get(0).getAddress();
        }else if (mContacts.get(position).getPhoneNumbers().size()>0){
            try {
                Phonenumber.PhoneNumber phoneNumber = mPhoneNumberUtil.parse(mContacts.get(position).getPhoneNumbers().get(0).getNormalizedNumber(), "US");
                identifier = mPhoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            } catch (NumberParseException e) {
                identifier = mContacts.get(position).getPhoneNumbers().get(0).getNormalizedNumber();
            }
        }

        holder.contact_identifiers.setText(identifier);

        // Picked rows get a grey background and a visible marker; both branches set both views
        // because a recycled holder keeps whatever the last row bound to it set.
        if(mAddedContacts.containsKey(recipientString)){
            holder.cv.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.brand_grayscale_3));
            holder.add_contact.setVisibility(View.VISIBLE);
        }else{
            holder.cv.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.ms_white));
            holder.add_contact.setVisibility(View.GONE);
        }

    }

    /**
     * Applies its checks in order: stale position, the user's own email, an existing group member,
     * a full group. Only then does it add or remove the contact in mAddedContacts.
     */
    private GroupMemberViewHolderClickListener mClickListener = new GroupMemberViewHolderClickListener() {
        @Override
        public void onContactClick(View view, int position) {
            // The position can be stale after a re-sort has replaced the list, or -1 (no position)
            // while the rows wait to be bound again after a data change.
            if(position < 0 || position >= mContacts.size()){
                return;
            }

            // the signed-in user cannot select themselves
            if(mContacts.get(position).getEmails()!=null){
                for(int i = 0; i< mContacts.get(position).getEmails().size(); i++){
                    if(mContacts.get(position).getEmails().get(i).getAddress().equals(TelrarelApplication.User.getEmail())){
                        return;
                    }
                }
            }

            String recipientString = getRecipientString(mContacts.get(position));
            String name = mContacts.get(position).getDisplayName();

            // A contact whose email matches a current member's email is ignored without any
            // message.
            if(mGroup!=null){
                for(int i = 0; i < mGroup.getMembers().size();i ++){
                    for(int j = 0; j< mContacts.get(position).getEmails().size(); j++){
                        if(mGroup.getMembers().get(i).getEmail().equals(mContacts.get(position).getEmails().get(j).getAddress())){
                            return;
                        }
                    }
                }

                // This check runs before the add/remove step, so once the member count reaches the
                // maximum (10 of 10, say), every click that gets this far only shows the toast.
                if (mGroup.getNumberOfMembers() >= mGroup.getMaxMembers()) {
                    TelrarelApplication.sendToast(mActivity.getResources().getString(R.string.group_max_user_exceeded));
                    return;
                }
            }

            // A recipient string not yet picked is added unless its channel is switched off; one
            // already picked is removed. "user:" recipients are never blocked by the two flags.
            if(!mAddedContacts.containsKey(recipientString)){
                if(recipientString.startsWith("email") && !email_available){
                    new MaterialDialog.Builder(mActivity)
                            .title(R.string.no_email_title)
                            .content(R.string.no_email)
                            .cancelable(false)
                            .positiveText(R.string.no_email_dismiss)
                            .positiveColor(ContextCompat.getColor(mActivity,R.color.brand_blue_1))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                }
                            })
                            .show();
                }else if(recipientString.startsWith("sms") && !sms_available){
                    new MaterialDialog.Builder(mActivity)
                            .title(R.string.no_sms_title)
                            .content(R.string.no_sms)
                            .cancelable(false)
                            .positiveText(R.string.no_sms_dismiss)
                            .positiveColor(ContextCompat.getColor(mActivity,R.color.brand_blue_1))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                }
                            })
                            .show();
                }else{
                    mAddedContacts.put(recipientString, name);
                }
            }else{
                mAddedContacts.remove(recipientString);
            }

            // Re-sorts after every click that gets this far, including one that only showed a
            // dialog. The events are posted in the callback so they run after mContacts holds the
            // new order and count.
            sortContacts(new TelrarelOnCompletedListener() {
                @Override
                public void onCompleted() {
                    EventBus.getDefault().post(new TelrarelEventGroupEditContact(mAddedContacts.size()));
                    EventBus.getDefault().post(new TelrarelEventScrollContactsUp());
                }
            });
        }
    };

    /**
     * Finds the row's views once. Only the cv layout gets a click handler, and it passes the
     * holder's adapter position at click time, not the position it had when bound.
     */
    public static class GroupMemberViewHolder  extends RecyclerView.ViewHolder implements View.OnClickListener{
        public ImageView contact_image, add_contact, starred_contact;
        public TextView contact_text, contact_name, contact_identifiers;
        public GroupMemberViewHolderClickListener mListener;
        public LinearLayout cv;

        public GroupMemberViewHolder(View itemView, GroupMemberViewHolderClickListener listener) {
            super(itemView);
            mListener = listener;
            cv = itemView.findViewById(R.id.cv);
            cv.setOnClickListener(this);

            add_contact = itemView.findViewById(R.id.add_contact);
            contact_image = itemView.findViewById(R.id.contact_image);
            starred_contact = itemView.findViewById(R.id.starred_contact);
            contact_name = itemView.findViewById(R.id.contact_name);
            contact_name.setTypeface(TelrarelApplication.typefaceRobotoMedium);
            contact_text = itemView.findViewById(R.id.contact_text);
            contact_text.setTypeface(TelrarelApplication.typefaceRobotoMedium);
            contact_identifiers = itemView.findViewById(R.id.contact_identifiers);
            contact_identifiers.setTypeface(TelrarelApplication.typefaceRobotoItalic);
        }


        @Override
        public void onClick(View v) {
            // A click is passed on only when the clicked view's tag equals "cv";
            // getAdapterPosition can be -1 here, and the listener rejects that.
            if(v.getTag().equals("cv")){
                mListener.onContactClick(v, getAdapterPosition());
            }

        }
    }

    /**
     * Lets a view holder hand a click back to the adapter, with the holder's adapter position at
     * the moment of the click.
     */
    interface GroupMemberViewHolderClickListener {
        void onContactClick(View v, int position);
    }

    /**
     * Builds the order on a worker thread. onPostExecute then runs on the main thread, swaps in
     * the new list, refreshes every row, and only after that calls listener. When calls overlap,
     * each finishes with its own swap, so the last one to finish sets the list.
     */
    public void sortContacts(final TelrarelOnCompletedListener listener)
    {
        new OrderContactAsyncTask() {
            @Override
            protected void onPostExecute(List<Contact> result) {
                mContacts = result;
                notifyDataSetChanged();
                listener.onCompleted();
            }
        }.execute();
    }

    /**
     * Removes and returns the contact, announcing a single-row removal so RecyclerView can animate
     * it; position must lie in 0..size-1.
     */
    public Contact removeItem(int position) {
        final Contact model = mContacts.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, Contact model) {
        mContacts.add(position, model);
        notifyItemInserted(position);
    }

    /**
     * Takes the model out and reinserts it at toPosition, so indices between the two positions
     * shift by one.
     */
    public void moveItem(int fromPosition, int toPosition) {
        final Contact model = mContacts.remove(fromPosition);
        mContacts.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Walks from the end so that removing index i does not shift the indices still to be visited.
     */
    private void applyAndAnimateRemovals(List<Contact> newModels) {
        for (int i = mContacts.size() - 1; i >= 0; i--) {
            final Contact model = mContacts.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    /**
     * Inserts each missing model at its index in newModels; the moves step then fixes any
     * remaining offsets.
     */
    private void applyAndAnimateAdditions(List<Contact> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final Contact model = newModels.get(i);
            if (!mContacts.contains(model)) {
                addItem(i, model);
            }
        }
    }

    /**
     * Places models starting from the last target index; a model not found in mContacts (indexOf
     * gives -1) is skipped.
     */
    private void applyAndAnimateMovedItems(List<Contact> newModels) {
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final Contact model = newModels.get(toPosition);
            final int fromPosition = mContacts.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Turns mContacts into models with per-row animations, comparing contacts by equals, and the
     * order of steps matters. Example: going from [A, B, C] to [C, A], B is removed, giving [A,
     * C]; nothing is added; then A moves from 0 to 1, giving [C, A].
     */
    public void animateTo(List<Contact> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    /**
     * Background form of the ordering; the caller supplies onPostExecute, as sortContacts does.
     */
    private abstract class OrderContactAsyncTask extends AsyncTask<Void, Void, List<Contact>> {
        @Override
        protected List<Contact> doInBackground(Void... params) {
            // Copies the shared static list so the removals and reordering below change only this
            // copy.
            List<Contact> contacts = new ArrayList<Contact>();
            if(TelrarelApplication.PhoneContacts!=null){
                contacts.addAll(TelrarelApplication.PhoneContacts);
            }

            // Zero or one contact needs no ordering, and the rotation step reads index 0, which an
            // empty list lacks.
            if(contacts.size()<=1){
                return contacts;
            }

            // Compares display names ignoring case, and puts contacts without a name last: "bob",
            // null, "Anna" sorts to "Anna", "bob", null.
            Collections.sort(contacts, new Comparator<Contact>() {
                @Override
                public int compare(Contact lhs, Contact rhs) {
                    if(lhs.getDisplayName()!=null && rhs.getDisplayName()!=null){
                        return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
                    }else if(lhs.getDisplayName()==null && rhs.getDisplayName()!=null){
                        return 1;
                    }else if(lhs.getDisplayName()!=null && rhs.getDisplayName()==null){
                        return -1;
                    }else{
                        return 0;
                    }
                }
            });

            // move leading non-alphabetical names to the end
            if(!TelrarelApplication.isAlphabeticalString(contacts.get(0).getDisplayName())){
                // The list is already sorted, so rotating the leading entries keeps them in order
                // at the end: ["1st", "Anna", "Bob"] becomes ["Anna", "Bob", "1st"]. At most one
                // full turn, so a list with no alphabetical name keeps its sorted order.
                int moved = 0;
                while(moved < contacts.size() && !TelrarelApplication.isAlphabeticalString(contacts.get(0).getDisplayName())){
                    Contact contact = contacts.get(0);
                    contacts.remove(0);
                    contacts.add(contact);
                    moved++;
                }
            }

            // Drops contacts with neither a phone number nor an email; the i-- makes the loop
            // revisit the index that the next contact has shifted into.
            for(int i =0; i<contacts.size(); i++){
                if (contacts.get(i).getPhoneNumbers().size()==0 && contacts.get(i).getEmails().size() == 0) {
                    contacts.remove(i);
                    i--;
                }
            }

            // Moves starred contacts, matched by display name, to the front. add(0, ...) reverses
            // them, so the starred contacts lead in reverse of their sorted order.
            if(TelrarelApplication.StarredContacts!=null && TelrarelApplication.StarredContacts.size()>0){
                List<Contact> topContacts = new ArrayList<Contact>();
                for(int i =0; i<contacts.size(); i++){
                    Contact contact = contacts.get(i);
                    if(TelrarelApplication.StarredContacts.containsKey(contact.getDisplayName())){
                        contacts.remove(i);
                        topContacts.add(0,contact);
                        i--;
                    }
                }
                contacts.addAll(0,topContacts);
            }

            // Puts picked contacts, matched by recipient string, ahead of everything, also
            // reversed. Example: [Anna, Bob (starred), Cara (picked), Dan (starred)] becomes [Dan,
            // Bob, Anna, Cara] after the starred step, then [Cara, Dan, Bob, Anna].
            if(mAddedContacts!=null && mAddedContacts.size()>0){
                List<Contact> headContacts = new ArrayList<Contact>();
                for(int i =0; i<contacts.size(); i++){
                    Contact contact = contacts.get(i);
                    String recipientString = getRecipientString(contact);
                    if(mAddedContacts.containsKey(recipientString)){
                        contacts.remove(i);
                        headContacts.add(0,contact);
                        i--;
                    }
                }
                contacts.addAll(0,headContacts);
            }

            return contacts;
        }

        @Override
        protected abstract void onPostExecute(List<Contact> contacts);
    }

    /**
     * Synchronous twin of OrderContactAsyncTask.doInBackground; the two must apply the same steps.
     */
    private List<Contact> orderContacts() {
        List<Contact> contacts = new ArrayList<Contact>();

        if(TelrarelApplication.PhoneContacts!=null){
            contacts.addAll(TelrarelApplication.PhoneContacts);
        }

        if(contacts.size()<=1){
            return contacts;
        }

        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact lhs, Contact rhs) {
                if(lhs.getDisplayName()!=null && rhs.getDisplayName()!=null){
                    return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
                }else if(lhs.getDisplayName()==null && rhs.getDisplayName()!=null){
                    return 1;
                }else if(lhs.getDisplayName()!=null && rhs.getDisplayName()==null){
                    return -1;
                }else{
                    return 0;
                }
            }
        });

        // move leading non-alphabetical names to the end
        if(!TelrarelApplication.isAlphabeticalString(contacts.get(0).getDisplayName())){
            int moved = 0;
            while(moved < contacts.size() && !TelrarelApplication.isAlphabeticalString(contacts.get(0).getDisplayName())){
                Contact contact = contacts.get(0);
                contacts.remove(0);
                contacts.add(contact);
                moved++;
            }
        }

        for(int i =0; i<contacts.size(); i++){
            if (contacts.get(i).getPhoneNumbers().size()==0 && contacts.get(i).getEmails().size() == 0) {
                contacts.remove(i);
                i--;
            }
        }

        if(TelrarelApplication.StarredContacts!=null && TelrarelApplication.StarredContacts.size()>0){
            List<Contact> topContacts = new ArrayList<Contact>();
            for(int i =0; i<contacts.size(); i++){
                Contact contact = contacts.get(i);
                if(TelrarelApplication.StarredContacts.containsKey(contact.getDisplayName())){
                    contacts.remove(i);
                    topContacts.add(0,contact);
                    i--;
                }
            }
            contacts.addAll(0,topContacts);
        }

        // When called from the constructor, mAddedContacts is still null, so this step is skipped
        // until the next sortContacts call.
        if(mAddedContacts!=null && mAddedContacts.size()>0){
            List<Contact> headContacts = new ArrayList<Contact>();
            for(int i =0; i<contacts.size(); i++){
                Contact contact = contacts.get(i);
                String recipientString = getRecipientString(contact);
                if(mAddedContacts.containsKey(recipientString)){
                    contacts.remove(i);
                    headContacts.add(0,contact);
                    i--;
                }
            }
            contacts.addAll(0,headContacts);
        }

        return contacts;
    }

    @Override
    public String getSectionName(int position) {
        // The fast-scroll bubble shows the name's first character upper-cased, e.g. "anna" gives
        // "A". An empty or missing name gives an empty bubble.
        String name = mContacts.get(position).getDisplayName();
        return name == null || name.isEmpty() ? "" : String.valueOf(Character.toUpperCase(name.charAt(0)));    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }
}
