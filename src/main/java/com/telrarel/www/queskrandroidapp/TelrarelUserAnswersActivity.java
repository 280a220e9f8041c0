/*
 * Shows, for one question, which users picked which answers. onCreate sets up a RecyclerView whose
 * rows follow mUserIDs. It then either reuses the question TelrarelApplication already holds or
 * builds one and waits for its loading listener before calling loadUserAnswers. loadUserAnswers
 * shows the question text and reads question_user_answers/<question> once. Each user:<id> child
 * under an answer index starts a TelrarelUserAnswer, whose callback records the user in mRows and
 * mUserIDs and refreshes the list. RowHolder.bind joins that user's answers into one line through
 * answerLabel, which reads the answers held by mQuestion.
 */
package com.telrarel.www.queskrandroidapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.joda.time.Instant;

/**
 * Who answered what: for the question in the "question_id" extra, one row a user with every
 * answer that user chose, read from question_user_answers/<question>/<answer index>/user:<id>
 * through TelrarelUserAnswer.
 */
public class TelrarelUserAnswersActivity extends AppCompatActivity {

    // user ID -> that user's answers, in the order they were read
    private final Map<String, List<TelrarelUserAnswer>> mRows = new LinkedHashMap<>();
    /**
     * Row order for the adapter. Each user ID is added once, the first time one of its answers
     * reports back, so position n maps to mUserIDs.get(n) and from there to mRows.
     */
    private final List<String> mUserIDs = new ArrayList<>();
    /**
     * Either the feed's shared instance or one built in onCreate; loadUserAnswers reads its
     * question text and answerLabel reads its answers.
     */
    private TelrarelQuestion mQuestion;
    private RecyclerView.Adapter<RowHolder> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_answers);
        setTitle(R.string.user_answers_title);
        final String questionID = getIntent().getStringExtra("question_id");

        RecyclerView recyclerView = findViewById(R.id.user_answers_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new RecyclerView.Adapter<RowHolder>() {
            @Override
            public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_answer_item, parent, false));
            }

            @Override
            public void onBindViewHolder(RowHolder holder, int position) {
                // Rows carry only the user ID and all lookups happen in bind, so after
                // notifyDataSetChanged each row is rebound with its user's current answer list.
                holder.bind(mUserIDs.get(position));
            }

            @Override
            public int getItemCount() {
                return mUserIDs.size();
            }
        };
        recyclerView.setAdapter(mAdapter);

        // The answers' texts come from the question: the feed's copy, or a fresh load.
        mQuestion = TelrarelApplication.findQuestionByID(questionID);
        if (mQuestion != null) {
            loadUserAnswers(questionID);
        } else {
            // Built with a placeholder creator type and the current time; the listener set next is
            // what later calls loadUserAnswers, so the question text and answers are read only
            // after this question has loaded.
            mQuestion = new TelrarelQuestion(questionID, "CONTACT_TYPE_PERSON", new Instant().toString(), "");
            mQuestion.setTelrarelQuestionLoadingListener(new TelrarelQuestion.TelrarelQuestionLoadingListener() {
                @Override
                public void onQuestionLoaded() {
                    loadUserAnswers(questionID);
                }
            });
        }
    }

    private void loadUserAnswers(String questionID) {
        ((TextView) findViewById(R.id.question_text)).setText(ImportedUtils.fromHtml(mQuestion.getQuestion()));
        TelrarelApplication.firebaseRef.child("question_user_answers").child(questionID)
                .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Two levels: first the answer index as a string key, then the user keys under it;
                // keys without the user: prefix are skipped.
                for (DataSnapshot answer : dataSnapshot.getChildren()) {
                    for (DataSnapshot user : answer.getChildren()) {
                        if (!user.getKey().startsWith("user:")) continue;
                        // Drops the five-character prefix, so the key user:u2 yields u2.
                        final String userID = user.getKey().substring(5);
                        // The answer key is parsed as an int index. Each user and answer pair
                        // makes its own TelrarelUserAnswer, so a user under answers 0 and 2 causes
                        // two callbacks.
                        new TelrarelUserAnswer(mQuestion, userID, Integer.parseInt(answer.getKey()),
                                new TelrarelUserAnswer.TelrarelUserAnswerLoadingListener() {
                            @Override
                            public void onAnswerLoaded(TelrarelUserAnswer userAnswer) {
                                // The first answer for a user creates the row and fixes its
                                // position; later ones only append, so that user ends with one row
                                // holding two entries.
                                if (!mRows.containsKey(userID)) {
                                    mRows.put(userID, new ArrayList<TelrarelUserAnswer>());
                                    mUserIDs.add(userID);
                                }
                                mRows.get(userID).add(userAnswer);
                                // Refreshes all rows after each arrival, not just the row that
                                // changed.
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    // How an answer reads in a row: its text, place, date and time, rating, or picture number.
    // Answers load in arrival order, so they are found by their index.
    private String answerLabel(int index) {
        // Matches on getIndex rather than list position and scans the whole list; with no match
        // the label is empty.
        TelrarelAnswer answer = null;
        for (TelrarelAnswer a : mQuestion.getAnswers()) {
            if (a.getIndex() == index) answer = a;
        }
        if (answer == null) return "";
        // The first filled field wins, in order text, place, date or time, then rating, where -1
        // means no rating. With none of these the answer is labelled as a picture numbered from
        // one, so index 2 shows as the picture string followed by 3.
        if (!answer.getText().equals("")) return answer.getText();
        if (!answer.getPlace().equals("")) return answer.getPlace();
        // trim removes the joining space when one of the two strings is empty.
        if (answer.getDate() != null || answer.getTOD() != null) return (answer.getDateString() + " " + answer.getTODString()).trim();
        if (answer.getRating() != -1) return String.valueOf(answer.getRating());
        return getString(R.string.picture) + " " + (index + 1);
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final ImageView user_image;
        final TextView user_name;
        final TextView user_answer;

        RowHolder(View v) {
            super(v);
            user_image = v.findViewById(R.id.user_image);
            user_name = v.findViewById(R.id.user_name);
            user_answer = v.findViewById(R.id.user_answer);
        }

        void bind(String userID) {
            // a loaded user is kept in SavedUsers before its answer reports back
            TelrarelUser user = TelrarelApplication.SavedUsers.get(userID);
            user_name.setText(user.getName());
            // An empty URL falls back to a drawable built from the user's name; otherwise Picasso
            // loads the picture, fitted and cropped to a circle.
            if (user.getURL().equals("")) {
                user_image.setImageDrawable(TelrarelApplication.getTokenziedDrawable(user.getName()));
            } else {
                TelrarelApplication.Picasso.load(user.getURL()).fit().centerInside()
                        .transform(new CropCircleTransformation()).into(user_image);
            }
            StringBuilder answers = new StringBuilder();
            // Labels keep arrival order with comma separators, so answers labelled Yes and No show
            // as "Yes, No".
            for (TelrarelUserAnswer userAnswer : mRows.get(userID)) {
                if (answers.length() > 0) answers.append(", ");
                answers.append(answerLabel(userAnswer.getAnswer()));
            }
            user_answer.setText(answers.toString());
        }
    }
}
