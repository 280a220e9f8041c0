/*
 * Builds a settings list of question defaults and miscellaneous options, each item reading its
 * starting value from TelrarelApplication.Preferences and writing back from its own listener. Two
 * text items open single-choice dialogs and refresh their subtitle with the picked label, while
 * checkbox items store a boolean under the same key they were constructed with. The contacts
 * checkbox also mirrors the choice to the user's Firebase record and the in-memory User, and the
 * badge checkbox applies its change at once. The tutorial item clears onboarding flags, opens the
 * intro screen and closes this one.
 */
package com.telrarel.www.queskrandroidapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Settings screen. Each item writes its value to TelrarelApplication.Preferences as soon as it
 * changes, so no save step is needed when the screen closes.
 */
public class TelrarelSettingsActivity extends MaterialSettingsActivity {

    /**
     * Kept as fields, unlike the checkbox items, because their dialog callbacks call
     * updateSubTitle on them after a choice.
     */
    MaterialSettingsTextItem questions_default_type,icons_default_type;
    MaterialSettingsTextItem mute_list;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        questions_default_type = new MaterialSettingsTextItem(getFragment(), "questions_default_type");
        // The stored value is an index into R.array.question_types, defaulting to 0, so the
        // subtitle shows the label at that position; for example, a stored 2 shows the third
        // entry, and reordering that array changes which type each stored index means.
        questions_default_type.setTitle(getResources().getString(R.string.questions_default_type_title))
                .setSubtitle(getResources().getStringArray(R.array.question_types)[TelrarelApplication.Preferences.getInt("questions_default_type",0)])
                .setOnclick(new MaterialSettingsTextItem.OnClickListener() {
                    @Override
                    public void onClick(MaterialSettingsTextItem item) {
                        // A preselected index of -1 opens the dialog with no row marked, whatever
                        // value is currently stored.
                        new MaterialDialog.Builder(TelrarelSettingsActivity.this)
                                .title(R.string.questions_default_type_title)
                                .items(R.array.question_types)
                                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                        // which is the zero-based position of the chosen row, the
                                        // same index the subtitle lookup above uses, so the stored
                                        // value and the display stay in step.
                                        TelrarelApplication.Preferences.edit().putInt("questions_default_type",which).apply();
                                        // Updates the shown subtitle in place, since the item is
                                        // not rebuilt after a choice.
                                        questions_default_type.updateSubTitle(text.toString());
                                        return true;
                                    }
                                })
                                .show();
                    }
                });
        icons_default_type = new MaterialSettingsTextItem(getFragment(), "icons_default_type");
        // Unlike the question type, this setting stores the chosen label text itself, with
        // "Thumbs" when nothing is stored, so the saved value depends on the wording in
        // R.array.icon_types rather than on position.
        icons_default_type.setTitle(getResources().getString(R.string.icons_default_type_title))
                .setSubtitle(TelrarelApplication.Preferences.getString("icons_default_type","Thumbs"))
                .setOnclick(new MaterialSettingsTextItem.OnClickListener() {
                    @Override
                    public void onClick(MaterialSettingsTextItem item) {
                        new MaterialDialog.Builder(TelrarelSettingsActivity.this)
                                .title(R.string.icons_default_type_title)
                                .items(R.array.icon_types)
                                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                        // Saves the label rather than which, so the kept value is
                                        // exactly the string shown in the list.
                                        TelrarelApplication.Preferences.edit().putString("icons_default_type", text.toString()).apply();
                                        icons_default_type.updateSubTitle(text.toString());
                                        return true;
                                    }
                                })
                                .show();
                    }
                });

        // Each checkbox key matches its preference key, and its starting state is the stored
        // boolean or the default given here, which is true for sharing.
        MaterialSettingsCheckboxItem sharing_enabled_default = new MaterialSettingsCheckboxItem(getFragment(), "sharing_enabled_default")
                .setTitle(getResources().getString(R.string.sharing_enabled_title))
                .setDefaultValue(TelrarelApplication.Preferences.getBoolean("sharing_enabled_default", true))
                .setOnCheckedChangeListener(new MaterialSettingsCheckboxItem.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChange(MaterialSettingsCheckboxItem item, boolean isChecked) {
                        // Written on every toggle with apply, which saves in the background
                        // without blocking the UI thread.
                        TelrarelApplication.Preferences.edit().putBoolean("sharing_enabled_default",isChecked).apply();
                    }
                });

        // Defaults to off, unlike the two neighbouring question settings.
        MaterialSettingsCheckboxItem allow_multiple_answers_default = new MaterialSettingsCheckboxItem(getFragment(), "allow_multiple_answers_default")
                .setTitle(getResources().getString(R.string.allow_multiple_answers_title))
                .setDefaultValue(TelrarelApplication.Preferences.getBoolean("allow_multiple_answers_default", false))
                .setOnCheckedChangeListener(new MaterialSettingsCheckboxItem.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChange(MaterialSettingsCheckboxItem item, boolean isChecked) {
                        TelrarelApplication.Preferences.edit().putBoolean("allow_multiple_answers_default",isChecked).apply();
                    }
                });

        MaterialSettingsCheckboxItem allow_question_chat_default = new MaterialSettingsCheckboxItem(getFragment(), "allow_question_chat_default")
                .setTitle(getResources().getString(R.string.allow_question_chat_title))
                .setDefaultValue(TelrarelApplication.Preferences.getBoolean("allow_question_chat_default", true))
                .setOnCheckedChangeListener(new MaterialSettingsCheckboxItem.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChange(MaterialSettingsCheckboxItem item, boolean isChecked) {
                        TelrarelApplication.Preferences.edit().putBoolean("allow_question_chat_default", isChecked).apply();
                    }
                });



        // Items appear in the order they are added: a header, the five question settings, then a
        // divider before the misc section.
        addItem(new MaterialSettingsHeaderItem(getFragment()).setTitle(getResources().getString(R.string.question_settings)));
        addItem(questions_default_type);
        addItem(icons_default_type);
        addItem(sharing_enabled_default);
        addItem(allow_multiple_answers_default);
        addItem(allow_question_chat_default);
        addItem(new MaterialSettingsDividerItem(getFragment()));

        MaterialSettingsHeaderItem miscHeader = new MaterialSettingsHeaderItem(getFragment());
        miscHeader.setTitle(getResources().getString(R.string.misc));
        addItem(miscHeader);

        MaterialSettingsCheckboxItem display_badge = new MaterialSettingsCheckboxItem(getFragment(), "display_badge")
                        .setTitle(getResources().getString(R.string.display_badge_title))
                        .setDefaultValue(TelrarelApplication.Preferences.getBoolean("display_badge",true))
                        .setOnCheckedChangeListener(new MaterialSettingsCheckboxItem.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChange(MaterialSettingsCheckboxItem item, boolean isChecked) {
                                // Besides saving, pushes the new value to the application at once
                                // through displayBadge.
                                TelrarelApplication.Preferences.edit().putBoolean("display_badge",isChecked).apply();
                                TelrarelApplication.displayBadge(isChecked);
                            }
                        });
        addItem(display_badge);

        MaterialSettingsCheckboxItem save_contacts = new MaterialSettingsCheckboxItem(getFragment(), "save_contacts")
                .setTitle(getResources().getString(R.string.save_contacts_title))
                .setSubtitle(getResources().getString(R.string.save_contacts_subtitle))
                .setDefaultValue(TelrarelApplication.Preferences.getBoolean("save_contacts",true))
                .setOnCheckedChangeListener(new MaterialSettingsCheckboxItem.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChange(MaterialSettingsCheckboxItem item, boolean isChecked) {
                        // Both branches mark the permission as asked under users/<user id>;
                        // checking sets the permission node to true, while unchecking deletes it
                        // rather than writing false. TelrarelApplication.User must be set, since
                        // its ID forms the path.
                        if (isChecked) {
                            TelrarelApplication.firebaseRef.child("users").child(TelrarelApplication.User.getID()).child("android_contacts_upload_permission").setValue(true);
                            TelrarelApplication.firebaseRef.child("users").child(TelrarelApplication.User.getID()).child("android_contacts_upload_permission_asked").setValue(true);
                        } else {
                            TelrarelApplication.firebaseRef.child("users").child(TelrarelApplication.User.getID()).child("android_contacts_upload_permission").removeValue();
                            TelrarelApplication.firebaseRef.child("users").child(TelrarelApplication.User.getID()).child("android_contacts_upload_permission_asked").setValue(true);
                        }
                        // After the remote writes, the local preference and the in-memory User
                        // flags are updated so all of them match the checkbox.
                        TelrarelApplication.Preferences.edit().putBoolean("save_contacts", isChecked).apply();
                        TelrarelApplication.User.set_asked_upload_contacts(true);
                        TelrarelApplication.User.set_upload_contacts(isChecked);
                    }
                });
        addItem(save_contacts);

        // Acts as a button: it shows a title and summary and only runs its click handler.
        addItem(new MaterialSettingsTextItem(getFragment(), "tutorial")
                .setTitle(getResources().getString(R.string.tutorial_title))
                .setSubtitle(getResources().getString(R.string.tutorial_summary))
                .setOnclick(new MaterialSettingsTextItem.OnClickListener() {
                    @Override
                    public void onClick(MaterialSettingsTextItem item) {
                        // Clears the completion flags for question creation scenarios 200 and 1 to
                        // 5 and for the tab, tab layout, feed and recipients tutorials, so those
                        // tutorials run again; each write is applied on its own.
                        TelrarelApplication.Preferences.edit().putBoolean("question_creation_scenario_200_onboarding_completed", false).apply();
                        TelrarelApplication.Preferences.edit().putBoolean("question_creation_scenario_1_onboarding_completed", false).apply();
                        TelrarelApplication.Preferences.edit().putBoolean("question_creation_scenario_2_onboarding_completed", false).apply();
                        TelrarelApplication.Preferences.edit().putBoolean("question_creation_scenario_3_onboarding_completed", false).apply();
                        TelrarelApplication.Preferences.edit().putBoolean("question_creation_scenario_4_onboarding_completed", false).apply();
                        TelrarelApplication.Preferences.edit().putBoolean("question_creation_scenario_5_onboarding_completed", false).apply();
                        TelrarelApplication.Preferences.edit().putBoolean("question_creation_tab_tutorial_completed", false).apply();
                        TelrarelApplication.Preferences.edit().putBoolean("question_creation_tab_layout_tutorial_completed", false).apply();
                        TelrarelApplication.Preferences.edit().putBoolean("question_creation_feed_tutorial_completed", false).apply();
                        TelrarelApplication.Preferences.edit().putBoolean("recipients_tutorial_completed", false).apply();
                        // Re-enables the invite prompt as part of the same reset.
                        TelrarelApplication.Preferences.edit().putBoolean("ask_to_invite", true).apply();
                        // A static field on the application, not a preference, so it lasts only
                        // while the process lives.
                        TelrarelApplication.show_tutorial_feed = true;
                        Intent mIntent = new Intent(TelrarelSettingsActivity.this, TelrarelIntroActivity.class);
                        startActivity(mIntent);
                        // Finishing removes settings from the back stack, so leaving the intro
                        // does not return here.
                        finish();
                    }
                }));
    }

    /**
     * Supplies the preference-backed storage that the base settings activity uses for its items.
     */
    @Override
    public MaterialSettingsStorageInterface initStorageInterface() {
        return new MaterialSettingsPreferencesStorageInterface(this);
    }

    /**
     * Both lifecycle overrides only call through to the superclass.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


}
