/*
 * Models a group stored in the Firebase Realtime Database, built locally for a new group, copied
 * from another group, or loaded by ID. The loading constructor keeps a value listener on
 * groups/<id> that refreshes name, type, admin and settings; its first snapshot decides whether
 * members are followed from group_members/<id>, then calls the loaded listener.
 * subscribeToGroupFeed mirrors each group_feed entry into the app user's user_feed, and
 * unsubscribeFromGroupFeed, which needs the query that call sets up, detaches it. deleteGroup
 * posts a notification question plus a feed entry pointing at it, then flags the group node
 * deleted.
 */
package com.telrarel.www.queskrandroidapp;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

public class TelrarelGroup {
	
	/**
	 * Key of the group under groups, group_members and group_feed; empty for a group made by the
	 * default constructor until setID is called.
	 */
	private String mGroupID;
	private String mName;
	private String mType;
	private String mAdminID;
	/**
	 * Maps member keys to display names: registered users as "user:<id>", email and SMS members
	 * under their raw key.
	 */
	private Map<String, String> mMemberList;
	/**
	 * Member objects kept alongside mMemberList; getNumberOfMembers returns this list's size.
	 */
	private List<TelrarelUser> mMembers;
	/**
	 * Assigned in subscribeToGroupFeed; unsubscribeFromGroupFeed reads it, so that call has to
	 * come first.
	 */
	Query groupFeedRef;
	ChildEventListener feedListener;
	/**
	 * Holds the listener returned by registration in trackGroupMembers; stays null when members
	 * are not followed.
	 */
	private ChildEventListener membersListener;
	private String mURL;
	/**
	 * Taken from number_of_members and decremented when a member child is removed; groupToString
	 * prints it, while getNumberOfMembers counts the list.
	 */
	private long mNumberOfMembers;
	private boolean mMembersCanShare;
	/**
	 * Guards the one-time member setup and groupLoaded call; it is set before the callback, so the
	 * listener fires at most once.
	 */
	private boolean already_loaded;
	private TelrarelGroupLoadedListener mListener;
	private int members_counter;
	private boolean track_members;
	/**
	 * Defaults to 100, the same limit trackGroupMembers puts on its member query; replaced by
	 * max_members when present.
	 */
	private long mMaxMembers;
	/**
	 * ID of the viewing user, compared with mAdminID for admin checks; comes from the app user or
	 * from the loading constructor's argument.
	 */
	private String mUserID;
	private String mUserName;
	/**
	 * Lower bound on time_posted for subscribeToGroupFeed's query; set through setTimestamp before
	 * subscribing.
	 */
	String timestamp;
	/**
	 * Local flag changed only through setDeleted; deleteGroup writes the database's deleted field,
	 * not this one.
	 */
	boolean deleted;
	
	/**
	 * Builds a new, unsaved group owned by the app user: the user is admin and the only entry in
	 * both member collections, with a count of 1. TelrarelApplication.User must be set.
	 */
	public TelrarelGroup()
	{
		//Default Group Values
		mGroupID = "";
		mName = TelrarelApplication.getNewGroupName();
		mType = "CONTACT_TYPE_GROUP_REGULAR";
		mAdminID = TelrarelApplication.User.getID();
		mMemberList = new HashMap <String, String>();
        mMemberList.put("user:" + TelrarelApplication.User.getID(), TelrarelApplication.User.getName());
		mUserID = TelrarelApplication.User.getID();
		mUserName = TelrarelApplication.User.getName();
		mMembers = new ArrayList <TelrarelUser>();
		mMembers.add(TelrarelApplication.User);
		mURL = "";
		mNumberOfMembers = 1;
		already_loaded = false;
		mMembersCanShare = true;
		track_members = false;
		mMaxMembers = 100;
		timestamp = "";
		deleted = false;	
	}
	
	/**
	 * Copies another group's settings into a fresh map and list, so later membership changes don't
	 * reach the source; the member objects themselves are shared. Load state, timestamp and
	 * deleted are reset, and no listeners are copied.
	 */
	public TelrarelGroup(TelrarelGroup group)
	{
		mGroupID = group.getID();
		mName = group.getName();
		mType = group.getType();
		mAdminID = group.getAdminID();
		mMemberList = new HashMap <String, String> (group.getMemberList());
        // Adds the app user's key to the map; put replaces the entry rather than duplicating it if
        // the user was already listed, and the copied member list gets no matching object.
        mMemberList.put("user:" + TelrarelApplication.User.getID(), TelrarelApplication.User.getName());
		mUserID = TelrarelApplication.User.getID();
		mUserName = TelrarelApplication.User.getName();
		mMembers = new ArrayList <TelrarelUser> (group.getMembers());
		mURL = group.getImageURL();
		// getNumberOfMembers on the source returns its list size, not its stored count.
		mNumberOfMembers = group.getNumberOfMembers();
		already_loaded = false;
		mMembersCanShare = group.isMembersCanShare();
		track_members = false;
		mMaxMembers = group.getMaxMembers();
		timestamp = "";
		deleted = false;	
	}
	
