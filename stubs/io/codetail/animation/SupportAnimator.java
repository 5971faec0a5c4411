package io.codetail.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.animation.Interpolator;

/** Small working replacement for io.codetail's reveal animator: wraps the platform's Animator. */
public class SupportAnimator {

    private final Animator animator;

    SupportAnimator(Animator animator) {
        this.animator = animator;
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void setDuration(int duration) {
        animator.setDuration(duration);
    }

    public void start() {
        animator.start();
    }

    /**
     * Only the end of the animation reaches the listener, unlike io.codetail, whose listener also
     * hears start, cancel and repeat.
     */
    public void addListener(final SimpleAnimatorListener listener) {
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd();
            }
        });
    }

    public static class SimpleAnimatorListener {
        public void onAnimationEnd() {
        }
    }
}
