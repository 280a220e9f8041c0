/*
 * Shows each question of the feed as a card in a RecyclerView and turns taps on a card into
 * answers, menus, shares, follow-ups and Firebase writes. onCreateViewHolder builds a
 * QuestionViewHolder, whose onClick reads the tag of the tapped view and forwards it, with the
 * adapter position, to the one mClickListener instance the adapter owns. onBindViewHolder marks
 * the question read, then on the first bind of a question attaches Firebase listeners for its
 * recipients, answers, counters, chat and chat activity. It records each listener both in
 * TelrarelApplication and in the question, and uses mListened so that later binds add none. Those
 * listeners find the question again by feed entry ID when data arrives, update it, and call
 * notifyItemChanged, so the next bind redraws the card from the question's fields. The rest of the
 * bind sets visibility, text, images and answer widgets, resetting each view first because holders
 * are reused across rows.
 */
package com.telrarel.www.queskrandroidapp;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.amulyakhare.textdrawable.TextDrawable;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.hedgehog.ratingbar.RatingBar;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.greenrobot.eventbus.EventBus;

/**
 * The question list passed in is kept by reference, so changes made to it elsewhere show once a
 * notify call reaches the RecyclerView. getItemCount reads the list's size on every layout pass.
 */
public class TelrarelFeedAdapter extends RecyclerView.Adapter<TelrarelFeedAdapter.QuestionViewHolder>{

    /**
     * Indexed by adapter position. The click handlers and the bind both call get(position) on it,
     * so its order must match the positions the RecyclerView was last notified about.
     */
    List<TelrarelQuestion> questions;
    AssetManager mAssetManager;
    /**
     * Supplies strings, colors and the package manager, and starts activities with
     * FLAG_ACTIVITY_NEW_TASK. mActivity hosts every MaterialDialog and starts the share, creation
     * and chat screens.
     */
    Context mContext;
    AppCompatActivity mActivity;
    /**
     * Holds the holder most recently created by onCreateViewHolder and is replaced on every
     * creation, so it is not tied to any particular position or question.
     */
    QuestionViewHolder mViewHolder;
    // Questions whose listeners this adapter has already added, so a rebind adds no second set
    Set<TelrarelQuestion> mListened = new HashSet<>();

    /**
     * Only stores the four references. No listener or database call starts here; all of them begin
     * at the first bind of each question.
     */
    public TelrarelFeedAdapter(List<TelrarelQuestion> questions,
                             AssetManager asset_manager,
                             Context context,
                             AppCompatActivity activity){

        this.questions = questions;
        this.mAssetManager = asset_manager;
        this.mContext = context;
        this.mActivity = activity;
    }

    /**
     * Has one callback per tappable control on a card. QuestionViewHolder.onClick chooses among
     * them by the tapped view's tag and passes getAdapterPosition() as read at tap time. The pic
     * and text variants of an answer are separate methods, but the implementation below gives each
     * pair the same effect.
     */
    interface QuestionViewHolderClickListener {
        void onPositive2TextClick(View v, int position);
        void onNegative2TextClick(View v, int position);
        void onPositive2PicClick(View v, int position);
        void onNegative2PicClick(View v, int position);
        void onPositive3TextClick(View v, int position);
        void onNegative3TextClick(View v, int position);
        void onPositive3PicClick(View v, int position);
        void onNegative3PicClick(View v, int position);
        void onDontcare3PicClick(View v, int position);
        void onDontcare3TextClick(View v, int position);
        void onAnswersClick(View v, int position);
        void onShareClick(View v, int position);
        void onFollowupClick(View v, int position);
        void onFollowupIndicatorClick(View v, int position);
        void onQuestionSettingsClick(View v, int position);
        void onLocationClick(View v, int position);
        void onQuestionTypeClick(View v, int position);
        void onFollowTextClick(View v, int position);
        void onFollowButtonClick(View v, int position);
        void onChatSendButtonClick(View v, int position);
    }

