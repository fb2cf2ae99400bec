/*
 * Subclasses RecyclerView only to clear its adapter when the view leaves its window; the three
 * constructors just forward to the matching RecyclerView ones.
 */
package com.mivorio.dev295341.app366048;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView 
{
	public DetachingRecyclerView(Context context) 
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() 
	{
		// The superclass detach runs first; passing true to swapAdapter also removes and recycles
		// the views it currently holds.
		super.onDetachedFromWindow();
		// Drop the adapter on detach so it lets go of its views
		swapAdapter(null, true);
	}
}
