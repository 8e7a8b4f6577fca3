// A stand-in for the florent37 ViewAnimator library's listeners, not the library.
package com.github.florent37.viewanimator;

public class AnimationListener {

    public interface Start {
        void onStart();
    }

    public interface Stop {
        void onStop();
    }
}
