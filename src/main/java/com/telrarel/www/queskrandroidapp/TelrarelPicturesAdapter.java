/*
 * Binds a question's pictures to a RecyclerView in one of two modes, chosen by picSelection. In
 * one mode, rows come from mQuestion's answers, each with a caption, call-to-action text, result
 * count and selection checkbox. In the other, rows come from the question's parallel picture and
 * description lists. Every click goes from the view holder, which routes it by view tag, to the
 * single mClickListener. That listener either changes mQuestion in place and redraws, or posts
 * EventBus events for the hosting screen to act on. In creation mode it edits captions through
 * dialogs, deletes entries from parallel lists and starts a UCrop crop; a checkbox tap records the
 * user's answer.
 */
package com.telrarel.www.queskrandroidapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.yalantis.ucrop.UCrop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class TelrarelPicturesAdapter extends RecyclerView.Adapter<TelrarelPicturesAdapter.PicSelectionViewHolder> {

    /**
     * The single source for every row; the click handlers read and change its lists in place
     * rather than working on copies.
     */
    TelrarelQuestion mQuestion;
    /**
     * Kept index-aligned with mQuestion's answers: onDeleteClick removes the same position from
     * both lists.
     */
    List<TelrarelAnswer> templatePointer;

    Map<Integer, ArrayList<TelrarelAnswer>> answerArrays;

    Context mContext;
    Activity mActivity;

    /**
     * picSelection picks the binding branch in onBindViewHolder and the enlarge-event type in
     * onPictureClick; questionCreation shows the edit and delete controls and turns on caption
     * editing.
     */
    boolean picSelection;
    boolean questionCreation;

    public TelrarelPicturesAdapter(TelrarelQuestion mQuestion, Activity mActivity, List<TelrarelAnswer> templatePointer, boolean picSelection, boolean questionCreation) {
        this.mQuestion = mQuestion;
        this.mActivity = mActivity;
        // The base context is used only to read string resources while binding; mActivity is kept
        // separately because the dialogs and UCrop.start need an Activity.
        mContext = mActivity.getBaseContext();
        this.templatePointer = templatePointer;

        this.picSelection = picSelection;

        this.questionCreation = questionCreation;
    }


    @Override
    public PicSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.pictures_item, parent, false);

        // Every holder shares the one adapter-wide listener, so a click acts on the adapter's
        // current state, not on data captured when the row was created.
        PicSelectionViewHolder vh = new PicSelectionViewHolder(itemView, mClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(PicSelectionViewHolder holder, int position) {

        if(picSelection){
            TelrarelAnswer mAnswer = mQuestion.getAnswer(position);

            // An empty picture string skips the Picasso load for this row and clears what a
            // recycled row showed.
            if(!mAnswer.getPicture().equals("")){
                TelrarelApplication.Picasso.load(mAnswer.getPicture()).fit().centerCrop().into(holder.picture);
            } else {
                TelrarelApplication.Picasso.cancelRequest(holder.picture);
                holder.picture.setImageDrawable(null);
            }
            holder.picture_caption.setText(mAnswer.getText());
            // An empty call-to-action falls back to the default selection string, and a result of
            // 0 shows an empty label instead of "0"; a result of 3 shows "3".
            if (!mAnswer.getCTA().equals("")) {
                holder.selection_text.setText(mAnswer.getCTA());
            } else {
                holder.selection_text.setText(mContext.getString(R.string.selection_text_string));
            }
            if (mAnswer.getResult() != 0) {
                holder.selection_answer_result.setText(String.valueOf(mAnswer.getResult()));
            } else {
                holder.selection_answer_result.setText("");
            }

            // In creation mode the result area is hidden and only the editing controls are shown.
            if (questionCreation) {
                holder.edit.setVisibility(View.VISIBLE);
                holder.delete.setVisibility(View.VISIBLE);
                holder.rl_result.setVisibility(View.GONE);
            } else {
                holder.edit.setVisibility(View.GONE);
                holder.delete.setVisibility(View.GONE);

                // Creators and non-creators both get the checkbox and result area; the count is
                // hidden only for non-creators when the question's privacy type is closed.
                if(mQuestion.isUserCreator()){
                    holder.rl_result.setVisibility(View.VISIBLE);
                    holder.checkbox.setVisibility(View.VISIBLE);

                    if(mQuestion.isMyAnswer(position)){
                        holder.checkbox.setImageResource(R.drawable.check_selected);
                    } else {
                        holder.checkbox.setImageResource(R.drawable.checkbox_unselected);
                    }
                } else {
                    holder.checkbox.setVisibility(View.VISIBLE);

                    if (mQuestion.isMyAnswer(position)) {
                        holder.checkbox.setImageResource(R.drawable.check_selected);
                    } else {
                        holder.checkbox.setImageResource(R.drawable.checkbox_unselected);
                    }

                    holder.rl_result.setVisibility(View.VISIBLE);
                    if(mQuestion.getPrivType() == TelrarelApplication.PRIV_TYPE_CLOSED){
                        holder.selection_answer_result.setVisibility(View.GONE);
                    }
                }
            }

        } else {
            // Question-picture rows load the picture with no empty-string check and always hide
            // the result area.
            TelrarelApplication.Picasso.load(mQuestion.getQuestionPic(position)).fit().centerCrop().into(holder.picture);

            holder.picture_caption.setText(mQuestion.getQuestionPicDescription(position));

            holder.rl_result.setVisibility(View.GONE);

            if(questionCreation){
                holder.edit.setVisibility(View.VISIBLE);
                holder.delete.setVisibility(View.VISIBLE);
            } else {
                holder.edit.setVisibility(View.GONE);
                holder.delete.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public int getItemCount() {

        // The count follows the question type: the number of answers for a pictures question,
        // otherwise the number of question pictures.
        if(mQuestion.isPicturesQuestion()){
            return mQuestion.getAnswers().size();
        } else {
            return mQuestion.getQuestionPics().size();
        }
    }

    static interface PicSelectionViewHolderClickListener {

        public void onAnswerClick(View v, int position);
        public void onPictureClick(View v, int position);
        public void onPictureCaptionClick(View v, int position);
        public void onAnswerTextClick(View v, int position);
        public void onResultClick(View v, int position);
        public void onDeleteClick(View v, int position);
        public void onEditClick(View v, int position);

    }

    private PicSelectionViewHolderClickListener mClickListener = new PicSelectionViewHolderClickListener() {

        public void onAnswerClick(View v, int position) {
            // notifyDataSetChanged rebinds every row, not just the tapped one, so each checkbox
            // re-reads isMyAnswer after the change.
            mQuestion.setUserAnswer(position);

            notifyDataSetChanged();
        }

        public void onPictureClick(View v, int position) {
            // In creation mode, TelrarelEventEnlargeQCPic carries only the row position.
            // Otherwise, TelrarelEventEnlargePic also carries the index that findQuestionIndexByID
            // returns for this question's ID.
            if (questionCreation) {
                if (picSelection) {
                    EventBus.getDefault().post(new TelrarelEventEnlargeQCPic(v, position,
                            TelrarelEventEnlargeQCPic.ENLARGE_PIC_TYPE_SELECTION_PIC));
                } else {
                    EventBus.getDefault().post(new TelrarelEventEnlargeQCPic(v, position,
                            TelrarelEventEnlargeQCPic.ENLARGE_PIC_TYPE_QUESTION_PIC));
                }
            } else {
                if (picSelection) {
                    EventBus.getDefault().post(new TelrarelEventEnlargePic(v,
                            TelrarelApplication.findQuestionIndexByID(mQuestion.getID()),
                            position,
                            TelrarelEventEnlargePic.ENLARGE_PIC_TYPE_SELECTION_PIC));
                } else {
                    EventBus.getDefault().post(new TelrarelEventEnlargePic(v,
                            TelrarelApplication.findQuestionIndexByID(mQuestion.getID()),
                            position,
                            TelrarelEventEnlargePic.ENLARGE_PIC_TYPE_QUESTION_PIC));
                }
            }
        }

        public void onPictureCaptionClick(View v, int position) {

            // Outside creation mode a caption tap does nothing. The dialog is pre-filled with the
            // current text, and empty input is ignored, so a caption is never set to "". A
            // non-empty edit is written into the question, and a
            // TelrarelEventQuestionCreationUpdateView is posted instead of notifying this adapter.
            if(questionCreation)
            {
                // Case 1 = Selection Picture, Case 2 = Question Picture
                if(mQuestion.isPicturesQuestion()) {
                    new MaterialDialog.Builder(mActivity)
                            .title(R.string.edit_string)
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .input(mQuestion.getAnswer(position).getText(), "",
                                    new MaterialDialog.InputCallback() {
                                        @Override
                                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                            String mNewText = String.valueOf(input);
                                            if (!mNewText.equals("")) {
                                                mQuestion.getAnswer(position).setText(mNewText);
                                                EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
                                            }
                                        }
                                    }).show();
                } else {
                    new MaterialDialog.Builder(mActivity)
                            .title(R.string.edit_string)
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .input(mQuestion.getQuestionPicDescription(position), "",
                                    new MaterialDialog.InputCallback() {
                                        @Override
                                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                            String mNewText = String.valueOf(input);
                                            if(!mNewText.equals("")){
                                                // Descriptions sit in a list parallel to
                                                // getQuestionPics, so the edit replaces the entry at
                                                // the same index.
                                                mQuestion.getQuestionPicDescriptions().set(position, mNewText);
                                                EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
                                            }
                                        }
                                    }).show();
                }
            }

        }

        // Taps on the selection text arrive here and are ignored.
        public void onAnswerTextClick(View v, int position) {

        }

        public void onResultClick(View v, int position) {

        }

        public void onDeleteClick(View v, int position) {
            // Case 1 = Selection Picture, Case 2 = Question Picture
            if(mQuestion.isPicturesQuestion()) {
                 // Removes the entry from both parallel lists at the same index to keep them
                 // aligned. There is no notifyItemRemoved here; the list is refreshed through the
                 // update event posted below.
                 mQuestion.getAnswers().remove(position);
                 templatePointer.remove(position);
            } else {
                mQuestion.getQuestionPics().remove(position);
                mQuestion.getQuestionPicDescriptions().remove(position);
            }

            EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
        }

        public void onEditClick(View v, int position) {

            // Case 1 = Selection Picture, Case 2 = Question Picture
            EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdatePicEditIndex(position));
            if (mQuestion.isPicturesQuestion()) {
                UCrop.of(Uri.parse(mQuestion.getAnswer(position).getPicture()),
                        Uri.parse(mQuestion.getAnswer(position).getPicture() + "_edited"))
                        .start(mActivity);
            } else {
                UCrop.of(Uri.parse(mQuestion.getQuestionPic(position)),
                        Uri.parse(mQuestion.getQuestionPic(position) + "_edited"))
                        .start(mActivity);
            }
        }

    };

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder

    public static class PicSelectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public PicSelectionViewHolderClickListener mListener;

        public ImageView picture;
        public ImageView checkbox;
        public ImageView edit;
        public ImageView delete;
        public TextView picture_caption;
        public TextView selection_text;
        public TextView selection_answer_result;
        public RelativeLayout rl_result;


        /**
         * Click listeners go on the checkbox, picture, caption, selection text, delete and edit
         * views; the result label and rl_result get none.
         */
        public PicSelectionViewHolder(View v, PicSelectionViewHolderClickListener listener) {
            super(v);

            mListener = listener;

            checkbox = v.findViewById(R.id.checkbox);
            checkbox.setOnClickListener(this);
            picture = v.findViewById(R.id.picture);
            picture.setOnClickListener(this);
            picture_caption = v.findViewById(R.id.picture_caption);
            picture_caption.setTypeface(TelrarelApplication.typefaceRobotoItalic);
            picture_caption.setOnClickListener(this);
            selection_text = v.findViewById(R.id.selection_text);
            selection_text.setTypeface(TelrarelApplication.typefaceRobotoRegular);
            selection_text.setOnClickListener(this);
            selection_answer_result = v.findViewById(R.id.selection_answer_result);
            selection_answer_result.setTypeface(null, Typeface.BOLD);
            rl_result = v.findViewById(R.id.rl_result);

            delete = v.findViewById(R.id.delete);
            delete.setOnClickListener(this);
            edit = v.findViewById(R.id.edit);
            edit.setOnClickListener(this);
        }

        /**
         * Each clicked view must carry one of these exact tags from the layout, since getTag() is
         * compared directly. The position passed on is read at click time through
         * getAdapterPosition.
         */
        public void onClick(View v) {

            if (v.getTag().equals("picture")) {
                mListener.onPictureClick(v, getAdapterPosition());
            } else if (v.getTag().equals("checkbox")) {
                mListener.onAnswerClick(v, getAdapterPosition());
            } else if (v.getTag().equals("picture_caption")) {
                mListener.onPictureCaptionClick(v, getAdapterPosition());
            } else if (v.getTag().equals("selection_text")) {
                mListener.onAnswerTextClick(v, getAdapterPosition());
            } else if (v.getTag().equals("selection_answer_result")) {
                mListener.onResultClick(v, getAdapterPosition());
            } else if (v.getTag().equals("delete")) {
                mListener.onDeleteClick(v, getAdapterPosition());
            } else if (v.getTag().equals("edit")) {
                mListener.onEditClick(v, getAdapterPosition());
            }

        }
    }

}
