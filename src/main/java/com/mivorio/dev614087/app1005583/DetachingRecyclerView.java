/*
 * A RecyclerView that removes its adapter as soon as it is detached from its window, so a list
 * taken off screen no longer keeps the adapter and its bound views attached.
 */
package com.mivorio.dev614087.app1005583;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

@SuppressWarnings("unused")
public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Runs after the superclass detach; passing true removes and recycles the child views
		// still shown.
		swapAdapter(null, true);
	}
}
