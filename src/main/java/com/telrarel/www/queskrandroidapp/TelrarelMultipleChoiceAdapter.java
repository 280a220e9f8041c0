/*
 * Binds the answers of one TelrarelQuestion to RecyclerView rows and switches between two modes
 * depending on whether the question's ID is empty. With an empty ID, each row shows add and remove
 * buttons and indicator toggles, and taps edit the answer's fields through TelrarelAnswer's update
 * methods. Otherwise each row shows a checkbox, and taps select that answer. Clicks go from the
 * row's views to the view holder's tag dispatch, then to the shared mClickListener. The listener
 * changes mQuestion (and templatePointer when adding or removing), notifies the adapter, and
 * usually posts two EventBus events.
 */
package com.telrarel.www.queskrandroidapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.Instant;

/**
 * The adapter's positions are indexes into mQuestion.getAnswers(), which also supplies
 * getItemCount. Every handler and bind call uses them that way.
 */
public class TelrarelMultipleChoiceAdapter extends RecyclerView.Adapter<TelrarelMultipleChoiceAdapter.TextSelectionViewHolder> {

    /**
     * Only the add and remove handlers use this list. They insert and remove at the same position
     * as in the question's answer list, so the two lists stay index-aligned, and then renumber
     * both lists. The add handler also reads this list's flags and values at the clicked position
     * to decide which fields the new answer starts with.
     */
    List<TelrarelAnswer> templatePointer;
    TelrarelQuestion mQuestion;
    Map<Integer, ArrayList<TelrarelAnswer>> answerArrays;
    AppCompatActivity mActivity;
    /**
     * The activity's base context. It is used to load the row background drawable and, for an
     * existing question, to start the maps activity from a tapped place.
     */
    Context mContext;

    /**
     * The template list is left null here. Only the three-argument constructor supplies the list
     * that the add and remove handlers work on.
     */
    public TelrarelMultipleChoiceAdapter(TelrarelQuestion mQuestion, AppCompatActivity mActivity) {
        this.mQuestion = mQuestion;
        this.mActivity = mActivity;
        this.mContext = mActivity.getBaseContext();
        this.templatePointer = null;
    }

    /**
     * Stores the given template list so that adding and removing answers updates it alongside the
     * question's answers.
     */
    public TelrarelMultipleChoiceAdapter(TelrarelQuestion mQuestion, AppCompatActivity mActivity, List<TelrarelAnswer> templatePointer) {
        this.mQuestion = mQuestion;
        this.mActivity = mActivity;
        this.mContext = mActivity.getBaseContext();
        this.templatePointer = templatePointer;
    }

    // Click callbacks of the answer view holder
    interface TextSelectionViewHolderClickListener {
        /**
         * Each callback receives the clicked view and the holder's adapter position at click time.
         * The listener uses that position directly as an index into the question's answers.
         */
        void onAnswerClick(View v, int position);

        void onRemoveAnswerClick(View v, int position);

        void onAddAnswerClick(View v, int position);

        /**
         * The onIndicator callbacks come from the toolbar toggles. The onUpdate callbacks come
         * from tapping an answer's value or its small icon, as dispatched by
         * TextSelectionViewHolder.onClick.
         */
        void onIndicatorDateClick(View v, int position);

        void onIndicatorTODClick(View v, int position);

        void onIndicatorPlaceClick(View v, int position);

        void onIndicatorLinkClick(View v, int position);

        void onIndicatorTextClick(View v, int position);

        void onUpdateTextAnswerClick(View v, int position);

        void onUpdateDateAnswerClick(View v, int position);

        void onUpdateTODAnswerClick(View v, int position);

        void onUpdateLinkAnswerClick(View v, int position);

        void onUpdatePlaceAnswerClick(View v, int position);
    }

