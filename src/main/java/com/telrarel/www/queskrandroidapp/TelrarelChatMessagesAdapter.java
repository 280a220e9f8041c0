package com.telrarel.www.queskrandroidapp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Binds a question's chat messages to rows. The list is kept by reference, so the caller's changes
 * show up after a notify call.
 */
public class TelrarelChatMessagesAdapter extends RecyclerView.Adapter<TelrarelChatMessagesAdapter
	.ChatMessagesViewHolder> implements FastScrollRecyclerView.SectionedAdapter{
	List<TelrarelChatMessage> mChatMessages;
	ColorGenerator mColorGenerator = ColorGenerator.MATERIAL;
	Activity mActivity;
	ChatMessagesViewHolder mViewHolder;
	// IDs of the messages whose sender this adapter already listens to
	Set<String> mSenderListened = new HashSet<>();

	public TelrarelChatMessagesAdapter(List<TelrarelChatMessage> messages, Activity activity) {
		this.mActivity=activity;
		mChatMessages=messages;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public ChatMessagesViewHolder onCreateViewHolder(ViewGroup parent,
													   int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.chat_message_item, parent, false);
		// Holds only the most recently created holder.
		mViewHolder = new ChatMessagesViewHolder(v);
		return mViewHolder;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(final ChatMessagesViewHolder holder, int position) {
		final TelrarelChatMessage mChatMessage=mChatMessages.get(position);

		// The first bind of a message adds a listener to its sender; rebinds add none. When the
		// sender changes, every row whose message has this ID is refreshed. The search goes by ID
		// because the position may have shifted since binding.
		if (mSenderListened.add(mChatMessage.getID())) {
			mChatMessage.getSender().addChangeListener(new TelrarelUser.TelrarelUserChangeListener() {
				@Override
				public void onChanged(final TelrarelUser user) {
					String id=mChatMessage.getID();
					for(int i=0; i<mChatMessages.size(); i++)
					{
						if(mChatMessages.get(i).getID().equals(id)) {
							notifyItemChanged(i);
						}
					}
				}
			});
		}
		boolean imageShown = false;
		// A non-empty sender URL loads a circular photo. Otherwise a drawable built from the
		// sender name is used.
		if (mChatMessage.getSenderURL() != null && !mChatMessage.getSenderURL().equals("")) {
			imageShown = true;
			TelrarelApplication.Picasso.load(mChatMessage.getSenderURL())
					.transform(new ImportedPicassoCircleTransform()).fit().centerInside()
					.into(holder.user_image);
		} 
		if (!imageShown)
		{
			// A load still pending for this recycled row's previous sender would replace the drawable.
			TelrarelApplication.Picasso.cancelRequest(holder.user_image);
			String initials = "";
			StringTokenizer tokens = new StringTokenizer(mChatMessage.getSenderName());
			int numTokens = tokens.countTokens();
			int count = 0;
			while (tokens.hasMoreTokens() && count < 3)
			{
				char initial = tokens.nextToken().charAt(0);
				initials += initial;
				count++;
			}
			holder.user_image.setImageDrawable(TelrarelApplication.getTokenziedDrawable(mChatMessage.getSenderName()));
		}
		// Visibility is set in both branches because holders are recycled and may still show a
		// previous row's dot.
		if(mChatMessage.getOnline())
		{
			holder.presence_photo.setVisibility(View.VISIBLE);
			TelrarelApplication.Picasso.load(R.drawable.dot_online).transform(new ImportedPicassoCircleTransform()).fit().centerInside()
				.into(holder.presence_photo);
		}
		else
			holder.presence_photo.setVisibility(View.GONE);

		// An empty name clears the text so a recycled row does not keep a previous sender's name.
		if (!mChatMessage.getSenderName().equals("")) {
			holder.user_name.setText(ImportedUtils.fromHtml(ImportedUtils.boldFirstWord(mChatMessage.getSenderName())));
		} else
			holder.user_name.setText("");

		holder.time_posted.setText(TelrarelApplication.getTimeText(mChatMessage.getTimePosted()));
		holder.message.setText(mChatMessage.getMessage());
	}

	@Override
	public String getSectionName(int position) {
		// The fast-scroll label is the first letter, uppercased, e.g. "alice" gives "A". An empty
		// name gives "".
		String senderName = mChatMessages.get(position).getSenderName();
		if (senderName.isEmpty())
			return "";
		return String.valueOf(Character.toUpperCase(senderName.charAt(0)));
	}

	// Return the size of your data set (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return mChatMessages.size();
	}


	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public static class ChatMessagesViewHolder extends RecyclerView.ViewHolder {
		public ImageView user_image;
		public ImageView presence_photo;
		public TextView user_name;
		public TextView time_posted;
		public TextView message;

		/**
		 * Views are looked up and typefaces set once per holder here, not on every bind.
		 */
		public ChatMessagesViewHolder(View v) {
			super(v);


			user_image = (ImageView) v.findViewById(R.id.user_image);
			presence_photo = (ImageView) v.findViewById(R.id.presence_photo);
			user_name = (TextView) v.findViewById(R.id.user_name);
			user_name.setTypeface(TelrarelApplication.typefaceRobotoMedium);
			time_posted = (TextView) v.findViewById(R.id.time_posted);
			time_posted.setTypeface(TelrarelApplication.typefaceRobotoItalic);
			message = (TextView) v.findViewById(R.id.message);
			message.setTypeface(TelrarelApplication.typefaceRobotoItalic);

		}
	}
}
