/*
 * Shows and edits one TelrarelQuestion as one of three question-creation tabs: yes/no, multiple
 * choice or rating, chosen by mType. Every click handler, dialog callback and activity result
 * changes mQuestion and then calls updateQuestion, which rebuilds the visible views from the
 * question's current state. Pictures come from a gallery picker, a camera and a cropper, and
 * places come from the Places autocomplete screen. These results return through onActivityResult,
 * and actions blocked by a permission prompt resume in onRequestPermissionsResult.
 * configureInstance must supply the question, context and activity before the view is created.
 */
package com.telrarel.www.queskrandroidapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.hedgehog.ratingbar.RatingBar;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.Instant;

import pl.aprilapps.easyphotopicker.EasyImage;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.ShowcaseTooltip;

public class TelrarelQuestionCreationTabFragment extends Fragment {

    /**
     * The question being edited, supplied by configureInstance. Every handler reads or changes it.
     * Answers added in this class are also appended to mActivity.templatePointer, so the two lists
     * grow together.
     */
    TelrarelQuestion mQuestion;
    /**
     * Owning activity. It hosts the dialogs, receives the uCrop launch and cycles question types
     * through nextQuestionType. It also runs the tutorial and holds templatePointer, the list each
     * newly added answer is appended to.
     */
    TelrarelQuestionCreationActivity mActivity;
    TextView question_text;
    /**
     * One of YES_NO_TAB, MULTIPLE_CHOICE_TAB or RATING_TAB. updateQuestion uses it only to decide
     * which question-type tabs are visible; the question's own type decides which answer layout is
     * shown.
     */
    public int mType;
    Context mContext;
    /**
     * False until onCreateView has bound every view. updateQuestion returns immediately while it
     * is false, so a callback that arrives before the layout exists does not reach any view.
     */
    boolean active;
    /**
     * Answer index whose icon chooser is currently open. changeYesNoAnswer compares it with
     * queued_answer_index, so tapping the same answer twice closes the chooser.
     */
    private int current_chooser_index;
    /**
     * Answer index that the last yes/no tap or long press referred to, one of the ANSWER_FOR_
     * constants. changeYesNoAnswer, getTextAnswer and changeIconAnswer all act on it, so every
     * answer listener sets it before calling them.
     */
    private int queued_answer_index;
    TextView recipients_text;

    /**
     * Gallery picker created in onCreate. Its result comes back through onActivityResult, which
     * passes it to imagePicker.submit so that the callback registered in onCreate runs.
     */
    ImagePicker imagePicker;


    // Which picture uCrop edits: set by the activity from TelrarelEventQuestionCreationUpdatePicEditIndex.
    int pic_edit_index;

    RecyclerView answer_pics_recycler_view;
    ImageView remove_pic_image, camera_indicator_icon;
    LinearLayout answer_pic_ll;
    ImageView answer_pic_image;
    TextView answer_pic_caption;
    ImageView edit_pic_image;

    RecyclerView icon_chooser_recycler_view; View icon_chooser_top_separator; View icon_chooser_bottom_separator;
    /**
     * True while the emoji chooser row is showing. Together with current_chooser_index it lets
     * changeYesNoAnswer toggle the row closed.
     */
    private boolean icon_chooser_active;

    /**
     * Adapter for picture answers, rebuilt by updateQuestion each time a pictures question with at
     * least one answer is drawn. The crop result notifies it, which relies on such a redraw having
     * already assigned it.
     */
    private TelrarelPicturesAdapter mPicSelectionAdapter;
    /**
     * Adapter for a question that carries two or more question pictures. Like
     * mPicSelectionAdapter, it is replaced on every updateQuestion call that shows that list.
     */
    private TelrarelPicturesAdapter mQuestionPicsAdapter;
    /**
     * Adapter for text answers and time/place answers. onActivityResult notifies it after writing
     * a picked place into an answer, which relies on updateQuestion having built it first.
     */
    private TelrarelMultipleChoiceAdapter mTextSelectionAdapter;

    /**
     * Request codes for the runtime permission prompts. onRequestPermissionsResult switches on
     * them to resume taking a photo, choosing a photo or opening the place picker once the prompt
     * is granted.
     */
    private static final int MY_PERMISSIONS_TAKE_PIC = 100;
    private static final int MY_PERMISSIONS_CHOOSE_PIC = 200;
    private static final int MY_PERMISSIONS_LOCATION = 300;

    ImageView yes_no_pic, yes_maybe_no_pic, pictures_pic, answers_pic, times_places_pic, rating_5_stars_pic, rating_1_to_10_pic, rating_1_to_100_pic;
    TextView yes_no_text, yes_maybe_no_text, pictures_text, answers_text, times_places_text, rating_5_stars_text, rating_1_to_10_text, rating_1_to_100_text;
    RelativeLayout yes_no_tab, yes_maybe_no_tab, pictures_tab, answers_tab, times_places_tab, rating_5_stars_tab, rating_1_to_10_tab, rating_1_to_100_tab;
    ImageView person_photo, badge_photo;
    TextView question_recipients; ImageView add_recipient;
    RelativeLayout rl_recipient_box; RelativeLayout rl_recipients;
    ImageView access_pic; TextView access_text;
    ImageView more_options;

    NestedScrollView scroll_view;

    LinearLayout ll_2_answers;
    LinearLayout negative_2_answers_ll;
    LinearLayout positive_2_answers_ll;
    TextView negative_text_2_answers; ImageView negative_pic_2_answers;
    TextView positive_text_2_answers; ImageView positive_pic_2_answers;

    LinearLayout ll_3_answers;
    LinearLayout negative_3_answers_ll; LinearLayout dontcare_3_answers_ll; LinearLayout positive_3_answers_ll;
    TextView negative_text_3_answers; ImageView negative_pic_3_answers;
    TextView dontcare_text_3_answers; ImageView dontcare_pic_3_answers;
    TextView positive_text_3_answers; ImageView positive_pic_3_answers;

    RecyclerView text_selection_recycler_view;
    RecyclerView pic_selection_recycler_view;

    LinearLayout rating_bar_ll;
    RatingBar stars_rating_bar; SeekBar regular_rating_bar;

    LinearLayout link_ll; LinearLayout location_ll; LinearLayout date_tod_ll;
    TextView link_text; TextView location_text; ImageView place_powered_by_google; ImageView place_selection_powered_by_google;
    TextView date_text; ImageView date_icon; TextView tod_text; ImageView tod_icon;
    ImageView link_indicator_icon; ImageView place_indicator_icon;
    ImageView date_indicator_icon; ImageView tod_indicator_icon;

    LinearLayout no_answer_ll; ImageView no_answer_pic; TextView no_answer_text;

    LinearLayout ll_top_box;

    RelativeLayout rl_indicators;
    LinearLayout ll_answer_tabs;

    View multiple_answers_separator;
    LinearLayout ll_multiple_answers;
    SwitchCompat multiple_answers_switch;

    /**
     * Values accepted as mType by configureInstance. updateQuestion compares mType against them to
     * choose which question-type tabs are shown.
     */
    public static int YES_NO_TAB = 10;
    public static int MULTIPLE_CHOICE_TAB = 20;
    public static int RATING_TAB = 30;

    /**
     * Empty public constructor, needed by the fragment framework. All setup happens in
     * configureInstance instead.
     */
    public TelrarelQuestionCreationTabFragment() {
    }

    /**
     * Stores the question, context, owning activity and tab type, and returns this so the call can
     * be chained onto the constructor. It resets active to false, so updateQuestion does nothing
     * until onCreateView next runs. The values are held only in fields, not in the fragment's
     * arguments.
     */
    public TelrarelQuestionCreationTabFragment configureInstance(TelrarelQuestion question, Context context, TelrarelQuestionCreationActivity activity, int type) {
        mContext = context;
        mActivity = activity;
        mQuestion = question;
        mType = type;
        active = false;
        return this;
    }

    private int PLACE_PICKER_REQUEST = 1313;
    /**
     * Target of the next place-autocomplete result. -1 writes the place onto the question itself;
     * any other value is an index into mQuestion.getAnswers(). pickLocation sets it, and it is
     * reset to -1 after an answer result is applied.
     */
    private int location_picker_answer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts with question-level placement, so a result that arrives before pickLocation has
        // chosen an answer goes onto the question.
        location_picker_answer = -1;

        // The picker is created here, before any view exists, because the gallery path calls
        // pickImage on it and its callback must already be registered when a result arrives.
        imagePicker = new ImagePicker(this);

        imagePicker.setImagePickerCallback(new ImagePickerCallback() {
            @Override
            public void onImagesChosen(List<ChosenImage> images) {
                if (mQuestion.isPicturesQuestion()) {
                    for (int i = 0; i < images.size(); i++) {
                        String imgPath = "file://" + ImportedUtils.getPath(mContext, Uri.parse(images.get(i).getQueryUri()));
                        TelrarelAnswer answer = new TelrarelAnswer();
                        answer.setPicture(imgPath);
                        answer.setText(getString(R.string.picture));
                        // The new answer's index is the list size before the answer is added, so
                        // indexes stay consecutive: with three answers, the next image gets index
                        // 3. The same answer object is also appended to the activity's
                        // templatePointer.
                        answer.setIndex(mQuestion.getAnswers().size());
                        mQuestion.getAnswers().add(answer);
                        mActivity.templatePointer.add(answer);
                    }
                } else {
                    for (int i = 0; i < images.size(); i++) {
                        String imgPath = "file://" + ImportedUtils.getPath(mContext, Uri.parse(images.get(i).getQueryUri()));
                        mQuestion.addQuestionPic(imgPath);
                    }
                }
                // A single refresh runs after all images are added, rather than one per image.
                updateQuestion();
            }

            @Override
            public void onError(String message) {
                // Picker errors are only logged; the question is not changed.
                Log.d("Telrarel", "setImagePickerCallback: " + message);
            }
        });

        // Lets the gallery return several images at once; the callback above loops over all of
        // them.
        imagePicker.allowMultiple();