    //Click Listener of the holder layout
    private TextSelectionViewHolderClickListener mClickListener = new TextSelectionViewHolderClickListener() {
        // When a multiple choice answer is clicked
        @Override
        public void onAnswerClick(View v, int position) {
            // If this is a new template, do not allow clicking the answers
            if (mQuestion.getID().equals(""))
                return;

            // The question records the chosen index. A full refresh follows because the checkbox
            // image and the alpha of every row depend on which answer is selected, not only the
            // tapped row.
            mQuestion.setUserAnswer(position);

            notifyDataSetChanged();
        }

        // When the add (plus) button is clicked
        @Override
        public void onAddAnswerClick(View v, int position) {
            // The new answer starts blank. A field is filled only when the clicked template answer
            // both shows it and has a non-empty value. For example, if the clicked row shows the
            // text "Yes" and has its date flag set but an empty date string, the new answer gets
            // placeholder text with showText on, and no date.
            final TelrarelAnswer answer = new TelrarelAnswer();

            // Add placeholder data according to the indicators of the clicked answer
            if (templatePointer.get(position).isShowText()) {
                // The new answer gets a placeholder from string resources instead of a copy of the
                // clicked answer's text. The same applies to the place below.
                if(!templatePointer.get(position).getText().equals(""))
                {
                    answer.setText(mActivity.getResources().getString(R.string.initial_answer_possible_answer));
                    answer.setShowText(true);
                }
            }

            if (templatePointer.get(position).isShowPlace()) {
                if(!templatePointer.get(position).getPlace().equals(""))
                {
                    answer.setPlace(mActivity.getResources().getString(R.string.initial_answer_place_here));
                    answer.setShowPlace(true);
                }
            }

            if (templatePointer.get(position).isShowDate()) {
                if(!templatePointer.get(position).getDateString().equals("")) {
                    // The date and time of day both start at the current moment, since a
                    // no-argument Instant holds the time of creation.
                    answer.setDate(new Instant());
                    answer.setShowDate(true);
                }
            }

            if (templatePointer.get(position).isShowTOD()) {
                if(!templatePointer.get(position).getTODString().equals(""))
                {
                    answer.setTOD(new Instant());
                    answer.setShowTOD(true);
                }
            }

            // The same object is inserted right after the clicked row in both lists. For example,
            // clicking add on row 1 of [A, B, C] gives [A, B, New, C], and the loops below
            // renumber the indexes to 0 through 3.
            mQuestion.getAnswers().add(position + 1, answer);
            templatePointer.add(position + 1, answer);

            // Update answers indexes
            for (int i = 0; i < mQuestion.getAnswers().size(); i++)
                mQuestion.getAnswers().get(i).setIndex(i);

            // Update template answers indexes
            for (int i = 0; i < templatePointer.size(); i++)
                templatePointer.get(i).setIndex(i);

            // After the full refresh, two events go out: one to update the question and one to
            // refresh the question creation view.
            notifyDataSetChanged();
            EventBus.getDefault().post(new TelrarelEventUpdateQuestion());
            EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
        }

        // When the remove (trash) button is clicked
        @Override
        public void onRemoveAnswerClick(View v, int position) {
            // Update answers array
            mQuestion.getAnswers().remove(position);

            // Remove the same answer from the template answers
            templatePointer.remove(position);

            // Update answers indexes
            for (int i = 0; i < mQuestion.getAnswers().size(); i++)
                mQuestion.getAnswers().get(i).setIndex(i);

            // Update template answers indexes
            for (int i = 0; i < templatePointer.size(); i++)
                templatePointer.get(i).setIndex(i);

            // Update indexes and UI
            notifyDataSetChanged();
            // The row at the removed position is gone from both lists at this point, and every
            // later answer has been renumbered one lower.
            notifyItemRemoved(position);

            // The same two events as after adding are posted, so subscribers see the shorter list.
            EventBus.getDefault().post(new TelrarelEventUpdateQuestion());
            EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
        }

        // When the TEXT indicator is clicked
        @Override
        public void onIndicatorTextClick(View v, final int position) {
            // Update the specified answer indicator flag
            boolean isShowText = mQuestion.getAnswers().get(position).isShowText();
            // The flag is flipped before the check below, whether the indicator is being turned on
            // or off. If the text is empty, the editor therefore opens in both directions.
            mQuestion.getAnswers().get(position).setShowText(!isShowText);

            // If there is still no text, ask for that text
            if (mQuestion.getAnswer(position).getText().equals("")) {
                // updateText receives the activity and a completion callback. The row refresh and
                // both events happen only inside onCompleted, so nothing is posted until the
                // callback runs.
                mQuestion.getAnswers().get(position).updateText(mActivity, new TelrarelOnCompletedListener() {
                    @Override
                    public void onCompleted() {
                        // The captured final position refreshes just this row rather than the
                        // whole list.
                        notifyItemChanged(position);
                        EventBus.getDefault().post(new TelrarelEventUpdateQuestion());
                        EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
                    }
                });
            } else {
                // In case the current text was already defined but its visibility has changed, update the question
                EventBus.getDefault().post(new TelrarelEventUpdateQuestion());
                EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
            }
        }

        @Override
        public void onIndicatorDateClick(View v, final int position) {
            boolean isShowDate = mQuestion.getAnswers().get(position).isShowDate();
            // Date and time of day are checked against null, while text, link and place are
            // checked against the empty string.
            mQuestion.getAnswers().get(position).setShowDate(!isShowDate);

            // If there is still no date, ask for that date
            if (mQuestion.getAnswer(position).getDate() == null) {
                // When the date is missing, the date editor opens, and this row refreshes only
                // once it reports completion.
                mQuestion.getAnswers().get(position).updateDate(mActivity, new TelrarelOnCompletedListener() {
                    @Override
                    public void onCompleted() {
                        notifyItemChanged(position);
                        EventBus.getDefault().post(new TelrarelEventUpdateQuestion());
                        EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
                    }
                });
            } else {
                // In case the current date was already defined but its visibility has changed, update the question
                EventBus.getDefault().post(new TelrarelEventUpdateQuestion());
                EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
            }
        }

        @Override
        public void onIndicatorTODClick(View v, final int position) {
            boolean isShowTOD = mQuestion.getAnswers().get(position).isShowTOD();
            // Follows the same pattern as the date toggle: flip the flag, then either prompt for a
            // missing time of day or post the two events right away.
            mQuestion.getAnswers().get(position).setShowTOD(!isShowTOD);

            // If there is still no TOD, ask for that TOD
            if (mQuestion.getAnswer(position).getTOD() == null) {
                mQuestion.getAnswers().get(position).updateTOD(mActivity, new TelrarelOnCompletedListener() {
                    @Override
                    public void onCompleted() {
                        notifyItemChanged(position);
                        EventBus.getDefault().post(new TelrarelEventUpdateQuestion());
                        EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
                    }
                });
            } else {
                // In case the current TOD was already defined but its visibility has changed, update the question
                EventBus.getDefault().post(new TelrarelEventUpdateQuestion());
                EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
            }
        }

        @Override
        public void onIndicatorLinkClick(View v, final int position) {
            boolean isShowLink = mQuestion.getAnswers().get(position).isShowLink();
            // The link counts as missing when it equals the empty string, which decides whether
            // the link editor opens.
            mQuestion.getAnswers().get(position).setShowLink(!isShowLink);

            // If there is still no link, ask for that link
            if (mQuestion.getAnswer(position).getLink().equals("")) {
                mQuestion.getAnswers().get(position).updateLink(mActivity, new TelrarelOnCompletedListener() {
                    @Override
                    public void onCompleted() {
                        notifyItemChanged(position);
                        EventBus.getDefault().post(new TelrarelEventUpdateQuestion());
                        EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
                    }
                });
            } else {
                // In case the current link was already defined but its visibility has changed, update the question
                EventBus.getDefault().post(new TelrarelEventUpdateQuestion());
                EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
            }
        }

        @Override
        public void onIndicatorPlaceClick(View v, int position) {
            boolean isShowPlace = mQuestion.getAnswers().get(position).isShowPlace();
            // Unlike the other indicators, this one uses no completion callback.
            mQuestion.getAnswers().get(position).setShowPlace(!isShowPlace);

            // If there is still no place, ask for that place
            if (mQuestion.getAnswer(position).getPlace().equals("")) {
                // updatePlace takes no arguments or callback, so in this branch the handler itself
                // neither refreshes the row nor posts events.
                mQuestion.getAnswers().get(position).updatePlace();
            } else {
                // In case the current place was already defined but its visibility has changed, update the question
                EventBus.getDefault().post(new TelrarelEventUpdateQuestion());
                EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
            }
        }

        //If the text of an answer was changed
        @Override
        public void onUpdateTextAnswerClick(View v, final int position) {
            // An existing question selects the answer instead of editing its text
            if (!mQuestion.getID().equals(""))
                onAnswerClick(v, position);
            else {
                // Editing branch, reached when the question ID is empty. The text editor opens,
                // and on completion this row refreshes and the two events are posted.
                mQuestion.getAnswers().get(position).updateText(mActivity, new TelrarelOnCompletedListener() {
                    @Override
                    public void onCompleted() {
                        notifyItemChanged(position);
                        EventBus.getDefault().post(new TelrarelEventUpdateQuestion());
                        EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
                    }
                });
            }
        }

        @Override
        public void onUpdateDateAnswerClick(View v, final int position) {
            // An existing question selects the answer instead of editing its date
            if (!mQuestion.getID().equals(""))
                onAnswerClick(v, position);
            else {
                // Opens the date editor for this answer. The refresh and events wait for the
                // completion callback.
                mQuestion.getAnswers().get(position).updateDate(mActivity, new TelrarelOnCompletedListener() {
                    @Override
                    public void onCompleted() {
                        notifyItemChanged(position);
                        EventBus.getDefault().post(new TelrarelEventUpdateQuestion());
                        EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
                    }
                });
            }
        }

        @Override
        public void onUpdateTODAnswerClick(View v, final int position) {
            // An existing question selects the answer instead of editing its TOD
            if (!mQuestion.getID().equals(""))
                onAnswerClick(v, position);
            else {
                // Opens the time-of-day editor for this answer. The refresh and events wait for
                // the completion callback.
                mQuestion.getAnswers().get(position).updateTOD(mActivity, new TelrarelOnCompletedListener() {
                    @Override
                    public void onCompleted() {
                        notifyItemChanged(position);
                        EventBus.getDefault().post(new TelrarelEventUpdateQuestion());
                        EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
                    }
                });
            }
        }

        @Override
        public void onUpdatePlaceAnswerClick(View v, final int position) {
            // An existing question opens the place in a maps app instead of editing it
            if (!mQuestion.getID().equals("")) {
                // Builds a geo URI from the answer's coordinates with a zoom query. For example,
                // latitude 40.5 and longitude -3.7 give "geo:40.5,-3.7?z=20". For an existing
                // question, a tap here opens the map rather than selecting the answer.
                Uri gmmIntentUri = Uri.parse("geo:" + mQuestion.getAnswer(position).getPlaceLat() + "," + mQuestion.getAnswer(position).getPlaceLng() + "?z=20");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // NEW_TASK is added because the activity is started from mContext, a base context
                // rather than an Activity, and Android requires this flag for that case.
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The intent is limited to the Google Maps app package. If that app is missing,
                // resolveActivity returns null and the tap does nothing.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(mContext.getPackageManager()) != null)
                    mContext.startActivity(mapIntent);
            } else
                mQuestion.getAnswers().get(position).updatePlace();
        }

        @Override
        public void onUpdateLinkAnswerClick(View v, final int position) {
            // An existing question selects the answer instead of editing its link
            if (!mQuestion.getID().equals(""))
                onAnswerClick(v, position);
            else {
                // Opens the link editor for this answer. The refresh and events wait for the
                // completion callback.
                mQuestion.getAnswers().get(position).updateLink(mActivity, new TelrarelOnCompletedListener() {
                    @Override
                    public void onCompleted() {
                        notifyItemChanged(position);
                        EventBus.getDefault().post(new TelrarelEventUpdateQuestion());
                        EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
                    }
                });
            }
        }
    };

