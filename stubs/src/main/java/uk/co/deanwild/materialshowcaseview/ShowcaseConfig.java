// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview), which is not served by
// Maven Central: a small working version of its tip overlays.
package uk.co.deanwild.materialshowcaseview;

/** Settings shared by the tips of a sequence: the delay before each tip is shown. */
public class ShowcaseConfig {

    private long mDelay;

    /** Milliseconds to wait before showing each tip of the sequence. */
    public void setDelay(long delay) {
        mDelay = delay;
    }

    long getDelay() {
        return mDelay;
    }
}
