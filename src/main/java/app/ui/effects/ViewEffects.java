/*
 * Static helpers for the activity's views: one colours a button and returns a view found by id,
 * one sets a button's checked state and returns the animator of a view found by id, and one runs a
 * slide and fade on a given animator.
 */
package app.ui.effects;

import android.graphics.Color;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.CompoundButton;

import com.norvedor.edugames.MainActivity;

public class ViewEffects {
	
	public static View colorButtonAndFind(int alpha, int r, int g, int b, CompoundButton button, MainActivity activity, int id){
		button.setBackgroundColor(Color.argb(alpha, r, g, b));
		return activity.findViewById(id);
	}
	
	public static ViewPropertyAnimator checkAndAnimate(CompoundButton button, boolean checked,
			MainActivity activity, int id){
		button.setChecked(checked);
		return activity.findViewById(id).animate();
	}

	public static void animateSlide(float dotsWidth, float i, ViewPropertyAnimator animate,
			float alpha, long duration){
		// The offset is dotsWidth times i, e.g. 20 and 3 move the view 60 pixels along x while
		// alpha moves to the given value.
		animate.translationX(dotsWidth * i).alpha(alpha).setDuration(duration).start();
	}

}