    /**
     * One instance serves every holder, because onCreateViewHolder hands this same object to each
     * QuestionViewHolder. Each method works on the question at the given position and ends in a
     * notify call, a dialog, an intent or an EventBus post.
     */
    private QuestionViewHolderClickListener mClickListener = new QuestionViewHolderClickListener() {

        @Override
        public void onChatSendButtonClick(View v, int position) {

            // The message text comes from the question, where the holder's TextWatcher stored it
            // while the field had focus, and not from the EditText itself.
            TelrarelQuestion mQuestion = TelrarelApplication.Feed.get(position);
            TelrarelChatMessage.postTelrarelChatMessage(mQuestion,  mQuestion.getTempChatMessage());
            // The draft is emptied in the model before clearChatMessage empties the field. The
            // watcher ignores empty text, so clearing the field does not write anything back.
            mQuestion.setTempChatMessage("");
            clearChatMessage(v, position);
            mQuestion.stopWritingActivity();
            notifyItemChanged(position);
        }

        @Override
        public void onQuestionSettingsClick(View v, final int position) {

            // Delete, mute and report are offered only for other people's questions, so a
            // creator's tap returns here. The bind also makes this icon INVISIBLE for creators and
            // for notifications.
            final TelrarelQuestion mQuestion = TelrarelApplication.Feed.get(position);
            if(mQuestion.isUserCreator()) return;

            //the callback for handling list item clicks
            MaterialSimpleListAdapter.Callback adapterListener = new MaterialSimpleListAdapter.Callback() {
                @Override
                public void onMaterialListItemSelected(MaterialDialog dialog, int indx, MaterialSimpleListItem item) {

                    // Item IDs 1, 2 and 3 are the ones given to the delete, mute and spam entries
                    // built below. Each choice opens its own yes/no dialog, and the "no" button's
                    // callback is empty, so closing it changes nothing.
                    if(item.getId() == 1){
                        new MaterialDialog.Builder(mActivity)
                                .title(R.string.dialog_delete_question)
                                .content(R.string.dialog_question_delete_question)
                                .positiveText(R.string.dialog_answer_yes)
                                .positiveColor(ContextCompat.getColor(mActivity, R.color.brand_blue_1))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                        // The local entry goes first. The database node is not
                                        // removed: it stays under user_feed with deleted=true and
                                        // a time_deleted value in the ISO-8601 form that Joda's
                                        // Instant.toString() produces.
                                        TelrarelApplication.Feed.remove(position);

                                        TelrarelApplication.firebaseRef.child("user_feed").child(TelrarelApplication.User.getID())
                                                .child(mQuestion.getFeedEntryID()).child("deleted").setValue(true);
                                        TelrarelApplication.firebaseRef.child("user_feed").child(TelrarelApplication.User.getID())
                                                .child(mQuestion.getFeedEntryID()).child("time_deleted")
                                                .setValue(new org.joda.time.Instant().toString());

                                        // Tells the RecyclerView that this one row has gone, so
                                        // the rows below it shift up by one position without a
                                        // full rebind.
                                        TelrarelFeedAdapter.this.notifyItemRemoved(position);
                                    }

                                })
                                .neutralText(R.string.dialog_answer_no)
                                .neutralColor(ContextCompat.getColor(mActivity, R.color.brand_blue_1))
                                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    }
                                })
                                .show();

                    }
                    else if(item.getId() == 2){

                        // Builds the prompt as the resource string, a space, the creator's name
                        // and a question mark, for example "Mute Dana?" when the resource reads
                        // "Mute" and the creator is Dana.
                        String str = mActivity.getResources().getString(R.string.dialog_question_mute_sender) + " " +
                                mQuestion.getCreatorName() + "?";
                        new MaterialDialog.Builder(mActivity)
                                .title(R.string.dialog_mute_sender)
                                .content(str)
                                .positiveText(R.string.dialog_answer_yes)
                                .positiveColor(ContextCompat.getColor(mActivity, R.color.brand_blue_1))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                        // Writes creatorID=true under the current user's mute list
                                        // and adds the same ID to the local MuteList.
                                        // notifyDataSetChanged is used because every card from
                                        // this creator must now show the muted badge, not only
                                        // this card.
                                        TelrarelApplication.firebaseRef.child("user_mute_list").child(TelrarelApplication.User.getID())
                                                .child(mQuestion.getCreatorID()).setValue(true);
                                        TelrarelApplication.MuteList.put(mQuestion.getCreatorID(), mQuestion.getCreatorName());
                                        TelrarelFeedAdapter.this.notifyDataSetChanged();
                                    }

                                })
                                .neutralText(R.string.dialog_answer_no)
                                .neutralColor(ContextCompat.getColor(mActivity, R.color.brand_blue_1))
                                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    }
                                })
                                .show();

                    }
                    else if(item.getId() == 3){

                        new MaterialDialog.Builder(mActivity)
                                .title(R.string.dialog_report_spam)
                                .content(R.string.dialog_question_report_spam)
                                .positiveText(R.string.dialog_answer_yes)
                                .positiveColor(ContextCompat.getColor(mActivity, R.color.brand_blue_1))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                        // The report records who sent it and when. setValue on
                                        // questions_spam/<question id> replaces any earlier report
                                        // for the same question, so only the latest reporter is
                                        // kept.
                                        Map<String, Object> spamMap = new HashMap<>();
                                        spamMap.put("added_by", TelrarelApplication.User.getID());
                                        spamMap.put("added_by_name", TelrarelApplication.User.getName());
                                        spamMap.put("time_added", new org.joda.time.Instant().toString());

                                        TelrarelApplication.firebaseRef.child("questions_spam").child(mQuestion.getID()).setValue(spamMap);

                                        // After the report is saved, the card is deleted exactly
                                        // as in option 1: removed locally and flagged deleted with
                                        // a timestamp under the user's feed entry.
                                        TelrarelApplication.Feed.remove(position);

                                        TelrarelApplication.firebaseRef.child("user_feed").child(TelrarelApplication.User.getID())
                                                .child(mQuestion.getFeedEntryID()).child("deleted").setValue(true);
                                        TelrarelApplication.firebaseRef.child("user_feed").child(TelrarelApplication.User.getID())
                                                .child(mQuestion.getFeedEntryID()).child("time_deleted")
                                                .setValue(new org.joda.time.Instant().toString());

                                        TelrarelFeedAdapter.this.notifyItemRemoved(position);
                                    }

                                })
                                .neutralText(R.string.dialog_answer_no)
                                .neutralColor(ContextCompat.getColor(mActivity, R.color.brand_blue_1))
                                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    }
                                })
                                .show();


                    }

                    // Closes the list dialog after any choice. The yes/no dialog opened above is a
                    // separate dialog and stays on screen.
                    dialog.dismiss();

                }
            };

            // The adapter calls adapterListener with the tapped item. Matching is done on the id
            // given to each builder, not on the list index.
            MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(adapterListener);

            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(R.string.dialog_option_delete)
                    .icon(R.drawable.delete_icon)
                    .iconPaddingDp(12)
                    .backgroundColor(Color.WHITE)
                    .id(1)
                    .build());

            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(R.string.dialog_option_mute)
                    .icon(R.drawable.mute_icon)
                    .iconPaddingDp(12)
                    .backgroundColor(Color.WHITE)
                    .id(2)
                    .build());

            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(R.string.dialog_option_spam)
                    .icon(R.drawable.spam_icon)
                    .iconPaddingDp(12)
                    .backgroundColor(Color.WHITE)
                    .id(3)
                    .build());

            // The menu has no title. Passing null as the second argument leaves the list's layout
            // manager to the library default.
            new MaterialDialog.Builder(mActivity)
                    .adapter(adapter, null)
                    .show();

        }

        @Override
        public void onPositive2TextClick(View v, int position) {

            // Stores the yes answer on the question and redraws only this row. The bind then reads
            // getMyAnswer to set which pic and text are full and which are faded.
            questions.get(position).setUserAnswer(TelrarelApplication.ANSWER_FOR_2_YES);
            TelrarelFeedAdapter.this.notifyItemChanged(position);

        }

        @Override
        public void onNegative2TextClick(View v, int position) {

            questions.get(position).setUserAnswer(TelrarelApplication.ANSWER_FOR_2_NO);
            TelrarelFeedAdapter.this.notifyItemChanged(position);

        }

        @Override
        public void onPositive2PicClick(View v, int position) {

            questions.get(position).setUserAnswer(TelrarelApplication.ANSWER_FOR_2_YES);
            TelrarelFeedAdapter.this.notifyItemChanged(position);

        }

        @Override
        public void onNegative2PicClick(View v, int position) {

            questions.get(position).setUserAnswer(TelrarelApplication.ANSWER_FOR_2_NO);
            TelrarelFeedAdapter.this.notifyItemChanged(position);

        }

        @Override
        public void onPositive3TextClick(View v, int position) {

            // Three-way questions use their own constants. The bind's three-answer switch then
            // gives full opacity to the chosen option and 0.3 alpha to the other two.
            questions.get(position).setUserAnswer(TelrarelApplication.ANSWER_FOR_3_YES);
            TelrarelFeedAdapter.this.notifyItemChanged(position);

        }

        @Override
        public void onNegative3TextClick(View v, int position) {

            questions.get(position).setUserAnswer(TelrarelApplication.ANSWER_FOR_3_NO);
            TelrarelFeedAdapter.this.notifyItemChanged(position);

        }

        @Override
        public void onPositive3PicClick(View v, int position) {

            questions.get(position).setUserAnswer(TelrarelApplication.ANSWER_FOR_3_YES);
            TelrarelFeedAdapter.this.notifyItemChanged(position);

        }

        @Override
        public void onNegative3PicClick(View v, int position) {

            questions.get(position).setUserAnswer(TelrarelApplication.ANSWER_FOR_3_NO);
            TelrarelFeedAdapter.this.notifyItemChanged(position);

        }

        @Override
        public void onDontcare3PicClick(View v, int position) {

            // Both the pic tap and the text tap of the middle option store ANSWER_FOR_3_DONTCARE.
            questions.get(position).setUserAnswer(TelrarelApplication.ANSWER_FOR_3_DONTCARE);
            TelrarelFeedAdapter.this.notifyItemChanged(position);

        }

        @Override
        public void onDontcare3TextClick(View v, int position) {

            questions.get(position).setUserAnswer(TelrarelApplication.ANSWER_FOR_3_DONTCARE);
            TelrarelFeedAdapter.this.notifyItemChanged(position);

        }

        @Override
        public void onAnswersClick(View v, int position) {

            // Checks run in order. A hidden recipient list blocks non-creators first. The creator,
            // or anyone on an open question, then goes to the answers screen. Closed and partial
            // questions show different toasts, and any other privilege type does nothing.
            TelrarelQuestion mQuestion = questions.get(position);
            if(mQuestion.isHiddenRecipients() && !mQuestion.isUserCreator()){

                TelrarelApplication.sendToast(mContext.getResources().getString(R.string.privilege_string_2));
            }
            else if(mQuestion.isUserCreator() || mQuestion.getPrivType() == TelrarelApplication.PRIV_TYPE_OPEN){

                Intent intent = new Intent(mActivity, TelrarelUserAnswersActivity.class);
                intent.putExtra("question_id", mQuestion.getID());
                // Needed because the activity is started through mContext rather than through an
                // Activity, and Android requires a new-task flag for that.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
            else if(mQuestion.getPrivType() == TelrarelApplication.PRIV_TYPE_CLOSED){

                TelrarelApplication.sendToast(mContext.getResources().getString(R.string.privilege_string_2));
            }
            else if(mQuestion.getPrivType() == TelrarelApplication.PRIV_TYPE_PARTIAL){

                TelrarelApplication.sendToast(mContext.getResources().getString(R.string.privilege_string_4));
            }
        }

        @Override
        public void onShareClick(View v, int position) {

            final TelrarelQuestion mQuestion = questions.get(position);

            // Uses the same condition the bind uses to dim the share control to 0.2 alpha and make
            // it unclickable, so a tap that still arrives gets a toast instead of the menu.
            if(!mQuestion.getShareable() && !mQuestion.isUserCreator()){

                TelrarelApplication.sendToast(mContext.getResources()
                        .getString(R.string.notifications_no_permission_to_share));
            }
            else {

                MaterialSimpleListAdapter.Callback adapterListener = new MaterialSimpleListAdapter.Callback() {
                    @Override
                    public void onMaterialListItemSelected(MaterialDialog dialog, int indx, MaterialSimpleListItem item) {

                        // Option 1 posts the question to the current user's own public feed group.
                        // The database writes wait for the short link, because the post stores it
                        // as "deeplink".
                        if (item.getId() == 1) {

                            // For example, a user ID "u1" gives group_id "public_feed_u1" and
                            // recipient key "group:public_feed_u1", which is the same
                            // "group:public_feed" prefix that the follow-up menu strips out.
                            final String             group_id = "public_feed_" + TelrarelApplication.User.getID();
                            final String recipient_contact_id = "group:" + group_id;

                            // The display name is the user's name, the possessive postfix, a space
                            // and the capitalised word for feed, all taken from resources.
                            final String recipient_display_name = TelrarelApplication.User.getName()
                                    + mActivity.getString(R.string.belongs_to_postfix)
                                    + " " + mActivity.getString(R.string.feed_capital);

                            // The map is final so the link callback can finish it. The time and
                            // IDs are fixed now, at tap time, and "deeplink" is added only when
                            // the link arrives.
                            final Map<String, Object> postedQuestion = new HashMap<>();

                            postedQuestion.put("time_posted", new org.joda.time.Instant().toString());
                            postedQuestion.put("question_id", mQuestion.getID());
                            postedQuestion.put("shared_by", TelrarelApplication.User.getID());
                            postedQuestion.put("sender_id", TelrarelApplication.User.getID());

                            // Business fields are added only when the user has a default business
                            // ID. The entry is looked up in the user's business map by that ID.
                            if(!TelrarelApplication.User.getDefaultBusinessID().equals("")){

                                TelrarelBusiness business =
                                        TelrarelApplication.User.getBusinesses().get(TelrarelApplication.User.getDefaultBusinessID());

                                postedQuestion.put("business", true);
                                // Group members read this node, so the services' keys stay in
                                // business_entities/<business_id> and only the business is named.
                                postedQuestion.put("business_id", business.getBusiness_id());

                                // Chooses the email service tag by whether the business has its
                                // own API key. A non-empty key picks the first tag plus that
                                // business's domain; an empty key picks the other tag and no
                                // domain.
                                if(!business.getMailgun_api_key().equals("")) {
                                    postedQuestion.put("email_service", "mailgun");
                                    postedQuestion.put("mailgun_domain", business.getMailgun_domain());
                                }
                                else{
                                    postedQuestion.put("email_service", "sendgrid");
                                }
                                // SMS fields are written only when the business has an account
                                // SID. Otherwise no sms_service key appears at all.
                                if(!business.getTwilio_account_sid().equals("")){
                                    postedQuestion.put("sms_service", "twilio");
                                    postedQuestion.put("twilio_account_sid", business.getTwilio_account_sid());
                                    postedQuestion.put("twilio_phone_number", business.getTwilio_phone_number());
                                }
                            }

                            // Custom metadata values are strings, so the numeric generation is
                            // converted with Long.toString. The same six keys are built again for
                            // the external share option below.
                            final ContentMetadata metadata = new ContentMetadata();
                            metadata.addCustomMetadata("question_id", mQuestion.getID());
                            metadata.addCustomMetadata("sender_name", TelrarelApplication.User.getName());
                            metadata.addCustomMetadata("sender_id", TelrarelApplication.User.getID());
                            metadata.addCustomMetadata("sender_email", TelrarelApplication.User.getEmail());
                            metadata.addCustomMetadata("origin", TelrarelApplication.Origin);
                            metadata.addCustomMetadata("generation", Long.toString(TelrarelApplication.Generation));

                            // The canonical identifier is "question/" plus the ID, for example
                            // "question/q42", so links for the same question share one identifier.
                            BranchUniversalObject buo = new BranchUniversalObject()
                                    .setCanonicalIdentifier("question/" + mQuestion.getID())
                                    .setContentMetadata(metadata);

                            LinkProperties linkProperties = new LinkProperties()
                                    .setChannel("App Group")
                                    .setFeature("question_post");

                            // generateShortUrl works asynchronously. The writes and the analytics
                            // event run only in the callback and only when error is null; if link
                            // creation fails, nothing is written and the user sees no message.
                            buo.generateShortUrl(TelrarelApplication.mContext, linkProperties,
                                                 new Branch.BranchLinkCreateListener() {
                                                     @Override
                                                     public void onLinkCreate(String url, BranchError error) {

                                                         if (error == null) {
                                                             postedQuestion.put("deeplink", url);
                                                             // push() creates a new unique child key, so sharing
                                                             // the same question twice adds two group_feed
                                                             // entries. The recipients entry is keyed by the
                                                             // group string, so setValue leaves only one.
                                                             TelrarelApplication.firebaseRef.child("group_feed").child(group_id).push().setValue(postedQuestion);
                                                             TelrarelApplication.firebaseRef.child("question_recipients").child(mQuestion.getID()).child(recipient_contact_id).setValue(recipient_display_name);
                                                             TelrarelApplication.ReportEvent("QuestionSharedFeed");
                                                         }
                                                     }
                                                 });
                        } else if (item.getId() == 2) {

                            // Starts the share screen first and then posts the question as a
                            // sticky event. EventBus keeps sticky events, so the screen still
                            // receives the question when it registers after it is created.
                            Intent intent = new Intent(mContext, TelrarelShareQuestionActivity.class);
                            mActivity.startActivity(intent);
                            EventBus.getDefault().postSticky(new TelrarelEventSendQuestionUp(mQuestion));
                            TelrarelApplication.ReportEvent("QuestionSharedPeople");
                            // Sends an AppsFlyer af_share event with content type "Question". It
                            // fires when the screen opens, not when a share is completed.
                            Map<String, Object> eventValues = new HashMap<String, Object>();
                            eventValues.put("af_content_type", "Question");
                            AppsFlyerLib.getInstance().trackEvent(mContext.getApplicationContext(),
                                    "af_share", eventValues);
                        } else if (item.getId() == 3) {

                            // Builds the same metadata as option 1 but leaves the link without a
                            // channel. The feature name depends on whether the user created the
                            // question.
                            final ContentMetadata metadata = new ContentMetadata();
                            metadata.addCustomMetadata("question_id", mQuestion.getID());
                            metadata.addCustomMetadata("sender_name", TelrarelApplication.User.getName());
                            metadata.addCustomMetadata("sender_id", TelrarelApplication.User.getID());
                            metadata.addCustomMetadata("sender_email", TelrarelApplication.User.getEmail());
                            metadata.addCustomMetadata("origin", TelrarelApplication.Origin);
                            metadata.addCustomMetadata("generation", Long.toString(TelrarelApplication.Generation));

                            BranchUniversalObject buo = new BranchUniversalObject()
                                    .setCanonicalIdentifier("question/" + mQuestion.getID())
                                    .setContentMetadata(metadata);

                            LinkProperties linkProperties = new LinkProperties();

                            if(mQuestion.isUserCreator()){
                                linkProperties.setFeature("question_post");
                            }
                            else{
                                linkProperties.setFeature("question_share");
                            }

                            // Two message templates are used. The creator's reads share_1, ", '",
                            // the question text, "'.", a blank line and share_2. Anyone else's
                            // puts the creator's name after share_3. For a question "Lunch?" the
                            // text contains ", 'Lunch?'." followed by the blank line.
                            final String recipient_string = mQuestion.isUserCreator() ?
                                    mContext.getResources().getString(R.string.message_question_share_1) + ", '" +
                                            mQuestion.getQuestion() + "'.\n\n" +
                                            mContext.getResources().getString(R.string.message_question_share_2) :
                                    mContext.getResources().getString(R.string.message_question_share_3) +
                                            mQuestion.getCreatorName() + ", '" +
                                            mQuestion.getQuestion() + "'.\n\n" +
                                            mContext.getResources().getString(R.string.message_question_share_4);

                            final String subject = TelrarelApplication.User.getName() + " " +
                                    mContext.getResources().getString(R.string.email_title_new_question);

                            buo.generateShortUrl(TelrarelApplication.mContext, linkProperties,
                                                 new Branch.BranchLinkCreateListener() {
                                                     @Override
                                                     public void onLinkCreate(String url, BranchError error) {

                                                         if (error == null) {

                                                             Map<String, Object> user_update = new HashMap<>();
                                                             // The share counter is raised in memory and the
                                                             // whole new value is written with updateChildren,
                                                             // only after a link was created successfully.
                                                             TelrarelApplication.contentShared += 1;
                                                             user_update.put("content_shared", TelrarelApplication.contentShared);
                                                             TelrarelApplication.firebaseRef.child("users").child(TelrarelApplication.User.getID()).updateChildren(user_update);

                                                             Intent intent = new Intent();
                                                             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                             intent.setAction(Intent.ACTION_SEND);

                                                             // The shared text is the message, a space and the
                                                             // short URL. The subject is the user's name followed
                                                             // by the new-question title string. The chooser lets
                                                             // the user pick the app to send it with.
                                                             intent.putExtra(Intent.EXTRA_TEXT, recipient_string + " " + url);
                                                             intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                                             intent.setType("text/plain");
                                                             mActivity.startActivity(Intent.createChooser(intent,
                                                                     mContext.getResources().getText(R.string.share_using)));
                                                         }

                                                     }
                                                 });
                            // These two events run as soon as the link is requested, without
                            // waiting for onLinkCreate.
                            TelrarelApplication.ReportEvent("QuestionSharedExternal");
                            Map<String, Object> eventValues = new HashMap<String, Object>();
                            eventValues.put("af_content_type", "Question");
                            AppsFlyerLib.getInstance().trackEvent(mContext.getApplicationContext(),
                                    "af_share", eventValues);
                        }
                        // Closes the menu for every item, including IDs that no branch above
                        // handles.
                        dialog.dismiss();
                    }
                };

                MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(adapterListener);

                adapter.add(new MaterialSimpleListItem.Builder(mContext)
                        .content(R.string.share_dialog_public_feed)
                        .icon(R.drawable.send_to_my_feed_dialog)
                        .iconPaddingDp(12)
                        .backgroundColor(Color.WHITE)
                        .id(1)
                        .build());

                adapter.add(new MaterialSimpleListItem.Builder(mContext)
                        .content(R.string.share_dialog_specific_people)
                        .icon(R.drawable.send_to_specific_people_dialog)
                        .iconPaddingDp(12)
                        .backgroundColor(Color.WHITE)
                        .id(2)
                        .build());

                adapter.add(new MaterialSimpleListItem.Builder(mContext)
                        .content(R.string.share_dialog_in_other_networks)
                        .icon(R.drawable.meeting_dialog)
                        .iconPaddingDp(12)
                        .backgroundColor(Color.WHITE)
                        .id(3)
                        .build());

                // Unlike the settings and follow-up menus, this menu has a title. Its three
                // entries use IDs 1 to 3 in the order shown.
                new MaterialDialog.Builder(mActivity)
                        .title(R.string.share_dialog_title)
                        .adapter(adapter, null)
                        .show();

            }
        }

        @Override
        public void onFollowupClick(View v, int position) {

            // Builds a follow-up menu whose entries depend on who created the question and on how
            // many recipients it has. The chosen entry becomes an EventBus event or opens the
            // creation screen.
            final TelrarelQuestion mQuestion = questions.get(position);

            MaterialSimpleListAdapter.Callback adapterListener = new MaterialSimpleListAdapter.Callback() {
                @Override
                public void onMaterialListItemSelected(MaterialDialog dialog, int indx, MaterialSimpleListItem item) {

                    // Option 1 is the only one that passes the question's ID along with the
                    // recipients. Options 2 and 3 pass an empty string.
                    if(item.getId() == 1){

                        Map<String, String> mRecipients = new HashMap<>();

                        // Copies the recipients into a new map, so the put and remove calls below
                        // never change the question's own recipient map.
                        Iterator it = mQuestion.getQuestionRecipients().entrySet().iterator();
                        while(it.hasNext()){

                            Map.Entry pair = (Map.Entry) it.next();
                            mRecipients.put((String) pair.getKey(), (String) pair.getValue());
                        }

                        // The order matters: the creator is added first and the current user
                        // removed after. For example, when user "u1" follows up on their own
                        // question, "user:u1" is added and then removed.
                        mRecipients.put("user:" + mQuestion.getCreatorID(), mQuestion.getCreatorName());
                        mRecipients.remove("user:" + TelrarelApplication.User.getID());

                        // Removes own-feed group entries through the iterator. Removing through
                        // the map while iterating over it would throw
                        // ConcurrentModificationException.
                        Iterator recipientIterator = mRecipients.entrySet().iterator();
                        while(recipientIterator.hasNext()){

                            Map.Entry pair = (Map.Entry) recipientIterator.next();

                            String key = (String) pair.getKey();
                            if (key.startsWith("group:public_feed")) {

                                recipientIterator.remove();
                            }
                        }

                        EventBus.getDefault().post(new TelrarelEventNewQuestion(mRecipients, mQuestion.getID()));
                    }
                    else if(item.getId() == 2){

                        Map<String, String> mRecipients = new HashMap<>();

                        // For a shared question the new question goes to the person who shared it,
                        // but under the creator's name, because getCreatorName is used in both
                        // branches.
                        if(mQuestion.isSharedQuestion()) {
                            mRecipients.put("user:" + mQuestion.getSharedByID(), mQuestion.getCreatorName());
                        }
                        else{
                            mRecipients.put("user:" + mQuestion.getCreatorID(), mQuestion.getCreatorName());
                        }

                        EventBus.getDefault().post(new TelrarelEventNewQuestion(mRecipients,""));
                    }
                    else if(item.getId() == 3){

                        // Works like option 1, but keeps public feed groups in the map and passes
                        // no question ID.
                        Map<String, String> mRecipients = new HashMap<>();

                        Iterator it = mQuestion.getQuestionRecipients().entrySet().iterator();
                        while(it.hasNext()){

                            Map.Entry pair = (Map.Entry) it.next();
                            mRecipients.put((String) pair.getKey(), (String) pair.getValue());
                        }
                        mRecipients.put("user:" + mQuestion.getCreatorID(), mQuestion.getCreatorName());
                        mRecipients.remove("user:" + TelrarelApplication.User.getID());

                        EventBus.getDefault().post(new TelrarelEventNewQuestion(mRecipients,""));
                    }
                    else if(item.getId() == 4){

                        // Both clone options copy the question with the copy constructor and post
                        // it sticky after starting the creation screen. The boolean in the event
                        // is false here and true for option 5.
                        TelrarelQuestion mClonedQuestion = new TelrarelQuestion(mQuestion);
                        Intent intent = new Intent(mActivity, TelrarelQuestionCreationActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        EventBus.getDefault().postSticky(new TelrarelEventSendClonedQuestionUp(mClonedQuestion, false));
                    }
                    else if(item.getId() == 5){

                        TelrarelQuestion mClonedQuestion = new TelrarelQuestion(mQuestion);
                        Intent intent = new Intent(mActivity, TelrarelQuestionCreationActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        EventBus.getDefault().postSticky(new TelrarelEventSendClonedQuestionUp(mClonedQuestion, true));
                    }
                    dialog.dismiss();

                }
            };

            MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(adapterListener);

            // The empty branch leaves out option 1 when recipients are hidden and the viewer is
            // neither the creator nor a DB admin.
            if(mQuestion.isHiddenRecipients() && !mQuestion.isUserCreator() && !TelrarelApplication.User.isDBAdmin()){
                ;
            }
            else{
                adapter.add(new MaterialSimpleListItem.Builder(mContext)
                        .content(R.string.dialog_option_followup_question)
                        .icon(R.drawable.followup_question)
                        .iconPaddingDp(12)
                        .backgroundColor(Color.WHITE)
                        .id(1)
                        .build());
            }

            // For non-creators: with hidden recipients and no admin rights, only "to sender" (ID
            // 2) is shown. With exactly one recipient, ID 2 is labelled with the creator's name.
            // Otherwise both ID 2 and "to all" (ID 3) are shown.
            if(!mQuestion.isUserCreator()) {

                if (mQuestion.isHiddenRecipients() && !TelrarelApplication.User.isDBAdmin()) {

                    adapter.add(new MaterialSimpleListItem.Builder(mContext)
                            .content(R.string.dialog_option_new_question_to_sender)
                            .icon(R.drawable.new_question_to_sender)
                            .iconPaddingDp(12)
                            .backgroundColor(Color.WHITE)
                            .id(2)
                            .build());

                } else if(mQuestion.getQuestionRecipients().size() == 1){

                    String str = mContext.getResources().getString(R.string.dialog_option_new_question_to_one_recipient) + " " + mQuestion.getCreatorName();

                    adapter.add(new MaterialSimpleListItem.Builder(mContext)
                            .content(str)
                            .icon(R.drawable.new_question_to_sender)
                            .iconPaddingDp(12)
                            .backgroundColor(Color.WHITE)
                            .id(2)
                            .build());
                }
                else{
                    adapter.add(new MaterialSimpleListItem.Builder(mContext)
                            .content(R.string.dialog_option_new_question_to_sender)
                            .icon(R.drawable.new_question_to_sender)
                            .iconPaddingDp(12)
                            .backgroundColor(Color.WHITE)
                            .id(2)
                            .build());

                    adapter.add(new MaterialSimpleListItem.Builder(mContext)
                            .content(R.string.dialog_option_new_question_to_all_recipients)
                            .icon(R.drawable.new_question_to_all_recipients)
                            .iconPaddingDp(12)
                            .backgroundColor(Color.WHITE)
                            .id(3)
                            .build());
                }
            }
            else{
                // For the creator: more than one recipient offers "to all" (ID 3). Exactly one
                // offers ID 3 labelled with that recipient's display name. With no recipients
                // nothing is added here, leaving only option 1.
                if(mQuestion.getQuestionRecipients().size() > 1){

                    adapter.add(new MaterialSimpleListItem.Builder(mContext)
                            .content(R.string.dialog_option_new_question_to_all_recipients)
                            .icon(R.drawable.new_question_to_all_recipients)
                            .iconPaddingDp(12)
                            .backgroundColor(Color.WHITE)
                            .id(3)
                            .build());
                }
                else if(mQuestion.getQuestionRecipients().size() == 1){

                    Iterator it = mQuestion.getQuestionRecipients().entrySet().iterator();
                    // With a size of exactly 1 the first entry is the only one, so next() cannot
                    // run out.
                    Map.Entry pair = (Map.Entry) it.next();

                    String str = mContext.getResources().getString(R.string.dialog_option_new_question_to_one_recipient)
                            + " " + (String)pair.getValue();

                    adapter.add(new MaterialSimpleListItem.Builder(mContext)
                            .content(str)
                            .icon(R.drawable.new_question_to_sender)
                            .iconPaddingDp(12)
                            .backgroundColor(Color.WHITE)
                            .id(3)
                            .build());
                }
            }

            new MaterialDialog.Builder(mActivity)
                    .adapter(adapter, null)
                    .show();
        }

        @Override
        public void onFollowupIndicatorClick(View v, int position) {

            TelrarelQuestion mQuestion = questions.get(position);
            // getFollowup holds the ID of the question this one follows. The lookup returns -1
            // when that question is not in the loaded feed, and then the tap does nothing.
            String fq_id = mQuestion.getFollowup();
            int scroll_position = TelrarelApplication.findQuestionIndexByID(fq_id);
            if(scroll_position != -1) {

                // The scroll itself is left to whoever subscribes to TelrarelEventScrollToQuestion
                // on the bus.
                EventBus.getDefault().post(new TelrarelEventScrollToQuestion(scroll_position));
            }
        }

        @Override
        public void onLocationClick(View v, int position) {

            TelrarelQuestion mQuestion = questions.get(position);
            // Builds a geo URI with the place name as the query. For example, latitude 32.1,
            // longitude 34.8 and place "Cafe X" give "geo:32.1,34.8?q=Cafe%20X", because
            // Uri.encode turns the space into %20.
            Uri gmmIntentUri = Uri.parse("geo:" + mQuestion.getPlaceLat() + "," + mQuestion.getPlaceLng() +
                    "?q=" + Uri.encode(mQuestion.getPlace()));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

            // Attempt to start an activity that can handle the Intent
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Restricts the intent to the maps app package named here. If no installed app
            // resolves it, the tap is ignored rather than risking an ActivityNotFoundException.
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(mContext.getPackageManager()) != null) {
                mContext.startActivity(mapIntent);
            }
        }

        @Override
        public void onQuestionTypeClick(View v, int position) {

            final TelrarelQuestion mQuestion = questions.get(position);
            final TelrarelUser     user      = mQuestion.getCreator();

            // The creator is read before this check, but only DB admins get the console menu.
            // Every other user's tap returns here.
            if(!TelrarelApplication.User.isDBAdmin()){
                return;
            }

            //the callback for handling list item clicks
            MaterialSimpleListAdapter.Callback adapterListener = new MaterialSimpleListAdapter.Callback() {
                @Override
                public void onMaterialListItemSelected(MaterialDialog dialog, int indx, MaterialSimpleListItem item) {

                    // Each ID opens an admin console page through TelrarelEventOpenLink. The path
                    // ends with the question ID, the creator's ID, both, or for ID 9 the creator's
                    // ID and this feed entry ID. ID 13 adds no ID at all.
                    if (item.getId() == 1) {

                        String url = "https://db-console.example/questions/" + mQuestion.getID();
                        EventBus.getDefault().post(new TelrarelEventOpenLink(url));
                    } else if (item.getId() == 2) {

                        String url = "https://db-console.example/question_answers/" + mQuestion.getID();
                        EventBus.getDefault().post(new TelrarelEventOpenLink(url));

                    } else if (item.getId() == 3) {

                        String url = "https://db-console.example/question_user_answers/" + mQuestion.getID();
                        EventBus.getDefault().post(new TelrarelEventOpenLink(url));

                    } else if (item.getId() == 4) {

                        String url = "https://db-console.example/question_recipients/" + mQuestion.getID();
                        EventBus.getDefault().post(new TelrarelEventOpenLink(url));

                    } else if (item.getId() == 5) {

                        String url = "https://db-console.example/question_users/" + mQuestion.getID();
                        EventBus.getDefault().post(new TelrarelEventOpenLink(url));

                    } else if (item.getId() == 6) {

                        String url = "https://db-console.example/question_pics/" + mQuestion.getID();
                        EventBus.getDefault().post(new TelrarelEventOpenLink(url));

                    } else if (item.getId() == 7) {

                        String url = "https://db-console.example/question_chat/" + mQuestion.getID();
                        EventBus.getDefault().post(new TelrarelEventOpenLink(url));

                    } else if (item.getId() == 8) {

                        String url = "https://db-console.example/users/" + user.getID();
                        EventBus.getDefault().post(new TelrarelEventOpenLink(url));

                    } else if (item.getId() == 9) {

                        String url = "https://db-console.example/user_feed/" + user.getID() + "/" + mQuestion.getFeedEntryID();
                        EventBus.getDefault().post(new TelrarelEventOpenLink(url));

                    } else if (item.getId() == 10) {

                        String url = "https://db-console.example/user_groups/" + user.getID();
                        EventBus.getDefault().post(new TelrarelEventOpenLink(url));

                    } else if (item.getId() == 11) {

                        String url = "https://db-console.example/user_mute_list/" + user.getID();
                        EventBus.getDefault().post(new TelrarelEventOpenLink(url));

                    } else if (item.getId() == 12) {

                        String url = "https://db-console.example/user_resolution_tables/" + user.getID();
                        EventBus.getDefault().post(new TelrarelEventOpenLink(url));

                    } else if (item.getId() == 13) {

                        String url = "https://db-console.example/user_ids/";
                        EventBus.getDefault().post(new TelrarelEventOpenLink(url));
                    } else if (item.getId() == 14) {

                        String url = "https://db-console.example/question_answer_feed/" + mQuestion.getID();
                        EventBus.getDefault().post(new TelrarelEventOpenLink(url));
                    } else if (item.getId() == 15) {

                        String url = "https://db-console.example/question_recent_user_answers/" + mQuestion.getID() + "/" + user.getID();
                        EventBus.getDefault().post(new TelrarelEventOpenLink(url));
                    }

                    dialog.dismiss();

                }
            };

            MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(adapterListener);

            // The display order is 1, 8, 2, 3, 15, 14, 4 to 7, then 9 to 13. The callback matches
            // on ID rather than position, so entries can be reordered without changing what they
            // open.
            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(mContext.getString(R.string.dialog_review_db_question) + " " + mQuestion.getID())
                    .backgroundColor(Color.WHITE)
                    .id(1)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(mContext.getString(R.string.dialog_review_db_users) + " " + user.getID())
                    .backgroundColor(Color.WHITE)
                    .id(8)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(R.string.dialog_review_db_question_answers)
                    .backgroundColor(Color.WHITE)
                    .id(2)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(R.string.dialog_review_db_question_user_answers)
                    .backgroundColor(Color.WHITE)
                    .id(3)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(R.string.dialog_review_db_question_recent_user_answers)
                    .backgroundColor(Color.WHITE)
                    .id(15)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(R.string.dialog_review_db_questions_answer_feed)
                    .backgroundColor(Color.WHITE)
                    .id(14)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(R.string.dialog_review_db_question_recipients)
                    .backgroundColor(Color.WHITE)
                    .id(4)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(R.string.dialog_review_db_question_users)
                    .backgroundColor(Color.WHITE)
                    .id(5)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(R.string.dialog_review_db_question_pics)
                    .backgroundColor(Color.WHITE)
                    .id(6)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(R.string.dialog_review_db_question_chat)
                    .backgroundColor(Color.WHITE)
                    .id(7)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(R.string.dialog_review_db_user_feed)
                    .backgroundColor(Color.WHITE)
                    .id(9)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(R.string.dialog_review_db_user_groups)
                    .backgroundColor(Color.WHITE)
                    .id(10)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(R.string.dialog_review_db_user_mute_list)
                    .backgroundColor(Color.WHITE)
                    .id(11)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(R.string.dialog_review_db_user_resolution_tables)
                    .backgroundColor(Color.WHITE)
                    .id(12)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(mContext)
                    .content(R.string.dialog_review_db_user_ids)
                    .backgroundColor(Color.WHITE)
                    .id(13)
                    .build());

            new MaterialDialog.Builder(mActivity)
                    .adapter(adapter, null)
                    .show();
        }

        @Override
        public void onFollowTextClick(View v, int position) {

            TelrarelQuestion mQuestion = questions.get(position);

            // Unfollows the creator by deleting the user's group entry for "public_feed_<creator>"
            // and its local HiddenGroups key. On redraw the bind finds the key missing and shows
            // the follow button again.
            String group_id = "public_feed_" + mQuestion.getCreatorID();
            TelrarelApplication.firebaseRef.child("user_groups").child(TelrarelApplication.User.getID()).child(group_id).removeValue();
            TelrarelApplication.HiddenGroups.remove(group_id);

            TelrarelFeedAdapter.this.notifyItemChanged(position);
        }

        @Override
        public void onFollowButtonClick(View v, final int position) {

            final TelrarelQuestion mQuestion = questions.get(position);

            // The follow is saved only after VerifyPublicFeed completes. The group entry and the
            // local HiddenGroups key are then set, and the row at the position captured at tap
            // time is redrawn.
            TelrarelApplication.VerifyPublicFeed(mQuestion.getCreatorID(), mQuestion.getCreatorName(), mQuestion.getCreatorPic(), new TelrarelOnCompletedListener() {
                @Override
                public void onCompleted() {

                    String group_id = "public_feed_" + mQuestion.getCreatorID();

                    Map<String, Object> group = new HashMap<>();
                    group.put("added_by", TelrarelApplication.User.getID());
                    // The added_by_name field holds the followed creator's name, while added_by
                    // holds the current user's ID.
                    group.put("added_by_name", mQuestion.getCreatorName());

                    TelrarelApplication.firebaseRef.child("user_groups").child(TelrarelApplication.User.getID()).child(group_id).updateChildren(group);
                    TelrarelApplication.HiddenGroups.put(group_id, true);
                    TelrarelFeedAdapter.this.notifyItemChanged(position);
                }
            });
        }
    };

    /**
     * Returns whichever holder was created last, which may belong to any visible row or to none
     * still on screen.
     */
    public QuestionViewHolder getQuestionViewHolder() {
        return mViewHolder;
    }

    /**
     * Finds every view once and sets this holder as the click listener on many of them. onClick
     * acts only on views whose tag matches one of its strings; the photo views use their own
     * listeners that post EventBus events.
     */
    public static class QuestionViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{

        public CardView cv;
        public TextView question_recipients;
        public TextView question_text;
        public TextView time_text;
        public ImageView person_photo;
        public ImageView answer_pic_image;
        public ImageView edit_pic_image;
        public ImageView remove_pic_image;
        public LinearLayout ll_2_answers;
        private LinearLayout ll_top;
        public LinearLayout negative_2_answers_ll;
        public LinearLayout positive_2_answers_ll;
        public TextView negative_text_2_answers;
        public ImageView negative_pic_2_answers;
        public ImageView positive_pic_2_answers;
        public TextView positive_text_2_answers;
        public TextView positive_2_answers_result;
        public TextView negative_2_answers_result;
        public LinearLayout ll_3_answers;
        public LinearLayout negative_3_answers_ll;
        public LinearLayout dontcare_3_answers_ll;
        public LinearLayout positive_3_answers_ll;
        public TextView negative_text_3_answers;
        public TextView dontcare_text_3_answers;
        public TextView positive_text_3_answers;
        public ImageView negative_pic_3_answers;
        public ImageView dontcare_pic_3_answers;
        public ImageView positive_pic_3_answers;
        public TextView positive_3_answers_result;
        public TextView dontcare_3_answers_result;
        public TextView negative_3_answers_result;
        public ImageView badge_photo;
        public ImageView presence_photo;
        public LinearLayout rating_bar_ll;
        public RatingBar stars_rating_bar;
        public SeekBar regular_rating_bar;
        public TextView rating_result;
        public RecyclerView text_selection_recycler_view;
        public RecyclerView pic_selection_recycler_view;
        public ImageView place_selection_powered_by_google;
        public ImageView place_powered_by_google;
        public LinearLayout answers;
        private TextView answers_text;
        private ImageView answers_icon;
        private ImageView question_settings;
        public LinearLayout share;
        private TextView share_text;
        public LinearLayout followup;
        private TextView followup_text;
        public ImageView followup_indicator;
        private LinearLayout location_ll;
        private TextView location_text;
        private LinearLayout link_ll;
        private ImageView link_icon;
        private TextView link_text;
        private LinearLayout date_tod_ll;
        TextView date_text;
        ImageView date_icon;
        TextView tod_text;
        ImageView tod_icon;
        private View top_separator;
        private View bottom_separator;
        private LinearLayout bottom_ll;
        private LinearLayout answer_pic_ll;
        ImageView question_type;
        private TextView answer_pic_caption;
        public RelativeLayout rl_answer_pic_edit;
        public RelativeLayout rl_question;
        LinearLayout question_chat_ll;
        LinearLayout question_chat_see_all_ll;
        LinearLayout question_chat_message_ll;
        RecyclerView question_chat_recycler_view;
        private TextView question_chat_activity;
        EditText question_chat_message_edit_text;
        ImageView question_chat_send_message;
        private RelativeLayout rl_bottom_counters;
        private TextView read_by_string;
        private TextView amount_comments;
        private ImageView read_by_icon;
        TextView user_follow_text;
        Button user_follow_button;
        RelativeLayout rl_share_indicator;

        /**
         * The listener given at construction, which is the adapter's single mClickListener for
         * every holder.
         */
        public QuestionViewHolderClickListener mClickListener;

        public QuestionViewHolder(View itemView,
                                  QuestionViewHolderClickListener clickListener) {
            super(itemView);
            mClickListener = clickListener;

            // Copies each non-empty edit into the Feed entry at this holder's current position.
            // Empty text is skipped, so clearing the field never erases a saved draft through this
            // watcher.
            editTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if(!s.toString().equals("")) {

                        // getAdapterPosition() returns -1 (RecyclerView.NO_POSITION) while the
                        // holder has no valid position. Returning here avoids calling
                        // Feed.get(-1).
                        if(QuestionViewHolder.this.getAdapterPosition() == -1) return;
                        final TelrarelQuestion mQuestion = TelrarelApplication.Feed.get(QuestionViewHolder.this.getAdapterPosition());
                        if(!s.toString().equals("")){
                            mQuestion.setTempChatMessage(s.toString());}
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            };

            cv = (CardView)itemView.findViewById(R.id.cv);
            cv.setOnClickListener(this);

            question_recipients = (TextView)itemView.findViewById(R.id.question_recipients);
            question_recipients.setOnClickListener(this);

            question_text = (TextView)itemView.findViewById(R.id.question_text);
            question_text.setTypeface(TelrarelApplication.typefaceRobotoItalic);
            question_text.setOnClickListener(this);

            time_text = (TextView)itemView.findViewById(R.id.time_text);
            time_text.setOnClickListener(this);

            person_photo = (ImageView)itemView.findViewById(R.id.person_photo);
            person_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Posts the photo view, the row position, index 0 and the sender-pic type, so
                    // a subscriber can show the photo enlarged.
                    EventBus.getDefault().post(new TelrarelEventEnlargePic(person_photo, QuestionViewHolder.this.getAdapterPosition(),
                            0, TelrarelEventEnlargePic.ENLARGE_PIC_TYPE_SENDER_PIC));
                }
            });

            answer_pic_image = (ImageView)itemView.findViewById(R.id.answer_pic_image);
            answer_pic_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    EventBus.getDefault().post(new TelrarelEventEnlargePic(answer_pic_image, QuestionViewHolder.this.getAdapterPosition(),
                            0, TelrarelEventEnlargePic.ENLARGE_PIC_TYPE_QUESTION_PIC));
                }
            });
            edit_pic_image = (ImageView)itemView.findViewById(R.id.edit_pic_image);
            // The edit and remove picture controls are hidden for every feed card, and the bind
            // never shows them again.
            edit_pic_image.setVisibility(View.GONE);

            remove_pic_image = (ImageView)itemView.findViewById(R.id.remove_pic_image);
            remove_pic_image.setVisibility(View.GONE);

            ll_2_answers = (LinearLayout)itemView.findViewById(R.id.ll_2_answers);
            ll_2_answers.setOnClickListener(this);
            ll_top = (LinearLayout)itemView.findViewById(R.id.ll_top);
            negative_2_answers_ll = (LinearLayout)itemView.findViewById(R.id.negative_2_answers_ll);
            negative_2_answers_ll.setOnClickListener(this);
            positive_2_answers_ll = (LinearLayout)itemView.findViewById(R.id.positive_2_answers_ll);
            positive_2_answers_ll.setOnClickListener(this);
            negative_text_2_answers = (TextView)itemView.findViewById(R.id.negative_text_2_answers);
            negative_text_2_answers.setOnClickListener(this);
            negative_pic_2_answers = (ImageView)itemView.findViewById(R.id.negative_pic_2_answers);
            negative_pic_2_answers.setOnClickListener(this);
            positive_pic_2_answers = (ImageView)itemView.findViewById(R.id.positive_pic_2_answers);
            positive_pic_2_answers.setOnClickListener(this);
            positive_text_2_answers = (TextView)itemView.findViewById(R.id.positive_text_2_answers);
            positive_text_2_answers.setOnClickListener(this);
            positive_2_answers_result = (TextView)itemView.findViewById(R.id.positive_2_answers_result);
            // A null typeface with BOLD keeps the default font family and only makes it bold. The
            // same is done for every result counter.
            positive_2_answers_result.setTypeface(null, android.graphics.Typeface.BOLD);
            negative_2_answers_result = (TextView)itemView.findViewById(R.id.negative_2_answers_result);
            negative_2_answers_result.setTypeface(null, android.graphics.Typeface.BOLD);

            ll_3_answers = (LinearLayout)itemView.findViewById(R.id.ll_3_answers);
            ll_3_answers.setOnClickListener(this);
            negative_3_answers_ll = (LinearLayout)itemView.findViewById(R.id.negative_3_answers_ll);
            negative_3_answers_ll.setOnClickListener(this);
            dontcare_3_answers_ll = (LinearLayout)itemView.findViewById(R.id.dontcare_3_answers_ll);
            dontcare_3_answers_ll.setOnClickListener(this);
            positive_3_answers_ll = (LinearLayout)itemView.findViewById(R.id.positive_3_answers_ll);
            positive_3_answers_ll.setOnClickListener(this);
            negative_text_3_answers = (TextView)itemView.findViewById(R.id.negative_text_3_answers);
            negative_text_3_answers.setOnClickListener(this);
            dontcare_text_3_answers = (TextView)itemView.findViewById(R.id.dontcare_text_3_answers);
            dontcare_text_3_answers.setOnClickListener(this);
            positive_text_3_answers = (TextView)itemView.findViewById(R.id.positive_text_3_answers);
            positive_text_3_answers.setOnClickListener(this);
            negative_pic_3_answers = (ImageView)itemView.findViewById(R.id.negative_pic_3_answers);
            negative_pic_3_answers.setOnClickListener(this);
            dontcare_pic_3_answers = (ImageView)itemView.findViewById(R.id.dontcare_pic_3_answers);
            dontcare_pic_3_answers.setOnClickListener(this);
            positive_pic_3_answers = (ImageView)itemView.findViewById(R.id.positive_pic_3_answers);
            positive_pic_3_answers.setOnClickListener(this);
            positive_3_answers_result = (TextView)itemView.findViewById(R.id.positive_3_answers_result);
            positive_3_answers_result.setTypeface(null, android.graphics.Typeface.BOLD);
            dontcare_3_answers_result = (TextView)itemView.findViewById(R.id.dontcare_3_answers_result);
            dontcare_3_answers_result.setTypeface(null, android.graphics.Typeface.BOLD);
            negative_3_answers_result = (TextView)itemView.findViewById(R.id.negative_3_answers_result);
            negative_3_answers_result.setTypeface(null, android.graphics.Typeface.BOLD);

            badge_photo = (ImageView)itemView.findViewById(R.id.badge_photo);
            presence_photo = (ImageView)itemView.findViewById(R.id.presence_photo);

            rating_bar_ll = (LinearLayout)itemView.findViewById(R.id.rating_bar_ll);
            rating_bar_ll.setOnClickListener(this);
            stars_rating_bar = (RatingBar)itemView.findViewById(R.id.stars_rating_bar);
            regular_rating_bar = (SeekBar)itemView.findViewById(R.id.regular_rating_bar);
            rating_result = (TextView)itemView.findViewById(R.id.rating_result);
            rating_result.setTypeface(TelrarelApplication.typefaceRobotoLight);

            text_selection_recycler_view = (RecyclerView)itemView.findViewById(R.id.text_selection_recycler_view);
            // The nested lists are set to a fixed size, no item animator and a cache of 10 views,
            // since the bind replaces their adapters each time.
            text_selection_recycler_view.setHasFixedSize(true);
            text_selection_recycler_view.setItemAnimator(null);
            text_selection_recycler_view.setItemViewCacheSize(10);
            text_selection_recycler_view.setOnClickListener(this);

            pic_selection_recycler_view = (RecyclerView)itemView.findViewById(R.id.pic_selection_recycler_view);
            pic_selection_recycler_view.setHasFixedSize(true);
            pic_selection_recycler_view.setItemAnimator(null);
            pic_selection_recycler_view.setItemViewCacheSize(10);
            pic_selection_recycler_view.setOnClickListener(this);

            place_selection_powered_by_google = (ImageView)itemView.findViewById(R.id.place_selection_powered_by_google);
            place_powered_by_google = (ImageView)itemView.findViewById(R.id.place_powered_by_google);

            answers = (LinearLayout)itemView.findViewById(R.id.answers);
            answers.setOnClickListener(this);
            answers_text = (TextView)itemView.findViewById(R.id.answers_text);
            answers_text.setTypeface(TelrarelApplication.typefaceRobotoBold);
            answers_icon = (ImageView)itemView.findViewById(R.id.answers_icon);

            question_settings = (ImageView)itemView.findViewById(R.id.question_settings);
            question_settings.setOnClickListener(this);

            share = (LinearLayout)itemView.findViewById(R.id.share);
            share.setOnClickListener(this);
            share_text = (TextView)itemView.findViewById(R.id.share_text);
            share_text.setTypeface(TelrarelApplication.typefaceRobotoBold);

            followup = (LinearLayout)itemView.findViewById(R.id.followup);
            followup.setOnClickListener(this);
            followup_text = (TextView)itemView.findViewById(R.id.followup_text);
            followup_text.setTypeface(TelrarelApplication.typefaceRobotoBold);
            followup_indicator = (ImageView)itemView.findViewById(R.id.followup_indicator);
            followup_indicator.setOnClickListener(this);

            location_ll = (LinearLayout)itemView.findViewById(R.id.location_ll);
            location_ll.setOnClickListener(this);
            location_text = (TextView)itemView.findViewById(R.id.location_text);
            location_text.setTypeface(TelrarelApplication.typefaceRobotoRegular);

            link_ll = (LinearLayout)itemView.findViewById(R.id.link_ll);
            link_icon = (ImageView)itemView.findViewById(R.id.link_icon);
            link_text = (TextView)itemView.findViewById(R.id.link_text);
            link_text.setTypeface(TelrarelApplication.typefaceRobotoRegular);
            // LinkMovementMethod makes links inside the text tappable. The underline flag is added
            // on top of location_text's paint flags.
            link_text.setMovementMethod(LinkMovementMethod.getInstance());
            link_text.setPaintFlags(location_text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            date_tod_ll = (LinearLayout)itemView.findViewById(R.id.date_tod_ll);
            date_text = (TextView)itemView.findViewById(R.id.date_text);
            date_text.setTypeface(TelrarelApplication.typefaceRobotoRegular);
            date_icon = (ImageView)itemView.findViewById(R.id.date_icon);
            tod_text = (TextView)itemView.findViewById(R.id.tod_text);
            tod_text.setTypeface(TelrarelApplication.typefaceRobotoRegular);
            tod_icon = (ImageView)itemView.findViewById(R.id.tod_icon);

            top_separator = itemView.findViewById(R.id.top_separator);
            bottom_separator = itemView.findViewById(R.id.bottom_separator);
            bottom_ll = (LinearLayout)itemView.findViewById(R.id.bottom_ll);
            answer_pic_ll = (LinearLayout)itemView.findViewById(R.id.answer_pic_ll);

            question_type = (ImageView)itemView.findViewById(R.id.question_type);
            question_type.setOnClickListener(this);

            answer_pic_caption = (TextView)itemView.findViewById(R.id.answer_pic_caption);
            answer_pic_caption.setTypeface(TelrarelApplication.typefaceRobotoItalic);

            rl_answer_pic_edit = (RelativeLayout)itemView.findViewById(R.id.rl_answer_pic_edit);
            rl_answer_pic_edit.setVisibility(View.GONE);

            rl_question = (RelativeLayout)itemView.findViewById(R.id.rl_question);

            question_chat_ll = (LinearLayout)itemView.findViewById(R.id.question_chat_ll);
            question_chat_see_all_ll = (LinearLayout)itemView.findViewById(R.id.question_chat_see_all_ll);
            question_chat_message_ll = (LinearLayout)itemView.findViewById(R.id.question_chat_message_ll);
            question_chat_recycler_view = (RecyclerView)itemView.findViewById(R.id.question_chat_recycler_view);
            question_chat_recycler_view.setHasFixedSize(true);
            question_chat_recycler_view.setItemAnimator(null);
            question_chat_recycler_view.setItemViewCacheSize(10);
            question_chat_recycler_view.setOnClickListener(this);
            question_chat_activity = (TextView)itemView.findViewById(R.id.question_chat_activity);

            question_chat_message_edit_text = (EditText)itemView.findViewById(R.id.question_chat_message_edit_text);
            // mutate() gives this field its own copy of the background drawable, so the grey tint
            // does not spread to other views that share the same drawable state.
            question_chat_message_edit_text.getBackground().mutate().setColorFilter(
                    ContextCompat.getColor(TelrarelApplication.mContext, R.color.brand_grayscale_3), PorterDuff.Mode.SRC_ATOP);

            // The watcher is added on focus and removed on blur, so only the focused field copies
            // typing into its question. Text set while the field is unfocused is not recorded.
            question_chat_message_edit_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if(hasFocus){
                        question_chat_message_edit_text.addTextChangedListener(editTextWatcher);
                    }
                    else{
                        question_chat_message_edit_text.removeTextChangedListener(editTextWatcher);
                    }

                }
            });

            question_chat_send_message = (ImageView)itemView.findViewById(R.id.question_chat_send_message);
            question_chat_send_message.setOnClickListener(this);

            rl_bottom_counters =(RelativeLayout)itemView.findViewById(R.id.rl_bottom_counters);
            read_by_string =(TextView)itemView.findViewById(R.id.read_by_string);
            amount_comments =(TextView)itemView.findViewById(R.id.amount_comments);
            read_by_icon =(ImageView)itemView.findViewById(R.id.read_by_icon);

            user_follow_text =(TextView)itemView.findViewById(R.id.user_follow_text);
            user_follow_text.setOnClickListener(this);
            user_follow_button =(Button)itemView.findViewById(R.id.user_follow_button);
            user_follow_button.setOnClickListener(this);
        }

        /**
         * Declared after the constructor but assigned at its start, before the focus listener that
         * reads it is attached.
         */
        TextWatcher editTextWatcher;

        @Override
        public void onClick(View v) {

            // Views with no tag are ignored, including those given this listener only to take
            // taps, such as the card and the nested lists.
            if(v.getTag() == null) return;

            // Each tag string maps to exactly one callback. A tag that matches none of them falls
            // through without any effect.
            if(v.getTag().equals("positive_text_2_answers")){
                mClickListener.onPositive2TextClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("negative_text_2_answers")){
                mClickListener.onNegative2TextClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("positive_pic_2_answers")){
                mClickListener.onPositive2PicClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("negative_pic_2_answers")){
                mClickListener.onNegative2PicClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("positive_text_3_answers")){
                mClickListener.onPositive3TextClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("negative_text_3_answers")){
                mClickListener.onNegative3TextClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("positive_pic_3_answers")){
                mClickListener.onPositive3PicClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("negative_pic_3_answers")){
                mClickListener.onNegative3PicClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("dontcare_pic_3_answers")){
                mClickListener.onDontcare3PicClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("dontcare_text_3_answers")){
                mClickListener.onDontcare3TextClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("answers")){
                mClickListener.onAnswersClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("share")){
                mClickListener.onShareClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("followup")){
                mClickListener.onFollowupClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("followup_indicator")){
                mClickListener.onFollowupIndicatorClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("question_settings")){
                mClickListener.onQuestionSettingsClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("location_ll")){
                mClickListener.onLocationClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("question_type")){
                mClickListener.onQuestionTypeClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("user_follow_text")){
                mClickListener.onFollowTextClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("user_follow_button")){
                mClickListener.onFollowButtonClick(v, getAdapterPosition());
            }
            else if(v.getTag().equals("question_chat_send_message")){
                mClickListener.onChatSendButtonClick(v, getAdapterPosition());
            }


        }
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        // Passing false for attachToRoot lets the RecyclerView attach the view itself, while the
        // parent still supplies the layout parameters.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_item, parent, false);
        // Every holder gets the same mClickListener. The last one created is also kept in
        // mViewHolder.
        mViewHolder = new QuestionViewHolder(v, mClickListener);
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(final QuestionViewHolder qViewHolder, final int position) {

        // The ID and feed entry ID are copied into final locals, because each listener below keeps
        // them and finds the question again by feed entry ID when data arrives.
        final TelrarelQuestion mQuestion = questions.get(position);
        final String id = mQuestion.getID();
        final String feed = mQuestion.getFeedEntryID();
        // For example, the first bind of a question adds it, so add returns true and
        // alreadyListening is false, and the listeners are attached. Scrolling it back into view
        // makes add return false, so alreadyListening is true and no second set is attached. The
        // listener objects below are still built on every bind but are then dropped.
        final boolean alreadyListening = !mListened.add(mQuestion);

        // The local flag is set before the write, so rebinds that happen while the update is in
        // flight do not send it again.
        if(!mQuestion.isRead()){

            mQuestion.setRead(true);

            Map<String, Object> readFlag = new HashMap<String, Object>();
            readFlag.put("read", true);
            TelrarelApplication.firebaseRef.child("user_feed").child(TelrarelApplication.User.getID())
                    .child(mQuestion.getFeedEntryID()).updateChildren(readFlag).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                    // Only after the read flag is saved, and only for non-creators, is the shared
                    // read_by count raised and the user's ID written to question_read_status.
                    if(!mQuestion.isUserCreator()) {
                        TelrarelApplication.firebaseRef.child("questions").child(mQuestion.getID())
                                .child("read_by").runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(MutableData mutableData) {

                                // A missing counter becomes 1, and an existing one, for example 4,
                                // becomes 5. Firebase may call doTransaction again on conflicts,
                                // so concurrent readers are all counted.
                                if (mutableData.getValue() == null) {
                                    mutableData.setValue(1);

                                } else {
                                    Long count = (Long) mutableData.getValue();
                                    mutableData.setValue(count + 1);
                                }
                                return Transaction.success(mutableData);
                            }

                            @Override
                            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                            }
                        });

                        Map<String, Object> readStatus = new HashMap<String, Object>();
                        readStatus.put(TelrarelApplication.User.getID(), true);
                        TelrarelApplication.firebaseRef.child("question_read_status").child(mQuestion.getID()).updateChildren(readStatus);
                    }
                }
            });
        }

        // The bind of the top row posts TelrarelEventNewQuestionViewed each time row 0 is bound,
        // not only the first time.
        if(position == 0) {
            EventBus.getDefault().post(new TelrarelEventNewQuestionViewed());
        }

        // Keeps the question's recipient map in step with question_recipients/<id>. It does not
        // notify the adapter, so the recipient line changes at the next bind.
        ChildEventListener mRecipientsListener = new ChildEventListener() {

            final String qid = id;
            final String qfeed = feed;
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {

                // The position is looked up by feed entry ID on every event, because rows shift as
                // items are removed, and a position captured at bind time could point to another
                // question.
                final int index_recipients = TelrarelApplication.findQuestionIndexByFeedEntryID(qfeed);
                if(index_recipients != -1) {
                    questions.get(index_recipients).addRecipient(dataSnapshot.getKey(), (String) dataSnapshot.getValue());
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                final int index_recipients = TelrarelApplication.findQuestionIndexByFeedEntryID(qfeed);
                if(index_recipients != -1) {
                    questions.get(index_recipients).removeRecipient(dataSnapshot.getKey());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // Each ref and listener pair is stored in both the application-wide map and the question's
        // own map, which is the pair Firebase needs in order to detach the listener later.
        DatabaseReference mQuestionRecipientsRef = TelrarelApplication.firebaseRef.child("question_recipients").child(id);
        if(!alreadyListening) {
            mQuestionRecipientsRef.addChildEventListener(mRecipientsListener);
            TelrarelApplication.childEventListeners.put(mQuestionRecipientsRef, mRecipientsListener);
            mQuestion.ChildEventListeners.put(mQuestionRecipientsRef, mRecipientsListener);
        }

        // Survey questions follow the user's my_answers under the feed entry. Other questions
        // follow question_recent_user_answers for this question and user. Both listeners have the
        // same body.
        if(mQuestion.isSurveyQuestion()){

            ChildEventListener mMyAnswersListener = new ChildEventListener() {

                final String qid = id;
                final String qfeed = feed;

                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {

                    final TelrarelQuestion mChildQuestion = TelrarelApplication.findQuestionByFeedEntryID(qfeed);

                    if(mChildQuestion != null) {

                        int mIndex = TelrarelApplication.findQuestionIndexByFeedEntryID(qfeed);
                        // Each child key is an answer index stored as a string, for example "2",
                        // which Integer.valueOf parses. A non-numeric key throws
                        // NumberFormatException.
                        int mUserAnswer = Integer.valueOf(dataSnapshot.getKey());
                        // The row is redrawn only when the answer's state actually changes. For
                        // example, a replay of an answer already marked locally leaves wasMyAnswer
                        // true and triggers no redraw.
                        boolean wasMyAnswer = mChildQuestion.isMyAnswer(mUserAnswer);
                        mChildQuestion.setMyAnswer(mUserAnswer, true);
                        if(!wasMyAnswer) {
                            TelrarelFeedAdapter.this.notifyItemChanged(mIndex);
                        }
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                    final TelrarelQuestion mChildQuestion = TelrarelApplication.findQuestionByFeedEntryID(qfeed);

                    if(mChildQuestion != null) {

                        int mIndex = TelrarelApplication.findQuestionIndexByFeedEntryID(qfeed);
                        int mUserAnswer = Integer.valueOf(dataSnapshot.getKey());
                        // On removal, only an answer that was marked redraws the row, since
                        // setMyAnswer(false) on an unmarked answer changes nothing visible.
                        boolean wasMyAnswer = mChildQuestion.isMyAnswer(mUserAnswer);
                        mChildQuestion.setMyAnswer(mUserAnswer, false);
                        if(wasMyAnswer) {
                            TelrarelFeedAdapter.this.notifyItemChanged(mIndex);
                        }
                    }
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            DatabaseReference questionUsersRef = TelrarelApplication.firebaseRef.child("user_feed")
                                                 .child(TelrarelApplication.User.getID()).child(mQuestion.getFeedEntryID()).child("my_answers");
            if(!alreadyListening) {
                questionUsersRef.addChildEventListener(mMyAnswersListener);
                TelrarelApplication.childEventListeners.put(questionUsersRef, mMyAnswersListener);
                mQuestion.ChildEventListeners.put(questionUsersRef, mMyAnswersListener);
            }
        }
        else {

            ChildEventListener mRecentAnswersListener = new ChildEventListener() {

                final String qid = id;
                final String qfeed = feed;

                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {

                    final TelrarelQuestion mChildQuestion = TelrarelApplication.findQuestionByFeedEntryID(qfeed);

                    if(mChildQuestion != null) {

                        int mIndex = TelrarelApplication.findQuestionIndexByFeedEntryID(qfeed);
                        int mUserAnswer = Integer.valueOf(dataSnapshot.getKey());
                        boolean wasMyAnswer = mChildQuestion.isMyAnswer(mUserAnswer);
                        mChildQuestion.setMyAnswer(mUserAnswer, true);
                        if(!wasMyAnswer) {
                            TelrarelFeedAdapter.this.notifyItemChanged(mIndex);
                        }
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                    final TelrarelQuestion mChildQuestion = TelrarelApplication.findQuestionByFeedEntryID(qfeed);

                    if(mChildQuestion != null) {

                        int mIndex = TelrarelApplication.findQuestionIndexByFeedEntryID(qfeed);
                        int mUserAnswer = Integer.valueOf(dataSnapshot.getKey());
                        boolean wasMyAnswer = mChildQuestion.isMyAnswer(mUserAnswer);
                        mChildQuestion.setMyAnswer(mUserAnswer, false);
                        if(wasMyAnswer) {
                            TelrarelFeedAdapter.this.notifyItemChanged(mIndex);
                        }
                    }
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            DatabaseReference questionUsersRef = TelrarelApplication.firebaseRef.child("question_recent_user_answers")
                                                    .child(mQuestion.getID()).child(TelrarelApplication.User.getID());
            if(!alreadyListening) {
                questionUsersRef.addChildEventListener(mRecentAnswersListener);
                TelrarelApplication.childEventListeners.put(questionUsersRef, mRecentAnswersListener);
                mQuestion.ChildEventListeners.put(questionUsersRef, mRecentAnswersListener);
            }
        }

        // The empty branch attaches no live answer counts for survey questions seen by
        // non-creators. The bind also hides their result counters.
        if(mQuestion.isSurveyQuestion() && !mQuestion.isUserCreator()){

            ;
        }
        else {
            // listeners
            ChildEventListener mQuestionAnswersReader = new ChildEventListener() {

                final String qid = id;
                final String qfeed = feed;

                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

                    final int index = TelrarelApplication.findQuestionIndexByFeedEntryID(qfeed);
                    if (index != -1) {
                        // The child key is the answer index and "result" holds its count. A
                        // missing result makes the Long cast yield null, and unboxing it throws a
                        // NullPointerException, which the catch below logs.
                        final int question_answer_index = Integer.valueOf(dataSnapshot.getKey());
                        final long current_value = questions.get(index).getAnswerResult(question_answer_index);

                        if(dataSnapshot.child("result") != null){

                            try {
                                long new_value = (Long) dataSnapshot.child("result").getValue();
                                // Only a changed count is written into the question and redraws
                                // the row, so a repeated value causes no redraw.
                                if(new_value != current_value){
                                    questions.get(index).setAnswerResult(question_answer_index, new_value);
                                    TelrarelFeedAdapter.this.notifyItemChanged(index);
                                }
                            }
                            catch (Exception e){
                                Log.d("FeedAdapter","onBindViewHolder: " + e.getMessage());
                            }
                        }
                    }
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            DatabaseReference mQuestionAnswersRef = TelrarelApplication.firebaseRef.child("question_answers").child(id);
            if(!alreadyListening) {
                mQuestionAnswersRef.addChildEventListener(mQuestionAnswersReader);
                TelrarelApplication.childEventListeners.put(mQuestionAnswersRef, mQuestionAnswersReader);
                mQuestion.ChildEventListeners.put(mQuestionAnswersRef, mQuestionAnswersReader);
            }
        }

        if(mQuestion.isChatEnabled()) {
            //** Set listener for question chat messages
            ChildEventListener mQuestionChatListener = new ChildEventListener() {

                final String qid = id;
                final String qfeed = feed;

                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {

                    // Firebase replays every existing message when the listener is attached. When
                    // addMessagetoFeedQuestion returns false the message counts as old, so replays
                    // of messages already held cause no redraw.
                    TelrarelChatMessage chat_message = new TelrarelChatMessage(dataSnapshot);

                    boolean old_message = !chat_message.addMessagetoFeedQuestion(qfeed);

                    int index = TelrarelApplication.findQuestionIndexByFeedEntryID(qfeed);
                    if (index != -1) {
                        if(!old_message) {
                            // Posts TelrarelEventUpdateChatFeed before redrawing this row, so
                            // subscribers holding a chat view can refresh as well.
                            EventBus.getDefault().post(new TelrarelEventUpdateChatFeed());
                            TelrarelFeedAdapter.this.notifyItemChanged(index);
                        }
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                    TelrarelChatMessage chat_message = new TelrarelChatMessage(dataSnapshot);

                    // Removal mirrors the add path: only a removal that changed the question's
                    // message list posts the event and redraws the row.
                    boolean old_message = !chat_message.removeMessagefromFeedQuestion(qfeed);

                    int index = TelrarelApplication.findQuestionIndexByFeedEntryID(qfeed);
                    if (index != -1) {
                        if(!old_message) {
                            EventBus.getDefault().post(new TelrarelEventUpdateChatFeed());
                            TelrarelFeedAdapter.this.notifyItemChanged(index);
                        }
                    }
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            DatabaseReference mQuestionChatRef = TelrarelApplication.firebaseRef.child("question_chat").child(mQuestion.getID());
            if(!alreadyListening) {
                mQuestionChatRef.addChildEventListener(mQuestionChatListener);
                TelrarelApplication.childEventListeners.put(mQuestionChatRef, mQuestionChatListener);
                mQuestion.ChildEventListeners.put(mQuestionChatRef, mQuestionChatListener);
            }

            //** Set listener for question chat activity
            ChildEventListener mQuestionActivityListener = new ChildEventListener() {

                final String qid = id;
                final String qfeed = feed;

                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {

                    // Any added or removed writer leads to reading the whole
                    // question_chat_activity node once, and the activity string is rebuilt from
                    // that full snapshot.
                    final int index = TelrarelApplication.findQuestionIndexByFeedEntryID(qfeed);
                    if (index != -1) {

                        // mQuestion here is the question captured at the bind that attached the
                        // listener, while the row index comes from the feed entry ID lookup.
                        TelrarelApplication.firebaseRef.child("question_chat_activity").child(mQuestion.getID())
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // Only a change redraws the card: the writers already there
                                // when the listener is added are read back one by one.
                                String before = mQuestion.getChatActivityString();
                                mQuestion.updateChatActivityString(dataSnapshot);
                                if (!before.equals(mQuestion.getChatActivityString())) {
                                    TelrarelFeedAdapter.this.notifyItemChanged(index);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                    final int index = TelrarelApplication.findQuestionIndexByFeedEntryID(qfeed);
                    if (index != -1) {

                        TelrarelApplication.firebaseRef.child("question_chat_activity").child(mQuestion.getID())
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // Only a change redraws the card: the writers already there
                                // when the listener is added are read back one by one.
                                String before = mQuestion.getChatActivityString();
                                mQuestion.updateChatActivityString(dataSnapshot);
                                if (!before.equals(mQuestion.getChatActivityString())) {
                                    TelrarelFeedAdapter.this.notifyItemChanged(index);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            DatabaseReference mQuestionActivityRef = TelrarelApplication.firebaseRef.child("question_chat_activity").child(mQuestion.getID());
            if(!alreadyListening) {
                mQuestionActivityRef.addChildEventListener(mQuestionActivityListener);
                TelrarelApplication.childEventListeners.put(mQuestionActivityRef, mQuestionActivityListener);
                mQuestion.ChildEventListeners.put(mQuestionActivityRef, mQuestionActivityListener);
            }
        }

        // handle changes in users
        if(!alreadyListening) {
            // Added only on the first bind, like the database listeners. When the creator's user
            // data changes, the row holding this feed entry is redrawn, for example to update the
            // online dot.
            mQuestion.getCreator().addChangeListener(new TelrarelUser.TelrarelUserChangeListener() {
                @Override
                public void onChanged(TelrarelUser user) {

                    final int index_user = TelrarelApplication.findQuestionIndexByFeedEntryID(feed);
                    if (index_user != -1) {

                        TelrarelFeedAdapter.this.notifyItemChanged(index_user);
                    }
                }
            });
        }

        // Non-survey questions and creators watch amount_ratings. A null value, meaning the node
        // is missing, is ignored rather than read as zero.
        if(!mQuestion.isSurveyQuestion() || mQuestion.isUserCreator()) {

            ValueEventListener mQuestionStatsReader = new ValueEventListener() {

                final String qid = id;
                final String qfeed = feed;

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if(dataSnapshot.getValue() != null) {
                        final int index = TelrarelApplication.findQuestionIndexByFeedEntryID(qfeed);
                        if (index != -1) {
                            long current_value = questions.get(index).getAmountRatings();
                            long new_value = (Long) dataSnapshot.getValue();
                            if (new_value != current_value) {

                                questions.get(index).setAmountRatings(new_value);
                                TelrarelFeedAdapter.this.notifyItemChanged(index);
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            DatabaseReference mStatsRef = TelrarelApplication.firebaseRef.child("questions")
                    .child(mQuestion.getID()).child("amount_ratings");
            if(!alreadyListening) {
                mStatsRef.addValueEventListener(mQuestionStatsReader);
                TelrarelApplication.valueEventListeners.put(mStatsRef, mQuestionStatsReader);
                mQuestion.ValueEventListeners.put(mStatsRef, mQuestionStatsReader);
            }
        }

        // read_by is the counter that the read transaction above raises. A change here updates the
        // count shown in the bottom counters at the next bind.
        if(!mQuestion.isSurveyQuestion() || mQuestion.isUserCreator()) {

            ValueEventListener mQuestionStatsReader_ReadBy = new ValueEventListener() {

                final String qid = id;
                final String qfeed = feed;

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if(dataSnapshot.getValue() != null) {
                        final int index = TelrarelApplication.findQuestionIndexByFeedEntryID(qfeed);
                        if (index != -1) {
                            long current_value = questions.get(index).getAmountRead();
                            long new_value = (Long) dataSnapshot.getValue();

                            if (new_value != current_value) {
                                questions.get(index).setAmountRead(new_value);
                                TelrarelFeedAdapter.this.notifyItemChanged(index);
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            DatabaseReference mStatsRef_ReadBy = TelrarelApplication.firebaseRef.child("questions")
                    .child(mQuestion.getID()).child("read_by");
            if(!alreadyListening) {
                mStatsRef_ReadBy.addValueEventListener(mQuestionStatsReader_ReadBy);
                TelrarelApplication.valueEventListeners.put(mStatsRef_ReadBy, mQuestionStatsReader_ReadBy);
                mQuestion.ValueEventListeners.put(mStatsRef_ReadBy, mQuestionStatsReader_ReadBy);
            }
        }

        // Rating questions also watch the rating count and sum. The card shows
        // getRatingAverageResult rather than either raw value.
        if(mQuestion.isRatingType()) {
            if(!mQuestion.isSurveyQuestion() || mQuestion.isUserCreator()) {

                ValueEventListener mRatingsAmountReader = new ValueEventListener() {

                    final String qid  = id;
                    final String qfeed = feed;

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if(dataSnapshot.getValue() != null) {

                            final int index = TelrarelApplication.findQuestionIndexByFeedEntryID(qfeed);
                            if (index != -1) {
                                long current_value = questions.get(index).getAmountRatings();
                                long new_value = (Long) dataSnapshot.getValue();
                                if (new_value != current_value) {

                                    questions.get(index).setAmountRatings(new_value);
                                    TelrarelFeedAdapter.this.notifyItemChanged(index);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                };
                DatabaseReference mRatingsAmountRef = TelrarelApplication.firebaseRef.child("questions")
                        .child(mQuestion.getID()).child("amount_ratings");
                if(!alreadyListening) {
                    mRatingsAmountRef.addValueEventListener(mRatingsAmountReader);
                    TelrarelApplication.valueEventListeners.put(mRatingsAmountRef, mRatingsAmountReader);
                    mQuestion.ValueEventListeners.put(mRatingsAmountRef, mRatingsAmountReader);
                }

                ValueEventListener mRatingsSumReader = new ValueEventListener() {

                    final String qid = id;
                    final String qfeed = feed;

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if(dataSnapshot.getValue() != null) {
                            final int index = TelrarelApplication.findQuestionIndexByFeedEntryID(qfeed);
                            if (index != -1) {
                                long current_value = questions.get(index).getSumRatings();
                                long new_value = (Long) dataSnapshot.getValue();
                                if (new_value != current_value) {

                                    questions.get(index).setSumRatings(new_value);
                                    TelrarelFeedAdapter.this.notifyItemChanged(index);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                };
                // sum_ratings is read as a Long, like the count, and redraws the row only when it
                // differs from the stored sum.
                DatabaseReference mRatingsSumRef = TelrarelApplication.firebaseRef.child("questions")
                        .child(mQuestion.getID()).child("sum_ratings");
                if(!alreadyListening) {
                    mRatingsSumRef.addValueEventListener(mRatingsSumReader);
                    TelrarelApplication.valueEventListeners.put(mRatingsSumRef, mRatingsSumReader);
                    mQuestion.ValueEventListeners.put(mRatingsSumRef, mRatingsSumReader);
                }
            }
        }

        // The recipient line is rendered from HTML, so markup in the recipient string shows as
        // styling rather than as raw text.
        qViewHolder.question_recipients.setText(ImportedUtils.fromHtml(mQuestion.getRecipientString(false)));
        qViewHolder.question_recipients.setTypeface(TelrarelApplication.typefaceRobotoMedium);

        // An empty question text hides the view. Otherwise the text is rendered from HTML.
        if(mQuestion.getQuestion().equals("")){
            qViewHolder.question_text.setVisibility(View.GONE);
        }
        else {
            qViewHolder.question_text.setVisibility(View.VISIBLE);
            qViewHolder.question_text.setText(ImportedUtils.fromHtml(mQuestion.getQuestion()));
        }
        qViewHolder.time_text.setText(mQuestion.getTimeText());

        // Both follow controls are reset to GONE first, because a reused holder may still show
        // them from another row. A non-creator then sees the button when "public_feed_<creator>"
        // is not in HiddenGroups, or the follow text when it is and the question came from a
        // public feed.
        qViewHolder.user_follow_button.setVisibility(View.GONE);
        qViewHolder.user_follow_text.setVisibility(View.GONE);
        if(!mQuestion.isUserCreator()) {

            String public_group = "public_feed_" + mQuestion.getCreatorID();
            if(!TelrarelApplication.HiddenGroups.containsKey(public_group)){
                String button_text = mContext.getString(R.string.user_follow_button_text) + " "
                                     + mQuestion.getCreatorName();
                qViewHolder.user_follow_button.setText(button_text);
                qViewHolder.user_follow_button.setVisibility(View.VISIBLE);
            }
            else if(mQuestion.isPublicFeedQuestion()){
                qViewHolder.user_follow_text.setVisibility(View.VISIBLE);
            }
        }

        if(!mQuestion.getLink().equals("")){
            qViewHolder.link_ll.setVisibility(View.VISIBLE);
            qViewHolder.link_text.setText(mQuestion.getLink());
        }
        else{
            qViewHolder.link_ll.setVisibility(View.GONE);
        }

        // Three cases: no creator picture and a group ID load the default group avatar; no picture
        // and no group give a drawable made from the creator's name; otherwise the picture is
        // loaded and cropped to a circle.
        if(mQuestion.getCreatorPic().equals("")) {
            if(!mQuestion.getSentToGroupID().equals("")){
                TelrarelApplication.Picasso.load(R.drawable.group_avatar_default)
                        .fit().centerInside().into(qViewHolder.person_photo);
            }
            else{
                qViewHolder.person_photo.setImageDrawable(TelrarelApplication.getTokenziedDrawable(mQuestion.getCreatorName()));
            }
        }
        else{
            TelrarelApplication.Picasso.load(mQuestion.getCreatorPic())
                                     .fit().centerInside()
                                     .transform(new CropCircleTransformation())
                                     .into(qViewHolder.person_photo);
        }

        // A long press starts a new question to the creator and consumes the event. For the
        // creator's own question it returns false, so the press is not consumed.
        qViewHolder.person_photo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if(!mQuestion.isUserCreator()) {
                    Map<String, String> mRecipients = new HashMap<>();
                    mRecipients.put("user:" + mQuestion.getCreatorID(), mQuestion.getCreatorName());
                    EventBus.getDefault().post(new TelrarelEventNewQuestion(mRecipients,""));
                    return true;
                }
                return false;
            }
        });

        // A muted creator shows the red muted badge. Regular, level 0 and level 1 creators, or
        // creators with an empty type resource, show no badge. Any other type loads its resource
        // as a circle.
        if(TelrarelApplication.MuteList.containsKey(mQuestion.getCreatorID())){
            qViewHolder.badge_photo.setVisibility(View.VISIBLE);
            TelrarelApplication.Picasso
                    .load(R.drawable.ic_volume_off_red_700_24dp)
                    .transform(new ImportedPicassoCircleTransform())
                    .fit().centerInside().into(qViewHolder.badge_photo);
        }
        else if(mQuestion.getCreatorType().equals("CONTACT_TYPE_USER_REGULAR") ||
                mQuestion.getCreatorType().equals("CONTACT_TYPE_USER_LEVEL_0") ||
                mQuestion.getCreatorType().equals("CONTACT_TYPE_USER_LEVEL_1") ||
                mQuestion.getCreator().getTypeResourceID().equals("")) {
            qViewHolder.badge_photo.setVisibility(View.GONE);
        }
        else{
            qViewHolder.badge_photo.setVisibility(View.VISIBLE);
            TelrarelApplication.Picasso.load(mQuestion.getCreator().getTypeResourceID())
                    .transform(new ImportedPicassoCircleTransform())
                    .fit().centerInside().into(qViewHolder.badge_photo);
        }

        // The online dot follows getCreator().isOnline() at bind time. The creator change listener
        // above triggers the redraw that refreshes it.
        if(mQuestion.getCreator().isOnline()){
            qViewHolder.presence_photo.setVisibility(View.VISIBLE);
            TelrarelApplication.Picasso.load(R.drawable.dot_online)
                    .transform(new ImportedPicassoCircleTransform())
                    .fit().centerInside().into(qViewHolder.presence_photo);

        }
        else{
            qViewHolder.presence_photo.setVisibility(View.GONE);
        }


        // The whole date and time row is hidden only when both are null. Otherwise the date and
        // the time of day are shown or hidden separately.
        if(mQuestion.getDate() == null && mQuestion.getTOD() == null){

            qViewHolder.date_tod_ll.setVisibility(View.GONE);
        }
        else {
            qViewHolder.date_tod_ll.setVisibility(View.VISIBLE);
            if(mQuestion.getDate() != null) {
                qViewHolder.date_icon.setVisibility(View.VISIBLE);
                qViewHolder.date_text.setVisibility(View.VISIBLE);
                qViewHolder.date_text.setText(mQuestion.getDateString());
            }
            else{
                qViewHolder.date_icon.setVisibility(View.GONE);
                qViewHolder.date_text.setVisibility(View.GONE);
            }
            if(mQuestion.getTOD() != null) {
                qViewHolder.tod_icon.setVisibility(View.VISIBLE);
                qViewHolder.tod_text.setVisibility(View.VISIBLE);
                qViewHolder.tod_text.setText(mQuestion.getTODString());
            }
            else{
                qViewHolder.tod_icon.setVisibility(View.GONE);
                qViewHolder.tod_text.setVisibility(View.GONE);
            }
        }

        // A pictures question always gets the horizontal picture adapter with true as its fourth
        // argument. Any other question shows nothing for 0 pictures, a single image with an
        // optional caption for 1, and the adapter with false for more than 1. A new adapter is
        // built on every bind.
        if(mQuestion.isPicturesQuestion()) {

            qViewHolder.question_type.setImageResource(R.drawable.question_type_pic_selection);
            qViewHolder.answer_pic_ll.setVisibility(View.GONE);
            qViewHolder.pic_selection_recycler_view.setVisibility(View.VISIBLE);
            qViewHolder.pic_selection_recycler_view.setLayoutManager(new LinearLayoutManager(TelrarelApplication.mContext, LinearLayoutManager.HORIZONTAL, false));
            TelrarelPicturesAdapter mPicturesAdapter = new TelrarelPicturesAdapter(mQuestion,
                                                         mActivity, null, true, false);
            qViewHolder.pic_selection_recycler_view.setAdapter(mPicturesAdapter);
            qViewHolder.pic_selection_recycler_view.setVisibility(View.VISIBLE);
        }
        else {
            if (mQuestion.getQuestionPics().size() == 0) {
                qViewHolder.answer_pic_ll.setVisibility(View.GONE);
                qViewHolder.pic_selection_recycler_view.setVisibility(View.GONE);
            } else if (mQuestion.getQuestionPics().size() == 1) {
                qViewHolder.answer_pic_ll.setVisibility(View.VISIBLE);
                qViewHolder.pic_selection_recycler_view.setVisibility(View.GONE);
                TelrarelApplication.Picasso.load(mQuestion.getQuestionPic(0))
                        .into(qViewHolder.answer_pic_image);

                if (mQuestion.getQuestionPicDescription(0).equals("")) {
                    qViewHolder.answer_pic_caption.setVisibility(View.GONE);
                } else {
                    qViewHolder.answer_pic_caption.setVisibility(View.VISIBLE);
                    qViewHolder.answer_pic_caption.setText(mQuestion.getQuestionPicDescription(0));
                }
            } else if (mQuestion.getQuestionPics().size() > 1) {
                qViewHolder.answer_pic_ll.setVisibility(View.GONE);
                qViewHolder.pic_selection_recycler_view.setVisibility(View.VISIBLE);
                qViewHolder.pic_selection_recycler_view.setLayoutManager(new LinearLayoutManager(TelrarelApplication.mContext, LinearLayoutManager.HORIZONTAL, false));
                TelrarelPicturesAdapter mPicturesAdapter = new TelrarelPicturesAdapter(mQuestion,
                        mActivity, null, false, false);
                qViewHolder.pic_selection_recycler_view.setAdapter(mPicturesAdapter);
            }
        }

        // The location text is the place name, followed by the attributions on a new line when
        // there are any.
        if(mQuestion.getPlace().equals("")){

            qViewHolder.location_ll.setVisibility(View.GONE);
        }
        else{
            String location_text =  mQuestion.getPlace();
            if(!mQuestion.getPlaceAttributions().equals("")){
                location_text = location_text + "\n" + mQuestion.getPlaceAttributions();
            }
            qViewHolder.location_text.setText(location_text);
            qViewHolder.location_ll.setVisibility(View.VISIBLE);
        }

        // The indicator appears only when the question follows another one. Tapping it asks for a
        // scroll to that question.
        if(!mQuestion.getFollowup().equals("")){
            qViewHolder.followup_indicator.setVisibility(View.VISIBLE);
        }
        else{
            qViewHolder.followup_indicator.setVisibility(View.GONE);
        }

        // Uses the same test as onShareClick: a non-shareable question seen by a non-creator gets
        // a faded share control that is not clickable.
        if(!mQuestion.getShareable() && !mQuestion.isUserCreator()){
            qViewHolder.share.setAlpha((float) 0.2);
            qViewHolder.share.setClickable(false);
        }
        else{
            qViewHolder.share.setAlpha((float) 1.0);
            qViewHolder.share.setClickable(true);
        }

        // The counters are hidden when there is no chat and no reads, or when recipients are
        // hidden from a non-creator. For example, 0 messages and 3 reads show the counters with
        // the comment count INVISIBLE and the read-by string visible.
        if((mQuestion.getChatMessages().size() == 0 && mQuestion.getAmountRead() == 0) ||
            (mQuestion.isHiddenRecipients() && !mQuestion.isUserCreator())){
            qViewHolder.rl_bottom_counters.setVisibility(View.GONE);
        }
        else {
            qViewHolder.rl_bottom_counters.setVisibility(View.VISIBLE);

            if(mQuestion.getChatMessages().size() == 0){
                // INVISIBLE rather than GONE keeps the empty comment count's space, so the read-by
                // items keep their place in the RelativeLayout.
                qViewHolder.amount_comments.setVisibility(View.INVISIBLE);
            }
            else {
                qViewHolder.amount_comments.setVisibility(View.VISIBLE);

                String comment_text = "";
                // For example, 1 message gives "1 " plus the singular word and 5 messages give "5
                // " plus the plural word.
                if (mQuestion.getChatMessages().size() == 1) {
                    comment_text = Long.toString(mQuestion.getChatMessages().size()) + " " + mContext.getString(R.string.comments_counter_single);
                }
                else if (mQuestion.getChatMessages().size() > 1) {
                    comment_text = Long.toString(mQuestion.getChatMessages().size()) + " " + mContext.getString(R.string.comments_counter_plural);
                }
                qViewHolder.amount_comments.setText(comment_text);
            }

            if(mQuestion.getAmountRead() == 0){
                qViewHolder.read_by_icon.setVisibility(View.INVISIBLE);
                qViewHolder.read_by_string.setVisibility(View.INVISIBLE);
            }
            else {
                qViewHolder.read_by_icon.setVisibility(View.VISIBLE);
                qViewHolder.read_by_string.setVisibility(View.VISIBLE);
                qViewHolder.read_by_string.setText(mQuestion.getReadByString());

                TelrarelApplication.Picasso.load(mQuestion.getReadByIcon()).fit().centerInside().into(qViewHolder.read_by_icon);
            }
        }

        // The answers control is faded for non-creators when the question is not open or its
        // recipients are hidden, matching the cases where onAnswersClick only shows a toast.
        if((mQuestion.getPrivType() != TelrarelApplication.PRIV_TYPE_OPEN) || mQuestion.isHiddenRecipients()){
            if(!mQuestion.isUserCreator()){
                qViewHolder.answers.setAlpha((float) 0.2);
            }
            else{
                qViewHolder.answers.setAlpha((float) 1.0);
            }
        }
        else{
            qViewHolder.answers.setAlpha((float) 1.0);
        }

        if(!mQuestion.isUserCreator() && !mQuestion.isNotification()){
            qViewHolder.question_settings.setVisibility(View.VISIBLE);
        }
        else {
            qViewHolder.question_settings.setVisibility(View.INVISIBLE);
        }

        // The icon follows the privilege type, with anything neither open nor closed treated as
        // partial. Hidden recipients then override it with the no-access icon for non-creators.
        if(mQuestion.getPrivType() == TelrarelApplication.PRIV_TYPE_OPEN){
            qViewHolder.answers_icon.setImageResource(R.drawable.answer_drilldown);
        }
        else if(mQuestion.getPrivType() == TelrarelApplication.PRIV_TYPE_CLOSED){
            qViewHolder.answers_icon.setImageResource(R.drawable.access_none_feed);
        }
        else{
            qViewHolder.answers_icon.setImageResource(R.drawable.access_results_feed);
        }

        if(mQuestion.isHiddenRecipients() && !mQuestion.isUserCreator()) {
            qViewHolder.answers_icon.setImageResource(R.drawable.access_none_feed);
        }

        // Every answer section is hidden first because holders are reused. The branches below then
        // show the one this question needs.
        qViewHolder.ll_2_answers.setVisibility(View.GONE);
        qViewHolder.ll_3_answers.setVisibility(View.GONE);
        qViewHolder.rating_bar_ll.setVisibility(View.GONE);
        qViewHolder.text_selection_recycler_view.setVisibility(View.GONE);
        qViewHolder.place_selection_powered_by_google.setVisibility(View.GONE);

        if(mQuestion.getPlace().equals("")){
            qViewHolder.place_powered_by_google.setVisibility(View.GONE);
        }
        else{
            qViewHolder.place_powered_by_google.setVisibility(View.VISIBLE);
        }

        // Within yes/no types the layout is chosen by answer count. With 2 answers, index 0 is
        // negative and 1 positive; with 3 answers, 0 is negative, 1 is "don't care" and 2 is
        // positive. Any other count shows no answer row.
        if(mQuestion.isYesNoQuestion() || mQuestion.isYesMaybeNoQuestion()){

            if(mQuestion.getAnswers().size() ==2){

                qViewHolder.ll_2_answers.setVisibility(View.VISIBLE);
                qViewHolder.question_type.setImageResource(R.drawable.question_type_2_icons);

                // The counters show when any result is above zero. A zero result stays visible
                // with empty text to keep the row aligned; for example, results 0 and 4 show ""
                // and "4".
                if( mQuestion.getAnswers().get(0).getResult() > 0 ||
                        mQuestion.getAnswers().get(1).getResult() > 0){

                    qViewHolder.negative_2_answers_result.setVisibility(View.VISIBLE);
                    if(mQuestion.getAnswers().get(0).getResult() > 0) {
                        qViewHolder.negative_2_answers_result.setText(String.format(Locale.getDefault(),"%d",
                                mQuestion.getAnswers().get(0).getResult()));
                    }
                    else{
                        qViewHolder.negative_2_answers_result.setText("");
                    }
                    qViewHolder.positive_2_answers_result.setVisibility(View.VISIBLE);
                    if(mQuestion.getAnswers().get(1).getResult() > 0) {
                        qViewHolder.positive_2_answers_result.setText(String.format(Locale.getDefault(),"%d",
                                mQuestion.getAnswers().get(1).getResult()));
                    }
                    else{
                        qViewHolder.positive_2_answers_result.setText("");
                    }
                }
                else{
                    qViewHolder.negative_2_answers_result.setVisibility(View.GONE);
                    qViewHolder.positive_2_answers_result.setVisibility(View.GONE);
                }

                if(!mQuestion.getAnswers().get(0).getIcon().equals("")){
                    qViewHolder.negative_pic_2_answers.setVisibility(View.VISIBLE);
                    TelrarelApplication.Picasso.load(mQuestion.getAnswers().get(0).getIcon())
                            .fit().centerInside().into(qViewHolder.negative_pic_2_answers);
                }
                else{
                    qViewHolder.negative_pic_2_answers.setVisibility(View.GONE);
                }
                if(!mQuestion.getAnswers().get(1).getIcon().equals("")){
                    qViewHolder.positive_pic_2_answers.setVisibility(View.VISIBLE);
                    TelrarelApplication.Picasso.load(mQuestion.getAnswers().get(1).getIcon())
                            .fit().centerInside().into(qViewHolder.positive_pic_2_answers);
                }
                else{
                    qViewHolder.positive_pic_2_answers.setVisibility(View.GONE);
                }

                if(!mQuestion.getAnswers().get(0).getText().equals("")){

                    qViewHolder.negative_text_2_answers.setVisibility(View.VISIBLE);
                    qViewHolder.negative_text_2_answers.setText(mQuestion.getAnswers().get(0).getText());
                }
                else{
                    qViewHolder.negative_text_2_answers.setVisibility(View.GONE);
                }
                if(!mQuestion.getAnswers().get(1).getText().equals("")){
                    qViewHolder.positive_text_2_answers.setVisibility(View.VISIBLE);
                    qViewHolder.positive_text_2_answers.setText(mQuestion.getAnswers().get(1).getText());
                }
                else{
                    qViewHolder.positive_text_2_answers.setVisibility(View.GONE);
                }

                // The chosen answer is drawn at full opacity and the other at 0.3. Without an
                // answer (-1) both are full.
                if(mQuestion.getMyAnswer() != -1){
                    switch (mQuestion.getMyAnswer()){
                        case TelrarelApplication.ANSWER_FOR_2_NO:
                            qViewHolder.positive_pic_2_answers.setAlpha((float)0.3);
                            qViewHolder.negative_pic_2_answers.setAlpha((float)1.0);
                            qViewHolder.positive_text_2_answers.setAlpha((float)0.3);
                            qViewHolder.negative_text_2_answers.setAlpha((float)1.0);
                            break;
                        case TelrarelApplication.ANSWER_FOR_2_YES:
                            qViewHolder.positive_pic_2_answers.setAlpha((float)1.0);
                            qViewHolder.negative_pic_2_answers.setAlpha((float)0.3);
                            qViewHolder.positive_text_2_answers.setAlpha((float)1.0);
                            qViewHolder.negative_text_2_answers.setAlpha((float)0.3);
                            break;
                    }
                }
                else{
                    qViewHolder.positive_pic_2_answers.setAlpha((float)1.0);
                    qViewHolder.negative_pic_2_answers.setAlpha((float)1.0);
                    qViewHolder.positive_text_2_answers.setAlpha((float)1.0);
                    qViewHolder.negative_text_2_answers.setAlpha((float)1.0);
                }
            }
            else if(mQuestion.getAnswers().size() == 3){

                qViewHolder.ll_3_answers.setVisibility(View.VISIBLE);
                qViewHolder.question_type.setImageResource(R.drawable.question_type_3_icons);

                if( mQuestion.getAnswers().get(0).getResult() > 0 ||
                        mQuestion.getAnswers().get(1).getResult() > 0 ||
                        mQuestion.getAnswers().get(2).getResult() > 0){

                    qViewHolder.negative_3_answers_result.setVisibility(View.VISIBLE);
                    if(mQuestion.getAnswers().get(0).getResult() > 0) {
                        qViewHolder.negative_3_answers_result.setText(String.format(Locale.getDefault(),"%d",
                                mQuestion.getAnswers().get(0).getResult()));
                    }
                    else{
                        qViewHolder.negative_3_answers_result.setText("");
                    }
                    qViewHolder.dontcare_3_answers_result.setVisibility(View.VISIBLE);
                    if(mQuestion.getAnswers().get(1).getResult() > 0) {
                        qViewHolder.dontcare_3_answers_result.setText(String.format(Locale.getDefault(),"%d",
                                mQuestion.getAnswers().get(1).getResult()));
                    }
                    else{
                        qViewHolder.dontcare_3_answers_result.setText("");
                    }
                    qViewHolder.positive_3_answers_result.setVisibility(View.VISIBLE);
                    if(mQuestion.getAnswers().get(2).getResult() > 0) {
                        qViewHolder.positive_3_answers_result.setText(String.format(Locale.getDefault(),"%d",
                                mQuestion.getAnswers().get(2).getResult()));
                    }
                    else{
                        qViewHolder.positive_3_answers_result.setText("");
                    }
                }
                else{
                    qViewHolder.negative_3_answers_result.setVisibility(View.GONE);
                    qViewHolder.dontcare_3_answers_result.setVisibility(View.GONE);
                    qViewHolder.positive_3_answers_result.setVisibility(View.GONE);
                }

                if(!mQuestion.getAnswers().get(0).getIcon().equals("")){
                    qViewHolder.negative_pic_3_answers.setVisibility(View.VISIBLE);
                    TelrarelApplication.Picasso.load(mQuestion.getAnswers().get(0).getIcon())
                            .fit().centerInside().into(qViewHolder.negative_pic_3_answers);
                }
                else{
                    qViewHolder.negative_pic_3_answers.setVisibility(View.GONE);
                }
                if(!mQuestion.getAnswers().get(1).getIcon().equals("")){
                    qViewHolder.dontcare_pic_3_answers.setVisibility(View.VISIBLE);
                    TelrarelApplication.Picasso.load(mQuestion.getAnswers().get(1).getIcon())
                            .fit().centerInside().into(qViewHolder.dontcare_pic_3_answers);
                }
                else{
                    qViewHolder.dontcare_pic_3_answers.setVisibility(View.GONE);
                }
                if(!mQuestion.getAnswers().get(2).getIcon().equals("")){
                    qViewHolder.positive_pic_3_answers.setVisibility(View.VISIBLE);
                    TelrarelApplication.Picasso.load(mQuestion.getAnswers().get(2).getIcon())
                            .fit().centerInside().into(qViewHolder.positive_pic_3_answers);
                }
                else{
                    qViewHolder.positive_pic_3_answers.setVisibility(View.GONE);
                }

                if(!mQuestion.getAnswers().get(0).getText().equals("")){
                    qViewHolder.negative_text_3_answers.setVisibility(View.VISIBLE);
                    qViewHolder.negative_text_3_answers.setText(mQuestion.getAnswers().get(0).getText());
                }
                else{
                    qViewHolder.negative_text_3_answers.setVisibility(View.GONE);
                }
                if(!mQuestion.getAnswers().get(1).getText().equals("")){
                    qViewHolder.dontcare_text_3_answers.setVisibility(View.VISIBLE);
                    qViewHolder.dontcare_text_3_answers.setText(mQuestion.getAnswers().get(1).getText());
                }
                else{
                    qViewHolder.dontcare_text_3_answers.setVisibility(View.GONE);
                }
                if(!mQuestion.getAnswers().get(2).getText().equals("")) {
                    qViewHolder.positive_text_3_answers.setVisibility(View.VISIBLE);
                    qViewHolder.positive_text_3_answers.setText(mQuestion.getAnswers().get(2).getText());
                }
                else{
                    qViewHolder.positive_text_3_answers.setVisibility(View.GONE);
                }

                if(mQuestion.getMyAnswer() != -1){
                    switch (mQuestion.getMyAnswer()){
                        case TelrarelApplication.ANSWER_FOR_3_NO:
                            qViewHolder.positive_pic_3_answers.setAlpha((float)0.3);
                            qViewHolder.dontcare_pic_3_answers.setAlpha((float)0.3);
                            qViewHolder.negative_pic_3_answers.setAlpha((float)1.0);
                            qViewHolder.positive_text_3_answers.setAlpha((float)0.3);
                            qViewHolder.dontcare_text_3_answers.setAlpha((float)0.3);
                            qViewHolder.negative_text_3_answers.setAlpha((float)1.0);
                            break;
                        case TelrarelApplication.ANSWER_FOR_3_DONTCARE:
                            qViewHolder.positive_pic_3_answers.setAlpha((float)0.3);
                            qViewHolder.dontcare_pic_3_answers.setAlpha((float)1.0);
                            qViewHolder.negative_pic_3_answers.setAlpha((float)0.3);
                            qViewHolder.positive_text_3_answers.setAlpha((float)0.3);
                            qViewHolder.dontcare_text_3_answers.setAlpha((float)1.0);
                            qViewHolder.negative_text_3_answers.setAlpha((float)0.3);
                            break;
                        case TelrarelApplication.ANSWER_FOR_3_YES:
                            qViewHolder.positive_pic_3_answers.setAlpha((float)1.0);
                            qViewHolder.dontcare_pic_3_answers.setAlpha((float)0.3);
                            qViewHolder.negative_pic_3_answers.setAlpha((float)0.3);
                            qViewHolder.positive_text_3_answers.setAlpha((float)1.0);
                            qViewHolder.dontcare_text_3_answers.setAlpha((float)0.3);
                            qViewHolder.negative_text_3_answers.setAlpha((float)0.3);
                            break;
                    }
                }
                else{
                    qViewHolder.positive_pic_3_answers.setAlpha((float)1.0);
                    qViewHolder.dontcare_pic_3_answers.setAlpha((float)1.0);
                    qViewHolder.negative_pic_3_answers.setAlpha((float)1.0);
                    qViewHolder.positive_text_3_answers.setAlpha((float)1.0);
                    qViewHolder.dontcare_text_3_answers.setAlpha((float)1.0);
                    qViewHolder.negative_text_3_answers.setAlpha((float)1.0);
                }
            }
        }
        else if(mQuestion.isAnswersQuestion() || mQuestion.isPicturesQuestion() ||
                mQuestion.isTimesPlacesQuestion()){

            if(mQuestion.isPicturesQuestion()) {
                qViewHolder.question_type.setImageResource(R.drawable.question_type_pic_selection);
            }
            else{
                if(mQuestion.getAnswer(0).isShowText()){
                    qViewHolder.question_type.setImageResource(R.drawable.question_type_text);
                }
                else{
                    qViewHolder.question_type.setImageResource(R.drawable.question_type_date);
                }
            }

            if(mQuestion.isAnswersQuestion() || mQuestion.isTimesPlacesQuestion()) {

                qViewHolder.text_selection_recycler_view.setLayoutManager(new LinearLayoutManager(TelrarelApplication.mContext));
                TelrarelMultipleChoiceAdapter mAdapter = new TelrarelMultipleChoiceAdapter(mQuestion, mActivity);
                qViewHolder.text_selection_recycler_view.setAdapter(mAdapter);
                qViewHolder.text_selection_recycler_view.setVisibility(View.VISIBLE);
            }

            // The place attribution logo appears when any answer has a non-zero latitude. An
            // answer whose latitude is exactly 0 counts as having no place.
            boolean location_found = false;
            for(int i = 0; i < mQuestion.getAnswers().size(); i++){

                if(mQuestion.getAnswers().get(i).getPlaceLat() != 0){

                    location_found = true;
                }
            }
            if(location_found){
                qViewHolder.place_selection_powered_by_google.setVisibility(View.VISIBLE);
            }
        }
        else if(mQuestion.isRatingType()){

            qViewHolder.rating_bar_ll.setVisibility(View.VISIBLE);

            if(mQuestion.is5StarsQuestion()){

                qViewHolder.question_type.setImageResource(R.drawable.question_type_rating_stars);

                qViewHolder.stars_rating_bar.setVisibility(View.VISIBLE);
                if(mQuestion.getMyAnswer() != -1){

                    // The stars show the rating of the user's chosen answer. The listener maps a
                    // change with Math.round, so for example 3.6 stars becomes answer index
                    // getRatingAnswerIndex(4).
                    qViewHolder.stars_rating_bar.setStar(mQuestion.getAnswer(mQuestion.getMyAnswer()).getRating());
                }
                else {
                    qViewHolder.stars_rating_bar.setStar((float) 0.0);
                }
                qViewHolder.stars_rating_bar.setEnabled(true);
                qViewHolder.stars_rating_bar.setmClickable(true);
                qViewHolder.stars_rating_bar.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
                    @Override
                    public void onRatingChange(float ratingCount) {

                        mQuestion.setUserAnswer(mQuestion.getRatingAnswerIndex(Math.round(ratingCount)));
                    }
                });
                qViewHolder.regular_rating_bar.setVisibility(View.GONE);
            }
            else{

                // 1-to-10 questions get a maximum of 10. Every other non-star rating gets 100,
                // along with the matching type icon.
                if(mQuestion.is1to10Question()){
                    qViewHolder.regular_rating_bar.setMax(10);
                    qViewHolder.question_type.setImageResource(R.drawable.question_type_rating_1_10);
                }
                else {
                    qViewHolder.regular_rating_bar.setMax(100);
                    qViewHolder.question_type.setImageResource(R.drawable.question_type_rating_1_100);
                }

                qViewHolder.regular_rating_bar.setVisibility(View.VISIBLE);
                qViewHolder.stars_rating_bar.setVisibility(View.GONE);
                qViewHolder.regular_rating_bar.setEnabled(true);
                qViewHolder.regular_rating_bar.setClickable(true);

                qViewHolder.regular_rating_bar.setOnSeekBarChangeListener
                        (new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                        // The answer is saved only when the finger lifts. A progress value with no
                        // matching answer returns -1, and nothing is stored.
                        int rating = seekBar.getProgress();
                        if (mQuestion.getRatingAnswerIndex(rating) != -1) {

                            mQuestion.setUserAnswer(mQuestion.getRatingAnswerIndex(rating));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    }
                });

                if(mQuestion.getMyAnswer() != -1){

                    qViewHolder.regular_rating_bar.setProgress((int)mQuestion.getAnswer(mQuestion.getMyAnswer()).getRating());

                    // The thumb is a 60 by 60 pixel rounded square with a 3 pixel border, a corner
                    // radius of 10 and 40-size text showing the current rating. It is built only
                    // at bind, and onProgressChanged is empty, so the number does not follow a
                    // drag until the next bind.
                    TextDrawable drawable = TextDrawable.builder()
                            .beginConfig()
                            .textColor(ContextCompat.getColor(mContext, R.color.brand_magneta))
                            .useFont(TelrarelApplication.typefaceRobotoLight)
                            .fontSize(40)
                            .width(60)  // width in px
                            .height(60) // height in px
                            .withBorder(3)
                            .endConfig()
                            .buildRoundRect(String.valueOf(mQuestion.getAnswer(mQuestion.getMyAnswer()).getRating()), Color.WHITE, 10);
                    qViewHolder.regular_rating_bar.setThumb(drawable);
                }
                else{

                    qViewHolder.regular_rating_bar.setProgress(0);

                    TextDrawable drawable = TextDrawable.builder()
                            .beginConfig()
                            .textColor(ContextCompat.getColor(mContext, R.color.brand_magneta))
                            .useFont(TelrarelApplication.typefaceRobotoLight)
                            .fontSize(40)
                            .width(60)  // width in px
                            .height(60) // height in px
                            .withBorder(3)
                            .endConfig()
                            .buildRoundRect(String.valueOf(0), Color.WHITE, 10);
                    qViewHolder.regular_rating_bar.setThumb(drawable);
                }
            }

            qViewHolder.rating_result.setVisibility(View.VISIBLE);

            // -1 means there are no ratings yet. Otherwise the average is formatted with one
            // decimal in the default locale, for example 3.666 becomes "3.7", or "3,7" where a
            // comma is the decimal mark.
            if(mQuestion.getRatingAverageResult() == -1){
                qViewHolder.rating_result.setText(mContext.getResources().getString(R.string.no_rating_yet));
            }
            else{
                String str = mContext.getResources().getString(R.string.average_rating) + " " +
                        String.format(Locale.getDefault(),"%.1f",
                                      mQuestion.getRatingAverageResult());
                qViewHolder.rating_result.setText(str);
            }
        }

        // Notifications hide the question body, type icon, separators and bottom bar. Anything
        // else shows them, with survey questions for non-creators then hiding the bottom bar
        // again.
        if(mQuestion.isNotification()){

            qViewHolder.rl_question.setVisibility(View.GONE);
            qViewHolder.question_type.setVisibility(View.GONE);
            qViewHolder.top_separator.setVisibility(View.GONE);
            qViewHolder.bottom_separator.setVisibility(View.GONE);
            qViewHolder.bottom_ll.setVisibility(View.GONE);
        }
        else{
            qViewHolder.rl_question.setVisibility(View.VISIBLE);
            qViewHolder.question_type.setVisibility(View.VISIBLE);
            qViewHolder.top_separator.setVisibility(View.VISIBLE);
            qViewHolder.bottom_separator.setVisibility(View.VISIBLE);

            if(mQuestion.isSurveyQuestion() && !mQuestion.isUserCreator()){

                qViewHolder.bottom_ll.setVisibility(View.GONE);
                qViewHolder.bottom_separator.setVisibility(View.GONE);
                // This runs after the counters were set above, so it overrides their visibility
                // for survey questions seen by non-creators.
                qViewHolder.rl_bottom_counters.setVisibility(View.GONE);
            }
            else {
                qViewHolder.bottom_ll.setVisibility(View.VISIBLE);
                qViewHolder.bottom_separator.setVisibility(View.VISIBLE);
            }
        }

        // Runs after the answer sections were filled, so it hides every result counter and the
        // rating result for non-creators on survey or closed questions, whatever those sections
        // set.
        if((mQuestion.isSurveyQuestion() ||mQuestion.getPrivType() == TelrarelApplication.PRIV_TYPE_CLOSED  ) && !mQuestion.isUserCreator()) {

            qViewHolder.negative_2_answers_result.setVisibility(View.GONE);
            qViewHolder.positive_2_answers_result.setVisibility(View.GONE);
            qViewHolder.negative_3_answers_result.setVisibility(View.GONE);
            qViewHolder.positive_3_answers_result.setVisibility(View.GONE);
            qViewHolder.dontcare_3_answers_result.setVisibility(View.GONE);
            qViewHolder.rating_result.setVisibility(View.GONE);
        }

        if(mQuestion.isChatEnabled()){

            qViewHolder.question_chat_ll.setVisibility(View.VISIBLE);

            List<TelrarelChatMessage> chatMessages = new ArrayList<>();

            // The preview shows at most the last two messages. For example, with 5 messages index
            // is 4, so messages 3 and 4 are shown.
            if(mQuestion.getChatMessages().size() == 1){
                chatMessages.add(mQuestion.getChatMessages().get(0));
            }
            else if(mQuestion.getChatMessages().size() > 1) {
                int index = mQuestion.getChatMessages().size() - 1;
                chatMessages.add(mQuestion.getChatMessages().get(index - 1));
                chatMessages.add(mQuestion.getChatMessages().get(index));
            }

            qViewHolder.question_chat_recycler_view.setLayoutManager(new LinearLayoutManager(TelrarelApplication.mContext));
            TelrarelChatMessagesAdapter mAdapter = new TelrarelChatMessagesAdapter(chatMessages, mActivity);

            qViewHolder.question_chat_recycler_view.setAdapter(mAdapter);

            // "See all" opens the full chat screen with the question and feed entry IDs, and only
            // when the preview leaves messages out.
            if(mQuestion.getChatMessages().size() > 2){
                qViewHolder.question_chat_see_all_ll.setVisibility(View.VISIBLE);

                qViewHolder.question_chat_see_all_ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(mActivity, TelrarelChatMessagesActivity.class);
                        intent.putExtra("questionID", mQuestion.getID());
                        intent.putExtra("feedID", mQuestion.getFeedEntryID());
                        mActivity.startActivity(intent);

                    }
                });
            }
            else{
                qViewHolder.question_chat_see_all_ll.setVisibility(View.GONE);
            }

            // The message input is shown only once the user has answered, or always to the
            // creator.
            if(mQuestion.getMyAnswer() == -1 && !mQuestion.isUserCreator()){
                qViewHolder.question_chat_message_ll.setVisibility(View.GONE);
            }
            else{
                qViewHolder.question_chat_message_ll.setVisibility(View.VISIBLE);
            }

            // The activity line is rendered from HTML and hidden when the string is empty.
            if(!mQuestion.getChatActivityString().equals("")){
                qViewHolder.question_chat_activity.setVisibility(View.VISIBLE);
                qViewHolder.question_chat_activity.setText(ImportedUtils.fromHtml(mQuestion.getChatActivityString()));
            }
            else{
                qViewHolder.question_chat_activity.setVisibility(View.GONE);
            }
        }
        else{
            qViewHolder.question_chat_ll.setVisibility(View.GONE);
            // When chat is off the stored draft is cleared, so a draft typed earlier is not sent
            // later.
            mQuestion.setTempChatMessage("");
        }
    }

    @Override
    public int getItemCount() {

        return questions.size();
    }

    // v is the row's send button, beside the row's message field
    private void clearChatMessage(View v, int position){

        ((EditText) ((View) v.getParent()).findViewById(R.id.question_chat_message_edit_text)).setText("");
        // setText("") has already fired the watcher with empty text, which it ignores, so the
        // question's cleared draft stays empty before the row is redrawn.
        TelrarelFeedAdapter.this.notifyItemChanged(position);
    }
}
