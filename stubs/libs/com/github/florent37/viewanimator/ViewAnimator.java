// A stand-in for the florent37 ViewAnimator library, not the library: runs a view's ObjectAnimators in an AnimatorSet.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;
import android.view.animation.Interpolator;

public class ViewAnimator {

    private final AnimationBuilder builder;
    /**
     * -1 leaves each ObjectAnimator at its default of 300 ms, unlike the library, whose animations
     * default to 3000 ms.
     */
    private long duration = -1;
    private Interpolator interpolator;
    private AnimationListener.Start startListener;
    private AnimationListener.Stop stopListener;
    private AnimatorSet animatorSet;

    private ViewAnimator(View view) {
        builder = new AnimationBuilder(this, view);
    }

    /**
     * Only one view per animator here, while the library also chains further views and steps
     * through calls such as andAnimate and thenAnimate.
     */
    public static AnimationBuilder animate(View view) {
        return new ViewAnimator(view).builder;
    }

    ViewAnimator duration(long duration) {
        this.duration = duration;
        return this;
    }

    ViewAnimator interpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    ViewAnimator onStart(AnimationListener.Start startListener) {
        this.startListener = startListener;
        return this;
    }

    ViewAnimator onStop(AnimationListener.Stop stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    public ViewAnimator start() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(builder.getAnimators());
        if (duration >= 0) set.setDuration(duration);
        if (interpolator != null) set.setInterpolator(interpolator);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (startListener != null) startListener.onStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (stopListener != null) stopListener.onStop();
            }
        });
        animatorSet = set;
        set.start();
        return this;
    }

    public void cancel() {
        if (animatorSet != null) animatorSet.cancel();
    }
}