        // The emoji chooser starts closed; changeYesNoAnswer opens it.
        icon_chooser_active = false;
    }

    LinearLayout tod_ll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the tab layout, looks up each view and attaches its listener, then sets active
        // and renders the question once. The order matters: updateQuestion touches nearly every
        // field assigned here, so it can run only after the last lookup.
        View v = inflater.inflate(R.layout.question_creation_tab, container, false);

        setHasOptionsMenu(true);

        scroll_view = v.findViewById(R.id.scroll_view);

        recipients_text = v.findViewById(R.id.recipients_text);

        access_text = v.findViewById(R.id.access_text);
        // The label and the icon open the same privilege dialog. The dialog is asynchronous, so
        // the updateQuestion call right after it redraws the unchanged state. The dialog's own
        // callback refreshes again once a choice is made.
        access_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAccessPrivileges();
                updateQuestion();
            }
        });

        access_pic = v.findViewById(R.id.access_pic);
        access_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAccessPrivileges();
                updateQuestion();
            }
        });

        person_photo = v.findViewById(R.id.person_photo);
        badge_photo = v.findViewById(R.id.badge_photo);

        question_recipients = v.findViewById(R.id.question_recipients);
        question_recipients.setTypeface(TelrarelApplication.typefaceRobotoMedium);

        add_recipient = v.findViewById(R.id.add_recipient);
        rl_recipient_box = v.findViewById(R.id.rl_recipient_box);
        // The recipient box and rl_recipients both lead to onAddRecipientClicked.
        rl_recipient_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddRecipientClicked();
            }
        });

        question_text = v.findViewById(R.id.question_text);
        question_text.setTypeface(TelrarelApplication.typefaceRobotoItalic);
        question_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit dialog prefilled with the current question text, passed as the second
                // argument to input. Empty input is ignored, so the question cannot be cleared to
                // an empty string here.
                new MaterialDialog.Builder(mActivity)
                        .title(R.string.edit_question)
                        .inputType(InputType.TYPE_CLASS_TEXT )
                        .input("", mQuestion.getQuestion(), new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                String s = String.valueOf(input);
                                if (!s.equals("")) {
                                    mQuestion.setQuestion(s);
                                    updateQuestion();
                                }
                            }
                        }).show();
            }
        });

        link_ll = v.findViewById(R.id.link_ll);
        link_text = v.findViewById(R.id.link_text);
        link_text.setTypeface(TelrarelApplication.typefaceRobotoRegular);
        // LinkMovementMethod makes links inside the text tappable. The underline flag is ORed in,
        // so the existing paint flags are kept.
        link_text.setMovementMethod(LinkMovementMethod.getInstance());
        link_text.setPaintFlags(link_text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        location_ll = v.findViewById(R.id.location_ll);
        location_text = v.findViewById(R.id.location_text);
        location_text.setTypeface(TelrarelApplication.typefaceRobotoRegular);

        place_powered_by_google = v.findViewById(R.id.place_powered_by_google);

        date_tod_ll = v.findViewById(R.id.date_tod_ll);
        date_text = v.findViewById(R.id.date_text);
        date_text.setTypeface(TelrarelApplication.typefaceRobotoRegular);
        date_icon = v.findViewById(R.id.date_icon);
        tod_text = v.findViewById(R.id.tod_text);
        date_text.setTypeface(TelrarelApplication.typefaceRobotoRegular);
        tod_icon = v.findViewById(R.id.tod_icon);

        answer_pic_ll = v.findViewById(R.id.answer_pic_ll);
        answer_pic_image = v.findViewById(R.id.answer_pic_image);
        answer_pic_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts an event asking for the single question picture, at index 0, to be
                // enlarged. The subscriber to TelrarelEventEnlargeQCPic does the work.
                EventBus.getDefault().post(new TelrarelEventEnlargeQCPic(answer_pic_image, 0, TelrarelEventEnlargeQCPic.ENLARGE_PIC_TYPE_QUESTION_PIC));
            }
        });

        answer_pic_caption = v.findViewById(R.id.answer_pic_caption);
        answer_pic_caption.setTypeface(TelrarelApplication.typefaceRobotoItalic);
        answer_pic_caption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Caption editor for the single question picture. The current caption is passed as
                // the hint and the prefill is empty, so the field starts blank. Non-empty input
                // overwrites description 0 and posts an update event instead of calling
                // updateQuestion directly. Empty input leaves the caption unchanged.
                new MaterialDialog.Builder(mActivity)
                        .title(R.string.edit_string)
                        .inputType(InputType.TYPE_CLASS_TEXT )
                        .input(mQuestion.getQuestionPicDescription(0), "", new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                String s = String.valueOf(input);
                                if (!s.equals("")) {
                                    mQuestion.getQuestionPicDescriptions().set(0, s);
                                    EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdateView());
                                }
                            }
                        }).show();
            }
        });

        remove_pic_image = v.findViewById(R.id.remove_pic_image);
        remove_pic_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 is the only picture that can be meant here, because this control is
                // visible only when the question has exactly one picture.
                mQuestion.removeQuestionPic(0);
                updateQuestion();
            }
        });

        edit_pic_image = v.findViewById(R.id.edit_pic_image);
        edit_pic_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event tells the activity which picture is being cropped, so pic_edit_index
                // is set before the crop result returns. The crop writes to the source URI plus
                // _edited, and onActivityResult rebuilds the same path by appending that suffix,
                // so the two must stay in step. uCrop is started on the activity, not on this
                // fragment.
                EventBus.getDefault().post(new TelrarelEventQuestionCreationUpdatePicEditIndex(0));

                UCrop.of(Uri.parse(mQuestion.getQuestionPic(0)), Uri.parse(mQuestion.getQuestionPic(0) + "_edited"))
                        .start(mActivity);
            }
        });

        camera_indicator_icon = v.findViewById(R.id.camera_indicator_icon);
        camera_indicator_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhotoClicked();
            }
        });

        place_indicator_icon = v.findViewById(R.id.place_indicator_icon);
        place_indicator_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle. With no place set, a tap opens the picker for the question itself (-1);
                // with a place set, a tap removes it.
                if (mQuestion.getPlace().equals("")) {
                    pickLocation(-1);
                } else {
                    mQuestion.deleteLocation();
                    updateQuestion();
                }
            }
        });

        date_indicator_icon = v.findViewById(R.id.date_indicator_icon);
        date_indicator_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for the date. A null date opens the question's date editor, which
                // redraws the tab when it completes; a set date is cleared to null.
                if (mQuestion.getDate() == null) {
                    mQuestion.updateDate(mActivity, new TelrarelOnCompletedListener() {
                        @Override
                        public void onCompleted() {
                            updateQuestion();
                        }
                    });
                } else {
                    mQuestion.setDate(null);
                    updateQuestion();
                }
            }
        });

        tod_indicator_icon = v.findViewById(R.id.tod_indicator_icon);
        tod_indicator_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Time-of-day toggle, following the date pattern: a null value opens the editor
                // and a set value is cleared.
                if (mQuestion.getTOD() == null) {
                    mQuestion.updateTOD(mActivity, new TelrarelOnCompletedListener() {
                        @Override
                        public void onCompleted() {
                            updateQuestion();
                        }
                    });
                } else {
                    mQuestion.setTOD(null);
                    updateQuestion();
                }
            }
        });

        link_indicator_icon = v.findViewById(R.id.link_indicator_icon);
        link_indicator_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Link toggle. With no link, a dialog asks for one and accepts it only if it is
                // non-empty and matched by Patterns.WEB_URL; anything else shows a toast and
                // leaves the link empty. With a link already set, a tap deletes it.
                if (mQuestion.getLink().equals("")) {
                    new MaterialDialog.Builder(mActivity)
                            .title(R.string.dialog_edit_link)
                            .inputType(InputType.TYPE_CLASS_TEXT )
                            .input(mQuestion.getLink(), "", new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    String s = String.valueOf(input);
                                    if (!s.equals("") && Patterns.WEB_URL.matcher(s).matches()) {
                                        mQuestion.setLink(s);
                                        updateQuestion();
                                    } else {
                                        TelrarelApplication.sendToast(mActivity.getString(R.string.not_a_valid_link));
                                    }
                                }
                            }).show();
                } else {
                    mQuestion.deleteLink();
                    updateQuestion();
                }
            }
        });

        more_options = v.findViewById(R.id.more_options);
        more_options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the options menu. The callback maps item ids to setters: 10 and 20 turn
                // sharing off and on, 50 and 60 set multiple answers, and 70 and 80 set chat. 90
                // and 100 hide and show recipients, 200 and 205 set targetAll, and 210 clears the
                // target countries. Each handled item redraws the tab and closes the dialog; an id
                // matching no branch does nothing.
                MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                    @Override
                    public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                        if (item.getId() == 10) {
                            mQuestion.setShareable(false);
                            updateQuestion();
                            dialog.dismiss();
                        } else if (item.getId() == 20) {
                            mQuestion.setShareable(true);
                            updateQuestion();
                            dialog.dismiss();
                        } else if (item.getId() == 50) {
                            mQuestion.setMultipleAnswers(false);
                            updateQuestion();
                            dialog.dismiss();
                        } else if (item.getId() == 60) {
                            mQuestion.setMultipleAnswers(true);
                            updateQuestion();
                            dialog.dismiss();
                        } else if (item.getId() == 70) {
                            mQuestion.setChatEnabled(false);
                            updateQuestion();
                            dialog.dismiss();
                        } else if (item.getId() == 80) {
                            mQuestion.setChatEnabled(true);
                            updateQuestion();
                            dialog.dismiss();
                        } else if (item.getId() == 90) {
                            mQuestion.setHiddenRecipients(true);
                            updateQuestion();
                            dialog.dismiss();
                        } else if (item.getId() == 100) {
                            mQuestion.setHiddenRecipients(false);
                            updateQuestion();
                            dialog.dismiss();
                        } else if (item.getId() == 200) {
                            mQuestion.targetAll = true;
                            updateQuestion();
                            dialog.dismiss();
                        } else if (item.getId() == 205) {
                            mQuestion.targetAll = false;
                            updateQuestion();
                            dialog.dismiss();
                        } else if (item.getId() == 210) {
                            mQuestion.targetingCountries.clear();
                            updateQuestion();
                            dialog.dismiss();
                        } else if (item.getId() == 100) {
                            mQuestion.targetingTags.clear();
                            updateQuestion();
                            dialog.dismiss();
                        }
                    }
                });

                // Only the option that flips the current state is offered: a shareable question
                // shows the disable item (id 10), otherwise the enable item (id 20). The chat
                // items below follow the same pattern with ids 70 and 80.
                if (mQuestion.getShareable()) {
                    adapter.add(new MaterialSimpleListItem.Builder(mContext)
                            .content(R.string.disable_question_sharing)
                            .icon(R.drawable.question_sharing_disable)
                            .iconPaddingDp(12)
                            .backgroundColor(Color.WHITE)
                            .id(10)
                            .build());
                } else {
                    adapter.add(new MaterialSimpleListItem.Builder(mContext)
                            .content(R.string.enable_question_sharing)
                            .icon(R.drawable.question_sharing)
                            .iconPaddingDp(12)
                            .backgroundColor(Color.WHITE)
                            .id(20)
                            .build());
                }

                if (mQuestion.isChatEnabled()) {
                    adapter.add(new MaterialSimpleListItem.Builder(mContext)
                            .content(R.string.disallow_question_chat)
                            .icon(R.drawable.question_chat_disallow)
                            .iconPaddingDp(12)
                            .backgroundColor(Color.WHITE)
                            .id(70)
                            .build());
                } else {
                    adapter.add(new MaterialSimpleListItem.Builder(mContext)
                            .content(R.string.allow_question_chat)
                            .icon(R.drawable.question_chat)
                            .iconPaddingDp(12)
                            .backgroundColor(Color.WHITE)
                            .id(80)
                            .build());
                }

                // The recipient-visibility item appears only when the current user has
                // hide-recipients enabled. It then offers hide (id 90) or show (id 100), depending
                // on the question's current setting.
                if (TelrarelApplication.User.isHideRecipients()) {
                    if (!mQuestion.isHiddenRecipients()) {
                        adapter.add(new MaterialSimpleListItem.Builder(mContext)
                                .content(R.string.hide_question_recipients)
                                .icon(R.drawable.ic_people_black_24dp)
                                .iconPaddingDp(12)
                                .backgroundColor(Color.WHITE)
                                .id(90)
                                .build());
                    } else {
                        adapter.add(new MaterialSimpleListItem.Builder(mContext)
                                .content(R.string.show_question_recipients)
                                .icon(R.drawable.ic_people_black_24dp)
                                .iconPaddingDp(12)
                                .backgroundColor(Color.WHITE)
                                .id(100)
                                .build());
                    }
                }

                // The dialog has no title. Item taps go to the adapter callback above, which
                // dismisses the dialog itself.
                new MaterialDialog.Builder(mActivity)
                        .adapter(adapter, null)
                        .show();
            }
        });

        yes_no_tab = v.findViewById(R.id.yes_no_tab);
        yes_no_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes the type by stepping the activity's type cycle until the question
                // reports yes/no, so the switch always goes through the activity. The loop ends
                // only when that type is reached. The other seven type tabs below work the same
                // way, each with its own predicate.
                while (!mQuestion.isYesNoQuestion()) {
                    mActivity.nextQuestionType();
                }
                updateQuestion();
            }
        });
        yes_no_pic = v.findViewById(R.id.yes_no_pic);
        // Each tab starts with its inactive image; updateQuestion swaps in the active image for
        // the current type.
        yes_no_pic.setImageResource(R.drawable.yesno_tab_2_pics_normal);
        yes_no_text = v.findViewById(R.id.yes_no_text);

        yes_maybe_no_tab = v.findViewById(R.id.yes_maybe_no_tab);
        yes_maybe_no_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                while (!mQuestion.isYesMaybeNoQuestion()) {
                    mActivity.nextQuestionType();
                }
                updateQuestion();
            }
        });
        yes_maybe_no_pic = v.findViewById(R.id.yes_maybe_no_pic);
        yes_maybe_no_pic.setImageResource(R.drawable.yesno_tab_3_pics_normal);
        yes_maybe_no_text = v.findViewById(R.id.yes_maybe_no_text);

        pictures_tab = v.findViewById(R.id.pictures_tab);
        pictures_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                while (!mQuestion.isPicturesQuestion()) {
                    mActivity.nextQuestionType();
                }
                updateQuestion();
            }
        });
        pictures_pic = v.findViewById(R.id.pictures_pic);
        pictures_pic.setImageResource(R.drawable.selection_tab_pic_normal);
        pictures_text = v.findViewById(R.id.pictures_text);

        answers_tab = v.findViewById(R.id.answers_tab);
        answers_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                while (!mQuestion.isAnswersQuestion()) {
                    mActivity.nextQuestionType();
                }
                updateQuestion();
            }
        });
        answers_pic = v.findViewById(R.id.answers_pic);
        answers_pic.setImageResource(R.drawable.selection_tab_text_normal);
        answers_text = v.findViewById(R.id.answers_text);

        times_places_tab = v.findViewById(R.id.times_places_tab);
        times_places_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                while (!mQuestion.isTimesPlacesQuestion()) {
                    mActivity.nextQuestionType();
                }
                updateQuestion();
            }
        });
        times_places_pic = v.findViewById(R.id.times_places_pic);
        times_places_pic.setImageResource(R.drawable.selection_tab_date_normal);
        times_places_text = v.findViewById(R.id.times_places_text);

        rating_5_stars_tab = v.findViewById(R.id.rating_5_stars_tab);
        rating_5_stars_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                while (!mQuestion.is5StarsQuestion()) {
                    mActivity.nextQuestionType();
                }
                updateQuestion();
            }
        });
        rating_5_stars_pic = v.findViewById(R.id.rating_5_stars_pic);
        rating_5_stars_pic.setImageResource(R.drawable.rating_tab_stars_normal);
        rating_5_stars_text = v.findViewById(R.id.rating_5_stars_text);

        rating_1_to_10_tab = v.findViewById(R.id.rating_1_to_10_tab);
        rating_1_to_10_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                while (!mQuestion.is1to10Question()) {
                    mActivity.nextQuestionType();
                }
                updateQuestion();
            }
        });
        rating_1_to_10_pic = v.findViewById(R.id.rating_1_to_10_pic);
        rating_1_to_10_pic.setImageResource(R.drawable.rating_tab_1_10_normal);
        rating_1_to_10_text = v.findViewById(R.id.rating_1_to_10_text);
        rating_1_to_100_tab = v.findViewById(R.id.rating_1_to_100_tab);
        rating_1_to_100_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                while (!mQuestion.is1to100Question()) {
                    mActivity.nextQuestionType();
                }
                updateQuestion();
            }
        });
        rating_1_to_100_pic = v.findViewById(R.id.rating_1_to_100_pic);
        rating_1_to_100_pic.setImageResource(R.drawable.rating_tab_1_100_normal);
        rating_1_to_100_text = v.findViewById(R.id.rating_1_to_100_text);

        pic_selection_recycler_view = v.findViewById(R.id.pic_selection_recycler_view);
        answer_pics_recycler_view = v.findViewById(R.id.answer_pics_recycler_view);

        ll_2_answers = v.findViewById(R.id.ll_2_answers);
        negative_2_answers_ll = v.findViewById(R.id.negative_2_answers_ll);
        negative_text_2_answers = v.findViewById(R.id.negative_text_2_answers);
        // Yes/no answer controls. A tap on the text or picture records which answer was touched in
        // queued_answer_index and toggles the emoji chooser for it. A long press on the text opens
        // the text editor instead. The two-answer layout uses ANSWER_FOR_2_NO and
        // ANSWER_FOR_2_YES.
        negative_text_2_answers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queued_answer_index = TelrarelApplication.ANSWER_FOR_2_NO;
                changeYesNoAnswer();
            }
        });
        negative_text_2_answers.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                queued_answer_index = TelrarelApplication.ANSWER_FOR_2_NO;
                getTextAnswer();
                return true;
            }
        });
        negative_pic_2_answers = v.findViewById(R.id.negative_pic_2_answers);
        negative_pic_2_answers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queued_answer_index = TelrarelApplication.ANSWER_FOR_2_NO;
                changeYesNoAnswer();
            }
        });
        positive_2_answers_ll = v.findViewById(R.id.positive_2_answers_ll);
        positive_text_2_answers = v.findViewById(R.id.positive_text_2_answers);
        positive_text_2_answers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queued_answer_index = TelrarelApplication.ANSWER_FOR_2_YES;
                changeYesNoAnswer();
            }
        });
        positive_text_2_answers.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                queued_answer_index = TelrarelApplication.ANSWER_FOR_2_YES;
                getTextAnswer();
                return true;
            }
        });
        positive_pic_2_answers = v.findViewById(R.id.positive_pic_2_answers);
        positive_pic_2_answers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queued_answer_index = TelrarelApplication.ANSWER_FOR_2_YES;
                changeYesNoAnswer();
            }
        });

        // Three-answer layout, wired the same way with ANSWER_FOR_3_NO, ANSWER_FOR_3_YES and
        // ANSWER_FOR_3_DONTCARE. The don't-care answer sits between the negative and positive
        // ones.
        ll_3_answers = v.findViewById(R.id.ll_3_answers);
        negative_3_answers_ll = v.findViewById(R.id.negative_3_answers_ll);
        negative_text_3_answers = v.findViewById(R.id.negative_text_3_answers);
        negative_text_3_answers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queued_answer_index = TelrarelApplication.ANSWER_FOR_3_NO;
                changeYesNoAnswer();
            }
        });
        negative_text_3_answers.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                queued_answer_index = TelrarelApplication.ANSWER_FOR_3_NO;
                getTextAnswer();
                return true;
            }
        });
        negative_pic_3_answers = v.findViewById(R.id.negative_pic_3_answers);
        negative_pic_3_answers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queued_answer_index = TelrarelApplication.ANSWER_FOR_3_NO;
                changeYesNoAnswer();
            }
        });
        positive_3_answers_ll = v.findViewById(R.id.positive_3_answers_ll);
        positive_text_3_answers = v.findViewById(R.id.positive_text_3_answers);
        positive_text_3_answers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queued_answer_index = TelrarelApplication.ANSWER_FOR_3_YES;
                changeYesNoAnswer();
            }
        });
        positive_text_3_answers.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                queued_answer_index = TelrarelApplication.ANSWER_FOR_3_YES;
                getTextAnswer();
                return true;
            }
        });
        positive_pic_3_answers = v.findViewById(R.id.positive_pic_3_answers);
        positive_pic_3_answers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queued_answer_index = TelrarelApplication.ANSWER_FOR_3_YES;
                changeYesNoAnswer();
            }
        });
        dontcare_3_answers_ll = v.findViewById(R.id.dontcare_3_answers_ll);
        dontcare_text_3_answers = v.findViewById(R.id.dontcare_text_3_answers);
        dontcare_text_3_answers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queued_answer_index = TelrarelApplication.ANSWER_FOR_3_DONTCARE;
                changeYesNoAnswer();
            }
        });
        dontcare_text_3_answers.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                queued_answer_index = TelrarelApplication.ANSWER_FOR_3_DONTCARE;
                getTextAnswer();
                return true;
            }
        });
        dontcare_pic_3_answers = v.findViewById(R.id.dontcare_pic_3_answers);
        dontcare_pic_3_answers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queued_answer_index = TelrarelApplication.ANSWER_FOR_3_DONTCARE;
                changeYesNoAnswer();
            }
        });

        // The chooser row and its separators start hidden; changeYesNoAnswer shows them and fills
        // the row.
        icon_chooser_recycler_view = v.findViewById(R.id.icon_chooser_recycler_view);
        icon_chooser_top_separator = v.findViewById(R.id.icon_chooser_top_separator);
        icon_chooser_top_separator.setVisibility(View.GONE);
        icon_chooser_bottom_separator = v.findViewById(R.id.icon_chooser_bottom_separator);
        icon_chooser_bottom_separator.setVisibility(View.GONE);

        text_selection_recycler_view = v.findViewById(R.id.text_selection_recycler_view);
        place_selection_powered_by_google = v.findViewById(R.id.place_selection_powered_by_google);

        rating_bar_ll = v.findViewById(R.id.rating_bar_ll);
        stars_rating_bar = v.findViewById(R.id.stars_rating_bar);
        // Returning true consumes every touch, so both rating bars act as a read-only preview of
        // the question's scale. updateQuestion sets fixed sample values on them.
        stars_rating_bar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        regular_rating_bar = v.findViewById(R.id.regular_rating_bar);
        regular_rating_bar.setFocusable(false);
        regular_rating_bar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        no_answer_ll = v.findViewById(R.id.no_answer_ll);
        // Add-answer row. A pictures question goes to the photo dialog, and the answer built above
        // is not used. An answers question gets a placeholder text answer at index size, added to
        // both answer lists, and its text editor opens at once. A times-and-places question gets a
        // placeholder answer and no editor. The final updateQuestion draws the new row
        // immediately; the text editor redraws again when it finishes.
        no_answer_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TelrarelAnswer answer = new TelrarelAnswer();

                if (mQuestion.isPicturesQuestion()) {
                    onPhotoClicked();
                } else if (mQuestion.isAnswersQuestion()) {
                    // Captured before the add, so it is the new answer's index: with two answers
                    // it is 2, and get(2) below returns the answer just added.
                    int local_index = mQuestion.getAnswers().size();
                    answer.setText(getResources().getString(R.string.initial_answer_possible_answer));
                    answer.setIndex(local_index);
                    answer.setShowText(true);
                    mQuestion.getAnswers().add(answer);
                    mActivity.templatePointer.add(answer);

                    mQuestion.getAnswers().get(local_index).updateText(mActivity, new TelrarelOnCompletedListener() {
                        @Override
                        public void onCompleted() {
                            updateQuestion();
                        }
                    });
                } else if (mQuestion.isTimesPlacesQuestion()) {
                    answer.setPlace(getResources().getString(R.string.initial_answer_place_here));
                    // Placeholder values: the place string resource, and the current instant for
                    // both date and time of day. All three are marked to be shown.
                    answer.setDate(new Instant());
                    answer.setTOD(new Instant());
                    answer.setIndex(mQuestion.getAnswers().size());
                    answer.setShowDate(true);
                    answer.setShowTOD(true);
                    answer.setShowPlace(true);
                    mQuestion.getAnswers().add(answer);
                    mActivity.templatePointer.add(answer);
                }
                updateQuestion();
            }
        });
        no_answer_text = v.findViewById(R.id.no_answer_text);
        no_answer_pic = v.findViewById(R.id.no_answer_pic);

        ll_top_box = v.findViewById(R.id.ll_top_box);
        rl_recipients = v.findViewById(R.id.rl_recipients);
        rl_recipients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddRecipientClicked();
            }
        });

        rl_indicators = v.findViewById(R.id.rl_indicators);
        ll_answer_tabs = v.findViewById(R.id.ll_answer_tabs);

        multiple_answers_separator = v.findViewById(R.id.multiple_answers_separator);
        ll_multiple_answers = v.findViewById(R.id.ll_multiple_answers);
        multiple_answers_switch = v.findViewById(R.id.multiple_answers_switch);
        // The switch flips the question's stored flag rather than reading isChecked, then redraws.
        // updateQuestion then sets the switch from the question again.
        multiple_answers_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuestion.setMultipleAnswers(!mQuestion.isMultipleAnswers());
                updateQuestion();
            }
        });

        // Set only after every lookup above, because updateQuestion uses these views; the first
        // render follows immediately.
        active = true;
        updateQuestion();

        return v;
    }

    /**
     * Offers the three privilege levels. Each item's id is the matching
     * TelrarelApplication.PRIV_TYPE_ constant, so the callback stores the chosen id directly as
     * the question's privilege type, narrowing the item's long id to int.
     */
    private void changeAccessPrivileges() {
        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                mQuestion.setPrivType((int) item.getId());
                updateQuestion();
                dialog.dismiss();
            }
        });

        adapter.add(new MaterialSimpleListItem.Builder(mContext)
                .content(R.string.access_dialog_full_access)
                .icon(R.drawable.access_full)
                .iconPaddingDp(12)
                .backgroundColor(Color.WHITE)
                .id(TelrarelApplication.PRIV_TYPE_OPEN)
                .build());

        adapter.add(new MaterialSimpleListItem.Builder(mContext)
                .content(R.string.access_dialog_results_only)
                .icon(R.drawable.access_results)
                .iconPaddingDp(12)
                .backgroundColor(Color.WHITE)
                .id(TelrarelApplication.PRIV_TYPE_PARTIAL)
                .build());

        adapter.add(new MaterialSimpleListItem.Builder(mContext)
                .content(R.string.access_dialog_no_access)
                .icon(R.drawable.access_none)
                .iconPaddingDp(12)
                .backgroundColor(Color.WHITE)
                .id(TelrarelApplication.PRIV_TYPE_CLOSED)
                .build());

        new MaterialDialog.Builder(mActivity)
                .title(R.string.recipient_privileges_title)
                .adapter(adapter, null)
                .show();
    }

    /**
     * Records the target first (-1 for the question, otherwise an answer index), then launches the
     * Places autocomplete overlay for the id, name and coordinates. The launch depends on
     * WRITE_EXTERNAL_STORAGE. Without it, the request goes out with MY_PERMISSIONS_LOCATION, and
     * onRequestPermissionsResult starts the same intent after a grant. Because the target is
     * stored first, a delayed launch still writes to the right place.
     */
    public void pickLocation(int answer_index) {
        location_picker_answer = answer_index;
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The same request follows whether or not a rationale is due; the rationale case only
            // shows a toast first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(mContext, R.string.notification_permission_explanation_pick_location, Toast.LENGTH_LONG).show();
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_LOCATION);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_LOCATION);
            }
        } else {
            List<Place.Field> fields = Arrays.asList(
                    Place.Field.ID, Place.Field.NAME,
                    Place.Field.LAT_LNG);
            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
                    .build(mContext);
            startActivityForResult(intent, TelrarelApplication.AUTOCOMPLETE_REQUEST_CODE_1);
        }
    }

    /**
     * Handles four kinds of result in sequence without returning early, so every block below sees
     * every result. The blocks cover the place autocomplete, the uCrop edit and the gallery
     * picker. Last, every result is passed to EasyImage.handleActivityResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TelrarelApplication.AUTOCOMPLETE_REQUEST_CODE_1) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                // -1 means the place belongs to the question. getLatLng is read directly, which
                // relies on LAT_LNG being among the requested fields, as both launch paths ask for
                // it.
                if (location_picker_answer == -1) {
                    mQuestion.setPlace(place.getName());
                    mQuestion.setPlaceID(place.getId());
                    mQuestion.setPlaceLat(place.getLatLng().latitude);
                    mQuestion.setPlaceLng(place.getLatLng().longitude);
                    // Attributions are joined with a line break between entries: two entries A and
                    // B become A, a line break, then B. A null or empty list stores an empty
                    // string, which updateQuestion treats as no attribution.
                    if (place.getAttributions() == null || place.getAttributions().isEmpty()) {
                        mQuestion.setPlaceAttributions("");
                    } else {
                        String attributions = place.getAttributions().get(0);
                        for (int i = 1; i < place.getAttributions().size(); i++) {
                            attributions = attributions + "\n" + place.getAttributions().get(i);
                        }
                        mQuestion.setPlaceAttributions(attributions);
                    }
                } else {
                    // Otherwise the value indexes an answer, which receives the same fields. The
                    // adapter row is refreshed and the target is reset to -1, so the next result
                    // defaults back to the question.
                    TelrarelAnswer answer = mQuestion.getAnswers().get(location_picker_answer);
                    answer.setPlace(place.getName());
                    answer.setPlaceID(place.getId());
                    answer.setPlaceLat(place.getLatLng().latitude);
                    answer.setPlaceLng(place.getLatLng().longitude);
                    if (place.getAttributions() == null || place.getAttributions().isEmpty()) {
                        answer.setPlaceAttributions("");
                    } else {
                        String attributions = place.getAttributions().get(0);
                        for (int i = 1; i < place.getAttributions().size(); i++) {
                            attributions = attributions + "\n" + place.getAttributions().get(i);
                        }
                        answer.setPlaceAttributions(attributions);
                    }
                    mTextSelectionAdapter.notifyItemChanged(location_picker_answer);
                    mTextSelectionAdapter.notifyItemChanged(location_picker_answer);
                    location_picker_answer = -1;
                }
                // Runs for both targets, redrawing the place text and the powered-by-Google marks.
                updateQuestion();
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.d("TelrarelLog", status.getStatusMessage());
            }
        }

        // Crop result. The edited file is at the old path plus _edited, the destination given to
        // UCrop, so the new path is rebuilt from the stored one rather than read from the result:
        // a.jpg becomes a.jpg_edited. pic_edit_index selects the picture: an answer picture for a
        // pictures question, otherwise a question picture.
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            UCrop.getOutput(data);
            if (mQuestion.isPicturesQuestion()) {
                String old_path = mQuestion.getAnswers().get(pic_edit_index).getPicture();
                String new_path = old_path + "_edited";
                mQuestion.getAnswer(pic_edit_index).setPicture(new_path);
            } else {
                String old_path = mQuestion.getQuestionPics().get(pic_edit_index);
                String new_path = old_path + "_edited";
                mQuestion.getQuestionPics().set(pic_edit_index, new_path);
            }

            // Notifies whichever adapter updateQuestion last built for the current type;
            // updateQuestion then redraws the whole tab.
            if (mQuestion.isPicturesQuestion()) {
                mPicSelectionAdapter.notifyDataSetChanged();
            } else {
                mQuestionPicsAdapter.notifyDataSetChanged();
            }

            updateQuestion();

        } else if (resultCode == UCrop.RESULT_ERROR) {
            UCrop.getError(data);
        }

        // Result of the gallery picker started by imagePicker.pickImage()
        if (resultCode == Activity.RESULT_OK && requestCode == Picker.PICK_IMAGE_DEVICE) {
            // submit passes the result to the ImagePickerCallback set in onCreate, which adds the
            // pictures and redraws.
            imagePicker.submit(data);
        }

        EasyImage.handleActivityResult(requestCode, resultCode, data, mActivity, new EasyImage.Callbacks() {
            @Override
            public void onImagesPicked(List<File> imagesFiles, EasyImage.ImageSource source, int type) {
                if (mQuestion.isPicturesQuestion()) {
                    for (int i = 0; i < imagesFiles.size(); i++) {
                        TelrarelAnswer answer = new TelrarelAnswer();
                        answer.setPicture(Uri.fromFile(imagesFiles.get(i)).toString());
                        answer.setText(getString(R.string.picture));
                        answer.setIndex(mQuestion.getAnswers().size());
                        mQuestion.getAnswers().add(answer);
                        mActivity.templatePointer.add(answer);
                    }
                } else {
                    for (int i = 0; i < imagesFiles.size(); i++) {
                        mQuestion.addQuestionPic(Uri.fromFile(imagesFiles.get(i)).toString());
                    }
                }
                updateQuestion();
            }

            @Override
            public void onImagePickerError(Exception error, EasyImage.ImageSource source, int type) {
            }

            @Override
            public void onCanceled(EasyImage.ImageSource source, int type) {
            }
        });
    }

    /**
     * Opens the camera through EasyImage once WRITE_EXTERNAL_STORAGE is granted. Otherwise it
     * requests the permission with MY_PERMISSIONS_TAKE_PIC, and onRequestPermissionsResult opens
     * the camera after a grant. The rationale branch only adds a toast before the same request.
     */
    protected void onTakePhotoClicked() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(mContext, R.string.notification_permission_explanation_take_pic, Toast.LENGTH_LONG).show();
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_TAKE_PIC);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_TAKE_PIC);
            }
        } else {
            EasyImage.openCamera(this, 0);
        }
    }

    /**
     * Gallery counterpart of onTakePhotoClicked. It uses the same permission check with request
     * code MY_PERMISSIONS_CHOOSE_PIC and calls imagePicker.pickImage once allowed. It reuses the
     * take-photo rationale text.
     */
    protected void onChoosePhotoClicked() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(mContext, R.string.notification_permission_explanation_take_pic, Toast.LENGTH_LONG).show();
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_CHOOSE_PIC);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_CHOOSE_PIC);
            }
        } else {
            imagePicker.pickImage();
        }
    }

    /**
     * Two-item dialog: id 10 goes to the camera path and id 20 to the gallery path. updateQuestion
     * runs right after the choice, before any picture returns; the new pictures are drawn later by
     * the result callbacks.
     */
    public void onPhotoClicked() {
        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                if (item.getId() == 10) {
                    onTakePhotoClicked();
                } else if (item.getId() == 20) {
                    onChoosePhotoClicked();
                }
                updateQuestion();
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
                .adapter(adapter, null)
                .show();
    }

    /**
     * Contacts are checked first, and the recipients screen starts only when checkContacts
     * completes. The question is then posted as a sticky event. EventBus keeps sticky events and
     * delivers them to subscribers that register later, so the new activity can still receive it
     * even though it is posted after startActivity.
     */
    protected void onAddRecipientClicked() {
        TelrarelApplication.checkContacts(mActivity, new TelrarelOnCompletedListener() {
            @Override
            public void onCompleted() {
                Intent intent = new Intent(mActivity.getApplicationContext(), TelrarelQuestionCreationRecipientsActivity.class);
                startActivity(intent);
                EventBus.getDefault().postSticky(new TelrarelEventSendQuestionUp(mQuestion));
            }
        });
    }

    /**
     * Redraws the whole tab from mQuestion; every state change in this class ends here. It hides
     * all answer areas, shows the type tabs for mType, then draws the header, the question
     * pictures and the answer area for the question's type. It ends by starting the tutorial if
     * that has not been completed. Adapters and layout managers are created fresh on each call
     * rather than updated.
     */
    private void updateQuestion() {
        if (!active) {
            return;
        }
        if (mQuestion == null) {
            return;
        }

        // Resets every answer area first, so only the one matching the current type is shown below
        // and nothing from a previous type remains visible.
        ll_2_answers.setVisibility(View.GONE);
        ll_3_answers.setVisibility(View.GONE);
        rating_bar_ll.setVisibility(View.GONE);
        text_selection_recycler_view.setVisibility(View.GONE);
        pic_selection_recycler_view.setVisibility(View.GONE);
        answer_pics_recycler_view.setVisibility(View.GONE);
        place_selection_powered_by_google.setVisibility(View.GONE);

        // mType decides which type tabs this fragment offers: the two yes/no tabs, the three
        // selection tabs or the three rating tabs. The multiple-choice branch leaves no_answer_ll
        // untouched, so the add-answer row keeps whatever visibility the layout gives it.
        if (mType == YES_NO_TAB) {
            yes_no_tab.setVisibility(View.VISIBLE);
            yes_maybe_no_tab.setVisibility(View.VISIBLE);
            pictures_tab.setVisibility(View.GONE);
            answers_tab.setVisibility(View.GONE);
            times_places_tab.setVisibility(View.GONE);
            rating_5_stars_tab.setVisibility(View.GONE);
            rating_1_to_10_tab.setVisibility(View.GONE);
            rating_1_to_100_tab.setVisibility(View.GONE);
            no_answer_ll.setVisibility(View.GONE);
        } else if (mType == MULTIPLE_CHOICE_TAB) {
            yes_no_tab.setVisibility(View.GONE);
            yes_maybe_no_tab.setVisibility(View.GONE);
            pictures_tab.setVisibility(View.VISIBLE);
            answers_tab.setVisibility(View.VISIBLE);
            times_places_tab.setVisibility(View.VISIBLE);
            rating_5_stars_tab.setVisibility(View.GONE);
            rating_1_to_10_tab.setVisibility(View.GONE);
            rating_1_to_100_tab.setVisibility(View.GONE);
        } else if (mType == RATING_TAB) {
            yes_no_tab.setVisibility(View.GONE);
            yes_maybe_no_tab.setVisibility(View.GONE);
            pictures_tab.setVisibility(View.GONE);
            answers_tab.setVisibility(View.GONE);
            times_places_tab.setVisibility(View.GONE);
            rating_5_stars_tab.setVisibility(View.VISIBLE);
            rating_1_to_10_tab.setVisibility(View.VISIBLE);
            rating_1_to_100_tab.setVisibility(View.VISIBLE);
            no_answer_ll.setVisibility(View.GONE);
        }

        // Any privilege value other than open or closed is shown as results-only.
        if (mQuestion.getPrivType() == TelrarelApplication.PRIV_TYPE_OPEN) {
            access_text.setText(R.string.access_dialog_full_access);
            access_pic.setImageResource(R.drawable.access_full_magenta);
        } else if (mQuestion.getPrivType() == TelrarelApplication.PRIV_TYPE_CLOSED) {
            access_text.setText(R.string.access_dialog_no_access);
            access_pic.setImageResource(R.drawable.access_none_magenta);
        } else {
            access_text.setText(R.string.access_dialog_results_only);
            access_pic.setImageResource(R.drawable.access_results_magenta);
        }

        // User avatar loaded from the profile URL and cropped to a circle. Without a URL, a
        // generated drawable based on the user's name is shown.
        if (!TelrarelApplication.User.getURL().equals("")) {
            TelrarelApplication.Picasso.load(TelrarelApplication.User.getURL())
                    .transform(new ImportedPicassoCircleTransform())
                    .fit()
                    .centerInside()
                    .into(person_photo);
        } else {
            person_photo.setImageDrawable(TelrarelApplication.getTokenziedDrawable(TelrarelApplication.User.getName()));
        }

        // Regular and level-0 users get no badge. Other user types load a badge only when a
        // resource id exists; with an empty id, the badge view keeps whatever it already showed.
        if (TelrarelApplication.User.getType().equals("CONTACT_TYPE_USER_REGULAR") || TelrarelApplication.User.getType().equals("CONTACT_TYPE_USER_LEVEL_0")) {
            badge_photo.setVisibility(View.GONE);
        } else if (!TelrarelApplication.User.getTypeResourceID().equals("")) {
            TelrarelApplication.Picasso.load(TelrarelApplication.User.getTypeResourceID())
                    .transform(new ImportedPicassoCircleTransform())
                    .fit()
                    .centerInside()
                    .into(badge_photo);
        }

        // The recipient text is HTML from the question, converted with ImportedUtils.fromHtml.
        question_recipients.setText(ImportedUtils.fromHtml(mQuestion.getRecipientString(true)));
        question_recipients.setTypeface(TelrarelApplication.typefaceRobotoMedium);

        // An empty question shows the hint string in the text view, while the question itself
        // stays empty.
        if (!mQuestion.getQuestion().equals("")) {
            question_text.setText(this.mQuestion.getQuestion());
        } else {
            question_text.setText(getString(R.string.question_text_hint));
        }
        question_text.setTypeface(TelrarelApplication.typefaceRobotoItalic);

        if (!mQuestion.getLink().equals("")) {
            link_ll.setVisibility(View.VISIBLE);
            link_text.setText(mQuestion.getLink());
            link_text.setTypeface(TelrarelApplication.typefaceRobotoRegular);
        } else {
            link_ll.setVisibility(View.GONE);
        }

        // The place line gets the attributions on a new line when there are any: place Cafe with
        // attribution X shows as Cafe, a line break, then X. The Google mark appears whenever a
        // place is set.
        if (!mQuestion.getPlace().equals("")) {
            String place_string = mQuestion.getPlace();
            if (!mQuestion.getPlaceAttributions().equals("")) {
                place_string = place_string + "\n" + mQuestion.getPlaceAttributions();
            }
            location_text.setTypeface(TelrarelApplication.typefaceRobotoRegular);
            location_text.setText(place_string);
            location_ll.setVisibility(View.VISIBLE);
            place_powered_by_google.setVisibility(View.VISIBLE);
        } else {
            location_ll.setVisibility(View.GONE);
            place_powered_by_google.setVisibility(View.GONE);
        }

        // The date/time row is hidden only when both values are null; otherwise each half shows
        // only if its own value is set.
        if (mQuestion.getDate() == null && mQuestion.getTOD() == null) {
            date_tod_ll.setVisibility(View.GONE);
        } else {
            date_tod_ll.setVisibility(View.VISIBLE);
            if (mQuestion.getDate() != null) {
                date_icon.setVisibility(View.VISIBLE);
                date_text.setVisibility(View.VISIBLE);
                date_text.setText(mQuestion.getDateString());
            } else {
                date_icon.setVisibility(View.GONE);
                date_text.setVisibility(View.GONE);
            }
            if (mQuestion.getTOD() != null) {
                tod_icon.setVisibility(View.VISIBLE);
                tod_text.setVisibility(View.VISIBLE);
                tod_text.setText(mQuestion.getTODString());
            } else {
                tod_icon.setVisibility(View.GONE);
                tod_text.setVisibility(View.GONE);
            }
        }

        // Picture area. A pictures question hides the single-picture block and, once it has at
        // least one answer, lists the answers horizontally. Other types show their question
        // pictures. With none, the block is hidden; with exactly one, it shows with edit and
        // remove controls and the caption. With two or more, a horizontal list is shown instead.
        if (mQuestion.isPicturesQuestion()) {
            answer_pic_ll.setVisibility(View.GONE);
            edit_pic_image.setVisibility(View.GONE);
            remove_pic_image.setVisibility(View.GONE);
            if (mQuestion.getAnswers().size() > 0) {
                pic_selection_recycler_view.setVisibility(View.VISIBLE);
                // A new layout manager and adapter are attached on every redraw, so the list
                // always matches the answers at that moment.
                LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(TelrarelApplication.mContext, LinearLayoutManager.HORIZONTAL, false);
                pic_selection_recycler_view.setLayoutManager(horizontalLayoutManager);
                mPicSelectionAdapter = new TelrarelPicturesAdapter(mQuestion, mActivity, mActivity.templatePointer, true, true);
                pic_selection_recycler_view.setAdapter(mPicSelectionAdapter);

            }
        } else if (mQuestion.getQuestionPics().size() == 0) {
            answer_pic_ll.setVisibility(View.GONE); edit_pic_image.setVisibility(View.GONE);  remove_pic_image.setVisibility(View.GONE);
        } else if (mQuestion.getQuestionPics().size() == 1) {
            answer_pic_ll.setVisibility(View.VISIBLE); edit_pic_image.setVisibility(View.VISIBLE);  remove_pic_image.setVisibility(View.VISIBLE);
            // Scaled to fit within 1200 by 1200 pixels; onlyScaleDown keeps smaller images at
            // their own size.
            TelrarelApplication.Picasso.load(mQuestion.getQuestionPic(0)).resize(1200,1200).centerInside().onlyScaleDown().into(answer_pic_image);
            answer_pic_caption.setText(mQuestion.getQuestionPicDescription(0));
        } else {
            answer_pic_ll.setVisibility(View.GONE); edit_pic_image.setVisibility(View.GONE);  remove_pic_image.setVisibility(View.GONE);
            answer_pics_recycler_view.setVisibility(View.VISIBLE);
            LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(TelrarelApplication.mContext, LinearLayoutManager.HORIZONTAL, false);
            answer_pics_recycler_view.setLayoutManager(horizontalLayoutManager);
            mQuestionPicsAdapter = new TelrarelPicturesAdapter(mQuestion, mActivity, mActivity.templatePointer, false, true);
            answer_pics_recycler_view.setAdapter(mQuestionPicsAdapter);
        }

        // The multiple-answers switch is shown only for multiple-choice types and is set from the
        // question on each redraw.
        if (mQuestion.isMultipleChoiceType()) {
            multiple_answers_separator.setVisibility(View.VISIBLE);
            ll_multiple_answers.setVisibility(View.VISIBLE);
            multiple_answers_switch.setChecked(mQuestion.isMultipleAnswers());
        } else {
            multiple_answers_separator.setVisibility(View.GONE);
            ll_multiple_answers.setVisibility(View.GONE);
        }

        // Yes/no types show all five indicators. The layout follows the answer count: two answers
        // use the two-answer row and highlight the yes/no tab. Three answers use the three-answer
        // row and highlight the yes/maybe/no tab. Any other count shows neither row.
        if (mQuestion.isYesNoQuestion() || mQuestion.isYesMaybeNoQuestion()) {
            camera_indicator_icon.setVisibility(View.VISIBLE);
            date_indicator_icon.setVisibility(View.VISIBLE);
            tod_indicator_icon.setVisibility(View.VISIBLE);
            place_indicator_icon.setVisibility(View.VISIBLE);
            link_indicator_icon.setVisibility(View.VISIBLE);

            if (mQuestion.getAnswers().size() == 2) {
                ll_2_answers.setVisibility(View.VISIBLE);
                yes_no_pic.setImageResource(R.drawable.yesno_tab_2_pics_active);
                yes_maybe_no_pic.setImageResource(R.drawable.yesno_tab_3_pics_normal);
                yes_no_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_blue_3));
                yes_maybe_no_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_black));

                // Answer 0 is the negative side and answer 1 the positive one. Icon and text are
                // checked separately, so an answer with both shows both, and an answer with
                // neither shows nothing.
                if (!mQuestion.getAnswers().get(0).getIcon().equals("")) {
                    negative_pic_2_answers.setVisibility(View.VISIBLE);
                    TelrarelApplication.Picasso.load(mQuestion.getAnswers().get(0).getIcon()).fit().centerInside().into(negative_pic_2_answers);
                } else {
                    negative_pic_2_answers.setVisibility(View.GONE);
                }

                if (!mQuestion.getAnswers().get(1).getIcon().equals("")) {
                    positive_pic_2_answers.setVisibility(View.VISIBLE);
                    TelrarelApplication.Picasso.load(mQuestion.getAnswers().get(1).getIcon()).fit().centerInside().into(positive_pic_2_answers);
                } else {
                    positive_pic_2_answers.setVisibility(View.GONE);
                }

                if (!mQuestion.getAnswers().get(0).getText().equals("")) {
                    negative_text_2_answers.setVisibility(View.VISIBLE);
                    negative_text_2_answers.setText(mQuestion.getAnswers().get(0).getText());
                } else {
                    negative_text_2_answers.setVisibility(View.GONE);
                }

                if (!mQuestion.getAnswers().get(1).getText().equals("")) {
                    positive_text_2_answers.setVisibility(View.VISIBLE);
                    positive_text_2_answers.setText(mQuestion.getAnswers().get(1).getText());
                } else {
                    positive_text_2_answers.setVisibility(View.GONE);
                }
            } else if (mQuestion.getAnswers().size() == 3) {
                ll_3_answers.setVisibility(View.VISIBLE);
                yes_no_pic.setImageResource(R.drawable.yesno_tab_2_pics_normal);
                yes_maybe_no_pic.setImageResource(R.drawable.yesno_tab_3_pics_active);
                yes_no_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_black));
                yes_maybe_no_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_blue_3));

                // In the three-answer layout, answer 1 is the don't-care middle and answer 2 is
                // the positive side.
                if (!mQuestion.getAnswers().get(0).getIcon().equals("")) {
                    negative_pic_3_answers.setVisibility(View.VISIBLE);
                    TelrarelApplication.Picasso.load(mQuestion.getAnswers().get(0).getIcon()).fit().centerInside().into(negative_pic_3_answers);
                } else {
                    negative_pic_3_answers.setVisibility(View.GONE);
                }

                if (!mQuestion.getAnswers().get(1).getIcon().equals("")) {
                    dontcare_pic_3_answers.setVisibility(View.VISIBLE);
                    TelrarelApplication.Picasso.load(mQuestion.getAnswers().get(1).getIcon()).fit().centerInside().into(dontcare_pic_3_answers);
                } else {
                    dontcare_pic_3_answers.setVisibility(View.GONE);
                }

                if (!mQuestion.getAnswers().get(2).getIcon().equals("")) {
                    positive_pic_3_answers.setVisibility(View.VISIBLE);
                    TelrarelApplication.Picasso.load(mQuestion.getAnswers().get(2).getIcon()).fit().centerInside().into(positive_pic_3_answers);
                } else {
                    positive_pic_3_answers.setVisibility(View.GONE);
                }

                if (!mQuestion.getAnswers().get(0).getText().equals("")) {
                    negative_text_3_answers.setVisibility(View.VISIBLE);
                    negative_text_3_answers.setText(mQuestion.getAnswers().get(0).getText());
                } else {
                    negative_text_3_answers.setVisibility(View.GONE);
                }

                if (!mQuestion.getAnswers().get(1).getText().equals("")) {
                    dontcare_text_3_answers.setVisibility(View.VISIBLE);
                    dontcare_text_3_answers.setText(mQuestion.getAnswers().get(1).getText());
                } else {
                    dontcare_text_3_answers.setVisibility(View.GONE);
                }

                if (!mQuestion.getAnswers().get(2).getText().equals("")) {
                    positive_text_3_answers.setVisibility(View.VISIBLE);
                    positive_text_3_answers.setText(mQuestion.getAnswers().get(2).getText());
                } else {
                    positive_text_3_answers.setVisibility(View.GONE);
                }
            }
        } else if (mQuestion.isPicturesQuestion() || mQuestion.isAnswersQuestion() || mQuestion.isTimesPlacesQuestion()) {
            // The add-answer row's label depends on the selection type.
            if (mQuestion.isPicturesQuestion()) {
                no_answer_text.setText(R.string.add_picture);
            } else if (mQuestion.isAnswersQuestion()) {
                no_answer_text.setText(R.string.add_answer);
            } else if (mQuestion.isTimesPlacesQuestion()) {
                no_answer_text.setText(R.string.add_place_time);
            }

            // The active selection tab is highlighted and the other two are reset. Indicator icons
            // differ by type: answers questions show all five, and times-and-places questions show
            // only the camera. Pictures questions hide the camera and show the other four, since
            // their pictures are added through the add-answer row.
            if (mQuestion.isAnswersQuestion()) {
                answers_pic.setImageResource(R.drawable.selection_tab_text_active); pictures_pic.setImageResource(R.drawable.selection_tab_pic_normal); times_places_pic.setImageResource(R.drawable.selection_tab_date_normal);
                answers_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_blue_3)); pictures_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_black)); times_places_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_black));
                camera_indicator_icon.setVisibility(View.VISIBLE); date_indicator_icon.setVisibility(View.VISIBLE); tod_indicator_icon.setVisibility(View.VISIBLE); place_indicator_icon.setVisibility(View.VISIBLE); link_indicator_icon.setVisibility(View.VISIBLE);
            } else if (mQuestion.isTimesPlacesQuestion()) {
                answers_pic.setImageResource(R.drawable.selection_tab_text_normal); pictures_pic.setImageResource(R.drawable.selection_tab_pic_normal); times_places_pic.setImageResource(R.drawable.selection_tab_date_active);
                answers_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_black)); pictures_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_black)); times_places_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_blue_3));
                camera_indicator_icon.setVisibility(View.VISIBLE); date_indicator_icon.setVisibility(View.GONE); tod_indicator_icon.setVisibility(View.GONE); place_indicator_icon.setVisibility(View.GONE); link_indicator_icon.setVisibility(View.GONE);
            } else {
                answers_pic.setImageResource(R.drawable.selection_tab_text_normal); pictures_pic.setImageResource(R.drawable.selection_tab_pic_active); times_places_pic.setImageResource(R.drawable.selection_tab_date_normal);
                answers_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_black)); pictures_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_blue_3)); times_places_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_black));
                camera_indicator_icon.setVisibility(View.GONE); date_indicator_icon.setVisibility(View.VISIBLE); tod_indicator_icon.setVisibility(View.VISIBLE); place_indicator_icon.setVisibility(View.VISIBLE); link_indicator_icon.setVisibility(View.VISIBLE);
            }

            // Text answers and time/place answers are listed vertically once at least one exists;
            // picture answers were already handled in the picture area above.
            if (mQuestion.getAnswers().size() > 0 && (mQuestion.isAnswersQuestion() || mQuestion.isTimesPlacesQuestion())) {
                text_selection_recycler_view.setVisibility(View.VISIBLE);
                LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(TelrarelApplication.mContext);
                text_selection_recycler_view.setLayoutManager(verticalLayoutManager);
                mTextSelectionAdapter = new TelrarelMultipleChoiceAdapter(mQuestion, mActivity, mActivity.templatePointer);
                text_selection_recycler_view.setAdapter(mTextSelectionAdapter);
            }

            // An answer counts as having a place when its latitude is not exactly 0. If any answer
            // has one, the powered-by-Google mark under the list is shown.
            boolean found_places = false;
            for(int i=0; i < mQuestion.getAnswers().size(); i++) {
                if (mQuestion.getAnswers().get(i).getPlaceLat() != 0) {
                    found_places = true;
                }
            }
            if (found_places) {
                place_selection_powered_by_google.setVisibility(View.VISIBLE);
            }

        } else if (mQuestion.is5StarsQuestion() || mQuestion.is1to10Question() || mQuestion.is1to100Question()) {
            // Rating types show all five indicators and a sample bar. The star preview shows a
            // fixed three of five and ignores clicks.
            rating_bar_ll.setVisibility(View.VISIBLE);
            camera_indicator_icon.setVisibility(View.VISIBLE); date_indicator_icon.setVisibility(View.VISIBLE); tod_indicator_icon.setVisibility(View.VISIBLE); place_indicator_icon.setVisibility(View.VISIBLE); link_indicator_icon.setVisibility(View.VISIBLE);
            if (mQuestion.is5StarsQuestion()) {
                stars_rating_bar.setStar(3);
                stars_rating_bar.setEnabled(false);
                stars_rating_bar.setmClickable(false);
                stars_rating_bar.setVisibility(View.VISIBLE);
                regular_rating_bar.setVisibility(View.GONE);

                rating_5_stars_pic.setImageResource(R.drawable.rating_tab_stars_active); rating_1_to_10_pic.setImageResource(R.drawable.rating_tab_1_10_normal); rating_1_to_100_pic.setImageResource(R.drawable.rating_tab_1_100_normal);
                rating_5_stars_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_blue_3)); rating_1_to_10_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_black)); rating_1_to_100_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_black));
            } else if (mQuestion.is1to10Question()) {
                regular_rating_bar.setVisibility(View.VISIBLE);
                stars_rating_bar.setVisibility(View.GONE);

                // The bar's maximum is the rating of the last answer, so this relies on that
                // answer holding the top of the scale; for a 1-to-10 scale that is 10. The sample
                // position is fixed at 7, and the thumb is a rounded box labeled with the same 7.
                regular_rating_bar.setMax((int) mQuestion.getAnswer(mQuestion.getAnswers().size() - 1).getRating());
                regular_rating_bar.setClickable(false);
                regular_rating_bar.setProgress(7);

                TextDrawable thumb = TextDrawable.builder()
                        .beginConfig()
                        .textColor(ContextCompat.getColor(mContext, R.color.brand_magneta))
                        .useFont(TelrarelApplication.typefaceRobotoLight)
                        .fontSize(40)
                        .width(60)
                        .height(60)
                        .withBorder(3)
                        .endConfig()
                        .buildRoundRect(String.valueOf(7), Color.WHITE, 10);

                regular_rating_bar.setThumb(thumb);

                rating_5_stars_pic.setImageResource(R.drawable.rating_tab_stars_normal); rating_1_to_10_pic.setImageResource(R.drawable.rating_tab_1_10_active); rating_1_to_100_pic.setImageResource(R.drawable.rating_tab_1_100_normal);
                rating_5_stars_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_black)); rating_1_to_10_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_blue_3)); rating_1_to_100_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_black));
            } else if (mQuestion.is1to100Question()) {
                regular_rating_bar.setVisibility(View.VISIBLE);
                stars_rating_bar.setVisibility(View.GONE);

                // Same as the 1-to-10 case, with the sample position at 75. The thumb label below
                // repeats that number, so the two values must change together.
                regular_rating_bar.setMax((int) mQuestion.getAnswer(mQuestion.getAnswers().size() - 1).getRating());
                regular_rating_bar.setClickable(false);
                regular_rating_bar.setProgress(75);

                TextDrawable thumb = TextDrawable.builder()
                        .beginConfig()
                        .textColor(ContextCompat.getColor(mContext, R.color.brand_magneta))
                        .useFont(TelrarelApplication.typefaceRobotoLight)
                        .fontSize(40)
                        .width(60)
                        .height(60)
                        .withBorder(3)
                        .endConfig()
                        .buildRoundRect(String.valueOf(75), Color.WHITE, 10);

                regular_rating_bar.setThumb(thumb);

                rating_5_stars_pic.setImageResource(R.drawable.rating_tab_stars_normal); rating_1_to_10_pic.setImageResource(R.drawable.rating_tab_1_10_normal); rating_1_to_100_pic.setImageResource(R.drawable.rating_tab_1_100_active);
                rating_5_stars_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_black)); rating_1_to_10_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_black)); rating_1_to_100_text.setTextColor(ContextCompat.getColor(mContext, R.color.brand_blue_3));
            }
        }

        // The preference defaults to true, so the tutorial runs only when the key has been stored
        // as false. It also runs only for the tab the activity reports as active, and only when no
        // tab tutorial is already showing.
        if (TelrarelApplication.QuestionCreationTabTutorialShowing == false && mActivity.getActiveTabFragment() == this && !TelrarelApplication.Preferences.getBoolean("question_creation_tab_tutorial_completed", true)) {
            runTutorial();
        }
    }

    /**
     * Marks the tab tutorial as showing, so repeated redraws do not start it again, then hands a
     * listener to the activity. When invoked, the listener runs a three-step showcase over the top
     * box, the indicator row and the answer tabs. Dismissing the last step stores the completed
     * flag and calls mActivity.runTutorialPost.
     */
    public void runTutorial() {

        Log.d("TelrarelLog","Test");

        TelrarelApplication.QuestionCreationTabTutorialShowing = true;

        TelrarelOnCompletedListener showTabTips = new TelrarelOnCompletedListener() {
            @Override
            public void onCompleted() {
                TelrarelApplication.ReportEvent("TutorialQuestionCreationTab");
                ShowcaseConfig config = new ShowcaseConfig();
                config.setDelay(500); // half second between each showcase view

                MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(mActivity);

                sequence.setConfig(config);

                // The tooltip text color is brand_blue_2 with its alpha byte masked off, formatted
                // as a #RRGGBB string and parsed back. A color int 0xFF123456 becomes #123456,
                // which parses to the same color, fully opaque.
                ShowcaseTooltip topBoxTooltip = ShowcaseTooltip
                        .build(mActivity)
                        .corner(30)
                        .textColor(Color.parseColor(String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(mContext, R.color.brand_blue_2))))
                        .textSize(TypedValue.COMPLEX_UNIT_SP, 12)
                        .textSize(TypedValue.COMPLEX_UNIT_SP, 16)
                        .text(mContext.getString(R.string.tutorial_top_box));

                ShowcaseTooltip questionDataTooltip = ShowcaseTooltip
                        .build(mActivity)
                        .corner(30)
                        .textColor(Color.parseColor(String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(mContext, R.color.brand_blue_2))))
                        .textSize(TypedValue.COMPLEX_UNIT_SP, 16)
                        .text(mContext.getString(R.string.tutorial_question_data));

                ShowcaseTooltip answerTabsTooltip = ShowcaseTooltip
                        .build(mActivity)
                        .corner(30)
                        .textColor(Color.parseColor(String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(mContext, R.color.brand_blue_2))))
                        .textSize(TypedValue.COMPLEX_UNIT_SP, 16)
                        .text(mContext.getString(R.string.tutorial_answer_with));

                sequence.addSequenceItem(new MaterialShowcaseView.Builder(mActivity)
                        .setTarget(ll_top_box)
                        .setDismissOnTouch(true)
                        .withRectangleShape()
                        .setToolTip(topBoxTooltip)
                        .setTooltipMargin(30)
                        .setShapePadding(50)
                        .build());

                sequence.addSequenceItem(new MaterialShowcaseView.Builder(mActivity)
                        .setTarget(rl_indicators)
                        .setDismissOnTouch(true)
                        .withRectangleShape()
                        .setToolTip(questionDataTooltip)
                        .setTooltipMargin(30)
                        .setShapePadding(50)
                        .build());

                sequence.addSequenceItem(new MaterialShowcaseView.Builder(mActivity)
                        .setTarget(ll_answer_tabs)
                        .setDismissOnTouch(true)
                        .withRectangleShape()
                        .setToolTip(answerTabsTooltip)
                        .setTooltipMargin(30)
                        .setShapePadding(50)
                        .setListener(new IShowcaseListener() {
                            @Override
                            public void onShowcaseDisplayed(MaterialShowcaseView materialShowcaseView) {

                            }

                            @Override
                            public void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView) {
                                // Storing true makes the check in updateQuestion fail from now on,
                                // so the tutorial is shown only once.
                                TelrarelApplication.Preferences.edit().putBoolean("question_creation_tab_tutorial_completed", true).apply();
                                mActivity.runTutorialPost();
                            }
                        })
                        .build());

                sequence.start();
                TelrarelApplication.QuestionCreationTabTutorialShowing = false;
            }
        };

        // The showcase sequence is built inside the listener, so it runs only when the activity
        // invokes showTabTips.
        mActivity.runTutorial(showTabTips);

    }

    /**
     * Public refresh for the activity. It redraws only once the view exists (active is true) and
     * then scrolls back to the top of the tab.
     */
    public void updateTab() {
        if (mQuestion == null) {
            return;
        }
        if (active) {
            updateQuestion();
            scroll_view.smoothScrollTo(0, 0);
        }
    }

    /**
     * Opens or closes the emoji chooser for queued_answer_index. Tapping the answer whose chooser
     * is already open closes it; tapping another answer, or any answer while the row is closed,
     * rebuilds the row for that answer. current_chooser_index is updated last, so the next tap
     * compares against this answer.
     */
    private void changeYesNoAnswer() {
        if (icon_chooser_active && current_chooser_index == queued_answer_index) {
            icon_chooser_recycler_view.setVisibility(View.GONE);
            icon_chooser_top_separator.setVisibility(View.GONE);
            icon_chooser_bottom_separator.setVisibility(View.GONE);
            icon_chooser_active = false;
            return;
        }

        icon_chooser_recycler_view.setVisibility(View.VISIBLE);
        icon_chooser_top_separator.setVisibility(View.VISIBLE);
        icon_chooser_bottom_separator.setVisibility(View.VISIBLE);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(TelrarelApplication.mContext, LinearLayoutManager.HORIZONTAL, false);
        icon_chooser_recycler_view.setLayoutManager(horizontalLayoutManager);

        // The application lists are copied into a new list, so inserting the "edit" entry at
        // position 0 below leaves TelrarelApplication's shared lists unchanged.
        List<String> emoji_links = new ArrayList<String>();
        // Index 0 gets the negative icons. The positive icons are used only when the index is the
        // yes answer of the current layout; && binds tighter than ||, so each index is tested
        // together with its own layout. Everything else gets the don't-care icons.
        if (queued_answer_index == 0) {
            emoji_links.addAll(TelrarelApplication.negativeEmojiLinks);
        } else if ((queued_answer_index == TelrarelApplication.ANSWER_FOR_2_YES) && mQuestion.isYesNoQuestion() || (queued_answer_index == TelrarelApplication.ANSWER_FOR_3_YES) && mQuestion.isYesMaybeNoQuestion()) {
            emoji_links.addAll(TelrarelApplication.positiveEmojiLinks);
        } else {
            emoji_links.addAll(TelrarelApplication.dontcareEmojiLinks);
        }

        // The edit entry always sits at position 0, ahead of the emoji icons.
        emoji_links.add(0, TelrarelApplication.additionalEmojiLinks.get("edit"));

        // The adapter receives this fragment along with the list.
        icon_chooser_recycler_view.setAdapter(new TelrarelIconListAdapter(emoji_links, this));
        icon_chooser_active = true;
        current_chooser_index = queued_answer_index;
    }

    /**
     * Edits the text of the queued answer. The dialog is prefilled with the current text or, when
     * that is empty, a default: initial_answer_no for index 0, initial_answer_yes for either yes
     * index, initial_answer_maybe otherwise. Non-empty input replaces the text and clears the
     * icon, so the answer shows as text. Empty input over empty text restores the default and
     * closes the chooser; empty input over existing text changes nothing.
     */
    public void getTextAnswer() {
        String old_answer = mQuestion.getAnswer(queued_answer_index).getText();
        if (old_answer.equals("")) {
            if (queued_answer_index == 0) {
                old_answer = getResources().getString(R.string.initial_answer_no);
            } else if ((queued_answer_index == TelrarelApplication.ANSWER_FOR_2_YES) || queued_answer_index == TelrarelApplication.ANSWER_FOR_3_YES) {
                old_answer = getResources().getString(R.string.initial_answer_yes);
            } else {
                old_answer = getResources().getString(R.string.initial_answer_maybe);
            }
        }

        new MaterialDialog.Builder(mActivity)
                .title(R.string.edit_question)
                .inputType(InputType.TYPE_CLASS_TEXT )
                .input(old_answer, "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String s = String.valueOf(input);
                        if (!s.equals("")) {
                            mQuestion.getAnswer(queued_answer_index).setText(s);
                            mQuestion.getAnswer(queued_answer_index).setIcon("");
                            updateQuestion();
                        } else if (mQuestion.getAnswer(queued_answer_index).getText().equals("")){
                            String default_text = "";
                            if(queued_answer_index == TelrarelApplication.ANSWER_FOR_2_NO || queued_answer_index == TelrarelApplication.ANSWER_FOR_3_NO) {
                                default_text = getResources().getString(R.string.initial_answer_no);
                            } else if (queued_answer_index == TelrarelApplication.ANSWER_FOR_2_YES || queued_answer_index == TelrarelApplication.ANSWER_FOR_3_YES) {
                                default_text = getResources().getString(R.string.initial_answer_yes);
                            } else if (queued_answer_index == TelrarelApplication.ANSWER_FOR_3_DONTCARE) {
                                default_text = getResources().getString(R.string.initial_answer_maybe);
                            }
                            mQuestion.getAnswer(queued_answer_index).setText(default_text);
                            mQuestion.getAnswer(queued_answer_index).setIcon("");
                            icon_chooser_recycler_view.setVisibility(View.GONE);
                            icon_chooser_top_separator.setVisibility(View.GONE);
                            icon_chooser_bottom_separator.setVisibility(View.GONE);
                            updateQuestion();
                        }
                    }
                }).show();
    }

    /**
     * Sets an emoji for the queued answer: the text is cleared and the icon set, the reverse of
     * getTextAnswer. After either call, the answer carries only one of the two. The chooser row is
     * then hidden and the tab redrawn.
     */
    public void changeIconAnswer(String emoji_link) {
        mQuestion.getAnswer(queued_answer_index).setText("");
        mQuestion.getAnswer(queued_answer_index).setIcon(emoji_link);
        icon_chooser_recycler_view.setVisibility(View.GONE);
        icon_chooser_top_separator.setVisibility(View.GONE);
        icon_chooser_bottom_separator.setVisibility(View.GONE);
        updateQuestion();
    }

    /**
     * Resumes the action a permission request interrupted, keyed by the request code it was sent
     * with. A denial or an empty result array does nothing. The location case starts the same
     * autocomplete intent as pickLocation, and location_picker_answer still holds the target
     * chosen before the prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_TAKE_PIC: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    EasyImage.openCamera(this, 0);
                }
                return;
            }
            case MY_PERMISSIONS_CHOOSE_PIC: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    imagePicker.pickImage();
                }
                return;
            }
            case MY_PERMISSIONS_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    List<Place.Field> fields = Arrays.asList(
                            Place.Field.ID, Place.Field.NAME,
                            Place.Field.LAT_LNG);
                    Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
                            .build(mContext);
                    startActivityForResult(intent, TelrarelApplication.AUTOCOMPLETE_REQUEST_CODE_1);
                }
                return;
            }
            // Contacts permission request
            case TelrarelApplication.MY_PERMISSIONS_CONTACTS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TelrarelApplication.checkContacts(mActivity, TelrarelApplication.ContactsListener);
                }
                return;
            }
        }
    }

    /**
     * Only delegates to the superclass. Nothing is redrawn on resume; the view changes only
     * through updateQuestion and updateTab.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
