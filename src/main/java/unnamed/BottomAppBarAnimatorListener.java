package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.bottomappbar.BottomAppBar;

public class BottomAppBarAnimatorListener extends AnimatorListenerAdapter {
    public final BottomAppBar bar;
    // The bar's mode animation while it runs, and how many have started and not yet ended
    // (BottomAppBar keeps its own copies of both private).
    public Animator modeAnimator;
    public int animatingModeChangeCounter;
    public BottomAppBarAnimatorListener(BottomAppBar bottomAppBar) {
        this.bar = bottomAppBar;
    }
    @Override
    public void onAnimationEnd(Animator animator) {
        // Counts the animation down first, then clears modeAnimator.
        this.animatingModeChangeCounter--;
        this.modeAnimator = null;
    }
    @Override
    public void onAnimationStart(Animator animator) {
        // Incremented once per animation start; onAnimationEnd decrements it.
        this.animatingModeChangeCounter++;
        this.modeAnimator = animator;
    }
}