    @Override
    public TelrarelMultipleChoiceAdapter.TextSelectionViewHolder onCreateViewHolder(ViewGroup parent,
                                                                                  int viewType) {
        // The layout is inflated with the parent for its layout params but not attached, because
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.multiple_choice_item, parent, false);

        // Every holder receives the same mClickListener, so all rows report to this adapter's
        // handlers.
        TelrarelMultipleChoiceAdapter.TextSelectionViewHolder vh = new TelrarelMultipleChoiceAdapter.TextSelectionViewHolder(view, mClickListener);

        return vh;

    }

    @Override
    public void onBindViewHolder(TextSelectionViewHolder holder, int position) {
        // The answer is looked up by position. Its flags and values drive every visibility and
        // image choice below.
        final TelrarelAnswer mAnswer = mQuestion.getAnswer(position);

        // Elements of the question "MAIN" Layout
        // Also, if the question belongs to a new to be created template, the checkboxes must be invisible as there's no need for user interaction right now

        if (mQuestion.getID().equals("")) {
            // Both branches set the visibility of the same mode-specific views, so a recycled row
            // never keeps the other mode's controls.
            holder.checkbox.setVisibility(View.GONE);
            holder.separator.setVisibility(View.VISIBLE);
            holder.add_icon.setVisibility(View.VISIBLE);
            holder.remove_icon.setVisibility(View.VISIBLE);
            holder.indicators_ll.setVisibility(View.VISIBLE);
            holder.toolbar_rl.setVisibility(View.VISIBLE);
        } else {
            holder.toolbar_rl.setVisibility(View.GONE);
            // The background is set only in this branch.
            holder.answer_ll.setBackground(ContextCompat.getDrawable(mContext, R.drawable.border_gray_fill));

            holder.separator.setVisibility(View.GONE);
            holder.add_icon.setVisibility(View.GONE);
            holder.remove_icon.setVisibility(View.GONE);
            holder.indicators_ll.setVisibility(View.GONE);

            holder.checkbox.setVisibility(View.VISIBLE);

            // isMyAnswer decides the checkbox image for this row.
            if (mQuestion.isMyAnswer(position))
                holder.checkbox.setImageResource(R.drawable.check_selected);
            else
                holder.checkbox.setImageResource(R.drawable.checkbox_unselected);

            // When getMyAnswer() is -1, no row is dimmed. Once an answer is chosen, the other rows
            // fade. For example, if answer 2 of 4 is chosen, rows 0, 1 and 3 get alpha 0.4 and row
            // 2 stays at 1.
            if (mQuestion.getMyAnswer() != -1) {
                if (mQuestion.isMyAnswer(position))
                    holder.ll_main.setAlpha(1);
                else
                    holder.ll_main.setAlpha(0.4f);
            } else
                holder.ll_main.setAlpha(1);
        }

        // The shared date container appears if either flag is on and either value exists. For
        // example, if showDate is on but only a time of day is set, the container is visible while
        // the date views inside it stay hidden by the next check.
        if ((mAnswer.isShowDate() || mAnswer.isShowTOD()) && (mAnswer.getDate() != null || mAnswer.getTOD() != null))
            holder.date_answer_ll.setVisibility(View.VISIBLE);
        else
            holder.date_answer_ll.setVisibility(View.GONE);

        // Populate the text of the answer
        if (mAnswer.isShowText()) {
            holder.answer_text.setVisibility(View.VISIBLE);
            holder.answer_text.setText(mAnswer.getText());
        } else
            holder.answer_text.setVisibility(View.GONE);

        // Populate the date of the answer, if any, as well as its indicator
        if (mAnswer.isShowDate() && mAnswer.getDate() != null) {
            // Both the value text and its small icon are shown, and the toolbar indicator switches
            // to its active image.
            holder.answer_date.setVisibility(View.VISIBLE);
            holder.answer_date_icon.setVisibility(View.VISIBLE);
            holder.answer_date.setText(mAnswer.getDateString());
            holder.indicator_date.setImageResource(R.drawable.date_active);
        } else {
            holder.answer_date.setVisibility(View.GONE);
            holder.answer_date_icon.setVisibility(View.GONE);
            holder.indicator_date.setImageResource(R.drawable.date_normal);
        }

        // Populate the TOD of the answer, if any, as well as its indicator
        if (mAnswer.isShowTOD() && mAnswer.getTOD() != null) {
            // Follows the same pattern as the date: the value and icon are shown only when the
            // flag is on and a time of day exists.
            holder.answer_tod.setVisibility(View.VISIBLE);
            holder.answer_tod_icon.setVisibility(View.VISIBLE);
            holder.answer_tod.setText(mAnswer.getTODString());
            holder.indicator_tod.setImageResource(R.drawable.clock_active);
        } else {
            holder.answer_tod.setVisibility(View.GONE);
            holder.answer_tod_icon.setVisibility(View.GONE);
            holder.indicator_tod.setImageResource(R.drawable.clock_normal);
        }


        // Populate the link of the answer, if any, as well as its indicator
        if (mAnswer.isShowLink() && !mAnswer.getLink().equals("")) {
            // The link row needs both the flag and a non-empty link. Otherwise it hides and the
            // indicator returns to its normal image.
            holder.link_answer_ll.setVisibility(View.VISIBLE);
            holder.answer_link.setText(mAnswer.getLink());
            holder.indicator_link.setImageResource(R.drawable.link_active);
        } else {
            holder.link_answer_ll.setVisibility(View.GONE);
            holder.indicator_link.setImageResource(R.drawable.link_normal);
        }

        // Populate the place of the answer, if any, as well as its indicator
        if (mAnswer.isShowPlace() && !mAnswer.getPlace().equals("")) {
            // The label uses getPlaceString, while emptiness is checked on getPlace.
            holder.place_answer_ll.setVisibility(View.VISIBLE);
            holder.answer_place.setText(mAnswer.getPlaceString());
            holder.indicator_place.setImageResource(R.drawable.location_active);
            // The long-click listener is attached only on binds where the place is visible.
            holder.answer_place.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Builds the same geo URI as in onUpdatePlaceAnswerClick, but resolves and
                    // starts it through the activity.
                    Uri gmmIntentUri = Uri.parse("geo:" + mAnswer.getPlaceLat() + "," + mAnswer.getPlaceLng() + "?z=20");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    if (mapIntent.resolveActivity(mActivity.getPackageManager()) != null)
                        mActivity.startActivity(mapIntent);
                    // Returning true consumes the long press, so no regular click is delivered for
                    // it.
                    return true;
                }
            });
        } else {
            holder.place_answer_ll.setVisibility(View.GONE);
            holder.indicator_place.setImageResource(R.drawable.location_normal);
        }

        // A result of 0 shows as blank. Any other value is formatted as a plain integer in the
        // default locale, so 7 shows as "7".
        if (mAnswer.getResult() != 0)
            holder.selection_answer_result.setText(String.format(Locale.getDefault(), "%d", mAnswer.getResult()));
        else
            holder.selection_answer_result.setText("");

        // The icon colours depend on the question kind. If neither check holds, the icons keep
        // whatever image they already have.
        if(mQuestion.isAnswersQuestion()) {
            holder.answer_place_icon.setImageResource(R.drawable.location_magenta);
            holder.answer_date_icon.setImageResource(R.drawable.date_magenta);
            holder.answer_tod_icon.setImageResource(R.drawable.clock_magenta);
            holder.answer_link_icon.setImageResource(R.drawable.link_magenta);
        } else if(mQuestion.isTimesPlacesQuestion()) {
            holder.answer_place_icon.setImageResource(R.drawable.location_active);
            holder.answer_date_icon.setImageResource(R.drawable.date_active);
            holder.answer_tod_icon.setImageResource(R.drawable.clock_active);
            holder.answer_link_icon.setImageResource(R.drawable.link_active);
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the question's answer list, so add and remove handlers change the
        // count as soon as they change that list.
        return mQuestion.getAnswers().size();
    }

    /**
     * Looks up each row view once and registers itself as the click listener for most of them.
     * onClick then routes each click to the shared listener by the view's tag.
     */
    public static class TextSelectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout answer_ll, ll_main;
        public ImageView checkbox, indicator_date, indicator_tod, indicator_place, indicator_link, remove_icon, add_icon, answer_date_icon, answer_tod_icon, answer_place_icon, answer_link_icon;
        public LinearLayout date_answer_ll, place_answer_ll, indicators_ll, add_remove_ll, answer_data_ll, link_answer_ll;
        public View separator;
        public RelativeLayout toolbar_rl;
        public TextView answer_text, answer_date, answer_tod, answer_link, answer_place, selection_answer_result;
        /**
         * This is the adapter's shared listener, passed in by onCreateViewHolder.
         */
        public TextSelectionViewHolderClickListener mListener;

        public TextSelectionViewHolder(final View itemView, TextSelectionViewHolderClickListener mListener) {
            super(itemView);
            this.mListener = mListener;

            // The checkbox has its own anonymous listener, so its clicks reach onAnswerClick
            // directly rather than through onClick.
            checkbox = ((ImageView) itemView.findViewById(R.id.checkbox));
            this.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's current position at click time.
                    // RecyclerView returns NO_POSITION (-1) when the position cannot be
                    // determined.
                    TextSelectionViewHolder.this.mListener.onAnswerClick(checkbox, getAdapterPosition());
                }
            });

            indicator_date = ((ImageView) itemView.findViewById(R.id.indicator_date));
            indicator_date.setOnClickListener(this);

            indicator_tod = ((ImageView) itemView.findViewById(R.id.indicator_tod));
            indicator_tod.setOnClickListener(this);

            indicator_place = ((ImageView) itemView.findViewById(R.id.indicator_place));
            indicator_place.setOnClickListener(this);

            indicator_link = ((ImageView) itemView.findViewById(R.id.indicator_link));
            indicator_link.setOnClickListener(this);

            remove_icon = ((ImageView) itemView.findViewById(R.id.remove_icon));
            remove_icon.setOnClickListener(this);

            add_icon = ((ImageView) itemView.findViewById(R.id.add_icon));
            add_icon.setOnClickListener(this);

            answer_text = ((TextView) itemView.findViewById(R.id.answer_text));
            // The fonts come from static typefaces held by TelrarelApplication, so every row shares
            // the same instances.
            answer_text.setTypeface(TelrarelApplication.typefaceRobotoRegular);
            // The answer text uses the regular typeface. The value fields below use the light one.
            answer_text.setOnClickListener(this);

            answer_date = ((TextView) itemView.findViewById(R.id.answer_date));
            answer_date.setTypeface(TelrarelApplication.typefaceRobotoLight);
            answer_date.setOnClickListener(this);

            answer_tod = ((TextView) itemView.findViewById(R.id.answer_tod));
            answer_tod.setTypeface(TelrarelApplication.typefaceRobotoLight);
            answer_tod.setOnClickListener(this);

            answer_link = ((TextView) itemView.findViewById(R.id.answer_link));
            answer_link.setTypeface(TelrarelApplication.typefaceRobotoLight);
            answer_link.setOnClickListener(this);

            answer_place = ((TextView) itemView.findViewById(R.id.answer_place));
            answer_place.setTypeface(TelrarelApplication.typefaceRobotoLight);
            answer_place.setOnClickListener(this);

            // The result label is only styled: it gets bold on the default family and no click
            // listener.
            selection_answer_result = ((TextView) itemView.findViewById(R.id.selection_answer_result));
            selection_answer_result.setTypeface(null, Typeface.BOLD);

            // Tapping any value icon is dispatched the same way as tapping its value text.
            answer_date_icon = ((ImageView) itemView.findViewById(R.id.answer_date_icon));
            answer_date_icon.setOnClickListener(this);

            answer_tod_icon = ((ImageView) itemView.findViewById(R.id.answer_tod_icon));
            answer_tod_icon.setOnClickListener(this);

            answer_place_icon = ((ImageView) itemView.findViewById(R.id.answer_place_icon));
            answer_place_icon.setOnClickListener(this);

            answer_link_icon = ((ImageView) itemView.findViewById(R.id.answer_link_icon));
            answer_link_icon.setOnClickListener(this);

            // These containers get no click listener. The adapter only changes their visibility.
            date_answer_ll = ((LinearLayout) itemView.findViewById(R.id.date_answer_ll));
            place_answer_ll = ((LinearLayout) itemView.findViewById(R.id.place_answer_ll));
            indicators_ll = ((LinearLayout) itemView.findViewById(R.id.indicators_ll));
            add_remove_ll = ((LinearLayout) itemView.findViewById(R.id.add_remove_ll));
            answer_data_ll = ((LinearLayout) itemView.findViewById(R.id.answer_data_ll));
            link_answer_ll = ((LinearLayout) itemView.findViewById(R.id.link_answer_ll));
            separator = itemView.findViewById(R.id.separator);

            answer_ll = ((LinearLayout) itemView.findViewById(R.id.answer_ll));
            // A tap anywhere on the answer body selects the answer, just as the checkbox does.
            answer_ll.setOnClickListener(this);

            // The adapter changes only this layout's alpha, to dim unchosen answers.
            ll_main = ((LinearLayout) itemView.findViewById(R.id.ll_main));

            toolbar_rl = ((RelativeLayout) itemView.findViewById(R.id.toolbar_rl));
        }


        // Dispatches clicks by the tag of the clicked view
        @Override
        public void onClick(View v) {
            // Each click is routed by comparing getTag() with fixed strings, so every view
            // registered with this listener needs one of these tags in multiple_choice_item. For
            // example, a view tagged "answer_tod_icon" reaches onUpdateTODAnswerClick. A tag that
            // matches none of the strings is ignored.
            if (v.getTag().equals("answer_ll"))
                this.mListener.onAnswerClick(v, this.getAdapterPosition());
            else if (v.getTag().equals("checkbox"))
                this.mListener.onAnswerClick(v, this.getAdapterPosition());
            else if (v.getTag().equals("remove_icon"))
                this.mListener.onRemoveAnswerClick(v, this.getAdapterPosition());
            else if (v.getTag().equals("add_icon"))
                this.mListener.onAddAnswerClick(v, this.getAdapterPosition());
            else if (v.getTag().equals("indicator_date"))
                this.mListener.onIndicatorDateClick(v, this.getAdapterPosition());
            else if (v.getTag().equals("indicator_tod"))
                this.mListener.onIndicatorTODClick(v, this.getAdapterPosition());
            else if (v.getTag().equals("indicator_link"))
                this.mListener.onIndicatorLinkClick(v, this.getAdapterPosition());
            else if (v.getTag().equals("indicator_place"))
                this.mListener.onIndicatorPlaceClick(v, this.getAdapterPosition());
            else if (v.getTag().equals("answer_text"))
                this.mListener.onUpdateTextAnswerClick(v, this.getAdapterPosition());
            else if (v.getTag().equals("answer_date") || v.getTag().equals("answer_date_icon"))
                this.mListener.onUpdateDateAnswerClick(v, this.getAdapterPosition());
            else if (v.getTag().equals("answer_tod") || v.getTag().equals("answer_tod_icon"))
                this.mListener.onUpdateTODAnswerClick(v, this.getAdapterPosition());
            else if (v.getTag().equals("answer_link") || v.getTag().equals("answer_link_icon"))
                this.mListener.onUpdateLinkAnswerClick(v, this.getAdapterPosition());
            else if (v.getTag().equals("answer_place") || v.getTag().equals("answer_place_icon"))
                this.mListener.onUpdatePlaceAnswerClick(v, this.getAdapterPosition());
        }
    }
}
