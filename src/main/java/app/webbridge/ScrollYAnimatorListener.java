/*
 * Scrolls the activity's WebView vertically on each animation frame while keeping its current
 * horizontal scroll; the animator must produce Integer values, because the value is cast to int.
 */
package app.webbridge;

import android.animation.ValueAnimator;

import com.norvedor.edugames.MainActivity;

public class ScrollYAnimatorListener implements ValueAnimator.AnimatorUpdateListener  {

    public final MainActivity activity;

    public ScrollYAnimatorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int val = (int) valueAnimator.getAnimatedValue();
        activity.webView.scrollTo(activity.webView.getScrollX(), val);
    }
}