	//TelrarelGroups constructor gets triggered, when loading group from a remote database
	public TelrarelGroup(String id, String user_id, String user_name, boolean track, TelrarelGroupLoadedListener listener)
	{
		// Invoked without a null check once the first snapshot arrives, so callers must pass a
		// listener. Until then the name and type are defaults and mAdminID is empty, so admin
		// checks return false.
		mListener = listener;
		mGroupID = id;
		mName = TelrarelApplication.getNewGroupName();
		mType = "CONTACT_TYPE_GROUP_REGULAR";
		mAdminID = "";
		mMemberList = new HashMap <String, String>();
        // The loading user is listed before any snapshot arrives; mMembers starts empty.
        mMemberList.put("user:" + user_id, user_name);
		mUserID = user_id;
		mUserName = user_name;
		mMembers = new ArrayList <TelrarelUser>();
		mURL = "";
		mNumberOfMembers = 1;
		already_loaded = false;
		mMembersCanShare = false;
		members_counter = 0;
		track_members = track;
		mMaxMembers = 100;
		timestamp = "";
		deleted = false;
			
		//Check group's details, and keep them as they change (the group editor writes them)
		final DatabaseReference groupRef = TelrarelApplication.firebaseRef.child("groups").child(mGroupID);
		// No code here removes this listener, so the fields keep following later changes to the
		// node.
		groupRef.addValueEventListener(new ValueEventListener() {
		    @Override
		    public void onDataChange(DataSnapshot snapshot) {
					
		    	// Null when groups/<id> does not exist; every default then stays, including the
		    	// regular type, so members are still followed.
		    	Map<String, Object> groupInfo = (Map<String, Object>) snapshot.getValue();
						
				if (groupInfo != null) {
					if(groupInfo.get("name") != null)
                        mName = (String)groupInfo.get("name");
                    if(groupInfo.get("type") != null)
                        mType = (String)groupInfo.get("type");
                    if(groupInfo.get("admin") != null)
                        mAdminID = (String)groupInfo.get("admin");
                    // The database returns whole numbers as Long, so these casts expect integer
                    // values; a fractional number fails the cast.
                    if(groupInfo.get("number_of_members") != null)
                        mNumberOfMembers = (Long)groupInfo.get("number_of_members");
                    if(groupInfo.get("members_can_share") != null)
                        mMembersCanShare = (Boolean)groupInfo.get("members_can_share");
                    if(groupInfo.get("profileImageURL") != null)
                        mURL = (String)groupInfo.get("profileImageURL");
					if(groupInfo.get("max_members") != null)
						mMaxMembers = (Long)groupInfo.get("max_members");
				}
				// A later change only refreshes the details above
				if (already_loaded) return;
				already_loaded = true;
				
				// Members are followed for regular groups, and for broadcast or hidden groups only
				// when this user is admin; a hidden group seen by a non-admin, or any other type,
				// lists just the user.
				boolean contact_conditions = (mType.equals("CONTACT_TYPE_GROUP_REGULAR")||(mType.equals("CONTACT_TYPE_GROUP_BROADCAST")&&isUserGroupAdmin())||(mType.equals("CONTACT_TYPE_GROUP_HIDDEN")&&isUserGroupAdmin()));
				if (contact_conditions) {
					//Track group members
					trackGroupMembers();
				}
				else {
                       //Only the user itself is listed
                       mMemberList.put("user:" + mUserID, mUserName);
                       // getUser's result is stored at once; the empty callback means nothing
                       // waits for that user's data.
                       mMembers.add(                        TelrarelUser.getUser(mUserID, new TelrarelUser.TelrarelUserLoadedListener() {
                            @Override
                            public void onCompleted(TelrarelUser user) {
                            }
                         }
                        )
                       );
				}
				
				// Runs right after the member listener is attached, so the member collections may
				// still be empty when the listener gets the group.
				mListener.groupLoaded(TelrarelGroup.this);
		
		    }
			@Override
		    public void onCancelled(DatabaseError databaseError) {}
		});
		
	}
	
