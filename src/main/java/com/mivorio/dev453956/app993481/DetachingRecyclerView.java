/*
 * A RecyclerView that clears its adapter whenever it is removed from a window, and otherwise
 * behaves like a plain RecyclerView.
 */
package com.mivorio.dev453956.app993481;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views while the adapter is cleared,
        // so a view that is attached again shows nothing until an adapter is set anew.
        swapAdapter(null, true);
    }
}
