/*
 * Turns an incoming share into a TelrarelEventSharedData and routes it by what is open. Single
 * images or image lists become URIs, and text shares yield a title from the subject and a link cut
 * from the text. With no feed running, the event is posted sticky and the feed is started. With no
 * question creation running, it is posted sticky and that screen is started; otherwise it goes
 * straight to the open question creation.
 */
package com.telrarel.www.queskrandroidapp;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives share intents from other apps and packs their images, text and link into a
 * TelrarelEventSharedData for the feed or question creation. It always finishes without showing
 * anything.
 */
public class TelrarelSharedDataActivity extends AppCompatActivity {
    private String action;
    private String type;
    private Bundle bundle;
    private Intent intent;
    /**
     * Always created in onCreate, so the event never gets a null list; it stays empty for
     * unsupported shares.
     */
    private ArrayList<Uri> mPics;
    /**
     * Like mText, stays null for image and unsupported shares; only a text share sets it, either
     * to empty or to a link.
     */
    private String mLink;
    private String mText;
    String link;
    String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPics = new ArrayList<Uri>();
        intent = getIntent();
        bundle = intent.getExtras();
        type = intent.getType();
        action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                // A missing stream extra yields null, which is still added as the single entry.
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                mPics.add(imageUri);
            } else if (type.startsWith("text/")) {
                // Defaults when no subject or link is found: the app's new-question text (none for
                // a question already being written, which keeps its text) and an empty link.
                mText = TelrarelApplication.isQuestionCreationActive() ? null : TelrarelApplication.mContext.getString(R.string.new_telrarel_question_string);
                mLink = "";
                if (bundle != null) {

                    if (bundle.get(Intent.EXTRA_SUBJECT) != null) {
                        // A subject replaces the default title, even while a question is being
                        // written.
                        mText = bundle.get(Intent.EXTRA_SUBJECT).toString();
                    }
                    if (bundle.get(Intent.EXTRA_TEXT) != null) {
                        // The shared link is everything from the first "http" onwards
                        int beginIndex = bundle.get(Intent.EXTRA_TEXT).toString().indexOf("http");
                        // If "http" starts at index 8, the link is the text from index 8 to the
                        // end, including anything after the address; with no "http" the link stays
                        // empty.
                        if (beginIndex != -1) {
                            mLink = bundle.get(Intent.EXTRA_TEXT).toString().substring(beginIndex);
                        }
                    }
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // Multiple shares of any non-image type are ignored, leaving an empty list and a null
            // title and link.
            if ((type != null) && (type.startsWith("image/"))) {
                ArrayList<Uri> receivedPics = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (receivedPics != null) {
                    mPics.addAll(receivedPics);
                }
            }
        }
        if (!TelrarelApplication.isFeedActive()) {
                // Sticky, so the event is kept until the feed, which is only starting now,
                // subscribes and reads it.
                EventBus.getDefault().postSticky(new TelrarelEventSharedData(mPics, mText, mLink,true));
            startActivity(new Intent(this, TelrarelFeedActivity.class));
        } else if (!TelrarelApplication.isQuestionCreationActive()) {
                EventBus.getDefault().postSticky(new TelrarelEventSharedData(mPics, mText, mLink, true));
                Intent startIntent = new Intent(this, TelrarelQuestionCreationActivity.class);
                // The extra tells the question creation screen that it was opened for shared data.
                startIntent.putExtra("type", "shared_data");
                startActivity(startIntent);
        } else if (TelrarelApplication.isQuestionCreationActive()) {
            // A plain post with the flag false reaches the question creation screen that is
            // already open; nothing new is started.
            EventBus.getDefault().post(new TelrarelEventSharedData(mPics, mText, mLink, false));
        }
        finish();
    }

    /**
     * Writes every part of the incoming intent and its extras to the log under the "Telrarel" tag.
     */
    private void showIntent() {
        Log.d("Telrarel", "Intent: " + intent.toString());
        if (intent.getType() != null) {
            Log.d("Telrarel","Type: "+intent.getType());
        }
        if (intent.getClipData() != null) {
            ClipData clipData = intent.getClipData();
            for (int i = 0 ; i < clipData.getItemCount() ; i++) {
                Log.d("Telrarel","Clip Item "+i+": "+clipData.getItemAt(i).toString());
            }
        }
        if (intent.getPackage() != null) {
            Log.d("Telrarel","Package: "+intent.getPackage());
        }
        if (intent.getComponent() != null) {
            Log.d("Telrarel","Component: "+intent.getComponent());
        }

        if (intent.getAction() != null) {
            Log.d("Telrarel","Action: "+intent.getAction());
        }
        if (intent.getCategories() != null) {
            Log.d("Telrarel","Categories: "+intent.getCategories().toString());
        }
        if (intent.getScheme() != null) {
            Log.d("Telrarel","Scheme: "+intent.getScheme());
        }
        if (intent.getDataString() != null) {
            Log.d("Telrarel", "Data String: " + intent.getDataString());
        }
        if (intent.getData() != null) {
            Log.d("Telrarel", "Data: " + intent.getData().toString());
        }
        if (bundle != null) {
            // The iterator is taken before the subject and text lines, and the loop then logs
            // every key, so those two extras appear twice.
            Iterator it = bundle.keySet().iterator();
            if (bundle.get(Intent.EXTRA_SUBJECT) != null) {
                Log.d("Telrarel","Subject: "+bundle.get(Intent.EXTRA_SUBJECT));
            }
            if (bundle.get(Intent.EXTRA_TEXT) != null) {
                Log.d("Telrarel","Text: "+bundle.get(Intent.EXTRA_TEXT));
            }
            while (it.hasNext()) {
                String key = it.next().toString();
                Log.d("Telrarel", "Bundle Key: " + key + " Value: " + bundle.get(key));
            }
        }
    }
}
