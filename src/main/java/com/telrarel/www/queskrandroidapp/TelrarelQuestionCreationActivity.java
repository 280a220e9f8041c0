/*
 * onCreate builds a fresh question from the Settings defaults and gives it the answers of its
 * kind. It then registers on the default EventBus, so sticky recipient and clone events land
 * before the pager and its three tab fragments are built around that same question object. Moving
 * between tabs steps the question through QUESTION_TYPE_ORDER, and each kind keeps its own cached
 * answer list. A sticky post event starts postQuestion. That method counts picture uploads and
 * recipient lookups in pending, and the last one to finish runs writeQuestion. writeQuestion
 * stores the question, pictures, answers and recipients, then fanOut writes the feed entries and
 * one dispatch-queue entry after every push-token read and link is back.
 */
package com.telrarel.www.queskrandroidapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.UploadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.Instant;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseTooltip;

/**
 * Question creation: three tabs (yes/no, multiple choice, rating) that edit one shared question.
 * The recipients screen answers with a sticky post or cancel event; posting writes the question,
 * its pictures, answers and recipients, and fans it out to the recipients' feeds and the author's.
 */
public class TelrarelQuestionCreationActivity extends AppCompatActivity {

    /**
     * The eight kinds in the order nextQuestionType cycles through them; it is also the order of
     * the question_types array that Settings stores the default by.
     */
    static final int[] QUESTION_TYPE_ORDER = {
            TelrarelApplication.QUESTION_TYPE_YES_NO, TelrarelApplication.QUESTION_TYPE_YES_MAYBE_NO,
            TelrarelApplication.QUESTION_TYPE_ANSWERS, TelrarelApplication.QUESTION_TYPE_PICTURES,
            TelrarelApplication.QUESTION_TYPE_TIMES_PLACES, TelrarelApplication.QUESTION_TYPE_5_STARS,
            TelrarelApplication.QUESTION_TYPE_1_TO_10, TelrarelApplication.QUESTION_TYPE_1_TO_100};

    /**
     * Every tab fragment and the pager adapter get this object in onCreate. It is replaced only by
     * a cloned question delivered before the pager exists, so the fragments never hold a different
     * question from this one.
     */
    TelrarelQuestion mQuestion;
    /**
     * The answers of the current kind. The question's answer list holds the same answers in the
     * same order; the adapters change both. Each kind keeps its own list, so switching kinds and
     * back keeps what was made.
     */
    public List<TelrarelAnswer> templatePointer;
    /**
     * Keyed by question kind. Entries are made lazily by useTemplate, and all of them are dropped
     * when a cloned question arrives.
     */
    private Map<Integer, List<TelrarelAnswer>> templates;

    Toolbar toolbar;
    ImageView toolbar_back;
    TabLayout tabLayout;
    ViewPager viewPager;
    ImageView enlarged_pic;
    TelrarelQuestionCreationPagerAdapter mPagerAdapter;
    TelrarelQuestionCreationTabFragment YesNoFragment, MultipleChoiceFragment, RatingFragment;

