/*
 * Runnable that starts an Animation on a View when run, skipping it if the view was collected, the
 * animation is null or the view is GONE.
 */
package com.MivaZo.SmoothJazz;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
	private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation) {
        // Held weakly so a pending runnable does not keep the view alive.
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    public final void run() {
        final View view = this.viewRef.get();
        if (view != null && this.animation != null) {
        	
               	
        	if (view.getVisibility() != View.GONE) {
        		
              view.startAnimation(this.animation); 
            
        	} else 
        		return;
               
        }
    }
}
