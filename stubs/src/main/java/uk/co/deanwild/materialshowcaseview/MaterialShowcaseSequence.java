// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview), which is not served by
// Maven Central: a small working version of its tip overlays.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its tips one after another on the activity: start() shows the first, and each dismissal
 * shows the next, each after the config's delay.
 */
public class MaterialShowcaseSequence {

    private final Activity mActivity;
    private final List<MaterialShowcaseView> mItems = new ArrayList<MaterialShowcaseView>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig mConfig = new ShowcaseConfig();
    private int mNext;

    public MaterialShowcaseSequence(Activity activity) {
        mActivity = activity;
    }

    public void setConfig(ShowcaseConfig config) {
        mConfig = config;
    }

    public void addSequenceItem(MaterialShowcaseView view) {
        mItems.add(view);
    }

    public void start() {
        mNext = 0;
        showNext();
    }

    private void showNext() {
        if (mNext >= mItems.size()) {
            return;
        }
        final MaterialShowcaseView item = mItems.get(mNext++);
        item.setSequenceCallback(new Runnable() {
            @Override
            public void run() {
                showNext();
            }
        });
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mActivity.isFinishing()) {
                    item.show(mActivity);
                }
            }
        }, mConfig.getDelay());
    }
}
