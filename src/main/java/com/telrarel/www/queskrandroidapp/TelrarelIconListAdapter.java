/*
 * Shows a list of icon URLs from which a question's answer icon is chosen in
 * TelrarelQuestionCreationTabFragment. Each row loads its URL as a circular image, or shows a
 * placeholder when the string is empty. A tap on the first row asks the fragment for a text
 * answer, and a tap on any other row passes that row's URL to changeIconAnswer.
 */
package com.telrarel.www.queskrandroidapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class TelrarelIconListAdapter extends RecyclerView.Adapter<TelrarelIconListAdapter.IconListViewHolder> {

    public static class IconListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout ll;
        public ImageView icon;
        public IconListViewHolderClickListener mListener;

        public IconListViewHolder(View itemView, IconListViewHolderClickListener listener) {
            super(itemView);

            mListener = listener;
            ll = itemView.findViewById(R.id.ll);
            ll.setOnClickListener(this);
            icon = itemView.findViewById(R.id.icon);
        }

        @Override
        public void onClick(View v) {
            // Only the ll container listens for clicks, and it must carry the tag "ll"; the image
            // takes no clicks itself.
            if (v.getTag().equals("ll")) {
                mListener.onIconClick(v, getAdapterPosition());
            }
        }
    }

    List<String> mIcons;
    TelrarelQuestionCreationTabFragment mTab;

    private IconListViewHolderClickListener mClickListener = new IconListViewHolderClickListener() {
        @Override
        public void onIconClick(View v, int position) {
            // Position 0 is set aside for the text option, so its entry in mIcons is never passed
            // to changeIconAnswer.
            if (position == 0) {
                mTab.getTextAnswer();
            } else {
                mTab.changeIconAnswer(mIcons.get(position));
            }
        }
    };

    public TelrarelIconListAdapter(List<String> icons, TelrarelQuestionCreationTabFragment tab) {
        // The list is kept as given rather than copied, so later changes to it appear after a
        // notify.
        mIcons = icons;
        mTab = tab;
    }

    @Override
    public IconListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.icon_list_item, viewGroup, false);
        return new IconListViewHolder(itemView, mClickListener);
    }

    @Override
    public void onBindViewHolder(IconListViewHolder holder, final int position) {
        // An empty string shows the access_none drawable instead of loading an image.
        if (!mIcons.get(position).equals("") && position <= mIcons.size() - 1) {
            TelrarelApplication.Picasso.load(mIcons.get(position)).transform(new ImportedPicassoCircleTransform()).fit().centerInside().into(holder.icon);
        } else {
            holder.icon.setImageResource(R.drawable.access_none);
        }
    }

    @Override
    public int getItemCount() {
        return mIcons.size();
    }

    interface IconListViewHolderClickListener {
        void onIconClick(View v, int position);
    }
}
