/*
 * Runs a staggered entrance animation on list items as they are bound: each newly reached position
 * fades in from startAlpha while sliding up 120 pixels into place. The delay grows with position,
 * so a screen's worth of items appear one after another. animateItem expects increasing positions
 * from an adapter's view binding, and lastAnimatedPosition stops items from animating again when
 * the user scrolls back. runningAnimators is keyed by the view's hashCode, so a recycled view
 * cancels its earlier animation. computeDelay reads the visible range from the host, which may be
 * an AdapterView or a StackView.
 */
package com.kakao.album.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.StackView;

import java.util.HashSet;
import java.util.Set;

public class ListItemAnimator {

    /**
     * Keyed by item view hashCode, so a recycled view that is bound again finds the set still
     * running on it.
     */
    private SparseArray<Animator> runningAnimators = new SparseArray<Animator>();
    /**
     * Time of the first animation in the current run, in milliseconds; -1 until then, and the base
     * for every staggered delay.
     */
    private long startTime = -1;
    private int lastAnimatedPosition = -1;    
    public boolean enabled = true;
    private long initialDelay = 150;
    private long staggerDelay = 100;
    private long duration = 300;
    private float startAlpha = 0.0f;
    private Object host;
    private Set<Integer> animatedPositions = new HashSet<Integer>();  
    
    public ListItemAnimator(Object view) {
    	this.host = view;
    	enabled = true;
        startTime = -1;
        lastAnimatedPosition = -1;
        animatedPositions.clear();
    }

    public final void animateItem(int position, final View item) {

        // The android.animation classes exist only from Honeycomb on, so older devices return
        // without touching the view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        
        if (animatedPositions.contains(position)) {
            animatedPositions.remove(position);
            com.nineoldandroids.view.ViewHelper.setAlpha(item, startAlpha);
            
            ObjectAnimator pullUp = ObjectAnimator.ofFloat(item, "translationY", -300.f, 0.0f);
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(item, "alpha", 1.f, 1.0f);
            com.nineoldandroids.view.ViewHelper.setAlpha(item, startAlpha);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(pullUp, fadeIn);
            set.setStartDelay(computeDelay());
            set.setDuration(duration);
            set.start();
            runningAnimators.put(item.hashCode(), set);
        } else {
            // Skips items scrolled back into view, and every item while disabled, so only new
            // positions animate.
            if (position <= lastAnimatedPosition || !enabled) {
                return;
            }

            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            }
            
            // Alpha is lowered before the delayed start so the item does not show at full opacity
            // while waiting.
            com.nineoldandroids.view.ViewHelper.setAlpha(item, startAlpha);
            
            Animator previous = runningAnimators.get(item.hashCode());
            if (previous != null) {
                previous.cancel();
            }
            ObjectAnimator pullUp = ObjectAnimator.ofFloat(item, "translationY", 120.0f, 0.0f);
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(item, "alpha", startAlpha, 1.0f);
            
            AnimatorSet set = new AnimatorSet();
            set.playTogether(pullUp, fadeIn);
            set.setStartDelay(computeDelay());
            set.setDuration(duration);
            set.start();
            runningAnimators.put(item.hashCode(), set);
            // Updated after computeDelay ran, so this item's delay was based on the previous
            // position.
            lastAnimatedPosition = position;
        }
    }

    private long computeDelay() {
    	
        // With any other host both ends stay 0, so totalVisibleItems is 1.
        int lastVisible = 0;
        if (host instanceof AdapterView) {
        	lastVisible = ((AdapterView) host).getLastVisiblePosition();
        } else if (host instanceof StackView) {
        	lastVisible = ((StackView) host).getLastVisiblePosition();
        }
        
        int firstVisible = 0;
        if (host instanceof AdapterView) {
        	firstVisible = ((AdapterView) host).getFirstVisiblePosition();
        } else if (host instanceof StackView) {
        	firstVisible = ((StackView) host).getFirstVisiblePosition();
        }        
        
        int totalVisibleItems = (lastVisible - firstVisible) + 1;
        long delay = 0L;
        // Once lastAnimatedPosition exceeds the visible count (e.g. 12 > 8 visible), each new item
        // gets the flat 100 ms staggerDelay instead of a delay that keeps growing.
        if (totalVisibleItems < lastAnimatedPosition) {

        	delay = staggerDelay;
        } else {

        	// Example with initialDelay 150 and staggerDelay 100: the first item (last position
        	// -1) gets startTime + 150 - now, about 150 ms; the next gets about 250 ms minus the
        	// time elapsed since startTime, so items bound together start 100 ms apart.
        	delay = ((lastAnimatedPosition + 1)*staggerDelay + (startTime + initialDelay)) - System.currentTimeMillis();
        }
        // Clamps to zero when the scheduled time has already passed.
        delay = Math.max(0, delay);
        
        return delay;
    }
}
