/*
 * Turns single taps on RecyclerView children into onItemClicked calls carrying the adapter
 * position. Touch events are intercepted, and a GestureDetector decides which ones finish a single
 * tap. The click listener is held weakly, so this object does not keep it alive.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public final class RecyclerTapListener implements RecyclerView.OnItemTouchListener {

    private final GestureDetector gestureDetector;
    private final WeakReference<ItemClickListener> listenerRef;

    public RecyclerTapListener(final Context context, final ItemClickListener listener) {
        this.listenerRef = new WeakReference<>(listener);
        // Only onSingleTapUp returns true, so the detector reports true just for the up event that
        // completes a tap.
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        final View childView = rv.findChildViewUnder(e.getX(), e.getY());
        // The && order means the detector is fed only events over a child while the listener is
        // still alive; touches on empty space never reach it.
        if (childView != null && listenerRef.get() != null && gestureDetector.onTouchEvent(e)) {
            // getChildAdapterPosition can return -1 for a child that is being removed, and that
            // value is passed on as is.
            listenerRef.get().onItemClicked(rv.getChildAdapterPosition(childView));
            // Returning true claims the gesture, so RecyclerView sends its remaining events to
            // onTouchEvent, which ignores them.
            return true;
        }
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }


    public interface ItemClickListener {
        void onItemClicked(int position);
    }
}
