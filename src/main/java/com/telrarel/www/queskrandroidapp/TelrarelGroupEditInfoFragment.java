/*
 * Shows a group's name, picture, type, member-sharing flag and member list, and lets the user edit
 * each one only when they are the group's admin and the group is not a public feed. newInstance
 * fills static fields (group, context, activity, toolbar views and the view-only flag), and every
 * lifecycle method and callback reads them, so it has to run before the fragment is created. Each
 * edit first changes the in-memory group, then calls updateGroupInfoView to redraw, then writes
 * the one changed field to the Firebase database and reports a named event. A new picture comes
 * from the camera or the gallery and is compressed on a background task. It is then uploaded to
 * Firebase Storage, and its download URL is saved on the group record. The options menu's search
 * box filters the member list on a background task as the user types.
 */
package com.telrarel.www.queskrandroidapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;

import pl.aprilapps.easyphotopicker.EasyImage;

public class TelrarelGroupEditInfoFragment extends Fragment {

    FastScrollRecyclerView mRecyclerView;
    /**
     * Static so the search callbacks, the menu callbacks and onResume all reach the layout manager
     * and adapter last built in onCreateView; each new onCreateView replaces them.
     */
    static LinearLayoutManager mLayoutManager;
    static TelrarelGroupEditMembersAdapter mAdapter;

    TextView group_name;
    ImageView group_name_edit;
    ImageView group_image;
    ImageView group_image_edit;
    TextView group_type;
    SwitchCompat switch_share;
    TextView members_text;

    /**
     * Set only by newInstance and static, so every instance of this fragment shares the last
     * group, context and activity passed in.
     */
    static Context mContext;
    static Activity mActivity;
    static TelrarelGroup mGroup;
    /**
     * True for every user except the group's admin; when true, onCreateView attaches no edit
     * listeners.
     */
    static boolean mOnlyView;

    /**
     * Request codes given to requestPermissions and matched again in onRequestPermissionsResult to
     * choose between opening the camera and the gallery picker.
     */
    private static final int MY_PERMISSIONS_TAKE_PIC = 100;
    private static final int MY_PERMISSIONS_CHOOSE_PIC = 200;
    /**
     * Built in onCreate with this fragment as host; gallery results reach it only through submit
     * in onActivityResult.
     */
    static ImagePicker imagePicker;

    static TextView toolbar_title;
    static ImageView toolbar_back;

    public static TelrarelGroupEditInfoFragment newInstance(TelrarelGroup group, TextView toolbarTitle, ImageView toolbarBack,
                                                          Context context, Activity activity) {
        TelrarelGroupEditInfoFragment fragment = new TelrarelGroupEditInfoFragment();
        TelrarelGroupEditInfoFragment.mContext = context;
        TelrarelGroupEditInfoFragment.mGroup = group;
        // Compares the current user's ID with the group's admin ID, so any non-admin member opens
        // the screen read-only.
        TelrarelGroupEditInfoFragment.mOnlyView = (TelrarelApplication.User.getID().equals(mGroup.getAdminID())) ?
                false : true;
        TelrarelGroupEditInfoFragment.mActivity = activity;
        TelrarelGroupEditInfoFragment.toolbar_back = toolbarBack;
        TelrarelGroupEditInfoFragment.toolbar_title = toolbarTitle;
        return fragment;
    }

