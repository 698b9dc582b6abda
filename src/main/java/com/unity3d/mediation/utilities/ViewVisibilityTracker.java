/*
 * Records a view's on-screen position, measured size and visibility after each layout pass of its
 * view tree, in atomic fields that other threads can read. startTracking registers the layout
 * listener and updateState refreshes the fields on every pass. stopTracking removes the listener
 * and resets the fields to zero and GONE.
 */
package com.unity3d.mediation.utilities;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ViewVisibilityTracker {

    public final AtomicReference<Position> bounds;
    public final AtomicInteger width = new AtomicInteger(0);
    public final AtomicInteger height = new AtomicInteger(0);
    public final AtomicReference<Visibility> visibility;
    @NonNull
    public final View view;
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public ViewVisibilityTracker(@NonNull View view) {
        this.view = view;
        bounds = new AtomicReference<>(new Position(0, 0));
        // Starts as GONE at (0, 0) with zero size until the first layout pass after startTracking.
        visibility = new AtomicReference<>(toVisibility(View.GONE));
    }

    /**
     * Any value other than VISIBLE or INVISIBLE falls through to GONE.
     */
    public final Visibility toVisibility(int androidVisibility) {
        switch (androidVisibility) {
            case View.VISIBLE:
                return Visibility.VISIBLE;
            case View.INVISIBLE:
                return Visibility.INVISIBLE;
            case View.GONE:
            default:
                return Visibility.GONE;
        }
    }

    public void startTracking() {
        // Removing the previous listener first means that calling startTracking twice leaves only
        // one listener registered.
        if (null != this.layoutListener) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
        }
        this.layoutListener = this::updateState;
        view.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
    }

    public void stopTracking() {
        // Does nothing when not tracking, so the fields are reset only while a listener is
        // registered.
        if (null != this.layoutListener) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
            bounds.set(new Position(0, 0));
            width.set(0);
            height.set(0);
            visibility.set(Visibility.GONE);
            this.layoutListener = null;
        }
    }

    private void updateState() {
        if (view.isAttachedToWindow()) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            bounds.set(new Position(location[0], location[1]));
            width.set(view.getMeasuredWidth());
            height.set(view.getMeasuredHeight());
            visibility.set(toVisibility(view.getVisibility()));
        } else {
            // A detached view reports null bounds, unlike the (0, 0) set by the constructor and
            // stopTracking, so readers of bounds must handle null.
            bounds.set(null);
            width.set(0);
            height.set(0);
            visibility.set(Visibility.GONE);
        }
    }

    public enum Visibility {
        GONE,
        VISIBLE,
        INVISIBLE,
    }

    public static class Position {
        public final int x;
        public final int y;

        public Position(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
