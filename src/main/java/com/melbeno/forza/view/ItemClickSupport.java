/*
 * Routes taps on RecyclerView rows to one OnItemClickListener. The constructor registers an attach
 * listener that gives every child view attached from then on the same shared click listener. That
 * click listener turns the tapped view into its adapter position at the moment of the click.
 * Callers build it with addTo and chain setOnItemClickListener; until a listener is set, clicks
 * are ignored.
 */
package com.melbeno.forza.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds item clicks to a RecyclerView: every child view that gets attached is given a click
 * listener that reports the child's adapter position to the OnItemClickListener.
 */
public class ItemClickSupport {

    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // The position is looked up on each click rather than when the view was attached,
                // so a recycled view reports the row it shows now.
                int position = mRecyclerView.getChildAdapterPosition(v);
                mOnItemClickListener.onItemClicked(mRecyclerView, position, v);
            }
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener mAttachListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Setting the listener on every attach covers views that are recycled or newly created
            // after this object was built.
            view.setOnClickListener(mOnClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener);
    }

    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        return new ItemClickSupport(recyclerView);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
