// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview), which is not served by
// Maven Central: a small working version of its tip overlays.
package uk.co.deanwild.materialshowcaseview;

/** Told when a showcase tip appears and when it is dismissed. */
public interface IShowcaseListener {

    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
