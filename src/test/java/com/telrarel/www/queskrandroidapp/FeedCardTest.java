/*
 * Drives feed cards through the actions on them and checks each result in the in-memory database
 * tree and on the views. Each test first starts the feed as a registered user with startFeed, and
 * puts questions in the feed with ask, question and deliver. It then clicks card views, picks
 * list-dialog entries with pick and presses dialog buttons with press. Every step is followed by
 * idle, so that listeners and posted work run before the assertions. Menu choices are addressed by
 * position, so the tests rely on the order of the items in each dialog.
 */
package com.telrarel.www.queskrandroidapp;

import static com.telrarel.www.queskrandroidapp.FeedTest.ME;
import static com.telrarel.www.queskrandroidapp.FeedTest.ask;
import static com.telrarel.www.queskrandroidapp.FeedTest.deliver;
import static com.telrarel.www.queskrandroidapp.FeedTest.question;
import static com.telrarel.www.queskrandroidapp.FeedTest.card;
import static com.telrarel.www.queskrandroidapp.CoreTest.idle;
import static com.telrarel.www.queskrandroidapp.CoreTest.map;
import static com.telrarel.www.queskrandroidapp.FeedTest.nextStarted;
import static com.telrarel.www.queskrandroidapp.FeedTest.open;
import static com.telrarel.www.queskrandroidapp.CoreTest.read;
import static com.telrarel.www.queskrandroidapp.FeedTest.startFeed;
import static com.telrarel.www.queskrandroidapp.FeedTest.text;
import static com.telrarel.www.queskrandroidapp.CoreTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DatabaseReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Jobs 5 and 7 to 13, 21 and 22: what a user does from a card of the feed. */
@RunWith(RobolectricTestRunner.class)
public class FeedCardTest {

    /** Picks the item at position in the list dialog shown last. */
    static void pick(int position) {
        // Takes the most recently shown dialog, so pick must come right after the click that
        // opened the list; the cast fails if that dialog is not a MaterialDialog.
        RecyclerView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        // Measuring and laying out in a fixed 1000 by 4000 box makes the RecyclerView create its
        // rows; without this, findViewHolderForAdapterPosition returns null and the click throws.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        // position is an adapter position and must be one of the rows that fit in the layout box.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs the work the click queued, such as database writes and their listeners, so the
        // caller's next assertion sees it.
        idle();
    }

