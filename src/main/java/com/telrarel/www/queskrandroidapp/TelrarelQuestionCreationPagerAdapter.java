/*
 * Supplies the three question-type tabs (yes/no, multiple choice, rating) of the question creation
 * screen to a ViewPager. It returns fragment instances built by the caller rather than creating
 * new ones, and reads the tab titles from string resources.
 */
package com.telrarel.www.queskrandroidapp;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class TelrarelQuestionCreationPagerAdapter extends FragmentStatePagerAdapter {

    TelrarelQuestion mQuestion;

    private Context mContext;
    TelrarelQuestionCreationActivity mActivity;

    TelrarelQuestionCreationTabFragment YesNoFragment;
    TelrarelQuestionCreationTabFragment MultipleChoiceFragment;
    TelrarelQuestionCreationTabFragment RatingFragment;

    public TelrarelQuestionCreationPagerAdapter(FragmentManager fm, Context context, TelrarelQuestion question,
                                              TelrarelQuestionCreationActivity activity, TelrarelQuestionCreationTabFragment YesNo,
                                              TelrarelQuestionCreationTabFragment MultipleChoice, TelrarelQuestionCreationTabFragment Rating) {
        super(fm);
        this.mContext = context;
        this.mActivity = activity;

        this.mQuestion = question;
        this.YesNoFragment = YesNo;
        this.MultipleChoiceFragment = MultipleChoice;
        this.RatingFragment = Rating;
    }

    /**
     * Titles are read from TelrarelApplication.mContext when the adapter is created, in the same
     * order as getItem's positions 0 to 2.
     */
    private String tabTitles[] = new String[] { TelrarelApplication.mContext.getResources().getString(R.string.question_creation_yes_no),
            TelrarelApplication.mContext.getResources().getString(R.string.question_creation_multiple_choice),
            TelrarelApplication.mContext.getResources().getString(R.string.question_creation_rating) };

    @Override
    public Fragment getItem(int position) {
        if(position == 0){
            return YesNoFragment;
        } else if(position == 1){
            return MultipleChoiceFragment;
        } else if(position == 2){
            return RatingFragment;
        } else {
            Log.d("Telrarel","Position Undefined");
            return YesNoFragment;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // No fallback here: the position must be 0, 1 or 2, as getCount allows.
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        return 3;
    }
}
