/*
 * Static factories for fade animations: each call builds a fresh object, so one returned animation
 * is never shared across callers or views.
 */
package com.welsavio.sudakids.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;

public class Animations {
	
	/**
	 * Fades alpha from 0 to 1 over 500 ms, slowing toward the end because of the decelerate
	 * interpolator.
	 */
	public static Animation FadeIn(){
		Animation Animation_FadeIn = new AlphaAnimation(0.0f, 1.0f);
		Animation_FadeIn.setInterpolator(new DecelerateInterpolator());
		Animation_FadeIn.setDuration(500);
		
		return Animation_FadeIn;
	}
	
	public static Animation FadeOut() {
		Animation Animation_FadeOut = new AlphaAnimation(1.0f, 0.0f);
		Animation_FadeOut.setInterpolator(new DecelerateInterpolator());
		Animation_FadeOut.setDuration(500);
		
		return Animation_FadeOut;
	}
	
	/**
	 * Applies the fade-in to each child of a layout; a delay of 0 starts all children together
	 * instead of staggering them.
	 */
	public static LayoutAnimationController FadeInController(){
		LayoutAnimationController animController = 
		        new LayoutAnimationController(Animations.FadeIn());
		animController.setDelay(0f);
		
		return animController;
	}
	
}
