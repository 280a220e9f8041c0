/*
 * Shows one question's details above its chat thread and lets the user post to it. onCreate looks
 * the question up by the feed ID from the intent, fills the header rows (text, place, date and
 * time of day, link), hiding each whose value is empty or null, and binds a recycler view to the
 * question's chat message list. Typing stores a draft on the question, which the send button
 * posts. A Firebase child listener on the question's chat activity node refreshes the activity
 * line, and EventBus events, received between onStart and onStop, redraw the list.
 */
package com.telrarel.www.queskrandroidapp;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TelrarelChatMessagesActivity extends AppCompatActivity {
	TelrarelQuestion mQuestion;
	String feedID;
	ImageView toolbar_back;
	TextView question_text;
	Toolbar toolbar;
	String questionID;
	LinearLayout location_ll;
	TextView location_text;
	LinearLayout date_tod_ll;
	TextView date_text;
	TextView tod_text;
	ImageView date_icon;
	ImageView tod_icon;
	LinearLayout link_ll;
	TextView link_text;
	ImageView link_icon;
	ImageView place_powered_by_google;
	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private LinearLayoutManager mLayoutManager;
	LinearLayout question_chat_message_ll;
	EditText question_chat_message_edit_text;
	ImageView question_chat_send_message;
	boolean timer=false;
	private TextView question_chat_activity;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_messages);
		Intent intent=this.getIntent();
		questionID=intent.getStringExtra("questionID");
		feedID = intent.getStringExtra("feedID");
		// Every later step dereferences mQuestion, so the intent must carry the feed ID of a
		// question the application already holds.
		mQuestion=TelrarelApplication.findQuestionByFeedEntryID(feedID);
		toolbar_back=(ImageView)findViewById(R.id.toolbar_back);
		toolbar_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TelrarelChatMessagesActivity.this.finish();
			}
		});
		
		toolbar=(Toolbar)findViewById(R.id.toolbar);
		
		question_text=(TextView)findViewById(R.id.question_text);
		question_text.setTypeface(TelrarelApplication.typefaceRobotoItalic);
		// An empty question text hides the row rather than leaving a blank gap; non-empty text is
		// rendered as HTML.
		if(mQuestion.getQuestion().equals("")) {
			question_text.setVisibility(View.GONE);
			
		} else {
			question_text.setVisibility(View.VISIBLE);
			question_text.setText(ImportedUtils.fromHtml(mQuestion.getQuestion()));
		}
		
		location_ll=(LinearLayout)findViewById(R.id.location_ll);
		location_text=(TextView)findViewById(R.id.location_text);
		location_text.setTypeface(TelrarelApplication.typefaceRobotoRegular);
		if (mQuestion.getPlace().equals("")) {
			location_ll.setVisibility(View.GONE);
		} else
		{
			String locationString=mQuestion.getPlace();
			// Attributions go on a second line, so place "Park" with attributions "A" shows as
			// "Park" then "A".
			if(!mQuestion.getPlaceAttributions().equals(""))
				locationString=locationString+"\n"+mQuestion.getPlaceAttributions();
			
			location_text.setText(locationString);
			location_ll.setVisibility(View.VISIBLE);
			
		}
		
		date_tod_ll=(LinearLayout)findViewById(R.id.date_tod_ll);
		date_text=(TextView)findViewById(R.id.date_text);
		date_text.setTypeface(TelrarelApplication.typefaceRobotoRegular);
		date_icon=(ImageView)findViewById(R.id.date_icon);
		tod_text=(TextView)findViewById(R.id.tod_text);
		tod_text.setTypeface(TelrarelApplication.typefaceRobotoRegular);
		tod_icon=(ImageView)findViewById(R.id.tod_icon);
		
		// The row hides only when both values are null; if either exists, the row shows and each
		// half below toggles on its own null check.
		if (mQuestion.getDate() == null && mQuestion.getTOD() == null)
		{
			date_tod_ll.setVisibility(View.GONE);
			
		} else
		{
			date_tod_ll.setVisibility(View.VISIBLE);
			
			if (mQuestion.getDate() != null)
			{
				date_icon.setVisibility(View.VISIBLE);
				date_text.setVisibility(View.VISIBLE);
				date_text.setText(mQuestion.getDateString());
				
			} else
			{
				date_icon.setVisibility(View.GONE);
				date_text.setVisibility(View.GONE);
				
			}
			
			if (mQuestion.getTOD() != null)
			{
				tod_icon.setVisibility(View.VISIBLE);
				tod_text.setVisibility(View.VISIBLE);
				tod_text.setText(mQuestion.getTODString());
				
			} else
			{
				tod_icon.setVisibility(View.GONE);
				tod_text.setVisibility(View.GONE);
				
			}
			
		}
		
		link_ll=(LinearLayout)findViewById(R.id.link_ll);
		link_icon=(ImageView)findViewById(R.id.link_icon);
		link_text=(TextView)findViewById(R.id.link_text);
		link_text.setTypeface(TelrarelApplication.typefaceRobotoRegular);
		if(!mQuestion.getLink().equals(""))
		{
			link_ll.setVisibility(View.VISIBLE);
			link_text.setText(mQuestion.getLink());
			
		} else
		{
			link_ll.setVisibility(View.GONE);
			
		}
		
		// places attribution is only shown when the question has a place
		place_powered_by_google=(ImageView)findViewById(R.id.place_powered_by_google);
		
		// Uses the same empty-place test as the location row, so the attribution image appears
		// exactly when a place is shown.
		if(mQuestion.getPlace().equals(""))
			place_powered_by_google.setVisibility(View.GONE);
		else
			place_powered_by_google.setVisibility(View.VISIBLE);
		
		mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
		
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		mRecyclerView.setHasFixedSize(true);
		// With no item animator, change notifications redraw rows without the default animation;
		// new rows fade in through the alpha adapter wrapped around the list adapter below.
		mRecyclerView.setItemAnimator(null);
		
		// use a linear layout manager
		mLayoutManager=new LinearLayoutManager(this);
		// Stacking from the end keeps the latest messages, which sit at the end of the list, at
		// the bottom next to the input bar.
		mLayoutManager.setStackFromEnd(true);
		mRecyclerView.setLayoutManager(mLayoutManager);
		
		mRecyclerView.setItemViewCacheSize(10);
		
		// specify an adapter
		mAdapter=new TelrarelChatMessagesAdapter(mQuestion.getChatMessages(), this);
		AlphaInAnimationAdapter newAdapter=new AlphaInAnimationAdapter(mAdapter);
		mRecyclerView.setAdapter(newAdapter);
		
		mRecyclerView.smoothScrollToPosition(mRecyclerView.getAdapter().getItemCount());
		mRecyclerView.scrollToPosition(mQuestion.getChatMessages().size()-1);
		if(mQuestion.getMyAnswer()==-1&&!mQuestion.isUserCreator()) {
			question_chat_message_ll=(LinearLayout)findViewById(R.id.question_chat_message_ll);
			question_chat_message_ll.setVisibility(View.VISIBLE);
		}
		else {
			question_chat_message_ll=(LinearLayout)findViewById(R.id.question_chat_message_ll);
			question_chat_message_ll.setVisibility(View.VISIBLE);
		}
		question_chat_message_edit_text=(EditText)findViewById(R.id.question_chat_message_edit_text);
		// mutate() gives this field its own background drawable, so the gray tint does not spread
		// to other views sharing the same drawable state.
		question_chat_message_edit_text.getBackground().mutate().setColorFilter(ContextCompat.getColor(TelrarelApplication.mContext,R.color.brand_grayscale_3), PorterDuff.Mode.SRC_ATOP);
		question_chat_message_edit_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			
			}
			
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// The full current text, not just the changed part, is stored as the question's
				// draft on every edit; the send button reads this draft rather than the field.
				mQuestion.setTempChatMessage(charSequence.toString());
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
			
			}
		});
		
		question_chat_send_message=(ImageView)findViewById(R.id.question_chat_send_message);
		
		question_chat_send_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty draft sends nothing. After a post, clearing the field fires
				// onTextChanged with "", which resets the draft so the same message is not sent
				// twice.
				if(!mQuestion.getTempChatMessage().equals("")) {
					TelrarelChatMessage.postTelrarelChatMessage(mQuestion,mQuestion.getTempChatMessage());
					question_chat_message_edit_text.setText("");
				}
			}
		});
		
		question_chat_activity=(TextView)findViewById(R.id.question_chat_activity);
		
		ChildEventListener chat_activity_listener=new ChildEventListener() {
			@Override
			public void onChildAdded(DataSnapshot dataSnapshot,final String previousChildKey) {
				TelrarelApplication.firebaseRef.child("question_chat_activity").child(mQuestion.getID()).addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot snapshot) {
						mQuestion.updateChatActivityString(snapshot);
						// An empty activity string hides the line; otherwise it is rendered as
						// HTML.
						if(!mQuestion.getChatActivityString().equals(""))
						{
							question_chat_activity.setVisibility(View.VISIBLE);
							question_chat_activity.setText(ImportedUtils.fromHtml(mQuestion.getChatActivityString()));
						}
						else
							question_chat_activity.setVisibility(View.GONE);
					}
					
					@Override
					public void onCancelled(DatabaseError databaseError) {
					
					}
				});
			}
			
			@Override
			public void onChildChanged(DataSnapshot dataSnapshot, String s) {
			
			}
			
			@Override
			public void onChildRemoved(DataSnapshot dataSnapshot) {
				// Removal triggers the same full re-read, so the line hides once the rebuilt
				// string becomes empty.
				TelrarelApplication.firebaseRef.child("question_chat_activity").child(mQuestion.getID()).addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot snapshot) {
						mQuestion.updateChatActivityString(snapshot);
						if(!mQuestion.getChatActivityString().equals(""))
						{
							question_chat_activity.setVisibility(View.VISIBLE);
							question_chat_activity.setText(ImportedUtils.fromHtml(mQuestion.getChatActivityString()));
						}
						else
							question_chat_activity.setVisibility(View.GONE);
					}
					
					@Override
					public void onCancelled(DatabaseError databaseError) {
					
					}
				});
			}
			
			@Override
			public void onChildMoved(DataSnapshot dataSnapshot, String s) {
			
			}
			
			@Override
			public void onCancelled(DatabaseError databaseError) {
			
			}
		};
		// The listener watches the same node that its callbacks re-read.
		DatabaseReference ref=TelrarelApplication.firebaseRef.child("question_chat_activity").child(mQuestion.getID());
		ref.addChildEventListener(chat_activity_listener);
		// The listener is recorded, keyed by its reference, in both the application-wide map and
		// the question's own map, so code holding either map can detach it later; none of this
		// activity's lifecycle methods detaches it.
		TelrarelApplication.childEventListeners.put(ref,chat_activity_listener);
		mQuestion.ChildEventListeners.put(ref,chat_activity_listener);
		
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_empty, menu);
		// Returning true displays the inflated menu.
		return true;
	}
	
	/**
	 * EventBus delivers this only while the activity is registered, from onStart to onStop. All
	 * rows are redrawn, then the view jumps to the last message.
	 */
	@Subscribe
	public void onMessageEvent(TelrarelEventUpdateChatFeed event) {
		mAdapter.notifyDataSetChanged();
		mLayoutManager.scrollToPosition(mQuestion.getChatMessages().size()-1);
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		// Must pair with the unregister in onStop; EventBus rejects a second registration of the
		// same subscriber.
		EventBus.getDefault().register(this);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		// Unregistering here stops feed updates from reaching the adapter while the activity is
		// not visible.
		EventBus.getDefault().unregister(this);
	}
}
