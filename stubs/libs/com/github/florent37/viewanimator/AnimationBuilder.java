// A stand-in for the florent37 ViewAnimator library's AnimationBuilder, not the library: collects one view's ObjectAnimators.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public class AnimationBuilder {

    private final ViewAnimator viewAnimator;
    private final View view;
    private final List<Animator> animators = new ArrayList<>();
    private boolean dp;

    AnimationBuilder(ViewAnimator viewAnimator, View view) {
        this.viewAnimator = viewAnimator;
        this.view = view;
    }

    List<Animator> getAnimators() {
        return animators;
    }

    private AnimationBuilder property(Property<View, Float> property, float... values) {
        animators.add(ObjectAnimator.ofFloat(view, property, values));
        return this;
    }

    private float[] toPx(float... values) {
        if (!dp) return values;
        float density = view.getResources().getDisplayMetrics().density;
        float[] px = new float[values.length];
        for (int i = 0; i < values.length; i++) px[i] = values[i] * density;
        return px;
    }

    public AnimationBuilder dp() {
        dp = true;
        return this;
    }

    public AnimationBuilder alpha(float... alpha) {
        return property(View.ALPHA, alpha);
    }

    public AnimationBuilder fadeIn() {
        // Fades with two alpha values here, whereas the library's fadeIn steps alpha through 0,
        // 0.25, 0.5, 0.75 and 1.
        return alpha(0, 1);
    }

    public AnimationBuilder scale(float... scale) {
        property(View.SCALE_X, scale);
        return property(View.SCALE_Y, scale);
    }

    public AnimationBuilder translationX(float... x) {
        return property(View.TRANSLATION_X, toPx(x));
    }

    public AnimationBuilder translationY(float... y) {
        return property(View.TRANSLATION_Y, toPx(y));
    }

    public AnimationBuilder duration(long duration) {
        viewAnimator.duration(duration);
        return this;
    }

    public AnimationBuilder onStart(AnimationListener.Start startListener) {
        viewAnimator.onStart(startListener);
        return this;
    }

    public AnimationBuilder onStop(AnimationListener.Stop stopListener) {
        viewAnimator.onStop(stopListener);
        return this;
    }

    public ViewAnimator accelerate() {
        return viewAnimator.interpolator(new AccelerateInterpolator());
    }

    public ViewAnimator decelerate() {
        return viewAnimator.interpolator(new DecelerateInterpolator());
    }

    public ViewAnimator start() {
        return viewAnimator.start();
    }
}
