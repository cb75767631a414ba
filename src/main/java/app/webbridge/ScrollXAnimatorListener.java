/*
 * Scrolls the activity's WebView horizontally on each animation frame while keeping its current
 * vertical scroll; the animator must produce Integer values, because the value is cast to int.
 */
package app.webbridge;

import android.animation.ValueAnimator;

import com.norvedor.edugames.MainActivity;

public class ScrollXAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    public final MainActivity activity;

    public ScrollXAnimatorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int val = (int) valueAnimator.getAnimatedValue();
        activity.webView.scrollTo(val, activity.webView.getScrollY());
    }
}