    /**
     * Empty constructor for the system to recreate the fragment; a fragment recreated this way
     * still reads the static fields left by the last newInstance call.
     */
    public TelrarelGroupEditInfoFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        // The callback set below runs only after onActivityResult passes a successful gallery
        // result to submit.
        imagePicker = new ImagePicker(this);
        imagePicker.setImagePickerCallback(new ImagePickerCallback() {
            @Override
            public void onImagesChosen(List<ChosenImage> images) {
                String uri = "file://" + ImportedUtils.getPath(mContext, Uri.parse(images.get(0).getQueryUri()));
                mGroup.setImageURL(uri);

                // Draws the local picture at once, before compression and upload finish.
                updateGroupInfoView();

                new ImageCompressionAsyncTask(){
                    @Override
                    protected void onPostExecute(String result){
                        // The compressed file's URI replaces the local one. If compression fails
                        // this is the original URI, and it is null if no path was given.
                        mGroup.setImageURL(result);
                        // Upload the image

                        uploadImage(mGroup.getID(), mGroup.getImageURL(), new TelrarelOnCompletedListener() {
                            @Override
                            public void onCompleted() {
                                // Runs only after the upload and the URL lookup both succeed.
                                // mGroup still holds the local compressed URI, so the view keeps
                                // drawing the local file while the server holds the download URL.
                                updateGroupInfoView();
                                TelrarelApplication.ReportEvent("ChangeGroupPic");
                            }
                        });
                    }
                }.execute(mGroup.getImageURL());

                // Runs as soon as the task is queued, before compression returns, so it redraws
                // with the uncompressed local URI.
                updateGroupInfoView();
            }

            @Override
            public void onError(String message) {
                Log.d("Telrarel", "setImagePickerCallback: " + message);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)   {
        View v = inflater.inflate(R.layout.group_edit_info, container, false);

        // Needed for onCreateOptionsMenu to be called, which is where member search is set up.
        setHasOptionsMenu(true);

        group_image = v.findViewById(R.id.group_image);
        group_image_edit = v.findViewById(R.id.group_image_edit);
        // The edit icons are hidden only for public feeds; for a read-only user on another group
        // type the icon stays visible but has no listener.
        if(mGroup.isPublicFeed()){
            group_image_edit.setVisibility(View.GONE);
        }
        // The picture and its edit icon both open the same camera-or-gallery dialog.
        if(!mOnlyView && ! mGroup.isPublicFeed()) {
            group_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPhotoClicked();
                }
            });
            group_image_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPhotoClicked();
                }
            });
        }

        group_name = v.findViewById(R.id.group_name);
        group_name.setTypeface(TelrarelApplication.typefaceRobotoMedium);
        group_name_edit = v.findViewById(R.id.group_name_edit);
        if(mGroup.isPublicFeed()){
            group_name_edit.setVisibility(View.GONE);
        }
        if(!mOnlyView && !mGroup.isPublicFeed()) {
            group_name_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current name is passed as the input hint and an empty string as the
                    // prefilled text.
                    MaterialDialog dialog = new MaterialDialog.Builder(mContext)
                            .title(R.string.edit_group_name_string)
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .input(mGroup.getName(), "", new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    String newGroupName = String.valueOf(input);
                                    // The model changes first so updateGroupInfoView draws the new
                                    // name; the write to groups/<id>/name is sent without waiting
                                    // for its result.
                                    mGroup.setName(newGroupName);

                                    updateGroupInfoView();

                                    // Update name on server
                                    TelrarelApplication.firebaseRef.child("groups").child(mGroup.getID())
                                            .child("name").setValue(newGroupName);
                                    TelrarelApplication.ReportEvent("ChangeGroupName");
                                }
                            }).show();
                }
            });
        }

        group_type = v.findViewById(R.id.group_type);
        group_type.setText(TelrarelApplication.getGroupTypeString(mGroup.getType()));
        group_type.setTypeface(TelrarelApplication.typefaceRobotoMedium);
        // Tapping the type label moves the group to the next allowed type; see onChangeGroupType.
        if(!mOnlyView && ! mGroup.isPublicFeed()) {
            group_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onChangeGroupType();
                }
            });
        }

        // Keep the soft keyboard hidden
        TelrarelGroupEditInfoFragment.this.getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Members can share switch
        switch_share = v.findViewById(R.id.switch_share);
        // Outside edit mode the switch is made unclickable, so it only shows the stored value set
        // by updateGroupInfoView.
        if(!mOnlyView && !mGroup.isPublicFeed()) {
            switch_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onChangeSharing();
                }
            });
        }else{
            switch_share.setClickable(false);
        }
        members_text = v.findViewById(R.id.members_text);

        // RecyclerView
        mRecyclerView = v.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // Disable blinking icons
        mRecyclerView.setItemAnimator(null);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(TelrarelApplication.mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Cache views
        mRecyclerView.setItemViewCacheSize(10);

        /////////////////////////////////// ADAPTER
        mAdapter = new TelrarelGroupEditMembersAdapter(mGroup, mActivity);

        // Wraps the members adapter so rows fade in; mAdapter is still the object that search and
        // sorting act on.
        AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(mAdapter);
        mRecyclerView.setAdapter(animationAdapter);

        // Must come after every view above is found, because it writes to each of them.
        updateGroupInfoView();

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_contact_picker, menu);

        // Set up the SearchView
        MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Search takes the toolbar space, so the back button and title are hidden while it
                // is open and shown again on collapse.
                toolbar_back.setVisibility(View.GONE);
                toolbar_title.setVisibility(View.GONE);
                return true;  // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Return the contacts into its initial state
                mAdapter.sortContacts();
                // On collapse the list is re-sorted, redrawn and scrolled back to the top, so the
                // rows filtered by the last query no longer show.
                mAdapter.notifyDataSetChanged();
                mRecyclerView.scrollToPosition(0);
                toolbar_back.setVisibility(View.VISIBLE);
                toolbar_title.setVisibility(View.VISIBLE);
                return true;  // Return true to collapse action view
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke starts a new filter task, and its matches reach animateTo on the
                // UI thread. An empty query keeps every member with a non-null name, since every
                // string contains the empty string.
                mAdapter.sortContacts();
                new FilterContactsAsyncTask(){
                            @Override
                            protected void onPostExecute(List<TelrarelUser> newUsers) {
                                mAdapter.animateTo(newUsers);
                                mAdapter.notifyDataSetChanged();
                                mRecyclerView.scrollToPosition(0);
                            }
                        }.execute(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView itself; filtering
                // already happens as the text changes.
                return false;
            }
        });
    }

    /**
     * Turns mGroup into view state for every field; it is called after each local change, after
     * uploads and at the end of onCreateView.
     */
    void updateGroupInfoView(){
        // The first word of the name is marked bold and the result is parsed as HTML before it is
        // shown.
        group_name.setText(ImportedUtils.fromHtml(ImportedUtils.boldFirstWord(mGroup.getName())));
        switch_share.setChecked(mGroup.isMembersCanShare());
        group_name.setCursorVisible(false);
        group_type.setText(TelrarelApplication.getGroupTypeString(mGroup.getType()));

        // Generate the members divider text
        String members_divider = mActivity.getResources().getString(R.string.group_members_title);
        // A limit of exactly 100 shows no limit. A creator with 5 members and a maximum of 30 sees
        // title (5/30); anyone else, or any group whose maximum is 100, sees title (5).
        if(mGroup.getMaxMembers() != 100 && mGroup.userIsCreator()){
            // Add the number of members and the allowed number of members
            members_divider = members_divider + " (" + mGroup.getNumberOfMembers() + "/"
                    + mGroup.getMaxMembers() + ")";
        }else{
            // Add the number of members
            members_divider = members_divider + " (" + mGroup.getNumberOfMembers() + ")";
        }
        members_text.setText(members_divider);

        // An empty URL falls back to the bundled empty-group drawable; either image is cut to a
        // circle and fitted inside the view.
        if(!mGroup.getImageURL().equals("")) {
            TelrarelApplication.Picasso.load(mGroup.getImageURL()).transform
                    (new ImportedPicassoCircleTransform()).fit().centerInside().into(group_image);
        }else{
            TelrarelApplication.Picasso.load(R.drawable.empty_group).transform
                    (new ImportedPicassoCircleTransform()).fit().centerInside().into(group_image);
        }
    }

    /**
     * Traced with only broadcast allowed: REGULAR goes to BROADCAST and BROADCAST goes back to
     * REGULAR, so HIDDEN is never entered. With only hidden allowed: REGULAR goes to HIDDEN and
     * HIDDEN goes to REGULAR.
     */
    void onChangeGroupType(){
        // We cycle between three types REGULAR -> BROADCAST -> HIDDEN -> REGULAR, skipping the
        // types that are not allowed

        // If neither is allowed then there is no need to continue
        boolean broadcast_allowed = TelrarelApplication.getAllowedBroadcastGroups();
        boolean hidden_allowed = TelrarelApplication.getAllowedHiddenGroups();
        if(!broadcast_allowed && !hidden_allowed){
            return;
        }

        // A type that is none of these three strings stays as it is, yet it is still redrawn,
        // written back to the server and reported below.
        if( mGroup.getType().equals("CONTACT_TYPE_GROUP_REGULAR") ){
            // We are going from REGULAR to either BROADCAST or HIDDEN
            if(broadcast_allowed){
                // Allowed to go to BROADCAST
                mGroup.setType("CONTACT_TYPE_GROUP_BROADCAST");
            }else if(hidden_allowed){
                // Not allowed to go to BROADCAST, jump to HIDDEN (which is implied to be allowed when we got here)
                mGroup.setType("CONTACT_TYPE_GROUP_HIDDEN");
            }

        }else if( mGroup.getType().equals("CONTACT_TYPE_GROUP_BROADCAST") ){
            // We are going from BROADCAST to either HIDDEN or REGULAR
            if(hidden_allowed){
                // Allowed to go to HIDDEN
                mGroup.setType("CONTACT_TYPE_GROUP_HIDDEN");
            }else{
                // Not allowed to go to HIDDEN, jump to REGULAR
                mGroup.setType("CONTACT_TYPE_GROUP_REGULAR");
            }

        }else if( mGroup.getType().equals("CONTACT_TYPE_GROUP_HIDDEN") ){
            // We are going from HIDDEN to REGULAR
            mGroup.setType("CONTACT_TYPE_GROUP_REGULAR");

        }

        // Update view
        updateGroupInfoView();

        // Update the type in the server
        TelrarelApplication.firebaseRef.child("groups").child(mGroup.getID())
                .child("type").setValue(mGroup.getType());
        TelrarelApplication.ReportEvent("ChangeGroupType");
    }

    /**
     * A click on the switch has already flipped it; updateGroupInfoView then sets it from the
     * toggled model value, so the view and the model agree.
     */
    void onChangeSharing(){
        if(mGroup.isMembersCanShare()){
            mGroup.setMembersCanShare(false);
        }else{
            mGroup.setMembersCanShare(true);
        }

        updateGroupInfoView();

        // Update sharing property in the server
        TelrarelApplication.firebaseRef.child("groups").child(mGroup.getID())
                .child("members_can_share").setValue(mGroup.isMembersCanShare());
        TelrarelApplication.ReportEvent("ChangeGroupSharing");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// GROUP Picture Dialog //////////////////////////////
    /////////////////////////////////////////////////////////////////////

    protected void onTakePhotoClicked() {
        // Storage write access is checked before the camera opens. The fragment's own
        // requestPermissions is used, so the answer comes back to this fragment's
        // onRequestPermissionsResult with MY_PERMISSIONS_TAKE_PIC.
        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale( mActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When the system says a rationale is due, a toast explains the need first and
                // then the same request is made.
                Toast.makeText(mContext, R.string.notification_permission_explanation_take_pic_group,
                        Toast.LENGTH_LONG).show();

                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_TAKE_PIC);
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_TAKE_PIC);
            }
        } else {
            // The 0 is the type value EasyImage hands back to the callbacks in onActivityResult.
            EasyImage.openCamera(this, 0);
        }
    }

    protected void onChoosePhotoClicked() {

        // Same permission flow as the camera, but it uses MY_PERMISSIONS_CHOOSE_PIC, so a grant
        // opens the gallery picker instead.
        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale( mActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                Toast.makeText(mContext, R.string.notification_permission_explanation_take_pic_group,
                        Toast.LENGTH_LONG).show();

                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_CHOOSE_PIC);
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_CHOOSE_PIC);
            }
        } else {
            imagePicker.pickImage();
        }
    }

    public void onPhotoClicked() {

        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                // The ids 10 and 20 given to the two items below pick camera or gallery; any other
                // id only redraws and dismisses.
                if (item.getId() == 10){
                    onTakePhotoClicked();
                }else if (item.getId() == 20){
                    onChoosePhotoClicked();
                }
                // Runs as soon as the camera or gallery is launched, before any picture returns;
                // the new picture is drawn later by the result callbacks.
                updateGroupInfoView();
                dialog.dismiss();
            }
        });

        adapter.add(new MaterialSimpleListItem.Builder(mContext)
                .content(R.string.dialog_take_photo)
                .icon(R.drawable.take_photo_dialog)
                .iconPaddingDp(12)
                .backgroundColor(Color.WHITE)
                .id(10)
                .build());

        adapter.add(new MaterialSimpleListItem.Builder(mContext)
                .content(R.string.dialog_choose_photo)
                .icon(R.drawable.gallery_dialog)
                .iconPaddingDp(12)
                .backgroundColor(Color.WHITE)
                .id(20)
                .build());

        new MaterialDialog.Builder(mActivity)
                .adapter(adapter, null).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 3111 is the request code of the image picker's device gallery pick
        if (resultCode == Activity.RESULT_OK &&
                requestCode == Picker.PICK_IMAGE_DEVICE) {
            // Only successful gallery picks are submitted, which triggers the callback set in
            // onCreate.
            imagePicker.submit(data);
        }

        EasyImage.handleActivityResult(requestCode, resultCode, data, getActivity(), new EasyImage.Callbacks() {
            @Override
            public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                // Only the first file is used. Unlike the gallery path, the view is not redrawn
                // until the upload completes.
                mGroup.setImageURL(Uri.fromFile(imageFiles.get(0)).toString());
                // We resize the image and upload it
                new ImageCompressionAsyncTask(){
                    @Override
                    protected void onPostExecute(String result){
                        // The compressed URI, or the original one if compression failed, is what
                        // uploadImage receives.
                        mGroup.setImageURL(result);
                        // Upload the image
                        uploadImage(mGroup.getID(), mGroup.getImageURL(), new TelrarelOnCompletedListener() {
                            @Override
                            public void onCompleted() {
                                updateGroupInfoView();
                                TelrarelApplication.ReportEvent("ChangeGroupPic");
                            }
                        });

                    }
                }.execute(mGroup.getImageURL());
            }

            @Override
            public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
            }
        });
    }


    private void uploadImage(final String group_id, String localURI, final TelrarelOnCompletedListener listener){
        // File
        Uri file = Uri.parse(localURI);
        StorageReference groupPicRef = TelrarelApplication.imageStorageRef.
                child("display_pics").child("groups").child(group_id);

        UploadTask uploadTask;
        // A max-age of 31536000 seconds is 365 days, so clients may cache the uploaded picture for
        // a year.
        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("image/jpeg")
                .setCacheControl("public, max-age=31536000")
                .build();

        // Upload file and metadata to display_pics/groups/<group id>
        uploadTask = groupPicRef.putFile(file, metadata);

        // Register observers to listen for when the upload is done or if it fails
        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
            }
        }).addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // Handle successful uploads on complete
                taskSnapshot.getMetadata().getReference().getDownloadUrl().addOnSuccessListener
                        (new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                // The Storage download URL, not the local path, is what goes into
                                // the database.
                                String profileImageURL = uri.toString();
                                // Update profileImageURL to firebase
                                Map<String, Object> groupUpdate = new HashMap<>();
                                // updateChildren changes only this key and leaves the group's
                                // other fields as they are.
                                groupUpdate.put("profileImageURL", profileImageURL);
                                // Update image URL on server
                                TelrarelApplication.firebaseRef.child("groups").child(group_id)
                                        .updateChildren(groupUpdate);

                                // Called once the database write is sent, without waiting for it
                                // to be confirmed.
                                listener.onCompleted();
                            }
                        });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each code re-runs the action that asked for permission once access is granted; a denied
        // or cancelled request does nothing.
        switch (requestCode) {
            case MY_PERMISSIONS_TAKE_PIC: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    EasyImage.openCamera(this, 0);
                }
                break;
            }

            case MY_PERMISSIONS_CHOOSE_PIC: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    imagePicker.pickImage();

                }
                break;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// END OF GROUP Picture Dialog ////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////

    private abstract class FilterContactsAsyncTask extends AsyncTask<String, Void, List<TelrarelUser>> {
        /**
         * Runs off the UI thread and reads mGroup's member list directly; each caller supplies
         * onPostExecute to show the matches.
         */
        @Override
        protected List<TelrarelUser> doInBackground(String... params) {
            // Filter the group members by name
            List<TelrarelUser> users = mGroup.getMembers();
            List<TelrarelUser> result = new ArrayList<>();

            // A null member list, a null query or no members all give an empty list, which clears
            // the shown rows.
            if (users == null) {
                return result;
            }

            if (params[0] == null || users.size() == 0) {
                return result;
            }

            // Case-insensitive substring match: the query an keeps a member named Dana, and
            // members with a null name are skipped.
            String lowercaseQuery = params[0].toLowerCase();

            for (TelrarelUser user : users) {
                if (user.getName() != null &&
                        user.getName().toLowerCase().contains(lowercaseQuery)) {
                    result.add(user);
                }
            }

            return result;
        }

        /**
         * Abstract, so each caller must say what to do with the list on the UI thread.
         */
        @Override
        protected abstract void onPostExecute(List<TelrarelUser> result);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-sorts and redraws the member list each time the fragment resumes; it relies on
        // onCreateView having already built mAdapter.
        mAdapter.sortContacts();
        mAdapter.notifyDataSetChanged();
    }

    private abstract class ImageCompressionAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // A missing or null path gives null; a failed compression below gives the original
            // path, so the picture is uploaded uncompressed.
            if(params.length == 0 || params[0] == null){
                return null;
            }

            try{
                File actualImage = new File(params[0].substring(6));
                File compressedImage = new Compressor(mActivity).compressToFile(actualImage);

                return "file://" + compressedImage.getAbsolutePath();
            }catch(NullPointerException | IOException exception ){
                Log.d("Telrarel", "ImageCompressionAsyncTask: " + exception.getMessage());
                return params[0];
            }

        }

        @Override
        protected abstract void onPostExecute(String result);
    }
}
