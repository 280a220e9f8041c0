/*
 * Lets the user pick who receives a question and then shares it with them. The picks live in
 * mAddedMembers, keyed by "user:", "group:", "email:" or "sms:" plus an identifier and mapped to
 * display names; the same map is passed to the group and contact adapters. The search menu filters
 * contacts on a background task and groups inline, sorting each by name with picked entries first.
 * Sending runs PerformRecipientResolution, which fills in user names and turns email and sms keys
 * found in user_ids into user keys, then postToFeeds writes feed items and deep links per
 * recipient and pushes one entry to messages_dispatch_queue once every user, email and sms
 * callback has counted. The question comes from a sticky EventBus event, and the screen is
 * registered with EventBus only between onStart and onStop.
 */
package com.telrarel.www.queskrandroidapp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.InviteEvent;
import com.github.tamir7.contacts.Contact;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.Instant;

public class TelrarelShareQuestionActivity 
	extends 
		AppCompatActivity 
{
		
	/**
	 * Created only when TelrarelApplication.Groups is non-empty, so it stays null otherwise; every
	 * later use checks Groups.size() first for that reason.
	 */
	TelrarelQuestionCreationGroupListAdapter mAdapterGroups;
	TelrarelContactAdapter mAdapterContacts;
    RecyclerView mRecyclerViewGroups;
	FastScrollRecyclerView mRecyclerViewContacts;
    LinearLayoutManager mLayoutManagerContacts;
    LinearLayoutManager mLayoutManagerGroups;
	Toolbar toolbar;
	RelativeLayout bottom_pane;
	LinearLayout main_ll;
	TextView groups_text;
    TextView toolbar_title;
    ImageView toolbar_back;
    TelrarelQuestion mQuestion;
    TextView send_question;
	TextView cancel_text;
	ImageView cancel_icon;
	/**
	 * Key prefixes route each entry through resolution and posting: "user:<id>", "group:<id>",
	 * "email:<address with '.' as '%%%'>" or "sms:<normalized number>". Values are display names.
	 */
	Map<String, String> mAddedMembers;
	/**
	 * Counts finished asynchronous callbacks: those of the recipient resolution, then, from 0
	 * again, those of the posting.
	 */
	private int counter;
    /**
     * One map per email recipient whose deep link was created, with deepLink, displayName and
     * connectionDetails; the list goes into the dispatch entry as email_list. smsQueueUserList is
     * the same for sms.
     */
    private List emailQueueUserList;
    private List smsQueueUserList;
    /**
     * Per-type recipient counts set in postToFeeds. recipients_queue_size is their sum and is the
     * number of user, email and sms callbacks that must finish before the dispatch entry is
     * pushed; group entries are not counted.
     */
    private int email_queue_size;
    private int sms_queue_size;
    private int user_queue_size;
    private int recipients_queue_size;

    
    /**
     * Builds both lists around one empty recipient map, reads the question from the sticky event,
     * and wires the close controls and the send button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.question_creation_recipients);

        // Must exist before the adapters are built, since both receive this map object.
        mAddedMembers = new HashMap<String, String>();

        emailQueueUserList = new ArrayList();
        smsQueueUserList = new ArrayList();
        email_queue_size = 0;
        sms_queue_size = 0;
        user_queue_size = 0;
        recipients_queue_size = 0;

        // The sticky event stays until this screen finishes (onDestroy), so a screen recreated on
        // rotation finds the question again. mQuestion stays null if no event was posted.
        TelrarelEventSendQuestionUp receivedStickyEvent = EventBus.getDefault().getStickyEvent(TelrarelEventSendQuestionUp.class);

        if (receivedStickyEvent != null)
        {
            mQuestion = receivedStickyEvent.mQuestion;
        }
    	
    	mRecyclerViewGroups = findViewById(R.id.groups_recycler_view);
		mRecyclerViewContacts = findViewById(R.id.contacts_recycler_view);
    	groups_text = findViewById(R.id.groups_text);
        toolbar_back = findViewById(R.id.toolbar_back);
        toolbar_title = findViewById(R.id.toolbar_title);
    	main_ll = findViewById(R.id.main_ll);

		// The group strip is shown only when the user has groups; when empty it is hidden and no
		// group adapter or layout manager is created.
		if (TelrarelApplication.Groups.size() > 0)
		{
	    	groups_text.setVisibility(View.VISIBLE);
	    	mRecyclerViewGroups.setVisibility(View.VISIBLE);
	    	mRecyclerViewGroups.setHasFixedSize(true);
	    	mRecyclerViewGroups.setItemAnimator(null);
	        // Groups scroll as a horizontal row above the vertical contact list.
	        mLayoutManagerGroups = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
	        mRecyclerViewGroups.setLayoutManager(mLayoutManagerGroups);
	        mRecyclerViewGroups.setItemViewCacheSize(10);
	        mAdapterGroups = new TelrarelQuestionCreationGroupListAdapter(this, mAddedMembers);
	        // The fade-in wrapper is what the RecyclerView holds, while the inner adapter is kept
	        // in the field so search code can call animateTo, setGroups and notifyDataSetChanged
	        // on it directly.
	        AlphaInAnimationAdapter animationGroupAdapter = new AlphaInAnimationAdapter(mAdapterGroups);
	        mRecyclerViewGroups.setAdapter(animationGroupAdapter);
		}
		else
		{
			groups_text.setVisibility(View.GONE);
	    	mRecyclerViewGroups.setVisibility(View.GONE);
		}

		mRecyclerViewContacts.setHasFixedSize(true);
		mRecyclerViewContacts.setItemAnimator(null);
		mLayoutManagerContacts = new LinearLayoutManager(TelrarelApplication.mContext);
		mRecyclerViewContacts.setLayoutManager(mLayoutManagerContacts);
		mRecyclerViewContacts.setItemViewCacheSize(10);
		// The contacts adapter shares the recipient map with the group adapter, so both read the
		// same picks.
		mAdapterContacts = new TelrarelContactAdapter(null, mAddedMembers, this);
		AlphaInAnimationAdapter animationContactAdapter = new AlphaInAnimationAdapter(mAdapterContacts);
		mRecyclerViewContacts.setAdapter(animationContactAdapter);

        toolbar_back = findViewById(R.id.toolbar_back);
        // Back arrow, the whole toolbar, the cancel text and the cancel icon all hide the keyboard
        // and finish without sending anything.
        toolbar_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ImportedUtils.hideSoftKeyboard(TelrarelShareQuestionActivity.this);
                TelrarelShareQuestionActivity.this.finish();
            }
        });

		toolbar = findViewById(R.id.toolbar);
		toolbar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImportedUtils.hideSoftKeyboard(TelrarelShareQuestionActivity.this);
				TelrarelShareQuestionActivity.this.finish();
			}
		});
		send_question= findViewById(R.id.send_question);
		send_question.setTypeface(TelrarelApplication.typefaceRobotoRegular);
		send_question.setText(R.string.question_recipients_share_question);
		send_question.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
                // With nothing picked the user gets a toast and resolution never starts.
                if(mAddedMembers.size() == 0)
                {
                    TelrarelApplication.sendToast(getString(R.string.question_recipients_share_question_no_recipients));
                    return;
                }
				else //resolve recipients before posting
				{
					// Runs on the main thread, as the database callbacks that change mAddedMembers
					// and counter do, so none of them lands while the loop walks the map.
					new PerformRecipientResolution(new OnResolutionCompletedListener()
					{
						@Override
						public void onResolutionCompleted()
						{
							postToFeeds();
						}
					}).doInBackground();
				}
			}
		});
		cancel_text = findViewById(R.id.cancel_text);

		cancel_text.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ImportedUtils.hideSoftKeyboard(TelrarelShareQuestionActivity.this);
				TelrarelShareQuestionActivity.this.finish();	
			}
		});
        cancel_icon = findViewById(R.id.cancel_icon);
        cancel_icon.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                ImportedUtils.hideSoftKeyboard(TelrarelShareQuestionActivity.this);
                TelrarelShareQuestionActivity.this.finish();
            }
        });

		bottom_pane = findViewById(R.id.bottom_pane);
		// The toolbar becomes the action bar so onCreateOptionsMenu can place the search action in
		// it; the built-in title is hidden because toolbar_title shows the title instead.
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
		  	
	/**
	 * Builds the key a contact has in mAddedMembers. Any email, then any normalized phone number,
	 * found in IDMap gives "user:<id>"; failing that the first email gives "email:" and the first
	 * number "sms:"; a contact with neither gives an empty string. Dots become "%%%" because
	 * Firebase keys cannot contain '.'. Example: no email in IDMap, second number maps to "u7", so
	 * the result is "user:u7".
	 */
	public String getRecipientString(Contact contact)
  	{
  		for (int i = 0; i < contact.getEmails().size(); i++)
  		{
  			if (TelrarelApplication.IDMap.get(contact.getEmails().get(i).getAddress().replace(".", "%%%")) != null)
  				return "user:" + TelrarelApplication.IDMap.get(contact.getEmails().get(i).getAddress().replace(".", "%%%"));
  		}
  		for (int i = 0; i < contact.getPhoneNumbers().size(); i++)
  		{
  			if (TelrarelApplication.IDMap.get(contact.getPhoneNumbers().get(i).getNormalizedNumber()) != null)
  				return "user:" + TelrarelApplication.IDMap.get(contact.getPhoneNumbers().get(i).getNormalizedNumber());
  		}
  		if (contact.getEmails().size() > 0)
  			return "email:" + contact.getEmails().get(0).getAddress().replace(".", "%%%");
  		else if (contact.getPhoneNumbers().size() > 0)
  			return "sms:" + contact.getPhoneNumbers().get(0).getNormalizedNumber();
  		else
  			return "";
  	}
  		    
	/**
	 * Subclasses supply onPostExecute, which runs on the main thread; doInBackground runs on a
	 * worker thread and reads PhoneContacts, StarredContacts and mAddedMembers. Steps: match, sort
	 * by name, move non-alphabetical names to the tail, drop contacts with no email and no number,
	 * put starred contacts first, then put picked contacts before those.
	 */
	private abstract class FilterContactsAsyncTask extends AsyncTask<String, Void, List<Contact>>  
	{
  	    protected abstract void onPostExecute(List<Contact> contacts);
	    @Override
	    protected List<Contact> doInBackground(String... query )
	    {
	    	List<Contact> contacts = TelrarelApplication.PhoneContacts;
	    	List<Contact> queue_list = new ArrayList<Contact>();

	    	// A missing contact list, a null query or no contacts all give an empty result rather
	    	// than an error.
	    	if (contacts == null)
				return queue_list;
			else if (query[0] == null || contacts.size() == 0)
				return queue_list;
			else
			{
				// An empty query matches every contact, since contains("") is true. Only the first
				// email and first number are searched, and numbers are compared as they are,
				// without lowercasing.
				final String filter_text = query[0].toLowerCase();
	    	   	for (Contact contact : contacts)
	            {
	    	   		String displayName = contact.getDisplayName() != null ? contact.getDisplayName().toLowerCase() : "";
	    	   		String email = contact.getEmails().size() > 0 && contact.getEmails().get(0).getAddress() != null ? contact.getEmails().get(0).getAddress().toLowerCase() : "";
	    	   		String number = contact.getPhoneNumbers().size() > 0 && contact.getPhoneNumbers().get(0).getNormalizedNumber() != null ? contact.getPhoneNumbers().get(0).getNormalizedNumber() : "";

	                if (displayName.contains(filter_text) || email.contains(filter_text) || number.contains(filter_text))
	                {
	                    queue_list.add(contact);
	                }
	            }

	           // Zero or one match returns here, before the removal of contacts without email or
	           // number and before the starred and picked reordering.
	           if (queue_list.size() < 2)
	               return queue_list;
	           
	           // Case-insensitive by display name; contacts with a null name sort after all named
	           // ones.
	           Collections.sort(queue_list, new Comparator<Contact>()
	           {
	               @Override public int compare(Contact p1, Contact p2) 
	               {
	            	   if (p1.getDisplayName() != null && p2.getDisplayName() != null)
	            		   return (p1.getDisplayName().compareToIgnoreCase(p2.getDisplayName()));
	            	   else if ((p1.getDisplayName() == null) && p2.getDisplayName() != null)
	            		   return 1;
	            	   else if (p1.getDisplayName() != null && (p2.getDisplayName() == null))
	            		   return -1;
	            	   else
	            		   return 0;
	         
	               }
	           });
	           
	   		// move entries whose name does not start alphabetically to the end
	   		if (!TelrarelApplication.isAlphabeticalString(queue_list.get(0).getDisplayName()))
	   		{
				// Rotates names that are not alphabetical from the head to the tail, one at a
				// time, until the head is alphabetical, and at most one full turn. This keeps their
				// relative order after the sorted alphabetical names.
				int moved = 0;
				while(moved < queue_list.size() && !TelrarelApplication.isAlphabeticalString(queue_list.get(0).getDisplayName()))
				{
					Contact element = queue_list.get(0);
					queue_list.remove(0);
					queue_list.add(element);
					moved++;
				}
	   		}
	
	   		// After a removal i steps back so the element shifted into position i is checked too.
	   		for (int i = 0; i < queue_list.size(); i++)
	   		{
	   			if (queue_list.get(i).getPhoneNumbers().size() == 0 && queue_list.get(i).getEmails().size() == 0)
	   			{
	   				queue_list.remove(i);
	   				i--;
	   			}
	   		}
	   	
	   	   // Starred contacts are matched by display name. Each one found is inserted at the head
	   	   // of starred_queue_list, so they end up reversed: from [A, B, C] with A and C starred,
	   	   // starred_queue_list is [C, A] and the result is [C, A, B].
	   	   if (TelrarelApplication.StarredContacts != null && TelrarelApplication.StarredContacts.size() > 0)
	   	   {
		   	   List<Contact> starred_queue_list = new ArrayList<Contact>();
	
		   	   for (int i = 0; i < queue_list.size(); i++)
		   	   {
		    	   
		   		   Contact contact = queue_list.get(i);
		    	   		    	   		    	   		
		           if (TelrarelApplication.StarredContacts.containsKey(contact.getDisplayName()))
		           {
		        	   queue_list.remove(i);
		        	   starred_queue_list.add(0, contact);
		        	   i--;
		        	   continue;
		           }
		       }
		   	   queue_list.addAll(0, starred_queue_list);
	   	   }
	   	   
	   	   // Runs after the starred pass, so picked contacts end above starred ones, again in
	   	   // reversed order. A contact counts as picked when its getRecipientString key is in
	   	   // mAddedMembers.
	   	   if (mAddedMembers != null && mAddedMembers.size() > 0)
	   	   {
		   	   List<Contact> added_queue_list = new ArrayList<Contact>();
	
		   	   for (int i = 0; i < queue_list.size(); i++)
		   	   {
		    	   
		   		   Contact contact = queue_list.get(i);
		   		   
		   		   String connectionIdentifier = getRecipientString(contact);
		    	   		    	   		    	   		
		           if (mAddedMembers.containsKey(connectionIdentifier))
		           {
		        	   queue_list.remove(i);
		        	   added_queue_list.add(0, contact);
		        	   i--;
		        	   continue;
		           }
		       }
		   	   queue_list.addAll(0, added_queue_list);
	   	   }
	
	           return queue_list;
		}
	    }
	}
    
    /**
     * Same matching, sorting and reordering as the contact filter, on group names, but without the
     * starred pass and without dropping entries. A null query gives an empty list; groups must not
     * be null. Runs on the calling thread.
     */
    private List<TelrarelGroup> filterGroups(List<TelrarelGroup> groups, String query) 
    {
		List<TelrarelGroup> filteredGroupModelList = new ArrayList<TelrarelGroup>();
		
		if (query == null)
			return filteredGroupModelList;
		
    	final String lowerCaseQuery = query.toLowerCase();
	
		for (TelrarelGroup group : groups) 
		{
			final String text = group.getName() != null ? group.getName().toLowerCase() : "";
			
			if (text.contains(lowerCaseQuery))
				filteredGroupModelList.add(group);
		}
		
		// Zero or one match returns unsorted and without the picked-first reordering.
		if (filteredGroupModelList.size() < 2)
			return filteredGroupModelList;
		
		Collections.sort(filteredGroupModelList, new Comparator<TelrarelGroup>() 
		{
	           @Override public int compare(TelrarelGroup p1, TelrarelGroup p2) 
	           {
	        	   if (p1.getName() != null && p2.getName() != null)
	        		   return (p1.getName().compareToIgnoreCase(p2.getName()));
	        	   else if ((p1.getName() == null) && p2.getName() != null)
	        		   return 1;
	        	   else if (p1.getName() != null && (p2.getName() == null))
	        		   return -1;
	        	   else
	        		   return 0;
	         
	           }
	    });
		
	   // Rotates non-alphabetical names from the head to the tail, at most one full turn, as in
	   // the contact filter.
	   if (!TelrarelApplication.isAlphabeticalString(filteredGroupModelList.get(0).getName()))
	   {
			int moved = 0;
			while(moved < filteredGroupModelList.size() && !TelrarelApplication.isAlphabeticalString(filteredGroupModelList.get(0).getName()))
			{
				TelrarelGroup element = filteredGroupModelList.get(0);
				filteredGroupModelList.remove(0);
				filteredGroupModelList.add(element);
				moved++;
			}
	   }
			
   	   // Picked groups are those whose "group:<id>" key is in mAddedMembers; they move to the
   	   // front in reversed order.
   	   if (mAddedMembers != null && mAddedMembers.size() > 0)
   	   {
	   	   List<TelrarelGroup> added_queue_list = new ArrayList<TelrarelGroup>();
   		   
	   	   for (int i = 0; i < filteredGroupModelList.size(); i++)
	   	   {
	    	   
	   		   TelrarelGroup group = filteredGroupModelList.get(i);
	   		   
	   		   String connectionIdentifier = "group:" + group.getID();
	    	   		    	   		    	   		
	           if (mAddedMembers.containsKey(connectionIdentifier))
	           {
	        	   filteredGroupModelList.remove(i);
	        	   added_queue_list.add(0, group);
	        	   i--;
	        	   continue;
	           }
	       }
	   	   filteredGroupModelList.addAll(0, added_queue_list);
   	   }

	   return filteredGroupModelList;
    }


    /**
     * Expanding the search action hides the back arrow and title; collapsing restores the full
     * lists and scrolls them to the top. Each text change re-sorts the contacts and then filters
     * them on a background task, while groups are filtered directly.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	getMenuInflater().inflate(R.menu.menu_contact_picker, menu);
    	//Get our SearchView
		SearchView.OnQueryTextListener queryTextListener;
		MenuItem item = menu.findItem(R.id.action_search);
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
		//Collapse or expand logic
		MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() 
		{
		// Called when SearchView collapses
		@Override
		public boolean onMenuItemActionCollapse(MenuItem item) 
		{
			// The scroll to the top waits for the sort callback so it happens after the list
			// content changes.
			mAdapterContacts.sortContacts(new TelrarelOnCompletedListener()
			{
				@Override
				public void onCompleted()
				{
					mRecyclerViewContacts.scrollToPosition(0);
				}
			});

			// The group adapter exists only when groups exist, hence this check before resetting
			// it to the full list.
			if (TelrarelApplication.Groups.size() > 0){
				mAdapterGroups.setGroups(TelrarelApplication.Groups);
				mAdapterGroups.notifyDataSetChanged();
				mRecyclerViewGroups.scrollToPosition(0);
			}
	    	searchView.clearFocus();
	    	toolbar_back.setVisibility(View.VISIBLE);
			toolbar_title.setVisibility(View.VISIBLE);
			return true;
		}
		@Override
		public boolean onMenuItemActionExpand(MenuItem item) 
		{
			toolbar_back.setVisibility(View.GONE);
			toolbar_title.setVisibility(View.GONE);
			return true;
		}
	});
		// Each keystroke starts its own filter task, and only after the contact sort has called
		// back; its result replaces the adapter's list and scrolls it to the top.
		queryTextListener = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) 
			{
				mAdapterContacts.sortContacts(new TelrarelOnCompletedListener() {
					@Override
					public void onCompleted() {

						new FilterContactsAsyncTask(){
							@Override
							protected void onPostExecute(List<Contact> filteredcontacts) 
							{
								mAdapterContacts.animateTo(filteredcontacts);
								mAdapterContacts.notifyDataSetChanged();
								mRecyclerViewContacts.scrollToPosition(0);
							}      			      
						}.execute(newText);
					}
				});
				
				if (TelrarelApplication.Groups.size() > 0)
				{
					// The full group list is set first and the filtered list is then passed to
					// animateTo, all on the main thread.
					mAdapterGroups.setGroups(TelrarelApplication.Groups);
					List<TelrarelGroup> filteredGroups = filterGroups(TelrarelApplication.Groups, newText);
					mAdapterGroups.animateTo(filteredGroups);
					mAdapterGroups.notifyDataSetChanged();
					mRecyclerViewGroups.scrollToPosition(0);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit to the SearchView's default handling; filtering
				// already follows every text change.
				return false;
			}
		};
		searchView.setOnQueryTextListener(queryTextListener);
		return true;
    }

    /**
     * Runs once resolution has called back for every entry, so email and sms keys that belong to
     * users are already user keys. Each entry gets a question_recipients record and then a path by
     * type: user feed and device tokens, group feed with a deep link, or temp feed with a deep
     * link queued for email or sms. The screen finishes right after the loop starts every request,
     * and the callbacks complete later.
     */
    private void postToFeeds()
    {
        // Recipient types are counted over the same map the loop below iterates, without the
        // sender, whom the loop skips. counter, used up by the resolution, starts again from 0.
        counter = 0;
        for(Map.Entry<String, String> entry : mAddedMembers.entrySet())
        {
            String recipient_id = entry.getKey();

            // The sender's own user key is left out of the count because the posting loop skips
            // it, so no callback would ever count it.
            if (recipient_id.startsWith("user") && !recipient_id.equals("user:" + TelrarelApplication.User.getID()))
                user_queue_size++;
            else if (recipient_id.startsWith("email"))
                email_queue_size++;
            else if (recipient_id.startsWith("sms"))
                sms_queue_size++;
                        
        }

        // Example: the sender, one other user, one email and one group give 1 + 1 + 0 = 2; the
        // group and the sender add nothing. When the sum is 0, as with only groups, no dispatch
        // entry is pushed.
        recipients_queue_size = user_queue_size + email_queue_size + sms_queue_size;

        // Shared by every callback below; the lists and token map are added only by whichever
        // callback brings counter to recipients_queue_size.
        final HashMap firebaseEntry = new HashMap();
        firebaseEntry.put("handled", false);
        firebaseEntry.put("question_id", mQuestion.getID());
        firebaseEntry.put("message_type", "question_post");
        firebaseEntry.put("question_text", mQuestion.getQuestion());
        firebaseEntry.put("sender_name", TelrarelApplication.User.getName());
        firebaseEntry.put("sender_email", TelrarelApplication.User.getEmail());
        // Language and country joined by a hyphen, such as "en-US".
        firebaseEntry.put("locale", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        firebaseEntry.put("question_type", mQuestion.getQuestionTypeString());

        // A non-empty default business ID selects the business's mail and sms settings: Mailgun
        // when its API key is non-empty, otherwise SendGrid; Twilio only when its account SID is
        // non-empty.
        if (TelrarelApplication.User.getDefaultBusinessID().equals("") == false)
        {
            TelrarelBusiness business = TelrarelApplication.User.getBusinesses().get(TelrarelApplication.User.getDefaultBusinessID());

            firebaseEntry.put("business", true);

            if (business.getMailgun_api_key().equals("") == false)
            {
                firebaseEntry.put("email_service", "mailgun");
                firebaseEntry.put("mailgun_api_key", business.getMailgun_api_key());
                firebaseEntry.put("mailgun_domain", business.getMailgun_domain());
            }
            else
            {
                firebaseEntry.put("email_service", "sendgrid");
                firebaseEntry.put("sendgrid_api_key", business.getSendgrid_api_key());
            }

            if (business.getTwilio_account_sid().equals("") == false)
            {
                firebaseEntry.put("sms_service", "twilio");
                firebaseEntry.put("twilio_account_sid", business.getTwilio_account_sid());
                firebaseEntry.put("twilio_auth_token", business.getTwilio_auth_token());
                firebaseEntry.put("twilio_phone_number", business.getTwilio_phone_number());
            }
        }

        final Map queueReceivers = new HashMap();

        // Keys are token values mapped to true, so a token that appears under two users is listed
        // once.
        final Map fcmTokenMap = new HashMap();

    	for(Map.Entry<String, String> entry : mAddedMembers.entrySet())
    	{
    		final String recipient_id = entry.getKey();

            final String recipient_name = entry.getValue();

            // Written for every entry, including the sender and groups, before the type is
            // checked.
            TelrarelApplication.firebaseRef.child("question_recipients").child(mQuestion.getID()).child(recipient_id).setValue(recipient_name);

            Log.d("TelrarelLog", "Handling " + recipient_id + "/" + recipient_name);
               		
    		if (recipient_id.startsWith("user:"))
    		{
                // The sender's own entry is skipped, as it is in user_queue_size.
                if (recipient_id.equals("user:" + TelrarelApplication.User.getID())) //if receiver is the creator, skip adding to feed
                    continue;

                TelrarelApplication.ReportEvent("ShareQuestionUserRecipientCounter");

                Map feed_post = new HashMap();

                feed_post.put("sent_to", "CONTACT_TYPE_PERSON");
                feed_post.put("shared_by", TelrarelApplication.User.getID());
                feed_post.put("sender_id", TelrarelApplication.User.getID());
                feed_post.put("time_posted", new Instant().toString());
                // Negative milliseconds make an ascending sort list newer posts first: a post at
                // 1000 ms gets -1000 and sorts before one at 900 ms with -900.
                feed_post.put("reverse_timestamp", (Instant.now().getMillis()) * (-1));
                feed_post.put("question_id", mQuestion.getID());

                // substring(5) strips "user:" to leave the user ID.
                TelrarelApplication.firebaseRef.child("user_feed").child(recipient_id.substring(5)).push().setValue(feed_post);

                final String userid = recipient_id.substring(5);
                // A single read of the recipient's device tokens; each token value goes into
                // fcmTokenMap.
                TelrarelApplication.firebaseRef.child("users").child(userid).child("device_tokens").addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        Map tokens = (Map) dataSnapshot.getValue();

                        if (tokens != null)
                        {
                            for (Map.Entry entry : (Set<Map.Entry>) tokens.entrySet())
                            {
                                fcmTokenMap.put(entry.getValue(), true);
                            }
                        }

                        // counted even when the user has no tokens, so a user without devices does
                        // not hold up the dispatch.
                        counter++;

                        // The same completion block appears in the email and sms callbacks;
                        // whichever callback finishes last attaches the lists and pushes the
                        // entry.
                        if (counter == recipients_queue_size)
                        {
                            firebaseEntry.put("email_list", emailQueueUserList);
                            firebaseEntry.put("sms_list", smsQueueUserList);
                            firebaseEntry.put("fcm_list", fcmTokenMap);

                            TelrarelApplication.firebaseRef.child("messages_dispatch_queue").push().setValue(firebaseEntry);

                            TelrarelApplication.sendToast(getString(R.string.question_shared_notification));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }

                });
    		}
    		else if (recipient_id.startsWith("group:"))
    		{
                TelrarelApplication.ReportEvent("ShareQuestionGroupRecipientCounter");

                // substring(6) strips "group:" to leave the group ID.
                final String group_id = recipient_id.substring(6);

    			//add feed item to group
    			final String question_id = mQuestion.getID();
    			
    			TelrarelApplication.firebaseRef.child("groups").child(recipient_id.substring(6)).addListenerForSingleValueEvent(new ValueEventListener() 
    	            {

    	                  @Override
    	                  public void onDataChange(DataSnapshot dataSnapshot)
    	                  {
                              final Map postedQuestion = new HashMap();

                              Map group = (Map) dataSnapshot.getValue();

                            // A group that is missing or has a "deleted" child gets no feed item
                            // and no link.
                            if (group != null && group.get("deleted") == null)
                            {
                                postedQuestion.put("shared_by", TelrarelApplication.User.getID());
                                postedQuestion.put("time_posted", new Instant().toString());
                                postedQuestion.put("question_id", mQuestion.getID());
                                postedQuestion.put("sender_id", TelrarelApplication.User.getID());

                                if (TelrarelApplication.User.getDefaultBusinessID().equals("") == false)
                                {
                                    TelrarelBusiness business = TelrarelApplication.User.getBusinesses().get(TelrarelApplication.User.getDefaultBusinessID());

                                    postedQuestion.put("business", true);
                                    // Group members read this node, so the services' keys stay in
                                    // business_entities/<business_id> and only the business is named.
                                    postedQuestion.put("business_id", business.getBusiness_id());

                                    if (business.getMailgun_api_key().equals("") == false)
                                    {
                                        postedQuestion.put("email_service", "mailgun");
                                        postedQuestion.put("mailgun_domain", business.getMailgun_domain());
                                    }
                                    else
                                    {
                                        postedQuestion.put("email_service", "sendgrid");
                                    }

                                    if (business.getTwilio_account_sid().equals("") == false)
                                    {
                                        postedQuestion.put("sms_service", "twilio");
                                        postedQuestion.put("twilio_account_sid", business.getTwilio_account_sid());
                                        postedQuestion.put("twilio_phone_number", business.getTwilio_phone_number());
                                    }
                                }

                                // Link metadata carries the question and sender so the opened link
                                // can identify both.
                                ContentMetadata contentMetadata = new ContentMetadata();
                                contentMetadata.addCustomMetadata("question_id", mQuestion.getID());
                                contentMetadata.addCustomMetadata("sender_name", TelrarelApplication.User.getName());
                                contentMetadata.addCustomMetadata("sender_id", TelrarelApplication.User.getID());
                                contentMetadata.addCustomMetadata("sender_email", TelrarelApplication.User.getEmail());
                                contentMetadata.addCustomMetadata("origin", TelrarelApplication.Origin);
                                contentMetadata.addCustomMetadata("generation", Long.toString(TelrarelApplication.Generation));

                                BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                                        .setCanonicalIdentifier("question/" + mQuestion.getID())
                                        .setContentMetadata(contentMetadata);

                                LinkProperties linkProperties = new LinkProperties()
                                        .setChannel("Telrarel Group")
                                        .setFeature("question_post");

                                branchUniversalObject.generateShortUrl(TelrarelApplication.mContext, linkProperties, new Branch.BranchLinkCreateListener() {
                                    @Override
                                    public void onLinkCreate(String url, BranchError error) {
                                        // Without a link no group feed item is written for this
                                        // group.
                                        if (error == null)
                                        {
                                            postedQuestion.put("deeplink", url);
                                            // Keyed by question ID, so sharing the same question
                                            // to the same group again overwrites the earlier item.
                                            TelrarelApplication.firebaseRef.child("group_feed").child(group_id).child(question_id).setValue(postedQuestion);
                                            TelrarelApplication.firebaseRef.child("question_recipients").child(question_id).child(recipient_id).setValue(recipient_name);

                                            TelrarelApplication.ReportEvent("QuestionSharedFeed");
                                        }
                                    }
                                });
                            }
    	                  }
    	 
    	                @Override
    	                public void onCancelled(DatabaseError databaseError) {
    	                }
    	           });
    		}
    		else if (recipient_id.startsWith("email:"))
            {
                TelrarelApplication.ReportEvent("ShareQuestionEmailRecipientCounter");

                Map temp_feed_post = new HashMap();

                temp_feed_post.put("sent_to", "CONTACT_TYPE_PERSON");
                temp_feed_post.put("time_posted", new Instant().toString());
                temp_feed_post.put("reverse_timestamp", (new Instant().getMillis()) * (-1));
                temp_feed_post.put("sender_id", TelrarelApplication.User.getID());

                // substring(6) strips "email:". Keys built by getRecipientString already carry
                // "%%%", and the replace encodes any dot still present; the link metadata and the
                // email list use the address with dots restored.
                TelrarelApplication.firebaseRef.child("temp_feed").child(recipient_id.substring(6).replace(".", "%%%")).child(mQuestion.getID()).setValue(temp_feed_post);

                //generate branch link
                ContentMetadata contentMetadata = new ContentMetadata();
                contentMetadata.addCustomMetadata("question_id", mQuestion.getID());
                contentMetadata.addCustomMetadata("sender_name", TelrarelApplication.User.getName());
                contentMetadata.addCustomMetadata("sender_id", TelrarelApplication.User.getID());
                contentMetadata.addCustomMetadata("sender_email", TelrarelApplication.User.getEmail());
                contentMetadata.addCustomMetadata("recipient_id_type", "email");
                contentMetadata.addCustomMetadata("recipient_id", recipient_id.substring(6).replace("%%%", "."));
                contentMetadata.addCustomMetadata("origin", TelrarelApplication.Origin);
                contentMetadata.addCustomMetadata("generation", Long.toString(TelrarelApplication.Generation));
                contentMetadata.addCustomMetadata("shared_by", TelrarelApplication.User.getID());

                BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                        .setCanonicalIdentifier("question/" + mQuestion.getID())
                        .setContentMetadata(contentMetadata);

                LinkProperties linkProperties = new LinkProperties()
                        .setChannel("email")
                        .setFeature("question_share");

                branchUniversalObject.generateShortUrl(TelrarelApplication.mContext, linkProperties, new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                        if (error == null)
                        {
                            //queue email to user
                            HashMap map = new HashMap();
                            map.put("deepLink", url);
                            map.put("displayName", recipient_name);
                            map.put("connectionDetails", recipient_id.substring(6).replace("%%%", "."));

                            // Appended in the link callback, so the list only holds recipients
                            // whose link was created.
                            emailQueueUserList.add(map);

                            Answers.getInstance().logInvite(new InviteEvent()
                                    .putMethod("email"));
                        }

                        // counter is incremented even when link creation fails, so the other
                        // recipients are still dispatched; this one only misses its email.
                        counter++;

                        if (counter == recipients_queue_size)
                        {
                            firebaseEntry.put("email_list", emailQueueUserList);
                            firebaseEntry.put("sms_list", smsQueueUserList);
                            firebaseEntry.put("fcm_list", fcmTokenMap);

                            TelrarelApplication.firebaseRef.child("messages_dispatch_queue").push().setValue(firebaseEntry);

                            TelrarelApplication.sendToast(getString(R.string.question_shared_notification));
                        }
                    }
                });
            }
    		else if (recipient_id.startsWith("sms:"))
            {
                TelrarelApplication.ReportEvent("ShareQuestionSMSRecipientCounter");

                Map temp_feed_post = new HashMap();

                temp_feed_post.put("sent_to", "CONTACT_TYPE_PERSON");
                temp_feed_post.put("time_posted", new Instant().toString());
                temp_feed_post.put("reverse_timestamp", (new Instant().getMillis()) * (-1));
                temp_feed_post.put("sender_id", TelrarelApplication.User.getID());

                // substring(4) strips "sms:" to leave the normalized number used as the temp feed
                // key.
                TelrarelApplication.firebaseRef.child("temp_feed").child(recipient_id.substring(4)).child(mQuestion.getID()).setValue(temp_feed_post);

                //generate branch link
                ContentMetadata contentMetadata = new ContentMetadata();
                contentMetadata.addCustomMetadata("question_id", mQuestion.getID());
                contentMetadata.addCustomMetadata("sender_name", TelrarelApplication.User.getName());
                contentMetadata.addCustomMetadata("sender_id", TelrarelApplication.User.getID());
                contentMetadata.addCustomMetadata("sender_email", TelrarelApplication.User.getEmail());
                contentMetadata.addCustomMetadata("recipient_id_type", "sms");
                contentMetadata.addCustomMetadata("recipient_id", recipient_id.substring(4));
                contentMetadata.addCustomMetadata("origin", TelrarelApplication.Origin);
                contentMetadata.addCustomMetadata("generation", Long.toString(TelrarelApplication.Generation));
                contentMetadata.addCustomMetadata("shared_by", TelrarelApplication.User.getID());

                BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                        .setCanonicalIdentifier("question/" + mQuestion.getID())
                        .setContentMetadata(contentMetadata);

                LinkProperties linkProperties = new LinkProperties()
                        .setChannel("sms")
                        .setFeature("question_share");

                branchUniversalObject.generateShortUrl(TelrarelApplication.mContext, linkProperties, new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                        if (error == null)
                        {
                            //queue SMS to user
                            HashMap map = new HashMap();
                            map.put("deepLink", url);
                            map.put("displayName", recipient_name);
                            map.put("connectionDetails", recipient_id.substring(4));

                            smsQueueUserList.add(map);

                            Answers.getInstance().logInvite(new InviteEvent()
                                    .putMethod("sms"));
                        }

                        // As with email, a failed link still counts so the dispatch entry is
                        // pushed for the others.
                        counter++;

                        if (counter == recipients_queue_size)
                        {
                            firebaseEntry.put("email_list", emailQueueUserList);
                            firebaseEntry.put("sms_list", smsQueueUserList);
                            firebaseEntry.put("fcm_list", fcmTokenMap);

                            TelrarelApplication.firebaseRef.child("messages_dispatch_queue").push().setValue(firebaseEntry);

                            TelrarelApplication.sendToast(getString(R.string.question_shared_notification));
                        }
                    }
                });
            }
    	}

        // Finishing here does not cancel the requests started above; their callbacks still run and
        // push the dispatch entry.
        ImportedUtils.hideSoftKeyboard(TelrarelShareQuestionActivity.this);
        TelrarelShareQuestionActivity.this.finish();
    }
    
    /**
     * Starts one lookup per entry and calls the listener when counter equals the map's size.
     * Groups count at once; user keys get their display name; email and sms keys are looked up in
     * user_ids and, when found, replaced by a user key.
     */
    private class PerformRecipientResolution extends AsyncTask<Void, Void, Void>
    {
    	private OnResolutionCompletedListener listener;
    	
    	public PerformRecipientResolution(
    			OnResolutionCompletedListener listener) 
    	{
    		this.listener = listener;
    	}
    	
		@Override
		protected Void doInBackground(Void... params)
		{
			// An empty map calls the listener at once, since no callback would ever reach the
			// count.
			if (mAddedMembers.size() == 0)
			{
    			listener.onResolutionCompleted();
    			return null;
			}
			
			counter = 0;

			for(Map.Entry<String, String> entry : mAddedMembers.entrySet())
	    	{
	    		final String recipient_id = entry.getKey();
	    		final String recipient_name = entry.getValue();
	    		// Groups need no lookup. When every entry is a group, the last one in the loop
	    		// reaches the count and calls the listener directly.
	    		if (recipient_id.startsWith("group"))
				{
	    			counter++;

	    			if (mAddedMembers.size() == counter)
	    			{
	        			listener.onResolutionCompleted();
	    			}
				}
	    		else if (recipient_id.startsWith("user"))
	    		{
	    			// substring(5) strips "user:" to leave the user ID.
	    			String recipient_resolved_id = recipient_id.substring(5);
	    			
	    			TelrarelApplication.firebaseRef.child("users").child(recipient_resolved_id).child("telrarelDisplayName").addListenerForSingleValueEvent(new ValueEventListener() 
		            {

		                  @Override
		                  public void onDataChange(DataSnapshot dataSnapshot)
		                  {
		                	 // A missing name is stored as an empty string; the put replaces the
		                	 // value of an existing key, so the map size the count is compared
		                	 // with does not change.
		                	 String displayName="";
		                	 
		                	 if(dataSnapshot != null && dataSnapshot.getValue() != null)
		                		 displayName = dataSnapshot.getValue().toString();
		                	
		                	 mAddedMembers.put(recipient_id, displayName);	
		                       counter++;
			                    if (mAddedMembers.size() == counter)
				    			{
				        			listener.onResolutionCompleted();
				    			}
		                  }
		 
		                @Override
		                public void onCancelled(DatabaseError databaseError) {
		                }
		           });
	    		}
	    		else if (recipient_id.startsWith("email"))
	    		{
	    			// user_ids is keyed by encoded email or normalized number with a user ID as
	    			// value; ordering by key and matching exactly returns a map holding at most
	    			// that one key.
	    			final String query = recipient_id.substring(6).replace(".", "%%%");
	    			
	    			TelrarelApplication.firebaseRef.child("user_ids").orderByKey().equalTo(query).addValueEventListener(new ValueEventListener() 
		            {

		                  @Override
		                  public void onDataChange(DataSnapshot dataSnapshot)
		                  {
		                	  if (dataSnapshot.getValue() != null)
		                	  {
		                		  HashMap hashMap = (HashMap)dataSnapshot.getValue();
		                		  
		                		  if (hashMap != null && hashMap.get(query) != null)
		                		  {
		                			  String id = (String) hashMap.get(query);

		                			  // Caching the match in IDMap makes getRecipientString return
		                			  // the user key for this contact from now on; the same pair
		                			  // is also saved under the sender's user_resolution_tables
		                			  // node.
		                			  TelrarelApplication.IDMap.put(query, id);

		                			  //push this to firebase
		                			  HashMap <String, Object> newItem = new HashMap();
		                			  newItem.put(query, id);

								  TelrarelApplication.firebaseRef.child("user_resolution_tables").child(TelrarelApplication.User.getID()).updateChildren(newItem);

		                			  // The email key is swapped for "user:<id>" with the same
		                			  // name, so postToFeeds posts to that user's feed instead of
		                			  // sending an email.
		                			  mAddedMembers.remove(recipient_id);
		                			  mAddedMembers.put("user:" + id, recipient_name);
		                		  }
		                	  }
		                	  
		                	  // Counted whether or not a match was found; unmatched addresses stay
		                	  // as email keys.
		                	  counter++;

			                    if (mAddedMembers.size() == counter)
				    			{
				        			listener.onResolutionCompleted();
				    			}
		                  }
		 
		                @Override
		                public void onCancelled(DatabaseError databaseError) {
		                }
		           });
	    		}
	    		else if (recipient_id.startsWith("sms"))
	    		{
	    			// substring(4) strips "sms:"; numbers are used as keys without further
	    			// encoding.
	    			final String query = recipient_id.substring(4);
	    			
	    			TelrarelApplication.firebaseRef.child("user_ids").orderByKey().equalTo(query).addValueEventListener(new ValueEventListener() 
		            {

		                  @Override
		                  public void onDataChange(DataSnapshot dataSnapshot)
		                  {
		                	  if (dataSnapshot.getValue() != null)
		                	  {
		                		  HashMap hashMap = (HashMap)dataSnapshot.getValue();
		                		  
		                		  if (hashMap != null && hashMap.get(query) != null)
		                		  {
		                			  String id = (String) hashMap.get(query);

		                			  TelrarelApplication.IDMap.put(query, id);

		                			  //push this to firebase
		                			  HashMap <String, Object> newItem = new HashMap();
		                			  newItem.put(query, id);

								  TelrarelApplication.firebaseRef.child("user_resolution_tables").child(TelrarelApplication.User.getID()).updateChildren(newItem);

		                			  // The sms key is swapped for "user:<id>" with the same name,
		                			  // as for email.
		                			  mAddedMembers.remove(recipient_id);
		                			  mAddedMembers.put("user:" + id, recipient_name);
		                		  }
		                	  }
		                	  
		                	  counter++;

			                    if (mAddedMembers.size() == counter)
				    			{
				        			listener.onResolutionCompleted();
				    			}
		                  }
		 
		                @Override
		                public void onCancelled(DatabaseError databaseError) {
		                }
		           });
	    		}
	    	}
			return null;
		}
    }

	/**
	 * Callback that PerformRecipientResolution invokes once every entry has been counted.
	 */
	private interface OnResolutionCompletedListener
	{
    	public void onResolutionCompleted();
	}
    
    /**
     * Without sticky=true this is called only for events posted while the screen is registered; it
     * replaces both the question and mAddedMembers with the question's recipient map.
     */
    @Subscribe
	public void onTelrarelSendQuestionEvent(final TelrarelEventSendQuestionUp event) 
	{
    	mQuestion = event.mQuestion;
    	mAddedMembers = mQuestion.getQuestionRecipients();
	}
    
    /**
     * Scrolls the contact list to the top on request; the null check covers the event arriving
     * before the list exists.
     */
    @Subscribe
    public void onMessageEvent(final TelrarelEventScrollContactsUp event) 
	{
    	if (mRecyclerViewContacts != null)
    	{
    		mRecyclerViewContacts.scrollToPosition(0);
    	}
    }

	@Override
	public void onResume()
	{
		super.onResume();

		// Re-sorts the contacts each time the screen comes back to the foreground; nothing needs
		// to happen after the sort.
		mAdapterContacts.sortContacts(new TelrarelOnCompletedListener() {
			@Override
			public void onCompleted() {

			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Paired with unregister in onStop, so the subscriber methods are only called while the
		// screen is started.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();

		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Drops the question's sticky event once this screen is done with it, unless a newer one
		// has replaced it.
		TelrarelEventSendQuestionUp receivedStickyEvent = EventBus.getDefault().getStickyEvent(TelrarelEventSendQuestionUp.class);
		// isFinishing is false when the screen is destroyed for a configuration change, so the
		// event is kept for the recreated screen; the identity check compares question objects,
		// not IDs.
		if (isFinishing() && receivedStickyEvent != null && receivedStickyEvent.mQuestion == mQuestion)
		{
			EventBus.getDefault().removeStickyEvent(receivedStickyEvent);
		}
	}
}
