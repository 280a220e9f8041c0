/*
 * Runs the app from its launch intent under Robolectric, keeping its own back stack of activity
 * controllers and stepping it as a device would. In each step it opens the activity started last
 * or, when none was started, lets actAsUser fill the top screen's empty fields and press its one
 * button. It then idles five seconds of the main looper, pops finished activities while handing
 * their results to the screen below, and prints and screenshots the screen now on top. The run
 * stops when nothing is started and the stack is empty, when the top screen offers no single
 * button, or after 20 steps. laterStart repeats the run with onboarding done and a user signed in,
 * and names its screenshots with the prefix later.
 */
package com.telrarel.www.queskrandroidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.SignInActivity;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Starts the app as a device would (README: the start command): the launcher activity, the app's
 * own timers, every activity it starts, each screen's text printed and saved as a screenshot in
 * target/screens. A screen that waits for the user gets its fields filled and its one button
 * pressed, as a first-time user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * The app's activities, top first. open pauses the old top without stopping it, and a pop
     * resumes the new top.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Counts shown screens; the count also numbers the screenshot files.
     */
    private int screens;
    /**
     * Prefix for the banner and the screenshot names; laterStart changes it before calling start.
     */
    private String run = "first";

    /** A later start: the device kept the first start's preferences (intro done, user signed in). */
    @Test
    public void laterStart() throws Exception {
        run = "later";
        TelrarelApplication.Preferences.edit().putBoolean("onboarding_complete", true).apply();
        // The uid is the one SignInActivity.uidForEmail gives for the same e-mail that actAsUser
        // types into mail fields.
        FirebaseAuth.getInstance().signIn(SignInActivity.uidForEmail("ada@example.com"), "Ada Lovelace", "ada@example.com");
        start();
    }

    @Test
    public void start() throws Exception {
        System.out.println("==== A " + run + " start");
        Application app = RuntimeEnvironment.getApplication();
        // Starts from the launcher intent the package manager reports for the app's package.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cap of 20 steps ends the run even if screens keep starting one another.
        for (int step = 0; step < 20; step++) {
            boolean acted = false;
            if (next != null) {
                open(next);
            } else if (!stack.isEmpty() && !stack.peek().get().isFinishing()) {
                if (!actAsUser(stack.peek().get())) break;
                acted = true;
            }
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            next = shadowOf(app).getNextStartedActivity();
            boolean popped = false;
            // Each finished activity is popped, its result code and data are delivered to the one
            // below (with the popped activity's intent as the request), and then it is destroyed
            // and the new top resumed.
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                if (!stack.isEmpty()) {
                    shadowOf(stack.peek().get()).receiveResult(done.getIntent(),
                            shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                }
                done.pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().resume();
                popped = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (next == null && stack.isEmpty()) break;
            // A screen is printed again only when no start is pending and something changed,
            // through a press or a pop. A pending start is printed by open in the next step.
            if (next == null && (acted || popped)) show(stack.peek().get());
        }
        System.out.println("The app waits for the user on "
                + (stack.isEmpty() ? "no screen" : stack.peek().get().getClass().getSimpleName()));
    }

    /**
     * Loads the class named by the intent's component, pauses the current top, then builds, sets
     * up and prints the new activity. The intent must name its component explicitly.
     */
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty()) stack.peek().pause();
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        show(stack.peek().get());
    }

    // Fills the empty fields and presses the screen's only button; false when there is none.
    private boolean actAsUser(Activity activity) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        Button button = null;
        int buttons = 0;
        for (View v : views) {
            // An empty EditText gets the e-mail when its hint contains mail in any case, and the
            // name otherwise. Filled fields are left alone.
            if (v instanceof EditText && ((EditText) v).getText().length() == 0) {
                CharSequence hint = ((EditText) v).getHint();
                ((EditText) v).setText(hint != null && hint.toString().toLowerCase().contains("mail")
                        ? "ada@example.com" : "Ada Lovelace");
            } else if (v instanceof Button && v.isShown() && v.isEnabled()) {
                button = (Button) v;
                buttons++;
            }
        }
        // Only exactly one shown, enabled button counts as a choice. The fields are filled even
        // when this returns false.
        if (buttons != 1) return false;
        System.out.println("  [user presses \"" + button.getText() + "\"]");
        button.performClick();
        return true;
    }

    /**
     * Prints the text of each shown TextView in tree order, or the hint in brackets for an empty
     * EditText. It then draws the decor view into a bitmap and writes it as a PNG, named by run,
     * screen number and activity class.
     */
    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<View> views = new ArrayList<>();
        collect(root, views);
        System.out.println("== Screen " + (++screens) + ": " + activity.getClass().getSimpleName());
        for (View v : views) {
            if (v instanceof TextView && v.isShown()) {
                CharSequence text = ((TextView) v).getText();
                if (text.length() == 0 && v instanceof EditText) text = "[" + ((EditText) v).getHint() + "]";
                if (text != null && text.length() > 0) System.out.println("  " + text);
            }
        }
        // A decor view that was never laid out has width 0, and Bitmap.createBitmap rejects a zero
        // size, so only the text is printed.
        if (root.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The ARGB_8888 pixels are read as ARGB ints, with a stride equal to the width, into a
        // TYPE_INT_ARGB image of the same layout so ImageIO can write it.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
        File file = new File("target/screens/" + run + "-" + screens + "-" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens under the working directory if it is missing.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        System.out.println("  (screenshot: " + file + ")");
    }

    /**
     * Adds view, then its descendants depth-first, each parent before its children.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
