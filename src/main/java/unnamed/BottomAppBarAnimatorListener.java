package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.bottomappbar.BottomAppBar;

public class BottomAppBarAnimatorListener extends AnimatorListenerAdapter {
    public final BottomAppBar bar;
    public BottomAppBarAnimatorListener(BottomAppBar bottomAppBar) {
        this.bar = bottomAppBar;
    }
    @Override
    public void onAnimationEnd(Animator animator) {
        // Calls w first, then clears c0.
        BottomAppBar.w(this.bar);
        this.bar.c0 = null;
    }
    @Override
    public void onAnimationStart(Animator animator) {
        // Incremented once per animation start; nothing here decrements it.
        this.bar.k0++;
    }
}