    /**
     * Outstanding asynchronous steps of one post: 1 for postQuestion's own pass, plus 1 per
     * picture upload and 1 per email or sms lookup. writeQuestion runs when the count reaches 0.
     */
    private int pending;
    /**
     * Set on the first post event so that a second one cannot write the question again.
     */
    private boolean posted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_creation);
        // Cleared again in onDestroy.
        TelrarelApplication.setQuestionCreationActive(true);

        // Defaults from Settings: the stored type is a position in question_types.
        int defaultType = TelrarelApplication.Preferences.getInt("questions_default_type", 0);
        // The stored position must be 0 to 7. For example, 5 selects QUESTION_TYPE_5_STARS and its
        // six rating answers.
        mQuestion = new TelrarelQuestion("CONTACT_TYPE_PERSON", "", QUESTION_TYPE_ORDER[defaultType], new Instant());
        mQuestion.setShareable(TelrarelApplication.Preferences.getBoolean("sharing_enabled_default", true));
        mQuestion.setMultipleAnswers(TelrarelApplication.Preferences.getBoolean("allow_multiple_answers_default", false));
        mQuestion.setChatEnabled(TelrarelApplication.Preferences.getBoolean("allow_question_chat_default", true));
        templates = new HashMap<>();
        // Runs before any sticky event is delivered, so templatePointer already exists when
        // onSharedData adds picture answers to it.
        useTemplate();

        // Sticky events (recipients and follow-up, a cloned question) are delivered here, before
        // the tabs are built on the question.
        EventBus.getDefault().register(this);
        // The shared-data event is taken off the bus here and handled directly, so it is applied
        // once and not handed again to a later instance.
        if ("shared_data".equals(getIntent().getStringExtra("type"))) {
            TelrarelEventSharedData sharedData = EventBus.getDefault().removeStickyEvent(TelrarelEventSharedData.class);
            if (sharedData != null) {
                onSharedData(sharedData);
            }
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_back = findViewById(R.id.toolbar_back);
        toolbar_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImportedUtils.hideSoftKeyboard(TelrarelQuestionCreationActivity.this);
                finish();
            }
        });
        enlarged_pic = findViewById(R.id.enlarged_pic);
        enlarged_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the enlarged picture hides it and brings the pager back, undoing what
                // onEnlargePic did.
                enlarged_pic.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
            }
        });

        YesNoFragment = new TelrarelQuestionCreationTabFragment();
        // All three fragments receive the same mQuestion, so an edit made in one tab is seen by
        // the others.
        YesNoFragment.configureInstance(mQuestion, this, this, TelrarelQuestionCreationTabFragment.YES_NO_TAB);
        MultipleChoiceFragment = new TelrarelQuestionCreationTabFragment();
        MultipleChoiceFragment.configureInstance(mQuestion, this, this, TelrarelQuestionCreationTabFragment.MULTIPLE_CHOICE_TAB);
        RatingFragment = new TelrarelQuestionCreationTabFragment();
        RatingFragment.configureInstance(mQuestion, this, this, TelrarelQuestionCreationTabFragment.RATING_TAB);

        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        mPagerAdapter = new TelrarelQuestionCreationPagerAdapter(getSupportFragmentManager(), this, mQuestion, this,
                YesNoFragment, MultipleChoiceFragment, RatingFragment);
        // All three tabs stay alive, each drawing the one shared question.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(mPagerAdapter);
        // The first tab follows the question's kind. This listener is added only after the call,
        // so the initial placement does not step the kind.
        viewPager.setCurrentItem(tabOf(mQuestion.getQuestionType()));
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A tab shows only its own kinds: moving to it moves the question to its first kind.
                while (tabOf(mQuestion.getQuestionType()) != position) {
                    nextQuestionType();
                }
                // The tab is redrawn after the kind change so it shows the new answers.
                getActiveTabFragment().updateTab();
            }
        });
    }

    /**
     * Relies on the numeric values of the kind constants. Any value at or above
     * QUESTION_TYPE_5_STARS goes to the rating tab, the two yes/no kinds go to tab 0, and
     * everything else goes to tab 1.
     */
    private static int tabOf(int questionType) {
        if (questionType == TelrarelApplication.QUESTION_TYPE_YES_NO || questionType == TelrarelApplication.QUESTION_TYPE_YES_MAYBE_NO) {
            return 0;
        } else if (questionType >= TelrarelApplication.QUESTION_TYPE_5_STARS) {
            return 2;
        }
        return 1;
    }

    /**
     * Moves the question to the next of the eight kinds and gives it that kind's answers.
     */
    public void nextQuestionType() {
        // If the current kind is not in the array, next stays 0 and the question falls back to
        // YES_NO.
        int next = 0;
        for (int i = 0; i < QUESTION_TYPE_ORDER.length; i++) {
            if (QUESTION_TYPE_ORDER[i] == mQuestion.getQuestionType()) {
                // Wraps around: from index 7 (1_TO_100), (7 + 1) % 8 gives 0, which is YES_NO.
                next = (i + 1) % QUESTION_TYPE_ORDER.length;
            }
        }
        mQuestion.setQuestionType(QUESTION_TYPE_ORDER[next]);
        useTemplate();
    }

    /**
     * The cached list keeps whatever edits were made under this kind, so switching away and back
     * restores them.
     */
    private void useTemplate() {
        templatePointer = templates.get(mQuestion.getQuestionType());
        if (templatePointer == null) {
            templatePointer = initialAnswers(mQuestion.getQuestionType());
            templates.put(mQuestion.getQuestionType(), templatePointer);
        }
        // The question's list is emptied and refilled instead of replaced. It therefore stays a
        // separate list holding the same answer objects as the template, which is why additions
        // must go to both lists.
        mQuestion.getAnswers().clear();
        mQuestion.getAnswers().addAll(templatePointer);
    }

    /**
     * Yes/no kinds start with their 2 or 3 answers (0 no, 1 maybe, last yes), as text or, with the
     * "Emojis" icon setting and the icon links loaded, as icons. Rating kinds get one answer per
     * rating from 0 to 5, 10 or 100. The multiple-choice kinds start empty.
     */
    private List<TelrarelAnswer> initialAnswers(int type) {
        List<TelrarelAnswer> answers = new ArrayList<>();
        if (type == TelrarelApplication.QUESTION_TYPE_YES_NO || type == TelrarelApplication.QUESTION_TYPE_YES_MAYBE_NO) {
            answers.add(yesNoAnswer(R.string.initial_answer_no, TelrarelApplication.negativeEmojiLinks));
            if (type == TelrarelApplication.QUESTION_TYPE_YES_MAYBE_NO) {
                answers.add(yesNoAnswer(R.string.initial_answer_maybe, TelrarelApplication.dontcareEmojiLinks));
            }
            answers.add(yesNoAnswer(R.string.initial_answer_yes, TelrarelApplication.positiveEmojiLinks));
        } else if (type >= TelrarelApplication.QUESTION_TYPE_5_STARS) {
            // The loop is inclusive. 5_STARS yields 6 answers rated 0 to 5, 1_TO_10 yields 11
            // answers rated 0 to 10, and 1_TO_100 yields 101 answers rated 0 to 100.
            int max = type == TelrarelApplication.QUESTION_TYPE_5_STARS ? 5 : (type == TelrarelApplication.QUESTION_TYPE_1_TO_10 ? 10 : 100);
            for (int i = 0; i <= max; i++) {
                TelrarelAnswer answer = new TelrarelAnswer();
                answer.setRating(i);
                answers.add(answer);
            }
        }
        // Indexes follow list position. Yes/no gets no = 0 and yes = 1; yes/maybe/no gets no = 0,
        // maybe = 1 and yes = 2.
        for (int i = 0; i < answers.size(); i++) {
            answers.get(i).setIndex(i);
        }
        return answers;
    }

    private TelrarelAnswer yesNoAnswer(int text, List<String> icons) {
        TelrarelAnswer answer = new TelrarelAnswer();
        // Only the first link of the list is used. With the default "Thumbs" setting, or an empty
        // link list, the answer gets the localized text instead.
        if (TelrarelApplication.Preferences.getString("icons_default_type", "Thumbs").equals("Emojis") && icons.size() > 0) {
            answer.setIcon(icons.get(0));
        } else {
            answer.setText(getString(text));
        }
        return answer;
    }

    /**
     * Returns null before onCreate assigns the pager, for example while sticky events are being
     * delivered during register().
     */
    public TelrarelQuestionCreationTabFragment getActiveTabFragment() {
        if (viewPager == null) {
            return null;
        }
        return (TelrarelQuestionCreationTabFragment) mPagerAdapter.getItem(viewPager.getCurrentItem());
    }

    private void updateView() {
        if (getActiveTabFragment() != null) {
            getActiveTabFragment().updateTab();
        }
    }

    /**
     * Shows the tip on the tabs once (until Settings > Tutorial resets it), then runs the tab's own
     * tips through the listener.
     */
    public void runTutorial(final TelrarelOnCompletedListener listener) {
        // The default of true means the tip is skipped unless the preference was set to false. The
        // listener still runs, synchronously, so the tab's own tips follow at once.
        if (TelrarelApplication.Preferences.getBoolean("question_creation_tab_layout_tutorial_completed", true)) {
            listener.onCompleted();
            return;
        }
        // Cleared when the tip is dismissed.
        TelrarelApplication.QuestionCreationTutorialShowing = true;
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(tabLayout)
                .setDismissOnTouch(true)
                .withRectangleShape()
                .setToolTip(tooltip(R.string.tutorial_answer_with))
                .setListener(new IShowcaseListener() {
                    @Override
                    public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
                    }

                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                        TelrarelApplication.QuestionCreationTutorialShowing = false;
                        // Once the tip has been dismissed, later runTutorial calls go straight to
                        // the listener.
                        TelrarelApplication.Preferences.edit().putBoolean("question_creation_tab_layout_tutorial_completed", true).apply();
                        listener.onCompleted();
                    }
                })
                .build());
        sequence.start();
    }

    /**
     * The last tip, after the tab's: where to choose the recipients and send.
     */
    public void runTutorialPost() {
        TelrarelQuestionCreationTabFragment tab = getActiveTabFragment();
        // Returns without showing anything when there is no active tab or the tab has not built
        // its recipient box yet.
        if (tab == null || tab.rl_recipient_box == null) {
            return;
        }
        TelrarelApplication.QuestionCreationPostTutorialShowing = true;
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(tab.rl_recipient_box)
                .setDismissOnTouch(true)
                .withRectangleShape()
                .setToolTip(tooltip(R.string.tutorial_post_question))
                .setListener(new IShowcaseListener() {
                    @Override
                    public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
                    }

                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                        // Only this flag is reset; nothing is stored, so the tip can appear again
                        // on a later call.
                        TelrarelApplication.QuestionCreationPostTutorialShowing = false;
                    }
                })
                .build());
        sequence.start();
    }

    private ShowcaseTooltip tooltip(int text) {
        // Shared styling for both tips: rounded corner, brand colour and 16sp text.
        return ShowcaseTooltip.build(this)
                .corner(30)
                .textColor(ContextCompat.getColor(this, R.color.brand_blue_2))
                .textSize(TypedValue.COMPLEX_UNIT_SP, 16)
                .text(getString(text));
    }

    @Subscribe
    public void onUpdateView(TelrarelEventQuestionCreationUpdateView event) {
        updateView();
    }

    @Subscribe
    public void onUpdatePicEditIndex(TelrarelEventQuestionCreationUpdatePicEditIndex event) {
        // Records which picture the active tab's next edit applies to.
        getActiveTabFragment().pic_edit_index = event.mIndex;
    }

    @Subscribe
    public void onEnlargePic(TelrarelEventEnlargeQCPic event) {
        // A selection picture is taken from the answer at mAnswerIndex. Otherwise mAnswerIndex is
        // used as the position among the question's own pictures.
        String pic;
        if (event.mType == TelrarelEventEnlargeQCPic.ENLARGE_PIC_TYPE_SELECTION_PIC) {
            pic = mQuestion.getAnswer(event.mAnswerIndex).getPicture();
        } else {
            pic = mQuestion.getQuestionPic(event.mAnswerIndex);
        }
        TelrarelApplication.Picasso.load(pic).fit().centerInside().into(enlarged_pic);
        // The pager is hidden while the picture fills the screen. The tap handler from onCreate
        // restores it.
        viewPager.setVisibility(View.GONE);
        enlarged_pic.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onPickAnswerPlace(TelrarelEventPickAnswerPlace event) {
        getActiveTabFragment().pickLocation(event.mAnswer);
    }

    /**
     * From the feed (new question or follow-up to some recipients).
     */
    @Subscribe(sticky = true)
    public void onQuestionRecipients(TelrarelEventSendQuestionRecipients event) {
        // Removing the sticky event stops it from being applied again to a later creation screen.
        EventBus.getDefault().removeStickyEvent(event);
        // Merges into the existing recipients; a key that is already present only gets its display
        // name replaced.
        mQuestion.getQuestionRecipients().putAll(event.mRecipients);
        if (event.mFollowup != null) {
            mQuestion.setFollowup(event.mFollowup);
        }
        updateView();
    }

    /**
     * A copy of an existing question to edit; with mSendCloned it goes straight to the recipients.
     */
    @Subscribe(sticky = true)
    public void onClonedQuestion(TelrarelEventSendClonedQuestionUp event) {
        // The event is removed even when it is ignored, so it is never delivered to a later
        // instance either.
        EventBus.getDefault().removeStickyEvent(event);
        // Only a clone delivered during register() in onCreate is taken. By the time the pager
        // exists, the fragments already hold the previous question.
        if (viewPager != null) {
            return;
        }
        mQuestion = event.mQuestion;
        // The Settings-based templates are discarded. The clone's kind gets a copy of its answer
        // list as its template, holding the same answer objects, and other kinds are rebuilt fresh
        // if the user switches to them.
        templates.clear();
        templates.put(mQuestion.getQuestionType(), new ArrayList<>(mQuestion.getAnswers()));
        templatePointer = templates.get(mQuestion.getQuestionType());
        if (event.mSendCloned) {
            startActivity(new Intent(this, TelrarelQuestionCreationRecipientsActivity.class));
            // Posted as sticky so the recipients screen receives the question whenever it
            // registers, even though it starts after this call.
            EventBus.getDefault().postSticky(new TelrarelEventSendQuestionUp(mQuestion));
        }
    }

    @Subscribe
    public void onSharedData(TelrarelEventSharedData event) {
        if (event.mText != null) {
            // Shared text replaces the question text; a link is only set when it is non-empty.
            mQuestion.setQuestion(event.mText);
        }
        if (event.mLink != null && !event.mLink.equals("")) {
            mQuestion.setLink(event.mLink);
        }
        for (Uri uri : event.mPics) {
            String path = "file://" + ImportedUtils.getPath(this, uri);
            if (mQuestion.isPicturesQuestion()) {
                TelrarelAnswer answer = new TelrarelAnswer();
                answer.setPicture(path);
                answer.setText(getString(R.string.picture));
                // The new answer is indexed by the current count, so with two answers already
                // present it gets index 2. It is added to the template as well as the question,
                // keeping the two lists in step.
                answer.setIndex(mQuestion.getAnswers().size());
                mQuestion.getAnswers().add(answer);
                templatePointer.add(answer);
            } else {
                mQuestion.addQuestionPic(path);
            }
        }
        updateView();
    }

    @Subscribe(sticky = true)
    public void onPostQuestion(TelrarelEventPostQuestion event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (!posted) {
            // The flag is set before posting begins, so a repeated sticky event only closes the
            // screen.
            posted = true;
            postQuestion();
        }
        // The screen closes immediately. The upload and lookup callbacks keep a reference to this
        // instance, so posting carries on after finish().
        finish();
    }

    @Subscribe(sticky = true)
    public void onCancelQuestionCreation(TelrarelEventCancelQuestionCreation event) {
        EventBus.getDefault().removeStickyEvent(event);
        finish();
    }

    /**
     * uCrop and the pickers started on this activity report here; the active tab handles them.
     * Results of requests the tab started itself already went to the tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes that use just the low 16 bits, meaning ones started on the activity
        // itself, are forwarded, so fragment-started results are not handled twice.
        if ((requestCode & 0xffff0000) == 0 && getActiveTabFragment() != null) {
            getActiveTabFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the contacts permission result is passed on to the active tab.
        if (requestCode == TelrarelApplication.MY_PERMISSIONS_CONTACTS && getActiveTabFragment() != null) {
            getActiveTabFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Back from the recipients screen: its choices are in the question's recipients.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once unregistered, this instance receives no further events, but asynchronous posting
        // callbacks already started still run.
        EventBus.getDefault().unregister(this);
        TelrarelApplication.setQuestionCreationActive(false);
    }

    // ---- posting ----

    /**
     * Uploads the local pictures, then writes the question. Email and phone recipients that
     * belong to app users are resolved to those users first, as sharing does.
     */
    void postQuestion() {
        // push() creates the key on the client, so the question ID is known before anything is
        // written and can name the storage folders.
        final DatabaseReference questionRef = TelrarelApplication.firebaseRef.child("questions").push();
        mQuestion.setID(questionRef.getKey());
        // Starting at 1 keeps the count above 0 while the loops below start their steps. With
        // nothing to upload or resolve, the call at the end takes it from 1 to 0 and writes at
        // once. With two local question pictures and one email recipient, the count reaches 4 and
        // writeQuestion runs after the fourth step finishes.
        pending = 1;
        for (int i = 0; i < mQuestion.getQuestionPics().size(); i++) {
            final int index = i;
            uploadPicture(mQuestion.getQuestionPic(i), "question_pic_" + i, new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    // Replaces the local path at the same position with the download URL before
                    // writeQuestion stores the pictures.
                    mQuestion.setQuestionPic(index, uri.toString());
                }
            });
        }
        if (mQuestion.isPicturesQuestion()) {
            for (final TelrarelAnswer answer : mQuestion.getAnswers()) {
                // The file name uses the answer's position in the list, for example answer_pic_2
                // for the third answer.
                uploadPicture(answer.getPicture(), "answer_pic_" + mQuestion.getAnswers().indexOf(answer), new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        answer.setPicture(uri.toString());
                    }
                });
            }
        }
        // The lookup callbacks remove and add recipients in the live map, so the loop walks a
        // copy.
        for (final Map.Entry<String, String> entry : new HashMap<>(mQuestion.getQuestionRecipients()).entrySet()) {
            final String key = entry.getKey();
            if (key.startsWith("email:") || key.startsWith("sms:")) {
                // The lookup key is the text after the first colon, for example 123 from sms:123.
                final String query = key.substring(key.indexOf(':') + 1);
                pending++;
                TelrarelApplication.firebaseRef.child("user_ids").child(query).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // On a match the address is cached in IDMap and saved in the sender's
                        // user_resolution_tables. The recipient is then replaced by user:<id> with
                        // the same display name. Without a match it stays an email or sms
                        // recipient and later gets a temp_feed entry and a link.
                        if (dataSnapshot.getValue() != null) {
                            String id = (String) dataSnapshot.getValue();
                            TelrarelApplication.IDMap.put(query, id);
                            Map<String, Object> resolved = new HashMap<>();
                            resolved.put(query, id);
                            TelrarelApplication.firebaseRef.child("user_resolution_tables").child(TelrarelApplication.User.getID()).updateChildren(resolved);
                            mQuestion.removeRecipient(key);
                            mQuestion.addRecipient("user:" + id, entry.getValue());
                        }
                        onStepDone(questionRef);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A failed lookup still counts down, so writing is never held up; the
                        // recipient is simply left unresolved.
                        onStepDone(questionRef);
                    }
                });
            }
        }
        onStepDone(questionRef);
    }

    private void uploadPicture(String path, String name, final OnSuccessListener<Uri> onUploaded) {
        // Only local file: or content: paths are uploaded. Remote URLs, such as those of a cloned
        // question, are kept as they are and add no pending step.
        if (!path.startsWith("file:") && !path.startsWith("content:")) {
            return;
        }
        pending++;
        final DatabaseReference questionRef = TelrarelApplication.firebaseRef.child("questions").child(mQuestion.getID());
        // JPEG content type with a one-year cache lifetime (31536000 seconds = 365 days).
        StorageMetadata metadata = new StorageMetadata.Builder().setContentType("image/jpeg").setCacheControl("max-age=31536000").build();
        UploadTask uploadTask = TelrarelApplication.imageStorageRef.child("question_pics").child(mQuestion.getID()).child(name)
                .putFile(Uri.parse(path), metadata);
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // The download URL is requested after the upload finishes. The callback stores it
                // before onStepDone, so the URL is in place if this was the last step.
                taskSnapshot.getMetadata().getReference().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        onUploaded.onSuccess(uri);
                        onStepDone(questionRef);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed upload or URL request still counts down. The local path then
                        // stays in the question and is what gets written.
                        onStepDone(questionRef);
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                onStepDone(questionRef);
            }
        });
    }

    private void onStepDone(DatabaseReference questionRef) {
        pending--;
        // Only the call that brings the count to exactly 0 writes, so the question is written once
        // per post.
        if (pending == 0) {
            writeQuestion(questionRef);
        }
    }

    /**
     * Writes what TelrarelQuestion's loader and TelrarelAnswer read back, then the fan-out.
     */
    private void writeQuestion(DatabaseReference questionRef) {
        final String questionID = mQuestion.getID();
        // The same ISO timestamp goes into the question and into every feed entry, so they all
        // carry an identical time.
        final String timePosted = new Instant().toString();
        Map<String, Object> question = new HashMap<>();
        question.put("creator", TelrarelApplication.User.getID());
        question.put("question", mQuestion.getQuestion());
        question.put("question_type", mQuestion.getQuestionTypeString());
        question.put("priv_type", mQuestion.getPrivTypeString());
        question.put("time_posted", timePosted);
        question.put("amount_of_answers", mQuestion.getAnswers().size());
        question.put("question_pics_amount", mQuestion.getQuestionPics().size());
        question.put("can_be_shared", mQuestion.getShareable());
        question.put("multiple_answers", mQuestion.isMultipleAnswers());
        question.put("chat_enabled", mQuestion.isChatEnabled());
        question.put("hidden_recipients", mQuestion.isHiddenRecipients());
        // Rating totals start at 0 so answers can add to them.
        question.put("sum_ratings", 0);
        question.put("amount_ratings", 0);
        // followup, link and place are written only when non-empty. The getters are compared with
        // equals, so they must not return null.
        if (!mQuestion.getFollowup().equals("")) {
            question.put("followup", mQuestion.getFollowup());
        }
        if (!mQuestion.getLink().equals("")) {
            question.put("link", mQuestion.getLink());
        }
        if (!mQuestion.getPlace().equals("")) {
            question.put("place", mQuestion.getPlace());
            question.put("place_id", mQuestion.getPlaceID());
            question.put("place_attributions", mQuestion.getPlaceAttributions());
            question.put("place_lat", mQuestion.getPlaceLat());
            question.put("place_lng", mQuestion.getPlaceLng());
        }
        if (mQuestion.getDate() != null) {
            question.put("date", mQuestion.getDate().toString());
        }
        if (mQuestion.getTOD() != null) {
            question.put("tod", mQuestion.getTOD().toString());
        }
        // setValue replaces the whole node at the new key.
        questionRef.setValue(question);

        for (int i = 0; i < mQuestion.getQuestionPics().size(); i++) {
            Map<String, Object> pic = new HashMap<>();
            pic.put("URL", mQuestion.getQuestionPic(i));
            pic.put("description", mQuestion.getQuestionPicDescription(i));
            TelrarelApplication.firebaseRef.child("question_pics").child(questionID).child(String.valueOf(i)).setValue(pic);
        }

        for (int i = 0; i < mQuestion.getAnswers().size(); i++) {
            TelrarelAnswer answer = mQuestion.getAnswer(i);
            // Answers are re-indexed to their final positions before saving, so each one's index
            // matches its question_answers/<id>/<i> path even after edits or removals.
            answer.setIndex(i);
            answer.setQuestion(questionID);
            answer.setReference(TelrarelApplication.firebaseRef.child("question_answers").child(questionID).child(String.valueOf(i)));
            answer.saveInitialAnswer();
        }

        // Recipients are written after the lookups above, so resolved addresses are already stored
        // as user:<id> keys.
        TelrarelApplication.firebaseRef.child("question_recipients").child(questionID).setValue(mQuestion.getQuestionRecipients());
        TelrarelApplication.firebaseRef.child("question_users").child(questionID).setValue(mQuestion.getQuestionUserRecipients());

        // The author's own feed entry.
        Map<String, Object> own = feedEntry(questionID, timePosted);
        // The author's own copy is marked read; recipients' entries from feedEntry carry no read
        // field.
        own.put("read", true);
        TelrarelApplication.firebaseRef.child("user_feed").child(TelrarelApplication.User.getID()).push().setValue(own);

        fanOut(questionID, timePosted);
        countQuestion();
        TelrarelApplication.sendToast(getString(R.string.question_posted_notification));
    }

    private Map<String, Object> feedEntry(String questionID, String timePosted) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("sent_to", mQuestion.getSentTo());
        entry.put("sender_id", TelrarelApplication.User.getID());
        entry.put("time_posted", timePosted);
        // The negated milliseconds sort newest first in ascending order; for example, a later post
        // at 2000 ms gets -2000, which comes before -1000.
        entry.put("reverse_timestamp", new Instant(timePosted).getMillis() * -1);
        entry.put("question_id", questionID);
        return entry;
    }

    /**
     * Users get a user_feed entry, groups a group_feed entry (their members' listeners copy it),
     * email and phone recipients a temp_feed entry and a link; one messages_dispatch_queue entry
     * then carries the push tokens, emails and texts once every user, email and sms recipient is
     * handled.
     */
    private void fanOut(final String questionID, String timePosted) {
        final Map<String, Object> dispatch = new HashMap<>();
        dispatch.put("handled", false);
        dispatch.put("question_id", questionID);
        dispatch.put("message_type", "question_post");
        dispatch.put("question_text", mQuestion.getQuestion());
        dispatch.put("sender_name", TelrarelApplication.User.getName());
        dispatch.put("sender_email", TelrarelApplication.User.getEmail());
        dispatch.put("locale", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        dispatch.put("question_type", mQuestion.getQuestionTypeString());
        final Map<String, Object> fcmTokens = new HashMap<>();
        final List<Object> emails = new ArrayList<>();
        final List<Object> texts = new ArrayList<>();
        // Counts every recipient key except groups and the sender's own user key, one step per
        // token read or link. It is held in an array so the inner classes can change it. With only
        // groups or the sender as recipients it stays 0, stepDone never runs, and no dispatch
        // entry is written.
        final int[] remaining = {0};
        for (String key : mQuestion.getQuestionRecipients().keySet()) {
            if (!key.startsWith("group:") && !key.equals("user:" + TelrarelApplication.User.getID())) {
                remaining[0]++;
            }
        }
        final Runnable stepDone = new Runnable() {
            @Override
            public void run() {
                remaining[0]--;
                // The callback that brings the count to 0 attaches the collected tokens, emails
                // and texts and writes the single queue entry. With three counted recipients, the
                // third callback writes it.
                if (remaining[0] == 0) {
                    dispatch.put("fcm_list", fcmTokens);
                    dispatch.put("email_list", emails);
                    dispatch.put("sms_list", texts);
                    TelrarelApplication.firebaseRef.child("messages_dispatch_queue").push().setValue(dispatch);
                }
            }
        };

        for (Map.Entry<String, String> recipient : mQuestion.getQuestionRecipients().entrySet()) {
            final String key = recipient.getKey();
            final String name = recipient.getValue();
            if (key.startsWith("user:")) {
                final String userID = key.substring(5);
                // The sender is skipped here as well, matching the count above, because the sender
                // already has a read entry.
                if (userID.equals(TelrarelApplication.User.getID())) {
                    continue;
                }
                TelrarelApplication.firebaseRef.child("user_feed").child(userID).push().setValue(feedEntry(questionID, timePosted));
                TelrarelApplication.firebaseRef.child("users").child(userID).child("device_tokens").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Map<String, Object> tokens = (Map<String, Object>) dataSnapshot.getValue();
                        if (tokens != null) {
                            for (Object token : tokens.values()) {
                                // Tokens become map keys set to true, so the same token seen twice
                                // is sent only once.
                                fcmTokens.put((String) token, true);
                            }
                        }
                        stepDone.run();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        stepDone.run();
                    }
                });
            } else if (key.startsWith("group:")) {
                Map<String, Object> entry = feedEntry(questionID, timePosted);
                // Group entries are stored under the question ID and carry no reverse timestamp.
                entry.remove("reverse_timestamp");
                TelrarelApplication.firebaseRef.child("group_feed").child(key.substring(6)).child(questionID).setValue(entry);
            } else if (key.startsWith("email:") || key.startsWith("sms:")) {
                final boolean email = key.startsWith("email:");
                final String address = key.substring(key.indexOf(':') + 1);
                Map<String, Object> entry = feedEntry(questionID, timePosted);
                // The question ID is already the node key under the address, so it is left out of
                // the entry.
                entry.remove("question_id");
                TelrarelApplication.firebaseRef.child("temp_feed").child(address).child(questionID).setValue(entry);

                ContentMetadata contentMetadata = new ContentMetadata();
                contentMetadata.addCustomMetadata("question_id", questionID);
                contentMetadata.addCustomMetadata("sender_name", TelrarelApplication.User.getName());
                contentMetadata.addCustomMetadata("sender_id", TelrarelApplication.User.getID());
                contentMetadata.addCustomMetadata("sender_email", TelrarelApplication.User.getEmail());
                contentMetadata.addCustomMetadata("recipient_id_type", email ? "email" : "sms");
                // Each "%%%" in the stored address is turned back into "." for the link metadata
                // and the message.
                contentMetadata.addCustomMetadata("recipient_id", address.replace("%%%", "."));
                contentMetadata.addCustomMetadata("origin", TelrarelApplication.Origin);
                contentMetadata.addCustomMetadata("generation", Long.toString(TelrarelApplication.Generation));
                new BranchUniversalObject()
                        .setCanonicalIdentifier("question/" + questionID)
                        .setContentMetadata(contentMetadata)
                        .generateShortUrl(TelrarelApplication.mContext, new LinkProperties().setChannel(email ? "email" : "sms").setFeature("question_post"),
                                new Branch.BranchLinkCreateListener() {
                                    @Override
                                    public void onLinkCreate(String url, BranchError error) {
                                        // If the link fails, no message is queued for this
                                        // address, but the step still counts down so the dispatch
                                        // entry is still written.
                                        if (error == null) {
                                            Map<String, Object> message = new HashMap<>();
                                            message.put("deepLink", url);
                                            message.put("displayName", name);
                                            message.put("connectionDetails", address.replace("%%%", "."));
                                            (email ? emails : texts).add(message);
                                        }
                                        stepDone.run();
                                    }
                                });
            }
        }
    }

    /**
     * The counters updateUserLevel reads: questions sent and questions of each kind.
     */
    private void countQuestion() {
        // The in-memory counters are incremented first, and the new values are what get stored.
        TelrarelApplication.questionsSent++;
        Map<String, Object> counters = new HashMap<>();
        counters.put("questions_sent", TelrarelApplication.questionsSent);
        // The else-if chain raises exactly one per-kind counter for a question of a known kind.
        if (mQuestion.isYesNoQuestion()) {
            counters.put("question_yes_no_count", ++TelrarelApplication.questionYesNoCount);
        } else if (mQuestion.isYesMaybeNoQuestion()) {
            counters.put("question_yes_maybe_no_count", ++TelrarelApplication.questionYesMaybeNoCount);
        } else if (mQuestion.isAnswersQuestion()) {
            counters.put("question_answers_count", ++TelrarelApplication.questionAnswersCount);
        } else if (mQuestion.isPicturesQuestion()) {
            counters.put("question_pictures_count", ++TelrarelApplication.questionPicturesCount);
        } else if (mQuestion.isTimesPlacesQuestion()) {
            counters.put("question_times_places_count", ++TelrarelApplication.questionTimesPlacesCount);
        } else if (mQuestion.is5StarsQuestion()) {
            counters.put("question_5_stars_count", ++TelrarelApplication.question5StarsCount);
        } else if (mQuestion.is1to10Question()) {
            counters.put("question_1_to_10_count", ++TelrarelApplication.question1To10Count);
        } else if (mQuestion.is1to100Question()) {
            counters.put("question_1_to_100_count", ++TelrarelApplication.question1To100Count);
        }
        // updateChildren changes only these fields of the user node and leaves the rest untouched.
        TelrarelApplication.firebaseRef.child("users").child(TelrarelApplication.User.getID()).updateChildren(counters);
        // Runs after the counters are updated in memory, so the level is computed from the new
        // counts.
        TelrarelApplication.updateUserLevel();
    }
}