    /**
     * Clicks an action button of the latest MaterialDialog, for example NEUTRAL or POSITIVE, then
     * idles so the confirmed effect is in place.
     */
    static void press(DialogAction action) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
        idle();
    }

    /**
     * The answer at index 1 carries five actions: tag the user, open a link, join a group, and
     * post another question after a delay of 2. One click should perform all of them.
     */
    @Test
    public void answerActionsTagTheUserOpenTheLinkJoinTheGroupAndAddTheQuestion() {
        TelrarelFeedActivity feed = startFeed();
        // question writes the follow-on question without delivering it, so it is in the tree but
        // not in the feed until the delayed action posts it.
        String next = question("QUESTION_TYPE_YES_NO", "Next one?", "No", "Yes");
        // The group starts with one member, so joining must raise the count to 2.
        write("groups/runners", map("name", "Runners", "admin", "bob", "type", "CONTACT_TYPE_GROUP_REGULAR", "number_of_members", 1));
        ask("QUESTION_TYPE_YES_NO", "Run?", "No", map("text", "Yes", "result", 0, "action_tag_user", "runner",
                "action_open_link", "example.com", "action_subscribe_to_group", "runners",
                "action_question_post", next, "action_question_post_delay", 2));

        // On a yes/no card the positive button answers index 1, which is the map holding the
        // actions.
        card(feed, 0).findViewWithTag("positive_text_2_answers").performClick();
        idle();
        assertEquals(true, read("lists/user_tags/runner/" + ME));
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The bare "example.com" comes back as a view intent with an http scheme added in front.
        assertEquals("http://example.com", link.getDataString());
        assertEquals("Ada", read("group_members/runners/" + ME));
        assertEquals(2L, read("groups/runners/number_of_members"));
        assertNotNull(TelrarelApplication.findGroupByID("runners"));
        // Before the delay has passed, the follow-on question is not yet known to the app.
        assertNull(TelrarelApplication.findQuestionByID(next));
        // Advances the main looper clock by the 2 seconds of action_question_post_delay, which
        // runs the delayed post; idle then lets the loaders pick it up.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        idle();
        assertNotNull(TelrarelApplication.findQuestionByID(next));
    }

    @Test
    public void followUpOpensQuestionCreationForTheSenderAndTheIndicatorJumpsToTheParent() {
        TelrarelFeedActivity feed = startFeed();
        String parent = ask("QUESTION_TYPE_YES_NO", "Lunch?", "No", "Yes");
        String child = question("QUESTION_TYPE_YES_NO", "Where?", "No", "Yes");
        // Storing the parent's ID in the child's followup field makes the child a follow-up; once
        // delivered, the child is card 0 and the parent card 1.
        write("questions/" + child + "/followup", parent);
        deliver(child);

        card(feed, 0).findViewById(R.id.followup).performClick();
        // Item 0 of the follow-up menu opens question creation with the sender as the only
        // recipient and the child as the followup.
        pick(0);
        TelrarelQuestionCreationActivity creation = open(TelrarelQuestionCreationActivity.class);
        assertEquals(map("user:bob", "Bob"), creation.mQuestion.getQuestionRecipients());
        assertEquals(child, creation.mQuestion.getFollowup());

        // The indicator on the child's card scrolls the feed to the parent card.
        card(feed, 0).findViewById(R.id.followup_indicator).performClick();
        idle();
        RecyclerView list = feed.findViewById(R.id.feed_recycler_view);
        // Laying out in a 200-pixel-high viewport lets findFirstVisibleItemPosition show where the
        // indicator scrolled to, which is position 1.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 200);
        assertEquals(1, ((androidx.recyclerview.widget.LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void shareGoesToMyFeedToSpecificPeopleAndToOtherAppsWithALink() {
        TelrarelFeedActivity feed = startFeed();
        String id = ask("QUESTION_TYPE_YES_NO", "Lunch?", "No", "Yes");

        card(feed, 0).findViewById(R.id.share).performClick();
        // Item 0 posts to the user's own public feed group; the post holds the question ID and a
        // deeplink, and the group becomes one of the question's recipients.
        pick(0);
        Map<?, ?> posts = (Map<?, ?>) read("group_feed/public_feed_" + ME);
        Map<?, ?> post = (Map<?, ?>) posts.values().iterator().next();
        assertEquals(id, post.get("question_id"));
        assertTrue(((String) post.get("deeplink")).startsWith("telrarel://link?"));
        assertNotNull(read("question_recipients/" + id + "/group:public_feed_" + ME));
        // Sharing to one's own feed does not add a second copy of the card.
        assertEquals(1, TelrarelApplication.Feed.size());

        card(feed, 0).findViewById(R.id.share).performClick();
        // Item 1 opens the share screen for this question.
        pick(1);
        assertEquals(id, open(TelrarelShareQuestionActivity.class).mQuestion.getID());

        card(feed, 0).findViewById(R.id.share).performClick();
        // Item 2 starts a chooser; the text for other apps sits in the wrapped intent's EXTRA_TEXT
        // and carries both the question and the deeplink.
        pick(2);
        Intent chooser = nextStarted();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains("Lunch?"));
        assertTrue(shared.contains("telrarel://link?"));
        // Only one increment is expected across the three share actions.
        assertEquals(1L, read("users/" + ME + "/content_shared"));
    }

    @Test
    public void chatInlineAndOnTheChatScreenShowsMessagesAndWhoIsWriting() {
        TelrarelFeedActivity feed = startFeed();
        String older = ask("QUESTION_TYPE_YES_NO", "Lunch?", "No", "Yes");
        String id = ask("QUESTION_TYPE_YES_NO", "Dinner?", "No", "Yes");
        // Card 0 is the newer question, id, and card 1 is the older one; both are answered before
        // the chat is used.
        card(feed, 0).findViewWithTag("positive_text_2_answers").performClick();
        card(feed, 1).findViewWithTag("positive_text_2_answers").performClick();
        idle();

        EditText field = card(feed, 0).findViewById(R.id.question_chat_message_edit_text);
        field.requestFocus();
        field.setText("Pizza");
        card(feed, 0).findViewWithTag("question_chat_send_message").performClick();
        idle();
        Map<?, ?> messages = (Map<?, ?>) read("question_chat/" + id);
        assertEquals("Pizza", ((Map<?, ?>) messages.values().iterator().next()).get("message"));
        // After sending, the field is emptied and the message shows as the first row of the card's
        // inline chat list.
        assertEquals("", ((EditText) card(feed, 0).findViewById(R.id.question_chat_message_edit_text)).getText().toString());
        RecyclerView inline = card(feed, 0).findViewById(R.id.question_chat_recycler_view);
        assertEquals("Pizza", text(inline.getChildAt(0), R.id.message));

        // A name written under the question's chat activity node, keyed by user, marks that user
        // as typing; the card then shows the name followed by the is_writing string.
        write("question_chat_activity/" + id + "/bob", "Bob");
        assertEquals("Bob " + feed.getString(R.string.is_writing), text(card(feed, 0), R.id.question_chat_activity));

        for (String message : new String[] {"Sure", "Where?"}) {
            // Two messages are pushed straight into the tree as the sender would, giving three in
            // all together with "Pizza".
            TelrarelApplication.firebaseRef.child("question_chat").child(id).push().setValue(map("message", message,
                    "sender_id", "bob", "sender_name", "Bob", "time_posted", new org.joda.time.Instant().toString()));
        }
        idle();
        card(feed, 0).findViewById(R.id.question_chat_see_all_ll).performClick();
        Intent intent = nextStarted();
        assertEquals(id, intent.getStringExtra("questionID"));
        // The chat screen is built from the intent the card started, which carries the questionID
        // extra.
        TelrarelChatMessagesActivity chat = org.robolectric.Robolectric.buildActivity(TelrarelChatMessagesActivity.class, intent).setup().get();
        assertEquals("Dinner?", text(chat.getWindow().getDecorView(), R.id.question_text));
        assertEquals(3, ((RecyclerView) chat.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
        ((EditText) chat.findViewById(R.id.question_chat_message_edit_text)).setText("Corner place");
        chat.findViewById(R.id.question_chat_send_message).performClick();
        idle();
        // Sending from the chat screen adds a fourth message to both the tree and the list.
        assertEquals(4, ((Map<?, ?>) read("question_chat/" + id)).size());
        assertEquals(4, ((RecyclerView) chat.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
        // Chat messages are stored per question, so the older question has no chat node.
        assertNull(read("question_chat/" + older));
    }

    @Test
    public void answersOpensWhoAnsweredWhat() {
        TelrarelFeedActivity feed = startFeed();
        String id = ask("QUESTION_TYPE_YES_NO", "Lunch?", "No", "Yes");
        write("users/cy", map("telrarelDisplayName", "Cy"));
        // A second user, who answered index 0 ("No"), is written directly in the tree; the
        // signed-in user then answers index 1 by clicking.
        write("question_user_answers/" + id + "/0/user:cy", true);
        card(feed, 0).findViewWithTag("positive_text_2_answers").performClick();
        idle();

        card(feed, 0).findViewById(R.id.answers).performClick();
        TelrarelUserAnswersActivity answers = open(TelrarelUserAnswersActivity.class);
        idle();
        RecyclerView rows = answers.findViewById(R.id.user_answers_recycler_view);
        // Laying out the list creates its rows; the loop maps each row's name to its answer text,
        // so the order of the rows does not matter.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        Map<String, Object> seen = new java.util.HashMap<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            seen.put(text(rows.getChildAt(i), R.id.user_name), text(rows.getChildAt(i), R.id.user_answer));
        }
        assertEquals(map("Ada", "Yes", "Cy", "No"), seen);

        // a user already loaded answers at once, with the user
        final String[] who = new String[1];
        // A one-element array lets the lambda hand its result out; the signed-in user's ID and
        // answer index 1 are passed.
        new TelrarelUserAnswer(null, ME, 1, userAnswer -> who[0] = userAnswer.getUser().getName());
        assertEquals("Ada", who[0]);
    }

    @Test
    public void cardMenuDeletesMutesAndReports() {
        TelrarelFeedActivity feed = startFeed();
        // spam becomes card 1 and id card 0; entry is the feed entry ID of card 0, taken before
        // anything changes.
        String spam = ask("QUESTION_TYPE_YES_NO", "Win a prize?", "No", "Yes");
        String id = ask("QUESTION_TYPE_YES_NO", "Lunch?", "No", "Yes");
        String entry = TelrarelApplication.Feed.get(0).getFeedEntryID();

        card(feed, 0).findViewWithTag("question_settings").performClick();
        pick(0);
        // Item 0 is delete; pressing NEUTRAL on its confirmation leaves both cards in the list.
        press(DialogAction.NEUTRAL);
        RecyclerView list = feed.findViewById(R.id.feed_recycler_view);
        // Lays the list out again, so that getChildCount counts the current rows.
        card(feed, 1);
        assertEquals(2, list.getChildCount());

        card(feed, 0).findViewWithTag("question_settings").performClick();
        pick(1);
        // Item 1, once confirmed, mutes the sender in the user's mute list, and the card then
        // shows its badge photo.
        press(DialogAction.POSITIVE);
        assertEquals(true, read("user_mute_list/" + ME + "/bob"));
        assertEquals(View.VISIBLE, card(feed, 0).findViewById(R.id.badge_photo).getVisibility());

        card(feed, 0).findViewWithTag("question_settings").performClick();
        pick(0);
        press(DialogAction.POSITIVE);
        // Deleting only sets deleted on the user's feed entry; the card leaves the in-memory feed.
        assertEquals(true, read("user_feed/" + ME + "/" + entry + "/deleted"));
        assertEquals(1, TelrarelApplication.Feed.size());

        card(feed, 0).findViewWithTag("question_settings").performClick();
        // After the delete, card 0 is the spam question; item 2 reports it, which records the
        // reporter and removes the card, while the deleted question gets no report.
        pick(2);
        press(DialogAction.POSITIVE);
        assertEquals(ME, read("questions_spam/" + spam + "/added_by"));
        assertEquals(0, TelrarelApplication.Feed.size());
        assertNull(read("questions_spam/" + id));
    }

    @Test
    public void followAndUnfollowTheSendersPublicFeed() {
        TelrarelFeedActivity feed = startFeed();
        ask("QUESTION_TYPE_YES_NO", "Lunch?", "No", "Yes");
        // Following creates the sender's public feed group with the sender as admin, records who
        // added it under the user's groups, and hides the button.
        card(feed, 0).findViewWithTag("user_follow_button").performClick();
        idle();
        assertEquals("bob", read("groups/public_feed_bob/admin"));
        assertEquals(ME, read("user_groups/" + ME + "/public_feed_bob/added_by"));
        assertEquals(View.GONE, card(feed, 0).findViewById(R.id.user_follow_button).getVisibility());

        // Bob posts to his feed: it reaches Ada's feed through the group, as a public feed question
        String id = question("QUESTION_TYPE_YES_NO", "Everyone: coffee?", "No", "Yes");
        // An entry written to the sender's group feed reaches the top of the user's feed, marked
        // as sent to that group.
        write("group_feed/public_feed_bob/" + id, map("question_id", id, "sender_id", "bob",
                "time_posted", new org.joda.time.Instant().toString()));
        assertEquals("public_feed_bob", TelrarelApplication.Feed.get(0).getSentToGroupID());
        // On such a card the follow text unfollows: the group entry is removed, the group is not
        // left in HiddenGroups, and the follow button shows again.
        card(feed, 0).findViewWithTag("user_follow_text").performClick();
        idle();
        assertNull(read("user_groups/" + ME + "/public_feed_bob"));
        assertFalse(TelrarelApplication.HiddenGroups.containsKey("public_feed_bob"));
        assertEquals(View.VISIBLE, card(feed, 0).findViewById(R.id.user_follow_button).getVisibility());
    }

    @Test
    public void senderPictureIsEnlargedAndAdminLinksOpenTheConsole() {
        // db_admin has to be written before startFeed, so that registration loads the user as an
        // admin.
        write("users/" + ME + "/db_admin", true);
        TelrarelFeedActivity feed = startFeed();
        String id = ask("QUESTION_TYPE_YES_NO", "Lunch?", "No", "Yes");
        // Clicking the sender's photo opens a dialog with the enlarged picture.
        card(feed, 0).findViewById(R.id.person_photo).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        card(feed, 0).findViewWithTag("question_type").performClick();
        // For an admin, item 5 of the question-type menu opens the question's node in the database
        // console.
        pick(5);
        assertEquals("https://db-console.example/question_answer_feed/" + id, nextStarted().getDataString());
    }

    @Test
    public void aBusinessShareToMyFeedNamesTheBusinessAndLeavesItsKeysOut() {
        // The user is an admin of a business whose record holds service keys; the share below must
        // name the business and its email service but copy none of the key fields.
        write("business_entities/shop", map("business_name", "Shop", "sendgrid_api_key", "SG.key",
                "twilio_account_sid", "AC1", "twilio_auth_token", "token", "twilio_phone_number", "+15550100"));
        write("users/" + ME + "/business_entities", map("shop", "admin"));
        TelrarelFeedActivity feed = startFeed();
        ask("QUESTION_TYPE_YES_NO", "Lunch?", "No", "Yes");

        card(feed, 0).findViewById(R.id.share).performClick();
        pick(0);
        Map<?, ?> post = (Map<?, ?>) ((Map<?, ?>) read("group_feed/public_feed_" + ME)).values().iterator().next();
        assertEquals("shop", post.get("business_id"));
        assertEquals("sendgrid", post.get("email_service"));
        assertNull(post.get("sendgrid_api_key"));
        assertNull(post.get("twilio_auth_token"));
    }

    @Test
    public void aSurveysCreatorSeesRepliesToThemAndARemovedMessageLeaves() {
        TelrarelFeedActivity feed = startFeed();
        String id = question("QUESTION_TYPE_YES_NO", "Poll?", "No", "Yes");
        // Making the signed-in user the creator of a survey means that replies sent to the user
        // count as the card's chat messages.
        write("questions/" + id + "/creator", ME);
        write("questions/" + id + "/question_survey", true);
        deliver(id);
        // Binding the card attaches its chat listeners before the reply is pushed.
        card(feed, 0);
        DatabaseReference reply = TelrarelApplication.firebaseRef.child("question_chat").child(id).push();
        reply.setValue(map("message", "Yes!", "sender_id", "bob", "sent_to", ME, "time_posted", new org.joda.time.Instant().toString()));
        idle();
        TelrarelQuestion question = TelrarelApplication.Feed.get(0);
        assertEquals(1, question.getChatMessages().size());

        // Setting the same reference to null removes the message, and the listener drops it from
        // the list.
        reply.setValue(null);
        idle();
        assertEquals(0, question.getChatMessages().size());
    }

    @Test
    public void rebindingACardOrAChatRowAddsNoSecondListener() {
        TelrarelFeedActivity feed = startFeed();
        String id = ask("QUESTION_TYPE_YES_NO", "Lunch?", "No", "Yes");
        TelrarelApplication.firebaseRef.child("question_chat").child(id).push().setValue(map("message", "Hi",
                "sender_id", "bob", "time_posted", new org.joda.time.Instant().toString()));
        idle();
        RecyclerView list = feed.findViewById(R.id.feed_recycler_view);
        // Rebinding card 0 three times; if each bind added a listener, a later change would be
        // counted more than once.
        for (int i = 0; i < 3; i++) {
            list.getAdapter().notifyItemChanged(0);
            card(feed, 0);
        }
        TelrarelQuestion question = TelrarelApplication.Feed.get(0);
        TelrarelChatMessagesAdapter chat = new TelrarelChatMessagesAdapter(question.getChatMessages(), feed);
        TelrarelChatMessagesAdapter.ChatMessagesViewHolder row = chat.onCreateViewHolder(new FrameLayout(feed), 0);
        // Binds the same chat row three times for the same reason.
        for (int i = 0; i < 3; i++) chat.onBindViewHolder(row, 0);
        final int[] changed = new int[1];
        chat.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) { changed[0]++; }
        });
        // A change of the sender's display name must fire exactly one item change on the adapter.
        write("users/bob/telrarelDisplayName", "Robert");
        assertEquals(1, changed[0]);

        // the card's listeners, once removed, hear no more
        question.clearListeners();
        // After clearListeners, a recipient written to the tree no longer reaches the question
        // object.
        write("question_recipients/" + id + "/user:cy", "Cy");
        assertFalse(question.getQuestionRecipients().containsKey("user:cy"));
    }

    @Test
    public void aPictureRowReboundToAnAnswerWithoutPictureShowsNone() {
        TelrarelFeedActivity feed = startFeed();
        // Answer 0 has a picture and answer 1 only text.
        ask("QUESTION_TYPE_PICTURES", "Which?", map("picture", "file:///a.png", "result", 0), map("text", "Neither", "result", 0));
        TelrarelPicturesAdapter pictures = new TelrarelPicturesAdapter(TelrarelApplication.Feed.get(0), feed, null, true, false);
        TelrarelPicturesAdapter.PicSelectionViewHolder row = pictures.onCreateViewHolder(new FrameLayout(feed), 0);
        // The row's image is set as though answer 0's picture had loaded; rebinding the row to
        // position 1 must clear it.
        row.picture.setImageDrawable(new ColorDrawable(0xFF0000FF)); // the first answer's picture, loaded
        pictures.onBindViewHolder(row, 1);
        assertNull(row.picture.getDrawable());
    }
}
