/*
 * Paints a scrim drawable over the areas covered by system window insets and draws it after the
 * children so it sits on top of them. fitSystemWindows stores the insets and turns drawing on when
 * a drawable is set. draw then fills four bands: full-width strips at the top and bottom, and side
 * strips that span only between them, so no corner is painted twice. The drawable comes from the
 * insetForeground attribute.
 */
package com.mivorio.dev295341.app366048;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	private Drawable scrimDrawable;
	private Rect insets;
	/**
	 * Reused for each of the four bands so draw does not allocate.
	 */
	private Rect scrimBounds = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs,
			int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
				defStyle, 0);
		if (a == null) {
			return;
		}

		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();
		// Drawing stays off until insets arrive, since without them there is nothing to paint.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if ((insets != null) && (scrimDrawable != null)) {
			int restoreCount = canvas.save();
			// Offsets by the scroll position so the bands stay pinned to the visible edges when
			// the content scrolls.
			canvas.translate(getScrollX(), getScrollY());

			// For a 1080x1920 view with a top inset of 63 and a bottom inset of 126, the bands are
			// (0,0,1080,63) and (0,1794,1080,1920); left and right insets of zero give empty side
			// bands.
			this.scrimBounds.set(0, 0, width, insets.top);
			this.scrimDrawable.setBounds(this.scrimBounds);
			this.scrimDrawable.draw(canvas);

			this.scrimBounds.set(0, height - insets.bottom, width, height);
			this.scrimDrawable.setBounds(this.scrimBounds);
			this.scrimDrawable.draw(canvas);

			this.scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			this.scrimDrawable.setBounds(this.scrimBounds);
			this.scrimDrawable.draw(canvas);

			this.scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			this.scrimDrawable.setBounds(this.scrimBounds);
			this.scrimDrawable.draw(canvas);

			canvas.restoreToCount(restoreCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A copy is stored so draw does not depend on the caller's Rect; returning true marks the
		// insets as consumed.
		this.insets = new Rect(insets);
		boolean willNotDraw = scrimDrawable == null;
		setWillNotDraw(willNotDraw);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// With the view registered as its callback, the drawable's invalidations, such as
			// animation frames, redraw this view; clearing it on detach leaves the drawable with
			// no reference to a detached view.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}


	public static interface InsetsCallback {
	}
}