	/**
	 * Same test as isUserGroupAdmin: true only when the stored admin ID equals this user's ID, so
	 * false before a snapshot sets the admin.
	 */
	public boolean userIsCreator()
    {
        // determine whether current user is the creator of the group
        if (mAdminID.equals(mUserID)) {
            return true;
        }
        else
        {
            return false;
        }
    }
	
	private void checkListener()
	{
        members_counter += 1;
		if (members_counter == mNumberOfMembers) {
			if (!already_loaded)
			{
			  already_loaded = true;
			  mListener.groupLoaded(TelrarelGroup.this);
			}				
		}
	}

	/**
	 * Follows group_members/<id> ordered by each child's value, the member name, and limited to
	 * the first 100; each added child goes into both member collections.
	 */
	private void trackGroupMembers(){
	membersListener = TelrarelApplication.firebaseRef.child("group_members").child(mGroupID).orderByValue().limitToFirst(100).addChildEventListener(
new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
				  String newChild = dataSnapshot.getKey();
					  String name = (String) dataSnapshot.getValue();
			// Keys starting with email or sms are stored under the raw key and wrapped in a new
			// TelrarelUser; any other key is a user ID and gets the user: prefix, with the object
			// from getUser.
			if (newChild.startsWith("email")||newChild.startsWith("sms")) {
				mMemberList.put(newChild, name);
                mMembers.add(new TelrarelUser(newChild, name));
					   }
			else //Registered user
			{
                 mMemberList.put("user:" + newChild, name);
               mMembers.add(TelrarelUser.getUser(newChild, new TelrarelUser.TelrarelUserLoadedListener() {
                @Override
                public void onCompleted(TelrarelUser user) {
                }
                }
                ));
			}
	}
	@Override
	public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
			}
	@Override
	public void onChildRemoved(DataSnapshot dataSnapshot)
	{
		  String left = dataSnapshot.getKey();
		  String name = (String) dataSnapshot.getValue();
		  //Email and SMS members are matched by their ID and name
		  if (left.startsWith("email")||left.startsWith("sms")) {
				mMemberList.remove(left);
                // Removes only the first entry whose ID and name both match and decrements the
                // stored count once; with no match only the map entry is removed.
                for (int i=0; i<mMembers.size(); i++)
                {
                    if (mMembers.get(i).getID().equals(left)) {
                        if (mMembers.get(i).getName().equals(name)) {
                            mMembers.remove(i);
                            mNumberOfMembers--;
                            break;
                        }
                    }
                }
					   }
        else
        {
            mMemberList.remove("user:" + left);
            // Registered users are matched by ID alone, again removing only the first match.
            for (int i=0; i<mMembers.size(); i++)
            {
                if (mMembers.get(i).getID().equals(left)) {
                    mMembers.remove(i);
                    mNumberOfMembers--;
                    break;
                }
            }
        }
	 }
	@Override
	public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
	}
	@Override
	public void onCancelled(DatabaseError databaseError) {
	}
	});
	 }
	
	public String getAdminID()
	{
		return mAdminID;
	}
	
	public void setAdminID(String adminID)
	{
		mAdminID = adminID;
	}
	
	public String getID() {
		return mGroupID;
	}
	
	public void setID(String id) {
		mGroupID = id;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getType() {
		return mType;
	}
	
	public void setType(String type) {
		mType = type;
	}

	
	public String getImageURL() {
		//URL of the profile picture or thumbnail image
		return mURL;
		
	}
	
	public void setImageURL(String url) {
		//Sets the profile's picture or thumbnail url
		mURL = url;
	}
	
	/**
	 * Returns the live map, not a copy; changes made by the caller show up in this group.
	 */
	public Map<String, String> getMemberList()
	{
		return mMemberList;
	}	
	
	public List<TelrarelUser> getMembers()
	{
		return mMembers;
	}
    public ChildEventListener getMembersListener(){
        return membersListener;
    }

	public boolean isMembersCanShare()
	{
		return mMembersCanShare;
	}
	
	/**
	 * Gives the flag as text, "true" or "false".
	 */
	public String getMembersCanShareString()
	{
		String value = "true";
		if (!mMembersCanShare) value = "false";
		return value;
	}
	
	public void setMembersCanShare(boolean members_can_share)
	{
		mMembersCanShare = members_can_share;
	}	
	
	/**
	 * Counts the member list, so it can differ from the stored value: a group with
	 * number_of_members 150 reports 100 because of the query limit, and an untracked group reports
	 * 1.
	 */
	public long getNumberOfMembers() {
		//Number of users in the contact
		return getMembers().size();
	}
	
	public void setNumberOfMembers(long numberOfMembers) {
		//Number of users in the contact
		mNumberOfMembers = numberOfMembers;
	}
	
	/**
	 * name becomes the notification question's text; the question is written before the feed entry
	 * that points to it.
	 */
	public void deleteGroup(String name)
	{
		// Generate a reference, create data, push
		DatabaseReference ref = TelrarelApplication.firebaseRef.child("questions").push();
		
		Map<String, Object> question_entry = new HashMap<String, Object>();
		question_entry.put("creator","TelrarelMessages");
		question_entry.put("question",name);
		question_entry.put("time_created",new Instant().toString());
		question_entry.put("question_type","QUESTION_TYPE_NOTIFICATION_DELETE_GROUP");
		question_entry.put("question_pics_amount",0);
		question_entry.put("priv_type","PRIV_TYPE_CLOSED");
		// Negating the millisecond time makes newer items sort first in ascending order: 2000 ms
		// becomes -2000, which comes before -1000.
		question_entry.put("reverse_timestamp", Instant.now().getMillis()*-1);
		// Add the notification question
		ref.setValue(question_entry);
		
		// push() creates the key on the client, so ref.getKey() is known before the question write
		// completes.
		Map<String, Object> feed_entry = new HashMap<String, Object>();
		feed_entry.put("time_posted",new Instant().toString());
		feed_entry.put("question_id", ref.getKey());

		// Business fields are added only when the user has a default business ID; the business is
		// looked up in the user's map by that ID.
		if (!(TelrarelApplication.User.getDefaultBusinessID().equals(""))) {
			TelrarelBusiness business = TelrarelApplication.User.getBusinesses().get(TelrarelApplication.User.getDefaultBusinessID());
			feed_entry.put("business",true);
			// Group members read this node, so the services' keys stay in
			// business_entities/<business_id> and only the business is named.
			feed_entry.put("business_id", business.getBusiness_id());
			// A non-empty API key selects "mailgun" together with its domain, otherwise "sendgrid"
			// is recorded; the SMS fields are written only when an account SID exists.
			if (!(business.getMailgun_api_key().equals("")))
			{
				feed_entry.put("email_service", "mailgun");
				feed_entry.put("mailgun_domain", business.getMailgun_domain());
			}
			else
			{
				feed_entry.put("email_service", "sendgrid");
			}
			if (!(business.getTwilio_account_sid().equals("")))
			{
				feed_entry.put("sms_service", "twilio");
				feed_entry.put("twilio_account_sid", business.getTwilio_account_sid());
				feed_entry.put("twilio_phone_number", business.getTwilio_phone_number());
			}
		}
		
		// The new group_feed child reaches members whose app has called subscribeToGroupFeed,
		// which copies it into their user_feed.
		TelrarelApplication.firebaseRef.child("group_feed").child(mGroupID).push().setValue(feed_entry);
		
		// The group node is flagged and timestamped, not removed.
		TelrarelApplication.firebaseRef.child("groups").child(mGroupID).child("deleted").setValue(true);
		TelrarelApplication.firebaseRef.child("groups").child(mGroupID).child("time_deleted").setValue(new Instant().toString());	
		
		TelrarelApplication.ReportEvent("GroupDeleted");
	}

	public boolean isUserGroupAdmin()
	{
		if ((mUserID.equals(mAdminID)))
		{
			return true;
		}
		return false;
	}

	public long getMaxMembers() {
		//Max Number of user in a group
		return mMaxMembers;
	}
	
	public void setMaxMembers(long maxMembers) {
		//Max Number of user in a group
		mMaxMembers = maxMembers;
	}

	/**
	 * Needs subscribeToGroupFeed to have run, since that is where groupFeedRef and feedListener
	 * are assigned.
	 */
	public void unsubscribeFromGroupFeed()
    {
        groupFeedRef.removeEventListener(feedListener);
        // Called as the group leaves the app, so its members are no longer followed either
        if (membersListener != null)
            TelrarelApplication.firebaseRef.child("group_members").child(mGroupID).removeEventListener(membersListener);
    }

    /**
     * Listens to group_feed/<id> ordered by time_posted from the stored timestamp onward; each
     * entry is mirrored into the app user's user_feed, and removals are marked deleted there.
     */
    public void subscribeToGroupFeed() {

        feedListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {

                String feed_entry_id = dataSnapshot.getKey();
                // Entries without time_posted fall back to the current time.
                String time_posted = new Instant().toString();
                long reverse_timestamp = Instant.now().getMillis()*-1;
                if(dataSnapshot.child("time_posted").getValue()!=null)
                {
                    time_posted = (String) dataSnapshot.child("time_posted").getValue();
                    // Joda parses the text as ISO-8601, the form Instant.toString() writes in
                    // deleteGroup; any other format throws.
                    reverse_timestamp = new Instant(time_posted).getMillis()*-1;

                }
                // Entries without question_id point at a question keyed by the feed entry's own
                // key.
                String question_id = feed_entry_id;
                if(dataSnapshot.child("question_id").getValue()!=null)
                {
                    question_id = (String) dataSnapshot.child("question_id").getValue();
                }

                // sent_to carries the group type and group_id the source group alongside the
                // timing and question fields.
                Map<String, Object> feed_entry = new HashMap<String, Object>();
                feed_entry.put("sent_to",mType);
                feed_entry.put("group_id",mGroupID);
                feed_entry.put("time_posted",time_posted);
                feed_entry.put("reverse_timestamp",reverse_timestamp);
                feed_entry.put("question_id",question_id);

                // Mirrored entries keep the group_feed key, so the same post always maps to the
                // same user_feed child.
                final DatabaseReference user_feed_entry_ref = TelrarelApplication.firebaseRef.child("user_feed").child(TelrarelApplication.User.getID()).child(feed_entry_id);

                int i = 0; // local index whilst iterating through feed threads
                for (i = 0; i < TelrarelApplication.Feed.size(); i++) {
                    if (TelrarelApplication.Feed.get(i).getFeedEntryID().equals(feed_entry_id)) {
                        break;
                    }
                }

                // Skipped when the app already lists this entry ID; otherwise a one-time read
                // writes only if the child is absent, so an existing entry, including any deleted
                // flag, is not overwritten.
                if (!(TelrarelApplication.FeedEntryIDs.contains(feed_entry_id))) {
                    //Only write the entry if the user's feed doesn't have it yet
                    TelrarelApplication.firebaseRef.child("user_feed").child(TelrarelApplication.User.getID()).child(feed_entry_id).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (snapshot.getValue() == null) {
                                user_feed_entry_ref.setValue(feed_entry);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }

                    });
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {


                // Looks the question up by the removed key and this group; when found, its
                // user_feed entry is flagged deleted rather than removed.
                String entry_id = dataSnapshot.getKey();
                TelrarelQuestion question = TelrarelApplication.findQuestionByIDandGroup(entry_id,mGroupID);
                if (question != null) {
                    DatabaseReference deleted_ref = TelrarelApplication.firebaseRef.child("user_feed").child(TelrarelApplication.User.getID()).child(question.getFeedEntryID());
                    deleted_ref.child("deleted").setValue(true);
                }

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

                //Do nothing

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // time_posted values are compared as strings; ISO times in UTC, as Instant.toString()
        // writes them, sort in time order.
        groupFeedRef = TelrarelApplication.firebaseRef.child("group_feed").child(mGroupID).orderByChild("time_posted").startAt(timestamp);
        groupFeedRef.addChildEventListener(feedListener);
    }
	public String getTimestamp()
	{
		return timestamp;
	}
	
	public void setTimestamp(String time)
	{
		timestamp = time;
	}
	
	public boolean isPublicFeed()
	{
		if (getID().startsWith("public_feed")) return true;
        return false;
	}
	
	public boolean isDeleted()
	{
		return deleted;
	}
	
	public void setDeleted(boolean dl)
	{
		deleted = dl;
	}
	
	  /**
	   * Prints the stored mNumberOfMembers, which may differ from getNumberOfMembers.
	   */
	  public String groupToString() {
		return "Group Name: " + mName +
				"\nGroup ID: " + mGroupID +
				"\nGroup Type: " + mType +
				"\nGroup Admin ID: " + mAdminID +
				"\nGroup Picture URL: " + mURL +
				"\nGroup members can share: " + mMembersCanShare +
				"\nGroup number of members: " + mNumberOfMembers +
				"\nGroup Members: " + mMembers.toString() +
				"\nGroup Max Users: " + mMaxMembers +
				"\n";
	  }
	  
	  /**
	   * Called at most once for a group built by the loading constructor, after its first details
	   * snapshot.
	   */
	  public static interface TelrarelGroupLoadedListener {
		public void groupLoaded(TelrarelGroup group);
	  }
}
