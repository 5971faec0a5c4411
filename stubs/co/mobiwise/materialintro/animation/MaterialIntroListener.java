package co.mobiwise.materialintro.animation;

/** Small working replacement for co.mobiwise.materialintro: told when the user dismisses a hint. */
public interface MaterialIntroListener {
    void onUserClicked(String materialIntroViewId);
}
